/*
 * Base fragment that inflates its layout once and keeps that view for the fragment's lifetime. On
 * the first onCreateView it runs the subclass hooks initExtras, initView and initData in that
 * order. Later calls return the cached view unchanged.
 */
package com.jalvivia.base_mvp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvivia.linaction.utils.AppLog;

public abstract class BaseFragment extends Fragment {
    private View mContentView;

    @Nullable    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The hooks run only when the view is first built, so a fragment whose view is recreated
        // is not initialised twice.
        if (mContentView == null) {
            mContentView = inflater.inflate(getLayoutId(), null);
            initExtras(getArguments());
            initView(mContentView);
            initData();
            AppLog.log(getClass().getName());
        }
        return mContentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    protected abstract int getLayoutId();

    protected void initExtras(Bundle extras) {
    }

    protected void initView(View contentView) {
    }

    protected void initData() {
    }

}
