/*
 * Abstract callback for signal strength: the RSSI value, or a BleException on failure.
 */
package com.xm.ble.callback;

import com.xm.ble.BleCallback;
import com.xm.ble.exception.BleException;

public abstract class BleRssiCallback extends BleCallback {
    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);
}
