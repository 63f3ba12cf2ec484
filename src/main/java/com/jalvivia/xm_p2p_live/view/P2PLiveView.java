package com.jalvivia.xm_p2p_live.view;

import com.jalvivia.base_mvp.view.BaseView;

/**
 * The live screen as BaseP2PPresenter drives it.
 */
public interface P2PLiveView extends BaseView {

    /**P2P登录成功（非读流模式）**/
    void onP2PConnectSucceed();

    /**工具栏图标置灰**/
    void onLiveGrayIcon();

    /**没有设备信息**/
    void onDeviceNoFound();

    void onP2PClose();

    /**解码出画面，进入直播状态**/
    void onLiving();

    /**
     * 录像状态
     * @param status 0 停止，1 启动中，2 录制中
     * @param duration 已录制秒数
     * @param mp4Path 停止时的文件路径，失败为null
     * @param isSave 停止时是否保存
     */
    void onRecorderStatusChange(int status, int duration, String mp4Path, boolean isSave);

    /**对讲麦克风音量**/
    void onAudioRecordDB(int db);

    /**解码通道重置：0 主画面，其它 副画面**/
    void onResetDecode(int index);

    void onScreenshotResult(boolean success, String path);

    void onP2PConnectError(int err);
}
