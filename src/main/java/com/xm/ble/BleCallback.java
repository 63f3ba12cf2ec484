package com.xm.ble;

/**
 * 各类操作回调（indicate、mtu、read、rssi）的公共父类
 */
public abstract class BleCallback {
}
