package com.jalvivia.xm_iot_lib.presenter;

import android.graphics.Bitmap;

import com.jalvivia.base_mvp.model.BaseModel;
import com.jalvivia.base_mvp.presener.BasePresenter;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.xm_iot_lib.view.BaseIotLiveView;
import com.jalvivia.xm_iot_sdk.IotManager;

/**
 * Presenter of the IoT live screens: talk, recording, volume and living state go to the shared
 * IotManager; a screenshot is the picture of the view's TextureView saved as a file.
 */
public class BaseIotPresenter extends BasePresenter<BaseIotLiveView, BaseModel> {

    public BaseIotPresenter(BaseIotLiveView view) {
        super(view, new BaseModel());
    }

    public boolean isTalking() {
        return IotManager.getInstance().isTalking();
    }

    public void startTalk() {
        IotManager.getInstance().startTalk();
    }

    public void stopTalk() {
        IotManager.getInstance().stopTalk();
    }

    public boolean isVideo() {
        return IotManager.getInstance().isVideo();
    }

    public void startVideo(String path) {
        IotManager.getInstance().startVideo(path);
    }

    public void stopVideo() {
        IotManager.getInstance().stopVideo();
    }

    /**
     * 截图: 保存 TextureView 当前画面到 path (name 为其文件名), 并刷新图库
     *
     * @return false 没有画面或保存失败
     */
    public boolean startScreenshot(String path, String name) {
        Bitmap bitmap = mView.getTextureView().getBitmap();
        if (bitmap == null) {
            AppLog.log("screenshot " + name + ": no picture");
            return false;
        }
        boolean saved = AppFileUtil.saveBitmap(bitmap, path);
        if (saved) {
            AppFileUtil.refreshMedia(mView.getActivity(), path);
        }
        return saved;
    }

    public boolean isOpenVoice() {
        return IotManager.getInstance().isOpenVoice();
    }

    /**
     * @param ratio 0 静音, 1 最大音量
     */
    public void setVoiceValue(float ratio) {
        IotManager.getInstance().setVoiceValue(mView.getActivity(), ratio);
    }

    public boolean isLiving() {
        return IotManager.getInstance().isLiving();
    }
}
