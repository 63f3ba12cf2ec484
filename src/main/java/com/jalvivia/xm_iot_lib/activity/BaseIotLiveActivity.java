/*
 * Shared base for live-view screens: initView binds the live layout and the TextureView,
 * mIotConfig is left for subclasses to fill, and onDestroy releases the IotManager singleton.
 */
package com.jalvivia.xm_iot_lib.activity;

import android.view.TextureView;
import android.widget.RelativeLayout;

import com.jalvivia.base_mvp.activity.MVPActivity;
import com.jalvivia.xm_iot_lib.R;
import com.jalvivia.xm_iot_lib.presenter.BaseIotPresenter;
import com.jalvivia.xm_iot_lib.view.BaseIotLiveView;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;

public abstract class BaseIotLiveActivity<P extends BaseIotPresenter> extends MVPActivity<BaseIotPresenter>
        implements BaseIotLiveView {

    protected RelativeLayout mLayoutLive;

    protected TextureView mTextureView;

    protected IotConfig mIotConfig = null;

    @Override
    protected void initView() {
        super.initView();
        mLayoutLive = findViewById(R.id.layout_Live);
        mTextureView = findViewById(R.id.texture_view);
    }

    @Override
    protected void onDestroy() {
        // The superclass teardown runs first and the player release comes after it, so subclasses
        // that call super.onDestroy() get the release before their own cleanup.
        super.onDestroy();
        IotManager.getInstance().release();
    }

}
