/*
 * Guide fragment that carries its FragmentBean and a GuideListener, through which a page can move
 * through or close the sequence of guide pages it belongs to. Both fields stay null until their
 * setters are called.
 */
package com.jalvivia.base_mvp.fragment;

import com.jalvivia.base_mvp.empty.FragmentBean;
import com.jalvivia.base_mvp.listener.GuideListener;
import com.jalvivia.base_mvp.presener.BasePresenter;

/**
 * Fragment 的层级管理类
 */
public abstract class BaseGuideFragment <T extends BasePresenter> extends MVPFragment<T>{
        protected FragmentBean mFragmentBean;
        protected GuideListener mListener;

        public void setFragmentBean(FragmentBean fragmentBean) {
                mFragmentBean = fragmentBean;
        }


        public GuideListener getListener() {
                return mListener;
        }

        public void setListener(GuideListener listener) {
                mListener = listener;
        }
}
