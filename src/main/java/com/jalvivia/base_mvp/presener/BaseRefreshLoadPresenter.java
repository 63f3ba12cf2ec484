/*
 * Connects a view's RecyclerView and SmartRefreshLayout for pull-to-refresh and load-more.
 * initSmartRefreshLayout must run before autoRefresh or setRefreshLoadComplete, because both use
 * the stored layout. The isLoadMore flag remembers which gesture fired last. This lets the view
 * report completion through one method, and the presenter then finishes the matching animation.
 */
package com.jalvivia.base_mvp.presener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.MaterialHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.jalvivia.base_mvp.model.BaseRefreshLoadModel;
import com.jalvivia.base_mvp.view.BaseRefreshLoadView;

public class BaseRefreshLoadPresenter<V extends BaseRefreshLoadView, M extends BaseRefreshLoadModel>
        extends BasePresenter<V, M> {
    private SmartRefreshLayout mSmartRefreshLayout;
    private  boolean   isLoadMore;
    private RecyclerView  mRecyclerView;

    public BaseRefreshLoadPresenter(V v, M m) {
        super(v, m);
    }

    public void initSmartRefreshLayout(@NonNull RecyclerView recyclerView,
                                       @NonNull SmartRefreshLayout smartRefreshLayout) {
        mSmartRefreshLayout =smartRefreshLayout;
        mRecyclerView =recyclerView;
        // The view must already have an activity here, since it supplies the context for the
        // layout manager and for the header and footer.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mView.getActivity()));
        mRecyclerView.setAdapter(mView.getAdapter());
        mSmartRefreshLayout.setRefreshHeader(new MaterialHeader(mView.getActivity()));
        mSmartRefreshLayout.setRefreshFooter(new ClassicsFooter(mView.getActivity()));
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                    isLoadMore=false;
                    mView.onRefresh();
            }
        });
        // This sets only the starting state, because each later call to setRefreshLoadComplete
        // overwrites it.
        mSmartRefreshLayout.setEnableLoadMore(mView.isEnableLoadMore());
        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                isLoadMore=true;
                mView.onLoadMore();
            }
        });

    }

    /**
     * status decides whether loading more stays enabled. Example: the user pulls to refresh, so
     * isLoadMore is false. The view then reports false, the refresh ends, and both load-more and
     * auto load-more turn off, as after a final page.
     */
    public  void    setRefreshLoadComplete(boolean status){
        if (isLoadMore){
            finishLoadMore(status);
        }else {
            finishRefresh(status);
        }
    }
    public  void  autoRefresh(){
        mSmartRefreshLayout.autoRefresh();
    }

    private void   finishRefresh(boolean status){
        mSmartRefreshLayout.finishRefresh();
        mSmartRefreshLayout.setEnableAutoLoadMore(status);
        mSmartRefreshLayout.setEnableLoadMore(status);
    }
    private void   finishLoadMore(boolean status){
        // status is also passed as the load-more result.
        mSmartRefreshLayout.finishLoadMore(status);
        mSmartRefreshLayout.setEnableAutoLoadMore(status);
        mSmartRefreshLayout.setEnableLoadMore(status);
    }
}
