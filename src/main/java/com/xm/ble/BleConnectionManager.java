/*
 * Keeps one process-wide manager that owns the Bluetooth adapter, the scan rule and a pool of
 * per-device BleBluetooth connections keyed by MAC address. init must run first: until then the
 * adapter is null, so connect reports failure through its callback and scan reports
 * onScanStarted(false). connect puts a new BleBluetooth in the pool, evicting the oldest entries
 * when it is full. Each later GATT operation looks the device up by MAC and is forwarded only
 * while it is STATE_CONNECTED; otherwise the listener gets a "not connect" BleException. The pool
 * map is guarded by synchronizing on itself.
 */
package com.xm.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.xm.ble.callback.BleGattCallback;
import com.xm.ble.callback.BleIndicateCallback;
import com.xm.ble.callback.BleMtuChangedCallback;
import com.xm.ble.callback.BleReadCallback;
import com.xm.ble.callback.BleRssiCallback;
import com.xm.ble.callback.BleScanCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.ble.scan.BleScanRuleConfig;
import com.xm.ble.utils.BleLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE 核心：适配器、扫描、多设备连接池，以及对已连接设备的 GATT 操作
 */
public class BleConnectionManager {
    /**
     * 23 bytes is the BLE default ATT MTU, the size a link has before any MTU exchange.
     */
    static final int DEFAULT_MTU = 23;
    /**
     * 分包头只用一个字节记录本包长度（mtu - 8），所以 mtu 不超过 263
     */
    static final int MAX_MTU = 263;

    private static BleConnectionManager instance;

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    /**
     * LinkedHashMap keeps insertion order, so the first key is the oldest connection and is the
     * one evicted when maxConnectCount is reached.
     */
    private final Map<String, BleBluetooth> bleBluetoothMap = new LinkedHashMap<>();

    /**
     * A single value shared by every pooled device rather than one per device; pieceSize reads it.
     */
    int mtu = DEFAULT_MTU;
    int operateTimeout = 5000;
    int reConnectCount = 0;
    long connectOverTime = 10000;
    int splitWriteNum = 0;
    int maxConnectCount = 7;

    /**
     * Lazily creates the singleton; synchronized so two threads can't each build a manager.
     */
    public static synchronized BleConnectionManager getInstance() {
        if (instance == null) instance = new BleConnectionManager();
        return instance;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null, so isBlueEnable and isSupportBle
        // return false and the Bluetooth on/off calls do nothing.
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    Context getContext() {
        return context;
    }

    public void setOperateTimeout(int millisecond) {
        operateTimeout = millisecond;
    }

    public void setReConnectCount(int count) {
        // Negative counts are clamped to 0.
        reConnectCount = Math.max(0, count);
    }

    public void setConnectOverTime(long millisecond) {
        // Zero or negative values fall back to 10000 ms.
        connectOverTime = millisecond > 0 ? millisecond : 10000;
    }

    public void enableLog(boolean enable) {
        BleLog.isPrint = enable;
    }

    /**
     * 每次写入的最大字节数；0 表示按 mtu 能写入的最大长度
     */
    public void setSplitWriteNum(int num) {
        splitWriteNum = Math.max(0, num);
    }

    public void setMaxConnectCount(int count) {
        // At least one connection is always allowed, so the eviction loop in connect can always
        // make room.
        maxConnectCount = Math.max(1, count);
    }

    /**
     * Payload bytes per write are the MTU minus 3 bytes of ATT header, capped by splitWriteNum
     * when that is positive. With mtu 23 this gives 20; splitWriteNum 10 gives 10, while
     * splitWriteNum 50 is still cut to 20.
     */
    int pieceSize() {
        int max = mtu - 3;
        return splitWriteNum > 0 ? Math.min(splitWriteNum, max) : max;
    }

    public void initScanRule(BleScanRuleConfig config) {
        // A null config is ignored, so the previous rule stays in force.
        if (config != null) scanRuleConfig = config;
    }

    public void scan(BleScanCallback callback) {
        BleScanner.getInstance().scan(bluetoothAdapter, scanRuleConfig, callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null || bleDevice.getDevice() == null || !isBlueEnable()) {
            // The failure goes to the callback when there is one, and null is returned; bleDevice
            // itself may be null in that call.
            if (callback != null) callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable or no device!"));
            return null;
        }
        BleBluetooth bleBluetooth;
        // Only one BleBluetooth per MAC is kept: an existing entry for the same device is removed
        // and released first. Then the oldest entries are released until there is room; with
        // maxConnectCount 7 and 7 pooled devices, the first-inserted one is dropped. The new entry
        // is pooled before connect is called on it, so lookups see it while the link is still
        // coming up.
        synchronized (bleBluetoothMap) {
            BleBluetooth old = bleBluetoothMap.remove(bleDevice.getMac());
            if (old != null) old.release();
            while (bleBluetoothMap.size() >= maxConnectCount) {
                String oldest = bleBluetoothMap.keySet().iterator().next();
                bleBluetoothMap.remove(oldest).release();
            }
            bleBluetooth = new BleBluetooth(this, bleDevice);
            bleBluetoothMap.put(bleDevice.getMac(), bleBluetooth);
        }
        // The shared mtu goes back to the default because the new link has not negotiated a larger
        // one; this also changes pieceSize for devices that are already connected.
        mtu = DEFAULT_MTU;
        // autoConnect comes from the current scan rule, so set it with initScanRule before
        // connecting.
        return bleBluetooth.connect(scanRuleConfig.isAutoConnect(), callback);
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        // checkBluetoothAddress accepts only the colon-separated upper-case hex form, so a
        // lower-case MAC is rejected here.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            if (callback != null) callback.onConnectFail(null, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable or bad mac!"));
            return null;
        }
        // The device gets rssi 0 because no scan result is available.
        return connect(new BleDevice(bluetoothAdapter.getRemoteDevice(mac), 0), callback);
    }

    /**
     * The two-argument remove drops the entry only while it still maps to this instance, so an old
     * BleBluetooth replaced by a newer connect for the same MAC cannot remove its successor.
     */
    void removeBleBluetooth(BleBluetooth bleBluetooth) {
        synchronized (bleBluetoothMap) {
            bleBluetoothMap.remove(bleBluetooth.getDevice().getMac(), bleBluetooth);
        }
    }

    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        if (bleDevice == null) return null;
        synchronized (bleBluetoothMap) {
            return bleBluetoothMap.get(bleDevice.getMac());
        }
    }

    /**
     * Returns the pooled connection only when it reports STATE_CONNECTED; a connection still
     * coming up counts as absent.
     */
    private BleBluetooth connected(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        return bleBluetooth != null && bleBluetooth.getConnectState() == BluetoothProfile.STATE_CONNECTED ? bleBluetooth : null;
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!");
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        return bleBluetooth == null ? null : bleBluetooth.getBluetoothGatt();
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        return gatt == null ? null : gatt.getServices();
    }

    public void disconnect(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth != null) bleBluetooth.disconnect();
    }

    /**
     * Works on a snapshot taken under the lock, so disconnect runs without holding the map lock
     * and changes to the map during the loop don't disturb the iteration.
     */
    public void disconnectAllDevice() {
        List<BleBluetooth> all;
        synchronized (bleBluetoothMap) {
            all = new ArrayList<>(bleBluetoothMap.values());
        }
        for (BleBluetooth bleBluetooth : all) bleBluetooth.disconnect();
    }

    /**
     * Stops any scan, empties the pool under the lock, then releases each former entry outside it.
     */
    public void release() {
        BleScanner.getInstance().cancelScan();
        List<BleBluetooth> all;
        synchronized (bleBluetoothMap) {
            all = new ArrayList<>(bleBluetoothMap.values());
            bleBluetoothMap.clear();
        }
        for (BleBluetooth bleBluetooth : all) bleBluetooth.release();
    }

    public void clearCharacterCallback(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth != null) bleBluetooth.clearCharacterCallback();
    }

    /**
     * Devices come back in pool order, oldest connection first, and entries not yet or no longer
     * connected are skipped.
     */
    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        synchronized (bleBluetoothMap) {
            for (BleBluetooth bleBluetooth : bleBluetoothMap.values()) {
                if (bleBluetooth.getConnectState() == BluetoothProfile.STATE_CONNECTED) list.add(bleBluetooth.getDevice());
            }
        }
        return list;
    }

    /**
     * A device never connected, or already removed from the pool, reads as STATE_DISCONNECTED.
     */
    public int getConnectState(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        return bleBluetooth == null ? BluetoothProfile.STATE_DISCONNECTED : bleBluetooth.getConnectState();
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * The MAC is an exact, case-sensitive key, so it must match the string
     * BluetoothDevice.getAddress returns.
     */
    public boolean isConnected(String mac) {
        BleBluetooth bleBluetooth;
        synchronized (bleBluetoothMap) {
            bleBluetooth = bleBluetoothMap.get(mac);
        }
        return bleBluetooth != null && bleBluetooth.getConnectState() == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * listener must not be null, because the not-connected failure is delivered to it at once;
     * enable gets false here for notification and true from indicate.
     */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, NotifyListener listener) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) listener.onNotifyFailure(notConnected());
        else bleBluetooth.enable(serviceUuid, characteristicUuid, false, listener);
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        return bleBluetooth != null && bleBluetooth.disable(serviceUuid, characteristicUuid);
    }

    /**
     * Adapts the indicate callback to a NotifyListener, so indicate and notify share one enable
     * path and differ only in the flag.
     */
    public void indicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleIndicateCallback callback) {
        NotifyListener listener = new NotifyListener() {
            @Override
            public void onNotifyReady() {
                callback.onIndicateSuccess();
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onIndicateFailure(exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                callback.onCharacteristicChanged(data);
            }
        };
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) listener.onNotifyFailure(notConnected());
        else bleBluetooth.enable(serviceUuid, characteristicUuid, true, listener);
    }

    /**
     * Disabling is the same call for both kinds, so this just delegates to stopNotify.
     */
    public boolean stopIndicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        return stopNotify(bleDevice, serviceUuid, characteristicUuid);
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, PacketListener listener) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        // The empty-data check comes first, so null or zero-length data fails with "data is null!"
        // even when the device is not connected.
        if (data == null || data.length == 0) listener.onPacketFailure(new BleException(BleException.ERROR_CODE_OTHER, "data is null!"));
        else if (bleBluetooth == null) listener.onPacketFailure(notConnected());
        else bleBluetooth.write(serviceUuid, characteristicUuid, data, listener);
    }

    public void read(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) callback.onReadFailure(notConnected());
        else bleBluetooth.read(serviceUuid, characteristicUuid, callback);
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) callback.onRssiFailure(notConnected());
        else bleBluetooth.readRssi(callback);
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) callback.onSetMTUFailure(notConnected());
        else bleBluetooth.setMtu(mtu, callback);
    }

    /**
     * False when the device is not connected or has no gatt; otherwise the platform request's own
     * result.
     */
    public boolean requestConnectionPriority(BleDevice bleDevice, int priority) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        BluetoothGatt gatt = bleBluetooth == null ? null : bleBluetooth.getBluetoothGatt();
        return gatt != null && gatt.requestConnectionPriority(priority);
    }

    public boolean isSupportBle() {
        // Also false before init, because context is still null.
        return bluetoothAdapter != null && context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (bluetoothAdapter != null) bluetoothAdapter.enable();
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) bluetoothAdapter.disable();
    }

    public BleDevice convertBleDevice(BluetoothDevice bluetoothDevice) {
        return new BleDevice(bluetoothDevice, 0);
    }

    public BleDevice convertBleDevice(ScanResult scanResult) {
        // Unlike the BluetoothDevice overload, this keeps the RSSI from the scan result; a null
        // result gives null.
        return scanResult == null ? null : new BleDevice(scanResult.getDevice(), scanResult.getRssi());
    }
}
