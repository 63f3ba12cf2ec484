/*
 * Abstract callback reporting each written packet's progress, or the failure of the write.
 */
package com.xm.ble.callback;

import com.xm.ble.exception.BleException;

public abstract class XMWriteCallback {
    /**
     * 第 current 包（共 total 包）已写出
     */
    public abstract void onWriteSuccess(int current, int total);

    public abstract void onWriteFailure(BleException exception);
}
