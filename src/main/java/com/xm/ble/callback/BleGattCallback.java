/*
 * Connection lifecycle callbacks for one device; onConnectFail may get a null device when the
 * manager rejects a request before any device exists, such as a malformed MAC.
 */
package com.xm.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;

public abstract class BleGattCallback {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
