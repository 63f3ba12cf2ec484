/*
 * Application entry point. onCreate stores the instance for static access, then initialises the
 * storage, toast, file, image-loading, BLE and MQTT helpers with this context.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.application;

import android.app.Application;

import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.GlideUtils;
import com.jalvivia.linaction.utils.ToastUtils;
import com.tencent.mmkv.MMKV;
import com.xm.ble.XMBleManager;
import com.xm.xm_mqtt.XmMqttManager;

/**
 * The app's start: keeps the instance and initialises the libraries the jobs use.
 */
public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the library inits, so any of them that calls App.getInstance() sees it; it
        // stays null until onCreate runs.
        instance = this;
        MMKV.initialize(this);
        ToastUtils.init(this);
        AppFileUtil.init(this);
        GlideUtils.init(this);
        XMBleManager.getInstance().init(this);
        XmMqttManager.get().init(this);
    }
}
