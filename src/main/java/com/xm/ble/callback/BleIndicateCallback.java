/*
 * Abstract BLE indication callback: each changed value arrives as bytes, with separate success and
 * failure hooks.
 */
package com.xm.ble.callback;

import com.xm.ble.BleCallback;
import com.xm.ble.exception.BleException;

public abstract class BleIndicateCallback extends  BleCallback {

    public abstract void onCharacteristicChanged(byte[] data);
    public abstract void onIndicateSuccess();
    public abstract void onIndicateFailure(BleException exception);
}
