/*
 * Abstract callback for a read: the bytes read, or a BleException on failure.
 */
package com.xm.ble.callback;

import com.xm.ble.BleCallback;
import com.xm.ble.exception.BleException;

public abstract class BleReadCallback extends BleCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
