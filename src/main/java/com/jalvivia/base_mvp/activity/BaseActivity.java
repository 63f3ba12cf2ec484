/*
 * Base for the app's screens: onCreate sets the layout from getLayoutId, registers the activity
 * with XMActivityManager, then runs the hooks initExtras, initTitleBar, initView(),
 * initView(Bundle) and initData in that fixed order. Subclasses override these hooks rather than
 * onCreate. initTitleBar stores an optional CommonTitleBar in mTitleBar, which the title helpers
 * and subclasses reuse, and the helpers do nothing when it is null. onDestroy takes the activity
 * off the manager again. It also builds default right-side title bar views and turns permission
 * results into OnPermissionCallback calls.
 */
package com.jalvivia.base_mvp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mylhyl.acp.AcpListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.jalvivia.base_mvp.R;
import com.jalvivia.base_mvp.listener.OnPermissionCallback;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.PermissionsUtils;
import com.jalvivia.linaction.utils.ScreenUtil;
import com.jalvivia.linaction.utils.XMActivityManager;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    protected CommonTitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("--->>>  " + this.getClass().getName());
        // The layout has to be set before initTitleBar, because findViewById can only find the
        // title bar once the content view exists.
        setContentView(getLayoutId());
        // Paired with removeActivity in onDestroy, so the manager holds this activity only while
        // it is alive.
        XMActivityManager.getInstance().addActivity(this);
        initExtras(getIntent());
        initTitleBar();
        initView();
        // Both initView overloads run, the no-argument one first, so a subclass may override
        // either.
        initView(savedInstanceState);
        initData();

    }

    /**
     * 初始化 Intent
     *
     * @param intent
     */
    protected void initExtras(Intent intent) {
    }

    /**
     * 获取layout
     *
     * @return
     */
    protected abstract int getLayoutId();

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initData() {
    }

    /**
     * 初始化 TitleBar
     */
    protected void initTitleBar() {
        // Null when the layout has no view with this id; the steps below are then skipped and
        // mTitleBar stays null for the helpers.
        mTitleBar = findViewById(R.id.view_title_bar);
        if (mTitleBar == null) return;
        if (mTitleBar.getCenterTextView() != null) {
            mTitleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        }
        // The left text and left button both go to onBackPressed, so a subclass that overrides
        // onBackPressed also controls the title bar's back action.
        mTitleBar.setListener((view, action, extra) -> {
            if (action == CommonTitleBar.ACTION_LEFT_TEXT || action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                onBackPressed();
            }
        });
        TextView centerTextView = mTitleBar.getCenterTextView();
        if (centerTextView != null) {
            centerTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    protected void setTitleBarText(String text) {
        if (mTitleBar != null) {
            // Only mTitleBar is checked, so the title bar must have a center text view.
            mTitleBar.getCenterTextView().setText(text);
        }
    }

    /**
     * text is a string resource id and goes to TextView.setText(int).
     */
    protected void setTitleBarText(int text) {
        if (mTitleBar != null) {
            mTitleBar.getCenterTextView().setText(text);
        }
    }

    /**
     * Hides the title and the left button and makes the bar and the status bar transparent; a
     * right view set on the bar is left as it is.
     */
    protected void setTitleBarInvisible() {
        if (mTitleBar != null) {
            mTitleBar.getCenterTextView().setVisibility(View.GONE);
            if (mTitleBar.getLeftImageButton() != null)
                mTitleBar.getLeftImageButton().setVisibility(View.GONE);
            mTitleBar.setBackgroundColor(Color.TRANSPARENT);
            mTitleBar.setStatusBarColor(Color.TRANSPARENT);
        }
    }


    /**
     * 初始化控件
     */
    protected void initView() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        XMActivityManager.getInstance().removeActivity(this);
    }

    /**
     * Builds a borderless 16sp white text button, 50dp wide and as tall as its parent, to be set
     * as a title bar right view.
     */
    protected Button getRightButtonViewDefault(String text) {
        Button button = new Button(this.getActivity());
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtil.dp2px(50), ViewGroup.LayoutParams.MATCH_PARENT));
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setBackground(null);
        return button;
    }


    /**
     * A 40dp square with 10dp padding on each side, which leaves a 20dp area for the icon; resId 0
     * leaves the view with no image so one can be set later.
     */
    protected ImageView getRightImageViewDefault(int resId) {
        ImageView imageView = new ImageView(this.getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtil.dp2px(40), ScreenUtil.dp2px(40)));
        int padding = ScreenUtil.dp2px(10);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
        return imageView;
    }

    /**
     * 权限申请
     */
    protected void requestPermission(OnPermissionCallback callback, String... permissions) {
        // Granted maps to onAgreement and denied to onRefuse; the list of denied permissions is
        // not passed on, and a null callback ignores the result.
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                if (callback != null)
                    callback.onAgreement();
            }

            @Override
            public void onDenied(List<String> permissions) {
                if (callback != null)
                    callback.onRefuse();
            }
        }, permissions);
    }


    public void startActivity(Class clazz) {
        // Explicit Intent with no extras or flags.
        super.startActivity(new Intent(this, clazz));
    }

    public Activity getActivity() {
        // Returns this as an Activity, which the view builders above use as the context.
        return this;
    }
}
