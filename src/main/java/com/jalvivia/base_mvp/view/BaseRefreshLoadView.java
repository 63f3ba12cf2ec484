/*
 * Adds refresh and load-more callbacks and the list adapter to BaseView.
 */
package com.jalvivia.base_mvp.view;

import androidx.recyclerview.widget.RecyclerView;

public interface BaseRefreshLoadView extends BaseView {
    void    onRefresh();
    void    onLoadMore();
    RecyclerView.Adapter getAdapter();
    boolean  isEnableLoadMore();

}
