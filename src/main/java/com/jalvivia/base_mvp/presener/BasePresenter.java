/*
 * Presenter base holding the view and model. It records whether the screen is resumed and can
 * register with the default EventBus. onDestroy cancels all of the model's calls, then unregisters
 * from the bus.
 */
package com.jalvivia.base_mvp.presener;

import com.jalvivia.base_mvp.model.BaseModel;
import com.jalvivia.base_mvp.view.BaseView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BasePresenter<T extends BaseView, M extends BaseModel> implements ActivityLive{
    private boolean isResume;
    private boolean isRefresh;

    protected T mView;

    protected M mModel;
    protected boolean   isFirst=true;


    private BasePresenter() {
    }
    public boolean isResume() {
        return isResume;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }

    public BasePresenter(T view, M model) {
        mView = view;
        mModel = model;
        // isUseBusEvent is called inside this constructor, before any subclass fields are
        // assigned, so an override can only rely on constants.
        if (isUseBusEvent()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        isResume = true;
    }

    @Override
    public void onPause() {
        isResume = false;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // mModel must be non-null here.
        mModel.cancelAllCall();
        try {
            if (isUseBusEvent()) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Matches are case-sensitive. For example, "socket closed" returns true, "Canceled" returns
     * false and null returns false.
     */
    public boolean isInterceptError(String msg) {
        if (msg != null) {
            if (msg.contains("close") || msg.contains("cancel")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    protected boolean isUseBusEvent() {
        return false;
    }

    /**
     * Gives registered instances a subscriber method, since EventBus rejects registering a class
     * that has none. String events are ignored unless a subclass overrides this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStringEvent(String event) { }
}
