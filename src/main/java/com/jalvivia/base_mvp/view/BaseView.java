/*
 * Gives presenters the screen's activity and its empty-state view.
 */
package com.jalvivia.base_mvp.view;

import android.app.Activity;
import android.view.View;

public interface BaseView {

    Activity getActivity();
    /**
     * 状态列表展示
     */
    View getEmptyView(int resId,String text,View.OnClickListener listener);
}
