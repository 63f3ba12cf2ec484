/*
 * Runs a Bluetooth LE session with a target device through the XMBleManager library. A connect
 * call checks the adapter and permissions, sets timeouts and an unfiltered scan rule, then scans.
 * It reports each named device that has a MAC and is not the target, and connects to the first
 * device whose advertised name equals the target identifier. After connecting it asks for an MTU
 * of 512 and reports readiness once the MTU changes. Every status is turned into JSON by
 * callbackResponse and passed to JSWXMGlobalManager. The singleton keeps the target, timeout,
 * activity and device list between calls, and release clears the target and timeout and tears the
 * session down.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.xm.ble.XMBleManager;
import com.xm.ble.callback.BleGattCallback;
import com.xm.ble.callback.BleMtuChangedCallback;
import com.xm.ble.callback.BleScanCallback;
import com.xm.ble.callback.XMWriteCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.ble.scan.BleScanRuleConfig;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.GsonUtils;
import com.lorsatec.jsw_visual_doorbell_dgm.MainActivity;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.XMBLESessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JSWXMBleManager {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to an instance that is only partly built.
     */
    private volatile static JSWXMBleManager instance;
    private JSWXMBleManager() {

    }


    /**
     * Returns the flag set by JSWXMBle_setViewActivated, which is false until that method is first
     * called.
     */
    public boolean isViewActivated() {
        return viewActivated;
    }

    /**
     * 静态方法创建实例
     *
     * @return JSWXMBleManager 实例
     */
    public static JSWXMBleManager getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (instance == null) {
            synchronized (JSWXMBleManager.class) {
                if (instance == null) {
                    instance = new JSWXMBleManager();
                }
            }
        }
        return instance;
    }

    //当前View 是否处于激活状态
    private boolean viewActivated;

    /**
     * 设置 View 的激活状态
     */
    public void JSWXMBle_setViewActivated(boolean viewActivated) {
        this.viewActivated = viewActivated;
    }


    public void JSWXMBle_release() {
        // With the target cleared, isFindTargetIdentifier returns false for any late scan result,
        // and a pending delayed retry from checkBleIsEnable calls connect with a null identifier,
        // which returns at once.
        targetIdentifier = null;
        connectTimeout = 0;
        stopScan();
        // Both write callbacks are empty, so a failed end-binding write is ignored, and the
        // disconnect below runs without waiting for the write to finish.
        XMBleManager.getInstance().sendEndBinding(new XMWriteCallback() {
            @Override
            public void onWriteFailure(BleException exception) {
            }

            @Override
            public void onWriteSuccess(int current, int total) {
            }
        });
        XMBleManager.getInstance().disconnectAllDevice();
    }


    /**
     * Holds seconds, which initBle multiplies by 1000 for the library's connect timeout.
     */
    private int connectTimeout;
    private String targetIdentifier;
    /**
     * Collects the non-target devices seen in the current scan; it is cleared before every scan.
     */
    private List<BleDevice> mBleDevices = new ArrayList<>();
    /**
     * Kept for the permission checks and the settings screen in checkBleIsEnable.
     */
    private Activity activity;

    public void JSWXMBle_connectTargetBle(Activity activity ,String identifer, int timeout) {
        // An empty identifier ends the call without any status callback and leaves the earlier
        // target and timeout in place.
        if (TextUtils.isEmpty(identifer)) return;
        // Stored before checkBleIsEnable because the permission checks need this activity, and a
        // connect that waits for Bluetooth to turn on runs again with the target and timeout.
        this.activity = activity;
        targetIdentifier = identifer;
        connectTimeout = timeout;

        if (!checkBleIsEnable()) return;

        if (mBleDevices != null) {
            mBleDevices.clear();
        } else {
            mBleDevices = new ArrayList<>();
        }
        initBle();
        startScan();
    }

    private void initBle() {
        // Example: a timeout of 10 gives a connect timeout of 10000 ms, and a timeout of 0 passes
        // 0. Each operation has 5000 ms, and a failed connect is retried up to 2 times.
        XMBleManager.getInstance()
                .setReConnectCount(2)
                .setConnectOverTime(connectTimeout * 1000)
                .setOperateTimeout(5 * 1000);

        // No service, name or MAC filter is set, so every advertiser reaches onScanning, and the
        // target is picked there by name. The scan stops after 30000 ms.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(null) // 不限定服务
                .setDeviceName(true, null) // 不限定广播名
                .setDeviceMac("") // 不限定mac
                .setAutoConnect(false) // 连接时的autoConnect参数
                .setScanTimeOut(30000) // 扫描超时时间
                .build();
        XMBleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Reports the adapter state as ResponseCallbackKeyForBle_realStatus: 2 means no adapter, 3
     * means a missing permission, 4 means Bluetooth is off and enabling was requested, and 5 means
     * ready. Only 5 lets the connect flow go on.
     */
    private boolean checkBleIsEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            HashMap data = new HashMap();
            data.put("ResponseCallbackKeyForBle_realStatus", XMBLESessionState.XMBLESessionStateUnsupported);
            callbackResponse(data);
            return false;
        }

        // BLUETOOTH_SCAN is only a runtime permission from Android 12 (API 31) on, so older
        // versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(activity , Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                HashMap data = new HashMap();
                data.put("ResponseCallbackKeyForBle_realStatus", XMBLESessionState.XMBLESessionStateUnauthorized);
                callbackResponse(data);
                return false;
            }
        }

        // Besides reporting the status, a missing location permission opens the app's settings
        // screen through MainActivity.toSelfSetting.
        if (ActivityCompat.checkSelfPermission(activity , Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MainActivity.toSelfSetting(activity);
            HashMap data = new HashMap();
            data.put("ResponseCallbackKeyForBle_realStatus", XMBLESessionState.XMBLESessionStateUnauthorized);
            callbackResponse(data);
            return false;
        }

        // Cancels any classic discovery still running on the adapter before the LE scan starts.
        bluetoothAdapter.cancelDiscovery();
        if (!bluetoothAdapter.isEnabled()) {
            HashMap data = new HashMap();
            data.put("ResponseCallbackKeyForBle_realStatus", XMBLESessionState.XMBLESessionStatePoweredOff);
            callbackResponse(data);
            bluetoothAdapter.enable();
            // When Bluetooth is off, this requests enabling it and stops the connect. 1000 ms later,
            // if the adapter is on by then, the connect runs again: it reports the ready status 5
            // and scans.
            new Handler().postDelayed(() -> {
                // The lambda reads targetIdentifier and connectTimeout when it runs, so a release
                // within the 1000 ms leaves a null target and the retry does nothing. Handler()
                // binds to the looper of the thread that called connect.
                if (bluetoothAdapter.isEnabled()) {
                    JSWXMBle_connectTargetBle(activity, targetIdentifier, connectTimeout);
                }
            }, 1000);
            return false;
        } else {
            HashMap data = new HashMap();
            data.put("ResponseCallbackKeyForBle_realStatus", XMBLESessionState.XMBLESessionStatePoweredOn);
            callbackResponse(data);
            return true;
        }
    }

    private void startScan() {
        // Drops any current connection and the old list, so each scan begins from an unconnected
        // state.
        XMBleManager.getInstance().disconnectAllDevice();
        mBleDevices.clear();

        XMBleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                AppLog.log("dev debug JSWXMBleManager 开始扫描蓝牙");
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                if (bleDevice == null) return;
                String identifer = bleDevice.getName();
                // Devices without an advertised name or MAC are ignored, because the target is
                // matched by name and the MAC is reported as the identifier.
                if (identifer == null || TextUtils.isEmpty(identifer)) return;
                String mac = bleDevice.getMac();
                if (identifer == null || TextUtils.isEmpty(identifer)) return;
                if (mac == null || TextUtils.isEmpty(mac)) return;

                int RSSI = bleDevice.getRssi();
                AppLog.log("dev debug JSWXMBleManager 扫描到蓝牙设备：" + identifer);

                //如果是目标设备，则进行连接，连接之后,停止继续扫描设备
                if (isFindTargetIdentifier(bleDevice)) {
                    AppLog.log("dev debug JSWXMBleManager 找到目标蓝牙设备");
                    // The target is neither added to mBleDevices nor reported as a list entry; its
                    // progress is reported through the connect states instead.
                    startConnectTargetDevice(bleDevice);
                    return;
                }

                // There is no duplicate check, so if onScanning delivers the same device again, it
                // is stored and reported again. Each report carries one device as {name, RSSI,
                // identifier = MAC}.
                mBleDevices.add(bleDevice);
                HashMap data = new HashMap();
                HashMap data_in = new HashMap();
                data_in.put("name", identifer);
                data_in.put("RSSI", RSSI);
                data_in.put("identifier", mac);
                data.put("ResponseCallbackKeyForBle_bleList", data_in);
                callbackResponse(data);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                AppLog.log("dev debug JSWXMBleManager 结束扫描蓝牙");
            }
        });
    }

    private void stopScan() {
        XMBleManager.getInstance().cancelScan();
    }

    private boolean isFindTargetIdentifier(BleDevice bleDevice) {
        if (bleDevice == null) return false;
        String identifer = bleDevice.getName();
        if (TextUtils.isEmpty(identifer)) return false;

        if (TextUtils.isEmpty(targetIdentifier)) return false;
        // The match is exact and case-sensitive against the advertised name, not the MAC. For
        // example, a target "DB01" matches the name "DB01" but not "db01".
        if (targetIdentifier.equals(identifer)) {
            return true;
        }

        return false;
    }


    private void startConnectTargetDevice(BleDevice bleDevice) {
        if (bleDevice == null) return;

        // Cancelling the scan first stops further onScanning calls from starting a second connect
        // while this one is running.
        stopScan();
        XMBleManager.getInstance().disconnectAllDevice();
        XMBleManager.getInstance().setAES(null);

        // Connect states sent to the callback: 3 means connecting started, 5 means the connect
        // failed, 6 means disconnected, and 4 (sent from setMtu) means the MTU change failed.
        XMBleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                AppLog.log("dev debug JSWXMBleManager 开始连接蓝牙");
                HashMap data = new HashMap();
                data.put("ResponseCallbackKeyForBle_connectResultState", 3);
                callbackResponse(data);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                AppLog.log("dev debug JSWXMBleManager 连接蓝牙 失败：" + exception.getDescription());
                HashMap data = new HashMap();
                data.put("ResponseCallbackKeyForBle_connectResultState", 5);
                callbackResponse(data);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // A successful connect sends no status by itself. Readiness is reported only after
                // the MTU step, and the device is kept on JSWXMGlobalManager for later operations.
                AppLog.log("dev debug JSWXMBleManager 连接蓝牙 成功");
                //连接成功，保存ble 后续比较有用
                JSWXMGlobalManager.getInstance().currentTargetBleDevice = bleDevice;
                //设置蓝牙的 mtu
                setMtu(bleDevice, 512);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                AppLog.log("dev debug JSWXMBleManager 蓝牙断开:" + status);
                // Calls disconnect on the device through the library before reporting state 6,
                // whether or not the disconnect was started on this side.
                XMBleManager.getInstance().disconnect(bleDevice);

                HashMap data = new HashMap();
                data.put("ResponseCallbackKeyForBle_connectResultState", 6);
                callbackResponse(data);
            }
        });
    }

    private void setMtu(BleDevice bleDevice, int mtu) {
        AppLog.log("dev debug JSWXMBleManager setMtu:" + mtu);
        // The failure path reports connect state 4. The success path reports connectReady = true
        // with no state code, and that is the signal that the device is usable.
        XMBleManager.getInstance().setMtu(bleDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                AppLog.log("dev debug JSWXMBleManager 设置蓝牙Mtu失败：" + exception.getDescription() + " code:" + exception.getCode());
                HashMap data = new HashMap();
                data.put("ResponseCallbackKeyForBle_connectResultState", 4);
                callbackResponse(data);
            }

            @Override
            public void onMtuChanged(int mtu) {
                AppLog.log("dev debug JSWXMBleManager 设置蓝牙Mtu 成功：" + mtu);
                HashMap data = new HashMap();
                data.put("ResponseCallbackKeyForBle_connectReady", true);
                callbackResponse(data);
            }
        });
    }


    /**
     * Wraps the map as {type: "ResponseCallbackKeyForBle", data: <JSON string>}. For example,
     * {"ResponseCallbackKeyForBle_connectResultState":3} is sent as that string under "data".
     */
    private void callbackResponse(HashMap data) {
        if (data == null) return;

        try {
            HashMap<String, Object> callbackData = new HashMap<>();
            callbackData.put("type", "ResponseCallbackKeyForBle");
            String json = "";
            try {
                json = GsonUtils.toJson(data);
            } catch (Exception e) {
                AppLog.log("dev debug JSWXMBleManager GsonUtils.toJson error = " + e.toString());
            }
            // If serialization throws or gives an empty string, the message is dropped and only
            // the log line remains.
            if (TextUtils.isEmpty(json)) return;

            callbackData.put("data", json);
            JSWXMGlobalManager.getInstance().JSWXMGlobal_responseCallback(callbackData);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("dev debug JSWXMBleManager callbackResponse exception = " + e);
        }
    }

}
