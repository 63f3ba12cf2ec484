/*
 * Scan lifecycle callbacks; onScanStarted(false) means the scan never began, because another scan
 * was running or no LE scanner was available.
 */
package com.xm.ble.callback;

import com.xm.ble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /**
     * 每条符合规则的扫描结果（同一设备可多次）
     */
    public void onLeScan(BleDevice bleDevice) {
    }

    /**
     * 本次扫描中首次发现的设备
     */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
