/*
 * Receives the outcome of enabling notify or indicate on a characteristic, then each value it
 * delivers.
 */
package com.xm.ble;

import com.xm.ble.exception.BleException;

/**
 * 特征通知：打开成功、失败，以及每次收到的数据
 */
public interface NotifyListener {
    void onNotifyReady();

    void onNotifyFailure(BleException exception);

    void onCharacteristicChanged(byte[] data);
}
