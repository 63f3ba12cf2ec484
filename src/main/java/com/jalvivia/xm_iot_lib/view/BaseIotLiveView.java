/*
 * Declares the view contract that supplies the TextureView a live video stream is drawn into.
 */
package com.jalvivia.xm_iot_lib.view;

import android.view.TextureView;

import com.jalvivia.base_mvp.view.BaseView;

public interface BaseIotLiveView extends BaseView {
    TextureView getTextureView();
}
