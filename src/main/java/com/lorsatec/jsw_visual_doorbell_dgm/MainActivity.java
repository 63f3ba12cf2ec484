/*
 * Bridges a Flutter UI to Android platform features through two channels. The event channel hands
 * its sink to AppGlobalManager so native code can stream events to Dart. The method channel's
 * handler switches on the method name to answer radio and permission queries, open system screens,
 * save or share media, install packages, and drive JSWXMGlobalManager for pairing, live view,
 * playback and device commands. Both channels are registered in onCreate on the engine's binary
 * messenger, after super.onCreate has created that engine. The static helpers below take this
 * activity as their context, and one lazily built connect-play callback is shared by the calls
 * that need it.
 */
package com.lorsatec.jsw_visual_doorbell_dgm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.lorsatec.jsw_visual_doorbell_dgm.application.App;
import com.lorsatec.jsw_visual_doorbell_dgm.global.AppGlobalManager;
import com.lorsatec.jsw_visual_doorbell_dgm.nsd.NsdHelper;
import com.lorsatec.jsw_visual_doorbell_dgm.util.SaveFileUtil;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.JSWXMGlobalManager;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMConnectPlayCallback;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    private static final String TAG = "MainActivity";
    /**
     * Dart code must open channels with exactly these two strings, or its listeners and calls
     * reach no handler here.
     */
    private static final String NativeEventCHANNEL =  "jsw_gmt_event";
    private static final String NativeCallCHANNEL =  "jsw_gmt_call";

    /**
     * Assigned first thing in onCreate, so it is null before that. It serves as the context for
     * system-service lookups and for the JPush registration-ID query.
     */
    private App mApplication;
    private boolean initNSDService = false;
    private NsdHelper nsdHelper;

    //小覅监控的回调
    private JSWXMConnectPlayCallback connectPlayCallback = null;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // The inherited implementation sets up the engine's plugins. The app's own channels are
        // not added here but in onCreate, where getFlutterEngine() already returns this engine.
        super.configureFlutterEngine(flutterEngine);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = App.getInstance();

        // These services are looked up once and captured by the method-call handler below, so
        // every query uses the same instances for the activity's lifetime. getSystemService may
        // return null when a service is absent, which only the Bluetooth case checks explicitly.
        BluetoothManager bluetoothManager = (BluetoothManager) mApplication.getSystemService(BLUETOOTH_SERVICE);
        WifiManager wifiManager = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        LocationManager locationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
        //原生向Flutter发送事件
        new EventChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), NativeEventCHANNEL).setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        // Dart has started listening, so the sink is stored globally where native
                        // code can push events through it.
                        AppGlobalManager.getInstance().setEventSink(events);
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        // Cleared when Dart cancels the stream, so the stored sink only ever
                        // refers to a live listener.
                        AppGlobalManager.getInstance().setEventSink(null);
                    }
                }
        );
        //Flutter调用原生事件
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), NativeCallCHANNEL).setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        // Neither the call nor the reply object can be used without the other, so
                        // a null in either ends handling with no action.
                        if (call == null || result == null) {
                            return;
                        }
                        try {
                            // Each case wraps its own work in a try. The outer catch only sees
                            // what escapes those, for example the NullPointerException a switch on
                            // a null method name throws.
                            switch (call.method) {
                                case "shutDownSendPushTokenThread":
                                    try {
                                        // Stops the thread started at the end of onCreate. The
                                        // reply is true only if stopping did not throw.
                                        AppGlobalManager.getInstance().stopControlSendThread();
                                        result.success(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "getJpushToken":
                                    try {
                                        // Returns the token held by AppGlobalManager. The
                                        // "Directly" variant below instead asks the JPush SDK for
                                        // its current registration ID.
                                        String token = AppGlobalManager.getInstance().getPushToken();
                                        result.success(token);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "getJpushTokenDirectly":
                                    try {
                                        String Registration_ID = JPushInterface.getRegistrationID(mApplication);
                                        result.success(Registration_ID);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "getFcmToken":
                                    break;
                                case "getAPNsToken":
                                    break;
                                case "get_location_onoff":
                                    try {
                                        // Location counts as on when either provider is enabled.
                                        // For example, GPS off with the network provider on gives
                                        // true, and only both off gives false. Any exception also
                                        // replies false.
                                        boolean isGPSOnFor = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                        boolean isNetOnFor = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                                        if (!isGPSOnFor && !isNetOnFor) {
                                            result.success(false);
                                        } else {
                                            result.success(true);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        result.success(false);
                                    }
                                    break;
                                case "get_ble_onoff":
                                    try {
                                        // The checks run in order: no manager or no adapter, then
                                        // a missing scan permission on Android 12+, then a missing
                                        // fine-location permission. The first one that fails
                                        // replies false and returns from onMethodCall before the
                                        // adapter state is read.
                                        if (bluetoothManager == null || bluetoothManager.getAdapter() == null){
                                            result.success(false);
                                            return;
                                        }
                                        // BLUETOOTH_SCAN exists only from Android 12 (S) on, so
                                        // older versions skip this check.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                                                result.success(false);
                                                return;
                                            }
                                        }
                                        // Fine location is required here on every version, so a
                                        // device below Android 12 with Bluetooth enabled but
                                        // without location permission still gets false.
                                        if (ActivityCompat.checkSelfPermission(getActivity() , Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                                            result.success(false);
                                            return;
                                        }
                                        // Every check has passed, so the reply is the adapter's
                                        // real enabled state.
                                        boolean isOnOff = bluetoothManager.getAdapter().isEnabled();
                                        result.success(isOnOff);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "get_wifi_onoff":
                                    try {
                                        boolean isWifiEnabled = wifiManager.isWifiEnabled();
                                        result.success(isWifiEnabled);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "openBlueTooth":
                                    try {
                                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        if (mBluetoothAdapter == null) {
                                            //设备不支持蓝牙
                                            result.success(false);
                                            return;
                                        }
                                        // BLUETOOTH_CONNECT exists only from Android 12 (S) on and
                                        // is checked there before enable(); without it the reply is
                                        // false. Otherwise the reply is enable()'s own boolean.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                            result.success(false);
                                            return;
                                        }
                                        result.success(mBluetoothAdapter.enable());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "openWifi":
                                    try {
                                        // Wi-Fi is not toggled from code. The system Wi-Fi
                                        // settings screen is opened and the user switches it on
                                        // there.
                                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "getCurrentWifi":
                                    try {
                                        // getWifiSSID strips the quotes Android puts around the
                                        // name and yields an empty string when the lookup fails.
                                        result.success(getWifiSSID(wifiManager));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "goto_permission":
                                    try {
                                        // Opens this app's system details screen, where the user
                                        // can grant the permissions the other cases check.
                                        toSelfSetting(MainActivity.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "saveImageToLocalPhotosAlbum":
                                    try {
                                        // The argument is the image's file path. The reply map
                                        // carries result true with error 0 on success, or result
                                        // false with error -1 when the save utility reports
                                        // failure.
                                        String imgPath = call.arguments();
                                        boolean saved = SaveFileUtil.saveImageToLocalPhotosAlbum(MainActivity.this, imgPath);
                                        HashMap<String, Object> resultDic = new HashMap<>();
                                        if (saved) {
                                            resultDic.put("result", true);
                                            resultDic.put("error", 0);
                                        } else {
                                            resultDic.put("result", false);
                                            resultDic.put("error", -1);
                                        }
                                        result.success(resultDic);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case "saveVideoToLocalPhotosAlbum":
                                    try {
                                        // Same argument and reply shape as the image case, but the
                                        // file is handed to the video save routine.
                                        String videoPath = call.arguments();
                                        boolean saved = SaveFileUtil.saveVideoToLocalPhotosAlbum(MainActivity.this, videoPath);
                                        HashMap<String, Object> resultDic = new HashMap<>();
                                        if (saved) {
                                            resultDic.put("result", true);
                                            resultDic.put("error", 0);
                                        } else {
                                            resultDic.put("result", false);
                                            resultDic.put("error", -1);
                                        }
                                        result.success(resultDic);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "launchAppStore":
                                    try {
                                        // Both package names are fixed here. launchAppDetail opens
                                        // the store listing for the first inside the store app
                                        // named by the second.
                                        launchAppDetail("com.jswpac.leakstop.gcm","com.android.vending");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "install_apk":
                                    try {
                                        // The argument is a file-system path to the package file.
                                        // installApk decides between a content URI and a file URI
                                        // based on the SDK level.
                                        String apkPath = call.arguments();
                                        File file = new File(apkPath);
                                        MainActivity.installApk(MainActivity.this, file);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "dialCall":
                                    try {
                                        String phoneNumber = call.arguments();
                                        // ACTION_DIAL only pre-fills the dialer with "tel:" plus
                                        // the number, and the user must place the call. Because of
                                        // this, no call permission is needed.
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        Uri data = Uri.parse("tel:" + phoneNumber);
                                        intent.setData(data);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "share_img": {
                                    try {
                                        // A Dart Uint8List arrives through the standard codec as a
                                        // Java byte[], which shareImage decodes into a bitmap.
                                        byte[] data = call.arguments();
                                        MainActivity.shareImage(MainActivity.this, data);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                                case "share_video": {
                                    try {
                                        String path = call.arguments();
                                        shareVideo(MainActivity.this, path);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                                case "share_link": {
                                    try {
                                        String link = call.arguments();
                                        shareLink(MainActivity.this, link);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;

                                //小覅云监控云平台
                                case "JSWXMGlobal_connectTargetBle": //连接蓝牙设备
                                    try {
                                        // Expects a map with "identifier" and "timeoutCount". An
                                        // empty or missing identifier skips the connect. The (int)
                                        // cast unboxes an Integer, so a missing timeoutCount
                                        // throws, and the inner catch absorbs it.
                                        Map<String, Object> targetBleDicN = call.arguments();
                                        if (targetBleDicN != null) {
                                            String identifier = (String) targetBleDicN.get("identifier");
                                            int timeOut = (int) targetBleDicN.get("timeoutCount");
                                            if (!TextUtils.isEmpty(identifier)) {
                                                JSWXMGlobalManager.getInstance().JSWXMGlobal_connectTargetBle(MainActivity.this, identifier, timeOut);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_initWifiAndGetWifiList":  //获取WiFi
                                    try {
                                        //获取WiFi
                                        Map<String, Object> wifiConnectDicN = call.arguments();
                                        if (wifiConnectDicN != null) {
                                            // Only the timeout is read from the map. A missing key
                                            // makes the unboxing cast throw into the catch, so the
                                            // scan is not started.
                                            int timeOut = (int) wifiConnectDicN.get("timeoutCount");
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_initWifiAndGetWifiList(timeOut);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case "JSWXMGlobal_configNetworkWithWifi": //配网
                                    try {
                                        Map<String, Object> wifiConnectDicN = call.arguments();
                                        if (wifiConnectDicN != null) {
                                            // All four values must be present, and the three
                                            // strings non-empty, before the manager is asked to
                                            // configure the device's network. Otherwise the call
                                            // is ignored.
                                            String wifissid = (String) wifiConnectDicN.get("ssid");
                                            String wifipwd = (String) wifiConnectDicN.get("pwd");
                                            String bindingToken = (String) wifiConnectDicN.get("token");
                                            Integer timeOut = (Integer) wifiConnectDicN.get("timeoutCount");
                                            if (!TextUtils.isEmpty(wifissid) && !TextUtils.isEmpty(wifipwd) && !TextUtils.isEmpty(bindingToken) && timeOut != null) {
                                                JSWXMGlobalManager.getInstance().JSWXMGlobal_connectTargetWifi(wifissid, wifipwd, bindingToken, timeOut);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_setViewActivatedBle":
                                    try {
                                        Map<String, Object> activatedDicN = call.arguments();
                                        if (activatedDicN != null) {
                                            // Reports whether the matching Dart screen is active.
                                            // The same pattern repeats for the Wi-Fi,
                                            // network-config and connect-play screens below. A
                                            // missing "viewActivated" throws on unboxing and is
                                            // caught.
                                            boolean viewActivated = (boolean) activatedDicN.get("viewActivated");
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_setViewActivatedBle(viewActivated);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_setViewActivatedWifi":
                                    try {
                                        Map<String, Object> viewActivatedWifiDicN = call.arguments();
                                        if (viewActivatedWifiDicN != null) {
                                            boolean viewActivated = (boolean) viewActivatedWifiDicN.get("viewActivated");
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_setViewActivatedWifi(viewActivated);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_setViewActivatedConfigNetWork":
                                    try {
                                        Map<String, Object> viewActivatedWifiDicN = call.arguments();
                                        if (viewActivatedWifiDicN != null) {
                                            boolean viewActivated = (boolean) viewActivatedWifiDicN.get("viewActivated");
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_setViewActivatedConfigNetWork(viewActivated);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_setViewActivatedConnectPlay":
                                    try {
                                        Map<String, Object> viewActivatedWifiDicN = call.arguments();
                                        if (viewActivatedWifiDicN != null) {
                                            boolean viewActivated = (boolean) viewActivatedWifiDicN.get("viewActivated");
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_setViewActivatedConnectPlay(viewActivated);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_connectTargetDevice":
                                    //连接设备
                                    try {
                                        Map<String, Object> connectViewDicN = call.arguments();
                                        if (connectViewDicN != null) {
                                            // The device description is nested under "dataSource".
                                            // The cast to HashMap holds because the standard codec
                                            // decodes Dart maps into HashMap instances. The shared
                                            // connect-play callback receives the results.
                                            Map<String, Object> deviceIdDicN = (Map<String, Object>) connectViewDicN.get("dataSource");
                                            Integer timeOut = (Integer) connectViewDicN.get("timeoutCount");
                                            if (deviceIdDicN != null && timeOut != null) {
                                                JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayConnectTargetDevice((HashMap<String, Object>) deviceIdDicN, timeOut, true, getConnectPlayCallback());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case "JSWXMGlobal_startLiveView":
                                    //启动实时浏览
                                    try {
                                        Map<String, Object> liveViewOCDicN = call.arguments();
                                        if (liveViewOCDicN != null) {
                                            // The whole argument map is passed through to the
                                            // manager along with this activity.
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_startLiveView(MainActivity.this, (HashMap<String, Object>) liveViewOCDicN);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_getDeviceConnectStatus": //获取当前是否已经连接设备
                                    try {
                                        // Boolean.TRUE.equals turns a missing, null or non-Boolean
                                        // "isOnline" into false instead of throwing.
                                        boolean isConnect = Boolean.TRUE.equals(JSWXMGlobalManager.getInstance().JSWXMGlobal_getDeviceConnectStatus().get("isOnline"));
                                        result.success(isConnect);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_getLocalVideoRecordList":
                                    break;
                                case "JSWXMGlobal_playLocalVideoRecord":
                                    //开始播放本地视频
                                    try {
                                        Map<String, Object> playLocalDicN = call.arguments();
                                        if (playLocalDicN != null) {
                                            // The argument map is passed through unchanged, with
                                            // this activity as context. The download case below
                                            // follows the same pattern.
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayLocalVideoRecordPlay(MainActivity.this, (HashMap<String, Object>) playLocalDicN);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_downloadLocalVideoRecord":
                                    //下载本地视频
                                    try {
                                        Map<String, Object> downloadDicN = call.arguments();
                                        if (downloadDicN != null) {
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayLocalVideoRecordDownload(MainActivity.this, (HashMap<String, Object>) downloadDicN);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_record":
                                    //录制本地视频
                                    try {
                                        // This case and the talk, mute and screenshot cases below
                                        // take no arguments. Each one calls the manager method
                                        // directly.
                                        JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayRecord();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_talk":
                                    //对讲
                                    try {
                                        JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayTalk();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_mute":
                                    //静音免提
                                    try {
                                        JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayMute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_screenshot":
                                    //截图
                                    try {
                                        JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayScreenshot();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_sendCmd":
                                    try {
                                        //发送小觅服务器指令到设备
                                        Map<String, Object> sendCmdDicN = call.arguments();
                                        if (sendCmdDicN != null) {
                                            // "cmd" may be any object. "timeoutCount" and the
                                            // "parameters" map must also be present, or nothing is
                                            // sent. Responses come back through the shared
                                            // connect-play callback.
                                            Object cmd = sendCmdDicN.get("cmd");
                                            Integer timeoutCount = (Integer) sendCmdDicN.get("timeoutCount");
                                            HashMap info = (HashMap) sendCmdDicN.get("parameters");
                                            if (cmd != null && timeoutCount != null && info != null) {
                                                JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlaySendCmdToDevice(info, cmd, timeoutCount, getConnectPlayCallback());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_releaseAll":
                                    try {
                                        // Releases everything in the manager. The next case
                                        // instead releases a single callback type.
                                        JSWXMGlobalManager.getInstance().JSWXMGlobal_releaseAll();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_release":
                                    try {
                                        // The Integer argument is mapped to the manager's
                                        // callback-type constant before that one type is released.
                                        int callbackType = JSWXMGlobalManager.getJSWXMFlutterCallbackTypeWithInt((Integer) call.arguments());
                                        JSWXMGlobalManager.getInstance().JSWXMGlobal_release(callbackType, 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "JSWXMGlobal_sendOTAUpdate"://发送个小觅ota指令
                                    try {
                                        // The OTA argument map is forwarded untouched when it is
                                        // not null.
                                        HashMap JSWOTADicN = call.arguments();
                                        if (JSWOTADicN != null) {
                                            JSWXMGlobalManager.getInstance().JSWXMGlobal_sendOTAUpdate(JSWOTADicN);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            // Exceptions are only logged here and are not rethrown into the
                            // Flutter engine.
                            Log.i(TAG, "onMethodCall error = " +e.toString());

                        }
                    }
                }
        );

        // Started after both channels are registered. The "shutDownSendPushTokenThread" call stops
        // it.
        AppGlobalManager.getInstance().startControlSendThread();
    }

    /**
     * Posts the reply to the UI thread, because a MethodChannel.Result must be answered on the
     * platform main thread. A null value is never sent. A failure such as answering the same
     * Result twice is logged rather than thrown.
     */
    void returnResult(final MethodChannel.Result result, final Object obj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (result != null && obj != null) {
                        result.success(obj);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "returnResult error = " + e.toString());
                }
            }
        });
    }

    /**
     * Wraps the link in a plain-text ACTION_SEND intent and shows the system chooser, so the user
     * picks the target app.
     */
    public static void shareLink(Activity context, String link) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, "Share GMT Link");
            context.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "shareLink: exception = " + e.toString());
        }
    }

    /**
     * From Android 7 (N) on, the file is exposed as a content URI through FileProvider with a read
     * grant for the receiving app. Older versions use a plain file URI. The authority is the
     * package name plus ".fileprovider", so a provider must be declared with exactly that
     * authority, or getUriForFile throws and the catch logs it.
     */
    public static void shareVideo(Activity context, String path) {
        try {
            Log.i(TAG, "shareVideo: path=" + path);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            Uri videoUri;
            File videoFile = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", videoFile);
            } else {
                videoUri = Uri.fromFile(videoFile);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            context.startActivity(Intent.createChooser(shareIntent, "Share image using"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "shareVideo: exception = " + e.toString());
        }
    }


    /**
     * Decodes the bytes at full resolution (inSampleSize 1) and inserts the bitmap into the shared
     * image store. The resulting content URI is then shared through the chooser.
     */
    public static void shareImage(Activity context, byte[] data) {
        try {
            Bitmap bitmap = null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            InputStream is = new ByteArrayInputStream(data); //先取出想要存储的byte[]转成输入流
            SoftReference<Bitmap> bmp = new SoftReference<Bitmap>(BitmapFactory.decodeStream(is, null, options));
            // The soft reference is read right away, so from here on the local variable holds the
            // bitmap strongly.
            bitmap = bmp.get();
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            // insertImage returns the new item's URI as a string, titled "IMG" plus the current
            // Date's text. If the insert fails, that string is null, Uri.parse throws, and the
            // outer catch logs it.
            Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "IMG" + Calendar.getInstance().getTime(), null));
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(i, "title"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "shareImage: exception = " + e.toString());
        }
    }

    /**
     * Builds an ACTION_VIEW intent with the package-archive MIME type. It uses the same
     * FileProvider rule as shareVideo from Android 7 on, granting read and write on that URI, and
     * a file URI before that. NEW_TASK is added to the intent's flags.
     */
    public static void installApk(Activity fa, File file) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(fa, fa.getPackageName() + ".fileprovider", file);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(file);
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            fa.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "installApk: exception = " + e.toString());
        }
    }

    /**
     * The "package" URI scheme picks this app's own details screen. NEW_TASK lets a non-activity
     * Context start it.
     */
    public static void toSelfSetting(Context context) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "toSelfSetting: exception = " + e.toString());
        }
    }

    /**
     * Android reports a known SSID wrapped in double quotes. When any quote is present, the first
     * and last characters are dropped. For example, the quoted name "HomeNet" (quotes included, 9
     * characters) becomes HomeNet (7 characters). A null connection info or SSID throws inside the
     * try, and the method returns an empty string.
     */
    private String getWifiSSID(WifiManager wifiManager) {
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID().trim();
            if (ssid.contains("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Decodes the raw bytes into a bitmap and stores it through saveScreenShot, using the
     * application context.
     */
    boolean savePic(byte[] imgData, String title) {
        Bitmap bytes = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        return saveScreenShot(mApplication, bytes, title);
    }


    /**
     * 保存图片到图库
     *
     * @param bitmap  图片
     * @param dirName 用于生成文件名的名称
     */
    public boolean saveScreenShot(Context context, Bitmap bitmap, String dirName) {
        // One timestamp feeds both the file name and the store's date columns, which are written
        // in seconds (milliseconds divided by 1000).
        Long addTime = System.currentTimeMillis();

        // Only the first and last dash-separated parts form the name. For example,
        // "front-door-cam" gives "frontcam_" plus a yyyyMMdd-HHmmss timestamp and ".png". A name
        // with no dash uses the same part twice, so "cam" gives "camcam_" plus the timestamp.
        String[] dirArray = dirName.split("-");
        String imageName = "";
        int dirLength = dirArray.length;
        String dirLast = dirArray[Math.max(dirLength - 1, 0)];
        String dirFir = dirArray[0];
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String str = df.format(new Date(addTime));
        imageName = String.format(dirFir + dirLast + "_%s.png", str);

        // On Android 11 (R) and later, the image goes through MediaStore into
        // Pictures/Screenshots/OMG_Pro instead of a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 插入图片信息
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Screenshots" + File.separator + "OMG_Pro");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.DATE_ADDED, addTime / 1000);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, addTime / 1000);
            values.put(MediaStore.Images.Media.DATE_EXPIRES, (addTime + DateUtils.DAY_IN_MILLIS) / 1000);
            // The row is inserted as pending, so other apps don't see a half-written file. Its
            // expiry is set one day ahead, so the system can discard the row if it is never
            // finished.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);   // 创建一个Uri
            // The stream is closed by try-with-resources before the row is published. If compress
            // returns false, the IOException it raises lands in the catch, which deletes the
            // inserted row so no empty entry remains.
            try {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    // 写入图片数据
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 80, out))
                        throw new IOException("Failed to compress"); // 写入失败
                }
                // 写入成功
                values.clear();
                // Writing succeeded, so the pending flag is cleared and the expiry removed, making
                // the image a permanent, visible entry.
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                values.putNull(MediaStore.Images.Media.DATE_EXPIRES);
                resolver.update(uri, values, null, null);

                return true;
            } catch (IOException e) {  // 写入失败
                // 失败的时候删除该条uri记录
                resolver.delete(uri, null);
            }
            return false;

        } else {
            try {
                // Before Android 11 the file is written straight to external storage, and the
                // folder is created first if it is missing.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots/OMG_Pro");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File saveFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots/OMG_Pro", imageName);

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveFile));
                // PNG is lossless, so the quality value 80 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                bos.flush();
                bos.close();

                // 发送广播通知更新图库，这样系统图库可以很快的刷新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The media scanner broadcast makes the gallery index the new file without waiting
                // for a full rescan.
                Uri uri = Uri.fromFile(saveFile);
                intent.setData(uri);
                context.sendBroadcast(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void launchAppDetail(String packageName, String marketPkg) {
        try {
            if (TextUtils.isEmpty(packageName))
                return;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once per activity and then reused, so the device-connect and send-command cases share
     * one callback with type 1 and the tag "MainActivity_getConnectPlayCallback". Each non-null
     * response is forwarded to JSWXMGlobalManager's response handler.
     */
    private JSWXMConnectPlayCallback getConnectPlayCallback() {
        if (connectPlayCallback == null) {
            String tagID = MainActivity.class.getSimpleName() + "_" + "getConnectPlayCallback";
            connectPlayCallback = new JSWXMConnectPlayCallback(1, tagID, new JSWXMConnectPlayCallback.ResponseConnectPlayOperationInterface() {
                @Override
                public void responseConnectPlayOperation(Object object) {
                    //小觅数据回调
                    if (object != null) {
                        JSWXMGlobalManager.getInstance().JSWXMGlobal_responseCallback(object);
                    }
                }
            });
            return connectPlayCallback;
        }
        return connectPlayCallback;
    }

}
