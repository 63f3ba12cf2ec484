/*
 * Holds the scan filters and connect option read by BleScanner and BleConnectionManager, set only
 * through Builder.
 */
package com.xm.ble.scan;

import java.util.UUID;

/**
 * 扫描规则：服务 UUID、广播名（可模糊）、MAC、连接时的 autoConnect 和扫描超时
 */
public class BleScanRuleConfig {
    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzy;
    private String deviceMac;
    private boolean autoConnect;
    /**
     * Milliseconds, 10 seconds by default; zero or less means the scanner never stops on its own.
     */
    private long scanTimeOut = 10000;

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        /**
         * build returns this same instance, not a copy, so setters called after build still change
         * the config already returned.
         */
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        /**
         * Calling this with no names stores an empty array, which the scanner treats as accepting
         * every name.
         */
        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long millisecond) {
            config.scanTimeOut = millisecond;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
