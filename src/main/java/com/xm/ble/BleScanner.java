/*
 * Runs one BLE scan at a time and reports filtered results to a BleScanCallback. The system
 * ScanCallback posts every result and failure to a main-looper handler, so onResult, the timeout
 * and failure-driven cancelScan all run on the main thread. A non-null callback field marks a scan
 * in progress. cancelScan clears that field, stops the system scan and hands the de-duplicated
 * device list to onScanFinished.
 */
package com.xm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.xm.ble.callback.BleScanCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.scan.BleScanRuleConfig;
import com.xm.ble.utils.BleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE 扫描：按规则过滤结果，超时或取消时结束
 */
public class BleScanner {
    private static BleScanner instance;

    /**
     * Bound to the main looper, so BleScanCallback methods are delivered on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BleDevice> found = new ArrayList<>();
    private BluetoothLeScanner leScanner;
    private BleScanRuleConfig rule;
    private BleScanCallback callback;

    private final Runnable timeoutTask = this::cancelScan;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> onResult(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.e("scan failed:" + errorCode);
            handler.post(BleScanner.this::cancelScan);
        }
    };

    public static synchronized BleScanner getInstance() {
        if (instance == null) instance = new BleScanner();
        return instance;
    }

    void scan(BluetoothAdapter adapter, BleScanRuleConfig rule, BleScanCallback callback) {
        if (callback == null) return;
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        // A second scan while one runs, or an adapter that is off or absent, is refused with
        // onScanStarted(false) and leaves any running scan untouched.
        if (this.callback != null || scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        this.rule = rule != null ? rule : new BleScanRuleConfig.Builder().build();
        this.callback = callback;
        this.leScanner = scanner;
        found.clear();
        // Service UUIDs become system-level filters; a null list scans for everything, and the MAC
        // and name checks happen later in matches.
        List<ScanFilter> filters = null;
        if (this.rule.getServiceUuids() != null && this.rule.getServiceUuids().length > 0) {
            filters = new ArrayList<>();
            for (UUID uuid : this.rule.getServiceUuids()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        callback.onScanStarted(true);
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        // A timeout of zero or less never stops the scan by itself, so cancelScan must be called.
        if (this.rule.getScanTimeOut() > 0) handler.postDelayed(timeoutTask, this.rule.getScanTimeOut());
    }

    private void onResult(ScanResult result) {
        if (callback == null || result == null || result.getDevice() == null) return;
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
        // onLeScan gets every matching result, repeats included, while onScanning gets only the
        // first result per MAC in this scan.
        if (!matches(device)) return;
        callback.onLeScan(device);
        for (BleDevice d : found) {
            if (d.getMac().equals(device.getMac())) return;
        }
        found.add(device);
        callback.onScanning(device);
    }

    /**
     * MAC comparison ignores case. With no names every device passes, and a null entry in the
     * names array accepts any device. With fuzzy on, name "Cam-1" matches entry "Cam"; with it off
     * only an exact name does. A device without a name fails unless a null entry is present.
     */
    private boolean matches(BleDevice device) {
        String mac = rule.getDeviceMac();
        if (!TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(device.getMac())) return false;
        String[] names = rule.getDeviceNames();
        if (names == null || names.length == 0) return true;
        String name = device.getName();
        for (String n : names) {
            if (n == null) return true;
            if (name != null && (rule.isFuzzy() ? name.contains(n) : name.equals(n))) return true;
        }
        return false;
    }

    public void cancelScan() {
        handler.removeCallbacks(timeoutTask);
        BleScanCallback cb = callback;
        if (cb == null) return;
        // Cleared before stopScan, so results already posted to the handler are dropped by
        // onResult's null check and a repeated cancelScan returns early.
        callback = null;
        try {
            leScanner.stopScan(scanCallback);
        } catch (Exception e) {
            BleLog.e("stopScan:" + e.getMessage());
        }
        // The callback gets a copy, so a later scan clearing found does not change it.
        cb.onScanFinished(new ArrayList<>(found));
    }
}
