/*
 * Pairs a platform BluetoothDevice with the RSSI seen when it was found; name and MAC are read
 * from the device and are null when it is null.
 */
package com.xm.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描或连接到的蓝牙设备
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device == null ? null : device.getName();
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }
}
