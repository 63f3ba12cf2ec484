/*
 * Runs a step-by-step flow of fragments inside one activity. mList holds one FragmentBean per step
 * reached and index points at the shown step. toNext either shows a kept step again or asks the
 * subclass's getNextFragmetn to fill a new bean; toPrev drops the current step and shows the
 * previous one; the activity finishes when index falls below zero or on toCancel. Each move hides
 * the current fragment and shows another in one transaction, and updates the title and the right
 * button from that step's bean. Fragments get this activity through setListener, so they can drive
 * the flow themselves.
 */
package com.jalvivia.base_mvp.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalvivia.base_mvp.R;
import com.jalvivia.base_mvp.empty.FragmentBean;
import com.jalvivia.base_mvp.listener.GuideListener;
import com.jalvivia.base_mvp.presener.BasePresenter;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.SoftHideKeyBoardUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentGuideActivity<T extends BasePresenter> extends MVPActivity<T> implements GuideListener {

    /**
     * Fragments are added under tag + index, e.g. fragment0 and fragment1, which lets toPrev find
     * a step's fragment after toRemoveLast.
     */
    final String tag = "fragment";
    List<FragmentBean> mList = new ArrayList<>();
    private FragmentTransaction mTransaction;
    /**
     * -1 means no step is shown yet; initData resets it so the first toNext makes it 0.
     */
    int index = -1;
    private Button mButtonRight;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragmetn_guide;
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        // One right button serves every step: its text and visibility are set per step, and a
        // click cancels the whole flow.
        mButtonRight = getRightButtonViewDefault("");
        mButtonRight.setTextColor(getResources().getColor(R.color.color_theme));
        // mTitleBar is used without a null check, so the layout must contain view_title_bar.
        mTitleBar.setRightView(mButtonRight);
        mButtonRight.setOnClickListener(v -> toCancel());
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        index = -1;
        toNext();
    }

    @Override
    public void toNext() {
        mTransaction = getSupportFragmentManager().beginTransaction();
        // Every known step is hidden first, so only the step shown below is visible after commit.
        hideAllFragments(mTransaction);
        FragmentBean item;
        index++;
        // A step already in mList is shown again as it is. Otherwise getNextFragmetn must fill the
        // new bean's fragment, title and rightText; a fragment left null drops the step below.
        if (mList.size() > index) {
            item = mList.get(index);
        } else {
            item = new FragmentBean();
            item.index = index;
            mList.add(item);
            getNextFragmetn(item);
            if (item.fragment != null) {
                item.fragment.setListener(this);
                item.fragment.setFragmentBean(item);
                // Added hidden so that the single show at the end works the same for kept steps
                // and new ones.
                mTransaction.add(R.id.fragment, item.fragment, tag + index);
                mTransaction.hide(item.fragment);
            }
        }
        // Example: with steps 0 and 1, toNext makes index 2 and adds a bean. If getNextFragmetn
        // leaves no fragment, the bean is removed and index goes back to 1. The transaction is
        // never committed, so step 1 stays visible.
        if (item.fragment == null) {
            try {
                mList.remove(index);
                index--;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        setTitleBarText(item.title);
        AppLog.log("bean.rightText:" + item.rightText);
        if (TextUtils.isEmpty(item.rightText)) {
            mButtonRight.setText("");
            // INVISIBLE rather than GONE keeps the button's space in the title bar.
            mButtonRight.setVisibility(View.INVISIBLE);
        } else {
            mButtonRight.setText(item.rightText);
            mButtonRight.setVisibility(View.VISIBLE);
        }
        mTransaction.show(item.fragment);
        mTransaction.commit();
    }

    @Override
    public void toPrev() {
        // Hides the soft keyboard, using the title bar view, before switching steps.
        SoftHideKeyBoardUtil.hideInput(mTitleBar);
        mTransaction = getSupportFragmentManager().beginTransaction();
        if (mList.size() > index) {
            // The current step is dropped from mList, so a later toNext asks getNextFragmetn for a
            // new fragment, and its fragment leaves the manager.
            FragmentBean item = mList.remove(index);
            mTransaction.remove(item.fragment);
        } else {
            // toRemoveLast has already dropped the current step; its fragment is found by its tag.
            Fragment dropped = getSupportFragmentManager().findFragmentByTag(tag + index);
            if (dropped != null) {
                mTransaction.remove(dropped);
            }
        }
        // Example: after toRemoveLast with steps [0,1] and index 1, the list is [0]. The else
        // branch removes fragment1, index becomes 0 and step 0 is shown; from index 0, going back
        // finishes the activity.
        index--;
        if (index < 0) {
            finish();
            return;
        }
        FragmentBean bean = mList.get(index);
        setTitleBarText(bean.title);
        if (TextUtils.isEmpty(bean.rightText)) {
            mButtonRight.setText("");
            mButtonRight.setVisibility(View.INVISIBLE);
        } else {
            mButtonRight.setText(bean.rightText);
            mButtonRight.setVisibility(View.VISIBLE);
        }
        // Only the removed step was showing, because toNext hides all the others, so showing the
        // previous step is enough.
        mTransaction.show(bean.fragment);
        mTransaction.commit();
    }

    @Override
    public void toRemove(int index) {

    }

    @Override
    public void toRemoveLast() {
        // This trims only the list. index and the fragment transaction are left unchanged; toPrev
        // then finds index past the list's end and drops the current step's fragment by its tag.
        if (this.mList.size() > 0) {
            mList.remove(mList.size() - 1);
        }
    }

    @Override
    public void toOver() {
    }

    @Override
    public void toCancel() {
        // The list is cleared before finish, which drops every step bean.
        this.mList.clear();
        finish();
    }

    @Override
    public int getFragmentSize() {
        // After toRemoveLast this can be less than index + 1.
        return mList.size();
    }

    @Override
    public int getCurrentIndex() {
        return index;
    }

    /**
     * Must set bean.fragment, title and rightText for step bean.index. A null fragment means there
     * is no next step, and toNext stays on the current one.
     */
    public abstract void getNextFragmetn(FragmentBean bean);


    private void hideAllFragments(FragmentTransaction transaction) {
        for (FragmentBean bean : mList) {
            if (bean.fragment != null) {
                transaction.hide(bean.fragment);
            }
        }
    }


    private void hideFragment(FragmentTransaction transaction, FragmentBean bean) {
        if (bean.fragment != null) {
            transaction.hide(bean.fragment);
        }
    }

    @Override
    public void onBackPressed() {
        // At the first step, back leaves the activity in the usual way; at any later step it goes
        // back one step. The title bar's back button takes the same path.
        if (index == 0) {
            super.onBackPressed();
        } else {
            toPrev();
        }
    }

}
