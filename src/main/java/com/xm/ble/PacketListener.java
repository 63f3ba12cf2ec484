/*
 * Receives per-piece progress of a split write, or the failure that stops it.
 */
package com.xm.ble;

import com.xm.ble.exception.BleException;

/**
 * 分包写入进度：current == total 表示整条数据已写完
 */
public interface PacketListener {
    void onPacketReceived(int current, int total, byte[] data);

    void onPacketFailure(BleException exception);
}
