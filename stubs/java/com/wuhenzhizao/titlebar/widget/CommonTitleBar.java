// Stand-in for the CommonTitleBar library (com.wuhenzhizao:titlebar), which no registry serves: a
// title bar with a left back button, a centre title and a right view slot, usable from a layout.
package com.wuhenzhizao.titlebar.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CommonTitleBar extends RelativeLayout {
    public static final int ACTION_LEFT_TEXT = 1;
    public static final int ACTION_LEFT_BUTTON = 2;

    private final ImageButton mLeftImageButton;
    private final FrameLayout mCenterLayout;
    private final FrameLayout mRightLayout;
    private TextView mCenterTextView;
    private OnTitleBarListener mListener;

    public interface OnTitleBarListener {
        void onClicked(View v, int action, String extra);
    }

    public CommonTitleBar(Context context) {
        this(context, null);
    }

    /**
     * This stub passes the layout attributes only to RelativeLayout and always builds a dark bar
     * with a back button and a text title, while the real CommonTitleBar reads its own XML
     * attributes to set the bar colour and the left, centre and right parts.
     */
    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        mLeftImageButton = new ImageButton(context);
        mLeftImageButton.setImageResource(android.R.drawable.ic_media_previous);
        mLeftImageButton.setBackgroundColor(Color.TRANSPARENT);
        mLeftImageButton.setOnClickListener(v -> {
            if (mListener != null) mListener.onClicked(v, ACTION_LEFT_BUTTON, null);
        });
        LayoutParams left = new LayoutParams(size, size);
        left.addRule(ALIGN_PARENT_LEFT);
        left.addRule(CENTER_VERTICAL);
        addView(mLeftImageButton, left);

        mRightLayout = new FrameLayout(context);
        LayoutParams right = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        right.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightLayout, right);

        mCenterLayout = new FrameLayout(context);
        LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        center.addRule(CENTER_IN_PARENT);
        addView(mCenterLayout, center);
        mCenterTextView = new TextView(context);
        mCenterTextView.setTextColor(Color.WHITE);
        mCenterTextView.setTextSize(18);
        setCenterView(mCenterTextView);
    }

    public TextView getCenterTextView() {
        return mCenterTextView;
    }

    public ImageButton getLeftImageButton() {
        return mLeftImageButton;
    }

    public void setCenterView(View view) {
        mCenterLayout.removeAllViews();
        mCenterLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (view instanceof TextView) {
            ((TextView) view).setGravity(Gravity.CENTER);
            mCenterTextView = (TextView) view;
        }
    }

    public void setRightView(View view) {
        mRightLayout.removeAllViews();
        mRightLayout.addView(view);
    }

    public void setListener(OnTitleBarListener listener) {
        mListener = listener;
    }

    /**
     * Colours the window's status bar when the bar sits in an activity.
     */
    public void setStatusBarColor(int color) {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().setStatusBarColor(color);
        }
    }
}
