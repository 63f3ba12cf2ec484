/*
 * Abstract callback for an MTU request: the new MTU, or a BleException on failure.
 */
package com.xm.ble.callback;

import com.xm.ble.BleCallback;
import com.xm.ble.exception.BleException;

public abstract class BleMtuChangedCallback extends BleCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
