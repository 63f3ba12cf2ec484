/*
 * Drives a BLE provisioning session. Connection, scanning and GATT calls are delegated to
 * BleConnectionManager. startService picks a write and a notify characteristic, and notify
 * subscribes through notifyListener. Commands go out as JSON with a cmd code and an optional
 * payload; they are encrypted when an AES key is set, split into framed packets and written in
 * order by a PacketWriter on BleThreadPool, with at most one writer per service UUID.
 * Notifications using the same five-byte header are reassembled, decrypted and passed to the
 * XMBleNotifyCallback. After notify is ready a probe with the session code is sent, and setAES or
 * a five-second timeout then reports notify success.
 */
package com.xm.ble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.xm.ble.callback.BleGattCallback;
import com.xm.ble.callback.BleIndicateCallback;
import com.xm.ble.callback.BleMtuChangedCallback;
import com.xm.ble.callback.BleReadCallback;
import com.xm.ble.callback.BleRssiCallback;
import com.xm.ble.callback.BleScanCallback;
import com.xm.ble.callback.XMBleNotifyCallback;
import com.xm.ble.callback.XMWriteCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.ble.scan.BleScanRuleConfig;
import com.xm.ble.utils.BleLog;
import com.xm.ble.utils.HexUtil;
import com.xm.xm_log_lib.LogFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class XMBleManager {
    /**
     * Assigned only in init, so every method that dereferences it without a null check needs init
     * to have run first.
     */
    private BleConnectionManager bleCore;
    private XMBleNotifyCallback notifyCallback;
    /**
     * Runs on the main looper. The probe timeout and the 200 ms delays in startService and notify
     * are posted here, so those steps run on the UI thread and in posting order.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * false selects WRITE_TYPE_NO_RESPONSE for every later write; set through
     * setWriteResponseState.
     */
    private boolean writeResponseState = false;

    private BluetoothGattService service;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    // uuid 组合：write、notify
    private final String[] uuidsType1 = {"0000feca", "0000fec9"};
    private final String[] uuidsType2 = {"0000fec7", "0000fec8"};
    private final String[] uuidsType3 = {"0000fea8", "0000fea7"};
    private final String[] uuidsType4 = {"0000feca", "0000fec8"};

    /**
     * A four-character random string that connect(BleDevice) regenerates and that sendProbeAES
     * sends as the "random" field.
     */
    private String code;
    /**
     * null means messages are sent and received in plain form; only setAES replaces it.
     */
    private CipherHelper aesCipher;
    /**
     * Set by discoverServices and cleared by stopService. While it is null, commands return -1 and
     * notify registers nothing.
     */
    private BleDevice currentDevice;
    /**
     * When true, each notification is passed to the callback raw, skipping header parsing,
     * reassembly and decryption.
     */
    private boolean productionTest;
    private boolean customWrite;
    /**
     * Reset to false on each notify-ready event and set to true when setAES or the probe timeout
     * reports notify success.
     */
    private boolean probeDone;

    private NotifyListener notifyListener = new NotifyListener() {
        // The reassembly buffer is shared by every notification this listener receives. Its
        // contents persist between calls until a packet numbered 1 or a notify failure resets it.
        PacketAssembler assembler = new PacketAssembler();

        @Override
        public void onNotifyReady() {
            // Does nothing until notify(callback) has stored a callback. Success is not reported
            // here; setAES or the five-second timeout reports it later.
            if (notifyCallback == null) return;
            probeDone = false;

            sendProbeAES(new XMWriteCallback() {
                @Override
                public void onWriteFailure(BleException exception) {
                    log("探索加密 error：" + exception.getDescription());
                }

                @Override
                public void onWriteSuccess(int cruPage, int totalPage) {
                    log("探索加密：cruPage：" + cruPage + " totalPage：" + totalPage);
                }
            });
            handler.postDelayed(probeTimeoutTask, 5000);

        }

        @Override
        public void onNotifyFailure(BleException exception) {
            if (notifyCallback == null) return;
            notifyCallback.onNotifyFailure(exception);
            assembler.reset();
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            if (notifyCallback == null) return;
            // Anything shorter than the five-byte header is reported as a failure and not parsed.
            if (data == null || data.length < 5) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "data error") {
                });
                return;
            }
            try {
                if (productionTest) {
                    notifyCallback.onBleSignalReception(data);
                    return;
                }
                // Byte 2 is the packet count, byte 3 the one-based packet number and byte 4 the
                // unsigned payload length, with the payload starting at offset 5. A length beyond
                // the received bytes makes arraycopy throw; the catch below only prints it, so
                // that packet is dropped.
                byte[] headByte = new byte[5];
                System.arraycopy(data, 0, headByte, 0, headByte.length);
                log(" total:" + headByte[2] + " cur:" + headByte[3] + " size:" + data.length + " len" + (headByte[4] & 0xFF));
                //按头部中的长度取出数据段
                byte[] chunk = new byte[headByte[4] & 0xFF];
                System.arraycopy(data, 5, chunk, 0, chunk.length);
                // Packet number 1 starts a new message and discards any partial one still in the
                // assembler.
                if (headByte[3] == 1) assembler.reset();

                assembler.append(chunk);

                // The packet whose number equals the count completes the message. For example, a
                // three-packet message is delivered on the packet with bytes 2 and 3 both equal to
                // 3.
                if (headByte[2] == headByte[3]) {

                    byte[] total = assembler.getBytes(assembler.size(), true);

                    if (aesCipher != null) {
                        log("解密前:" + HexUtil.encodeHexStr(total));
                        // decrypt returns null on failure, and that null is still passed on to
                        // onBleSignalReception.
                        total = aesCipher.decrypt(total);
                        log("解密后:" + HexUtil.encodeHexStr(total));
                    }

                    notifyCallback.onBleSignalReception(total);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Posted five seconds after notify is ready and removed by setAES. If the probe is already
     * done it does nothing. Otherwise it marks the probe done, which reports notify success with
     * no AES key set.
     */
    private Runnable probeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            log("探索加密5秒 已超时");
            if (probeDone) return;
            setProbeDone(true);

        }
    };

    private XMBleManager() {
    }

    /**
     * In-flight writers keyed by service UUID. A present key means that service's channel is busy.
     * Each writer removes its own entry after its last packet or on failure.
     */
    Map<String, PacketWriter> writers = new HashMap<>();

    private String cmdKey = "cmd";

    /**
     * Stays -1 until the first log call checks whether LogFileManager is on the classpath. It then
     * becomes 1 if the class is there, and 0 if it is not or if a file write ever throws.
     */
    int logState = -1;

    /**
     * cmdType 0 查询版本
     * 1 配网
     * 2 关闭wifi
     * 3 扫描wifi
     * 5 查询wifi状态
     * 6 探索加密
     * 7 结束绑定
     * 8 重新输入wifi
     */
    private int sendPacket(JSONObject data, int cmdType, BleDevice bleDevice, BluetoothGattCharacteristic characteristic, XMWriteCallback callback) {
        // Returns -1 without writing when no device or characteristic has been found. Otherwise it
        // returns writeData's result: 1 when queued, -1 when refused.
        if (bleDevice == null || characteristic == null) return -1;
        // The body is {"cmd": cmdType, "payload": data}, with payload left out when data is null.
        JSONObject json = new JSONObject();
        try {
            json.put(cmdKey, cmdType);
            if (data != null) {
                json.put("payload", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log("write cmd:" + cmdType);
        // The write type is set on the shared characteristic before each command, so it follows
        // whatever writeResponseState holds at that moment.
        characteristic.setWriteType(writeResponseState ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return writeData(false, bleDevice, characteristic.getService().getUuid().toString()
                , characteristic.getUuid().toString(), json.toString().getBytes(), callback);
    }

    private int writeData(boolean custom, BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, XMWriteCallback callback) {
        // Stored on the manager, so it reflects only the most recent write.
        customWrite = custom;
        // The whole message is encrypted before it is split. Packets therefore carry ciphertext,
        // and the receiving side decrypts only after reassembly.
        if (aesCipher != null) {
            log("加密数据：" + data.length + " " + "w:" + characteristicUuid);
            data = aesCipher.encrypt(data);
        } else {
            log("不加密数据:" + data.length + " " + "w:" + characteristicUuid);
        }

        PacketWriter writer = new PacketWriter(bleDevice, serviceUuid, characteristicUuid, callback, data, 2);
        // Only one writer may run per service UUID. A second write while one is in flight, or a
        // null callback, is refused with -1, and the new writer is never run.
        if (!registerWriter(serviceUuid, writer, callback)) {

            if (callback != null) {
                callback.onWriteFailure(new BleException(-1, "Message channel is busy"));
                log("消息发送频繁");
            }
            return -1;
        }

        // Packets are built and sent on the pool thread, so this returns before any byte is
        // written.
        BleThreadPool.execute(writer);
        return 1;
    }

    private String randomString() {
        // Each of the four characters is taken from the literal below at an index from
        // nextInt(63), which gives 0 to 62.
        StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            char ch = "ABCDEFGHIJKLMNOBQRSTUVWXYZabcdefghijklmnobqrstuvwxyz01234567890".charAt(new Random().nextInt(63));
            sb.append(ch);
        }
        return sb.toString();
    }

    public void setProbeDone(boolean probeDone) {
        // Every call, whether it passes true or false, fires onNotifySuccess when a callback is
        // set.
        this.probeDone = probeDone;
        if (notifyCallback != null)
            notifyCallback.onNotifySuccess();
    }

    private void removeWriter(String serviceUuid) {
        // Lets the next write on this service register; called by a writer when it finishes or
        // fails.
        if (writers.containsKey(serviceUuid)) {
            BleThreadPool.removeRunnable(writers.get(serviceUuid));
            writers.remove(serviceUuid);
        }
    }

    private boolean discoverServices(BleDevice device, int type) {
        // The previous selection is cleared first, so a failed lookup leaves no stale
        // characteristic behind. Returns false when no GATT is held for the device.
        currentDevice = device;
        service = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        log(String.format("name:%s,mac:%s", device.getName(), device.getMac()));
        BluetoothGatt bluetoothGatt = XMBleManager.getInstance().getBluetoothGatt(device);
        if (bluetoothGatt == null) return false;
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService gattService : services) {
            String uuid = gattService.getUuid().toString();
            // Services are matched by UUID prefix. If several match, the last one in the list is
            // kept.
            if (uuid.startsWith("0000fee7")) service = gattService;
            log("uuid " + "-->" + uuid);
        }

        String[] uuids;
        log("serviceType:" + type);
        // The type picks the write/notify prefix pair. Any value other than 1, 2 or 3 falls back
        // to the fourth pair.
        if (type == 1) {
            uuids = uuidsType1;
        } else if (type == 2) {
            uuids = uuidsType2;
        } else if (type == 3) {
            uuids = uuidsType3;
        } else {
            uuids = uuidsType4;
        }

        return findCharacteristics(uuids[0], uuids[1]);

    }

    private boolean registerWriter(String key, PacketWriter writer, XMWriteCallback callback) {
        // A null callback is refused here, so every accepted writer can report through its
        // callback without a null check.
        if (key == null || writer == null || callback == null) {
            return false;
        }
        //如果已经包含了
        if (writers.containsKey(key)) {
            // The caller gets this failure here, and writeData then reports its own busy failure
            // as well.
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "uuid is busy") {
            });
            return false;
        }
        writers.put(key, writer);

        return true;
    }

    private boolean findCharacteristics(String writeCharacteristic, String notifyCharacteristic) {
        log("write:" + writeCharacteristic + " read:" + notifyCharacteristic);
        if (service != null) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {

                String characteristicUuid = characteristic.getUuid().toString();
                log("characteristic: " + characteristicUuid + " pro:" + characteristic.getProperties() + "  per:" + characteristic.getPermissions());

                // The write prefix is tested first, so a characteristic matching both prefixes
                // becomes the write one. Later matches overwrite earlier ones.
                if (characteristicUuid.startsWith(writeCharacteristic)) this.writeCharacteristic = characteristic;
                else if (characteristicUuid.startsWith(notifyCharacteristic)) this.notifyCharacteristic = characteristic;
            }
        }
        // Both characteristics are required. With no matching service this is always false.
        return this.writeCharacteristic != null && this.notifyCharacteristic != null;
    }

    /**
     * Created lazily. The method is synchronized so that concurrent first calls get the same
     * instance.
     */
    public static synchronized XMBleManager getInstance() {
        if (instance == null) {
            instance = new XMBleManager();
        }
        return instance;
    }

    public String getSDKVersion() {
        return "1.1.1";
    }

    private static XMBleManager instance;

    /**
     * 操作超时时间
     */
    public XMBleManager setOperateTimeout(int millisecond) {
        bleCore.setOperateTimeout(millisecond);
        return this;
    }

    /**
     * 连接失败后重连次数
     */
    public XMBleManager setReConnectCount(int value) {
        bleCore.setReConnectCount(value);
        return this;
    }

    /**
     * 连接超时
     */
    public XMBleManager setConnectOverTime(long value) {
        bleCore.setConnectOverTime(value);
        return this;
    }

    public XMBleManager enableLog(boolean enable) {
        bleCore.enableLog(enable);
        return this;
    }

    /**
     * 分包长度
     */
    public XMBleManager setSplitWriteNum(int num) {
        bleCore.setSplitWriteNum(num);
        return this;
    }

    /**
     * 最大连接个数
     */
    public XMBleManager setMaxConnectCount(int num) {
        bleCore.setMaxConnectCount(num);
        return this;
    }

    @Deprecated
    public void updateMtu(int sz) {
        // Changes only the MTU value that PacketWriter reads when sizing packets; nothing is
        // requested from the device.
        bleCore.mtu = sz;
    }

    /**
     * 设置扫描规则
     */
    public void initScanRule(BleScanRuleConfig scanRuleConfig) {
        bleCore.initScanRule(scanRuleConfig);
    }

    /**
     * 开始扫描
     */
    public void scan(BleScanCallback callback) {
        bleCore.scan(callback);
        log("start scan ");
    }

    /**
     * 取消扫描
     */
    public void cancelScan() {
        BleScanner.getInstance().cancelScan();
    }

    /**
     * 连接蓝牙设备
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // Each connection gets a fresh code and starts unencrypted. setAES(null) also cancels the
        // probe timeout and, if an earlier notify callback is still set, fires its
        // onNotifySuccess.
        code = randomString();
        XMBleManager.getInstance().setAES(null);
        log("start connect");
        return bleCore.connect(bleDevice, callback);
    }

    /**
     * Unlike the BleDevice overload, this keeps the previous code and AES setting.
     */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        log("connect:" + mac);
        return bleCore.connect(mac, callback);
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleCore != null)
            bleCore.disconnect(bleDevice);
        log("disconnect:");
    }

    /**
     * 删除特定回调
     */
    public void clearCharacterCallback(BleDevice bleDevice) {
        bleCore.clearCharacterCallback(bleDevice);
    }

    /**
     * 释放 BLE 所占资源
     */
    public void release() {
        log("release:");
        if (bleCore != null) bleCore.release();

    }

    /**
     * 断开所有连接
     */
    public void disconnectAllDevice() {
        log("disconnectAllDevice:");
        try {
            if (bleCore != null) {
                bleCore.disconnectAllDevice();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取正在连接上的设备
     */
    public List<BleDevice> getAllConnectedDevice() {
        return bleCore.getAllConnectedDevice();
    }

    /**
     * 通过设备mac地址判断连接是否还存在
     */
    public boolean isConnected(String mac) {
        return bleCore.isConnected(mac);
    }

    /**
     * 设备是否已经已连接
     */
    public boolean isConnected(BleDevice bleDevice) {
        return bleCore.isConnected(bleDevice);
    }

    public int getConnectState(BleDevice bleDevice) {
        return bleCore.getConnectState(bleDevice);
    }

    /**
     * 移除通知
     */
    public boolean stopNotify(BleDevice bleDevice, String serviceUUID, String characteristicUUID) {
        log("stopNotify:" + bleDevice.getName());
        return bleCore.stopNotify(bleDevice, serviceUUID, characteristicUUID);

    }

    public void stopNotify() {
        // Does nothing unless both a device and a notify characteristic are selected.
        if (currentDevice == null) return;
        if (notifyCharacteristic == null) return;

        getInstance().stopNotify(currentDevice, notifyCharacteristic.getService().getUuid().toString(), notifyCharacteristic.getUuid().toString());
    }

    public void startService(BleDevice device, int type) {
        if (device == null) return;
        // Ends any earlier session first. Discovery runs 200 ms later on the main thread, and its
        // boolean result is dropped, so callers learn the outcome only from later calls returning
        // -1 or not.
        stopService();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                discoverServices(device, type);
            }
        }, 200);
    }

    public void stopService() {
        if (currentDevice != null && notifyCharacteristic != null) {
            getInstance().stopNotify(currentDevice, notifyCharacteristic.getService().getUuid().toString(), notifyCharacteristic.getUuid().toString());
        }
        // Pending and in-flight writers are cancelled, so a half-sent message stops and its
        // channel is freed.
        cancelWriter();
        // Only the device is cleared; the characteristics stay until the next discovery.
        // sendPacket, writeCustomBuffer and notify all still stop early because the device is
        // null.
        currentDevice = null;
    }

    /**
     * 获取已连接设备的BleBluetooth对象，方便更多操作
     */
    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return bleCore.getBleBluetooth(bleDevice);
    }

    /**
     * 获取已连接设备的BluetoothGatt对象，方便更多操作
     */
    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        return bleCore.getBluetoothGatt(bleDevice);
    }

    /**
     * 获取已连接设备的BluetoothGattServices
     */
    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        return bleCore.getBluetoothGattServices(bleDevice);
    }

    /**
     * 设置最大传输单元，在连接成功后进行设置
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        bleCore.setMtu(bleDevice, mtu, callback);
        log("setMtu:" + mtu);
    }

    /**
     * 订阅蓝牙设备通知
     */
    public void indicate(BleDevice bleDevice, String uuid_service, String uuid_indicate, BleIndicateCallback bleIndicateCallback) {
        bleCore.indicate(bleDevice, uuid_service, uuid_indicate, bleIndicateCallback);
    }

    /**
     * 停止订阅蓝牙设备通知
     */
    public boolean stopIndicate(BleDevice bleDevice, String uuid_service, String uuid_indicate) {
        return bleCore.stopIndicate(bleDevice, uuid_service, uuid_indicate);
    }

    /**
     * 获取当前设备的信号值
     */
    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        bleCore.readRssi(bleDevice, callback);
    }

    /**
     * 读取特征值
     */
    public void read(BleDevice bleDevice, String uuid_service, String uuid_notify, BleReadCallback callback) {
        bleCore.read(bleDevice, uuid_service, uuid_notify, callback);
    }

    /**
     * 手机是否支持ble
     */
    public boolean isSupportBle() {
        return bleCore.isSupportBle();
    }

    /**
     * 判断蓝牙是否打开
     */
    public boolean isBlueEnable() {
        return bleCore.isBlueEnable();
    }

    /**
     * 打开蓝牙
     */
    public void enableBluetooth() {
        bleCore.enableBluetooth();
    }

    /**
     * 关闭蓝牙
     */
    public void disableBluetooth() {
        bleCore.disableBluetooth();
    }

    /**
     * 转换为 BleDevice
     */
    public BleDevice convertBleDevice(BluetoothDevice bluetoothDevice) {
        return bleCore.convertBleDevice(bluetoothDevice);
    }

    /**
     * 转换为 BleDevice
     */
    public BleDevice convertBleDevice(ScanResult scanResult) {
        return bleCore.convertBleDevice(scanResult);
    }

    /**
     * 请求连接优先级
     *
     * @param priority  0-平衡功率和速度；1-高速和高功率；2-节省功率
     */
    public boolean requestConnectionPriority(BleDevice bleDevice, int priority) {
        return bleCore.requestConnectionPriority(bleDevice, priority);
    }

    public void log(String msg) {
        if (BleLog.isPrint)
            Log.e("XM-Ble", msg);
        // The class lookup runs once, and later calls reuse the cached result.
        if (logState == -1) {
            try {
                Class.forName("com.xm.xm_log_lib.LogFileManager");
                logState = 1;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                logState = 0;
            }
        }
        try {
            // Any exception from the file logger turns file logging off for the rest of the
            // process.
            if (logState == 1)
                LogFileManager.get().putBleLog(msg);
        } catch (Exception e) {
            logState = 0;
            e.printStackTrace();
        }

    }

    public void init(Application app) {
        // Must run before any method that uses bleCore.
        bleCore = BleConnectionManager.getInstance();
        bleCore.init(app);
        log("init");
    }

    /**
     * 配网：发送 ssid、密码，以及可选的 ip、token、code
     */
    public int configWiFi(String token, String ssid, String bssid, String psw, int code, XMWriteCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("ssid", ssid);
            data.put("pwd", psw);
            // A non-empty bssid is sent under the "ip" key. The token is left out when empty, and
            // the code when it is zero.
            if (!TextUtils.isEmpty(bssid))
                data.put("ip", bssid);
            if (!TextUtils.isEmpty(token))
                data.put("token", token); //用户token
            if (code != 0)
                data.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendPacket(data, XMBleCmd.XM_BLE_CMD_WIFI_CONNECT, currentDevice, writeCharacteristic, callback);
    }

    public int getVersion(XMWriteCallback callback) {
        return sendPacket(null, XMBleCmd.XM_BLE_CMD_VERSION, currentDevice, writeCharacteristic, callback);
    }

    public BleDevice getCurrentDevice() {
        return currentDevice;
    }

    public int closeWifi(XMWriteCallback callback) {
        return sendPacket(null, XMBleCmd.XM_BLE_CMD_WIFI_DISCONNECT, currentDevice, writeCharacteristic, callback);
    }

    public void setWriteResponseState(boolean writeResponseState) {
        this.writeResponseState = writeResponseState;

    }

    public int writeCustomBuffer(byte[] data, XMWriteCallback callback) {
        // The same channel rules apply as for commands, but the bytes are sent without a JSON
        // wrapper. They are still encrypted when an AES key is set.
        if (currentDevice == null
                || writeCharacteristic == null
        ) return -1;
        writeCharacteristic.setWriteType(writeResponseState ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return writeData(true, currentDevice, writeCharacteristic.getService().getUuid().toString()
                , writeCharacteristic.getUuid().toString(), data, callback);
    }

    public void cancelWriter() {
        try {
            if (writers.isEmpty()) return;
            for (Map.Entry<String, PacketWriter> entry : writers.entrySet()) {
                // The flag stops sendPart from writing any further packet, even if a write already
                // in flight later reports completion.
                entry.getValue().setCancelled(true);
                BleThreadPool.removeRunnable(entry.getValue());
            }
            // Clearing the map frees every service channel for new writes.
            writers.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notify(XMBleNotifyCallback callback) {
        // Delayed 200 ms on the same handler as startService, so a discovery posted just before
        // runs first. The callback is stored only if a device and a notify characteristic exist at
        // that point; otherwise the call is dropped without a report.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDevice == null) return;
                if (notifyCharacteristic == null) return;
                notifyCallback = callback;
                bleCore.notify(currentDevice, notifyCharacteristic.getService().getUuid().toString(), notifyCharacteristic.getUuid().toString(), notifyListener);
            }
        }, 200);
    }

    public boolean isAes() {
        return aesCipher != null;
    }

    public int scanWifiList(XMWriteCallback callback) {
        return sendPacket(null, XMBleCmd.XM_BLE_CMD_WIFI_SCAN, currentDevice, writeCharacteristic, callback);
    }

    public int getWifiState(XMWriteCallback callback) {
        return sendPacket(null, XMBleCmd.XM_BLE_CMD_WIFI_STATUS, currentDevice, writeCharacteristic, callback);
    }

    public String getCode() {
        return code;
    }

    public void setAES(String pass) {
        // null turns encryption off, and a passphrase builds a new CipherHelper. In both cases the
        // probe timeout is cancelled and notify success is reported.
        if (pass == null) {
            aesCipher = null;
        } else {
            aesCipher = new CipherHelper(pass);
        }
        log("setAES:%%");
        handler.removeCallbacks(probeTimeoutTask);
        setProbeDone(true);

    }

    public void setProductionTest(boolean productionTest) {
        this.productionTest = productionTest;
    }

    public int sendProbeAES(XMWriteCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // The session code is set only by connect(BleDevice), so after the mac overload it is
            // whatever an earlier connection left.
            data.put("random", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendPacket(data, XMBleCmd.XM_BLE_CMD_PROB_AES, currentDevice, writeCharacteristic, callback);
    }

    public int sendRestInputWiFi(XMWriteCallback callback) {
        return sendPacket(null, XMBleCmd.XM_BLE_CMD_REST_INPUT, currentDevice, writeCharacteristic, callback);
    }

    public int sendEndBinding(XMWriteCallback callback) {
        return sendPacket(null, XMBleCmd.XM_BLE_CMD_END_BINDING, currentDevice, writeCharacteristic, callback);
    }

    /**
     * A Runnable that splits one message into framed packets and sends them in order, each one
     * only after the previous write reports completion. Its listener advances the index and
     * releases the writers entry.
     */
    private class PacketWriter implements Runnable {
        private int currentIndex;
        private int totalPackets;
        /**
         * Checked before each packet is sent. Once it is set, no further packet is written.
         */
        boolean cancelled;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        List<byte[]> packets = new ArrayList<>();
        BleDevice device;
        String serviceUuid;
        String characteristicUuid;
        XMWriteCallback writeCallback;
        byte[] data;

        public PacketWriter(BleDevice device
                , String serviceUuid
                , String characteristicUuid
                , XMWriteCallback writeCallback
                , byte[] data, int packetLength) {
            this.device = device;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.writeCallback = writeCallback;
            this.data = data;

        }

        private byte encodeHeader(int protocolType, boolean isCrypto, boolean hasMore) {
            // The low bits hold the protocol type: 1 or 2 are kept and anything else becomes 3. 4
            // is added when encrypted and 8 when more follows, so (2, true, true) gives 14. It is
            // called here only as (1, false, false), which gives 1.
            byte header;
            switch (protocolType) {
                case 1:
                case 2:
                    break;
                case 3:
                default:
                    protocolType = 3;
                    break;
            }
            if (isCrypto) protocolType += 4;
            if (hasMore) protocolType += 8;
            header = (byte) protocolType;
            return header;
        }

        private void sendPart(int currentIndex) {
            if (cancelled)
                return;
            // Stored so the listener knows which packet just completed.
            this.currentIndex = currentIndex;
            bleCore.write(device, serviceUuid, characteristicUuid, packets.get(currentIndex), listener);
            log("----->>>write:" + serviceUuid + " " + characteristicUuid + "--" + packets.get(currentIndex).length);
        }

        @Override
        public void run() {

            // 每包可用的数据长度：去掉 5 字节包头后再留出 3 字节
            // 包头只用一个字节记录本包长度，所以 mtu 最多按 263 计
            int struct_len = Math.min(bleCore.mtu, BleConnectionManager.MAX_MTU) - 5 - 3;
            // Worked example: an MTU of 23 leaves 15 payload bytes per packet. A 40-byte message
            // gives 40/15 = 2, plus one for the 10-byte remainder, so 3 packets of 15, 15 and 10
            // bytes.
            int wlen = 0;
            int len = data.length;
            totalPackets = len / struct_len;
            totalPackets = data.length % struct_len != 0 ? totalPackets + 1 : totalPackets;

            for (int seq = 0; seq < totalPackets; seq++) {
                wlen = seq < totalPackets - 1 ? struct_len : (len - struct_len * seq);
                byte[] packet = new byte[wlen + 5];
                // Byte 0 counts up from 97, one per packet. Bytes 2 to 4 hold the count, the
                // one-based number and the payload length, the same layout the notify listener
                // parses. Each is stored in one byte, so these values must stay below 256.
                packet[0] = (byte) (97 + seq);
                packet[1] = encodeHeader(1, false, false);
                packet[2] = (byte) totalPackets;
                packet[3] = (byte) (seq + 1); //包序号+1
                packet[4] = (byte) wlen;//写入当前包的长度
                System.arraycopy(data, struct_len * seq, packet, 5, wlen);
                packets.add(packet);
            }
            // Only the first packet is sent here; the listener sends the rest one by one.
            sendPart(0);
        }

        public PacketListener listener = new PacketListener() {
            @Override
            public void onPacketReceived(int current, int total, byte[] data) {
                log("current:" + current + " " + "total:" + total);
                // A packet counts as written only when current equals total. The next packet is
                // sent before the caller is told, and onWriteSuccess gets the one-based number of
                // packets done, for example (3, 3) after the last of three.
                if (current == total) {
                    int written = currentIndex + 1;
                    if (currentIndex < totalPackets - 1) sendPart(currentIndex + 1);
                    else removeWriter(serviceUuid);
                    writeCallback.onWriteSuccess(written, totalPackets);
                }
            }

            @Override
            public void onPacketFailure(BleException e) {
                log("onWriteFailure:" + e.toString());
                // A failed packet cancels the rest of the message and frees the service channel so
                // a new write can be queued.
                setCancelled(true);
                removeWriter(serviceUuid);
                writeCallback.onWriteFailure(e);
            }
        };
    }
}
