/*
 * Base for screens driven by a presenter of type T. onCreate gets the presenter from the
 * subclass's getPresenter. Each lifecycle callback and the back key then reach the presenter, when
 * it is not null, before the superclass handles them. The activity also builds one EmptyView
 * lazily and keeps it.
 */
package com.jalvivia.base_mvp.activity;

import android.os.Bundle;
import android.view.View;

import com.jalvivia.base_mvp.presener.BasePresenter;
import com.jalvivia.base_mvp.widget.EmptyView;

public abstract class MVPActivity<T extends BasePresenter> extends BaseActivity {

    /**
     * Set once in onCreate from getPresenter. Every forwarding method checks it for null, so a
     * subclass that returns null just gets no forwarding.
     */
    protected T mPresenter;
    private EmptyView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created before BaseActivity.onCreate, so initView and initData can
        // already use it. It may be null.
        mPresenter = getPresenter();
        super.onCreate(savedInstanceState);
    }

    //实例化presenter
    protected abstract T getPresenter();

    @Override
    protected void onStart() {
        if (mPresenter != null) mPresenter.onStart();
        super.onStart();
    }

    @Override
    protected void onResume() {
        if (mPresenter != null) mPresenter.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mPresenter != null) mPresenter.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mPresenter != null) mPresenter.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mPresenter != null) mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The presenter sees the back key before super.onBackPressed runs, but it cannot stop that
        // call, because onBackPressed returns nothing that is checked.
        if (mPresenter != null) mPresenter.onBackPressed();
        super.onBackPressed();
    }

    /**
     * The view is cached: later calls return the first EmptyView and ignore their arguments.
     */
    public View getEmptyView(int resId, String text, View.OnClickListener listener) {
        if (mEmptyView == null) {
            mEmptyView = new EmptyView(this, resId, text, listener);
        }
        return mEmptyView;
    }
}
