/*
 * Fragment base that owns a presenter and forwards the lifecycle to it. On each start, resume,
 * pause, stop and destroy the presenter is notified before the fragment's own super call. The
 * presenter is created in onCreateView, so the presenter's lifecycle callbacks depend on the view
 * having been created first. Also runs a one-time hook on the first resume and caches a single
 * EmptyView.
 */
package com.jalvivia.base_mvp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvivia.base_mvp.presener.BasePresenter;
import com.jalvivia.base_mvp.widget.EmptyView;

public abstract class MVPFragment<T extends BasePresenter> extends BaseFragment {

    protected T mPresenter;
    private EmptyView mEmptyView;
    //标记是否是第一次
    private boolean isFrist = true;

    @Nullable    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The presenter is created once, before super first builds the view, so initExtras,
        // initView and initData can already use it, and a view built again keeps it.
        if (mPresenter == null) {
            mPresenter = getPresenter();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //实例化presenter
    protected abstract T getPresenter();

    @Override
    public void onStart() {
        mPresenter.onStart();
        super.onStart();
    }

    @Override
    public void onResume() {
        mPresenter.onResume();
        super.onResume();
        // isFrist is cleared before onFrist runs, so the hook fires only on the first resume and
        // not on later ones.
        if (isFrist) {
            isFrist = false;
            onFrist();
        }
    }

    @Override
    public void onPause() {
        mPresenter.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mPresenter.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    /**
     * 第一次的时候执行一下方法
     */
    protected void onFrist() {

    }
    public View getEmptyView(int resId,String text,View.OnClickListener listener){
        // The view is built once, from the arguments of the first call. Later calls return it with
        // the same image, text and listener, whatever they pass.
        if (mEmptyView==null){
            mEmptyView=new EmptyView(getActivity(),resId,text,listener);

        }
        return mEmptyView;
    }
}
