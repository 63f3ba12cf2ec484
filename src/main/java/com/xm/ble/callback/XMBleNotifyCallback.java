/*
 * Abstract callback for notification data and for whether enabling notification succeeded.
 */
package com.xm.ble.callback;

import com.xm.ble.exception.BleException;

public abstract class XMBleNotifyCallback {
    public abstract void onBleSignalReception(byte[] data);

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);
}
