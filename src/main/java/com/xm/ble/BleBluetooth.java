/*
 * Drives one device's GATT session for a BleConnectionManager. connect starts connectGatt and a
 * timeout; a CONNECTED state change leads to service discovery, and only a successful discovery
 * marks the session connected. A failed or timed-out attempt closes the GATT and retries after a
 * delay, up to the manager's retry count, before it reports failure and removes itself from the
 * manager. Notify, write, read, RSSI and MTU requests each store their callback and arm a keyed
 * timeout. The system result, posted to the main looper, must disarm that key to be delivered, so
 * a request is reported at most once, by its result or by its timeout.
 */
package com.xm.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.xm.ble.callback.BleGattCallback;
import com.xm.ble.callback.BleMtuChangedCallback;
import com.xm.ble.callback.BleReadCallback;
import com.xm.ble.callback.BleRssiCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.ble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个设备的 GATT 连接：连接（超时、重连）、通知、分包写、读、RSSI、MTU。
 * 系统回调都切到主线程再分发。
 */
public class BleBluetooth {
    /**
     * Descriptor that enable and disable write to switch the remote notifications or indications
     * on and off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Wait before each connection retry, in milliseconds.
     */
    private static final long RECONNECT_DELAY = 1000;

    private final BleConnectionManager core;
    private final BleDevice bleDevice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each attempt and set to null by closeGatt; system callbacks compare their own
     * gatt with it to ignore events from a closed attempt.
     */
    private volatile BluetoothGatt gatt;
    /**
     * CONNECTING covers the attempt, the retries and the waits between them; CONNECTED starts only
     * after service discovery succeeds.
     */
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private BleGattCallback connectCallback;
    private boolean autoConnect;
    /**
     * Set by disconnect and release and handed to onDisConnected, so the callback can tell a
     * requested disconnect from a dropped link; connect clears it.
     */
    private boolean activeDisconnect;
    /**
     * Retries used in the current series; 0 means a fresh attempt. Set back to 0 when services are
     * discovered.
     */
    private int retries;

    /**
     * Pending timeouts by key: n, w or r followed by the characteristic UUID, or rssi and mtu.
     * There is one timer per key, so a second request of the same kind on the same characteristic
     * cancels the first one's timer.
     */
    private final Map<String, Runnable> timeouts = new ConcurrentHashMap<>();
    /**
     * Listeners and pending requests are keyed by characteristic UUID string; a new entry for the
     * same characteristic replaces the old one.
     */
    private final Map<String, NotifyListener> notifyListeners = new ConcurrentHashMap<>();
    private final Map<String, Write> writes = new ConcurrentHashMap<>();
    private final Map<String, BleReadCallback> readCallbacks = new ConcurrentHashMap<>();
    private BleRssiCallback rssiCallback;
    private BleMtuChangedCallback mtuCallback;

    /**
     * Posted with core.connectOverTime on each attempt. It acts only while still CONNECTING, so a
     * late run after success does nothing.
     */
    private final Runnable connectTimeout = () -> connectFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));

    /**
     * One chunked write. index counts the parts already confirmed, which is also the position of
     * the next part to send.
     */
    private static class Write {
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> parts;
        final PacketListener listener;
        int index;

        Write(BluetoothGattCharacteristic characteristic, List<byte[]> parts, PacketListener listener) {
            this.characteristic = characteristic;
            this.parts = parts;
            this.listener = listener;
        }
    }

    BleBluetooth(BleConnectionManager core, BleDevice bleDevice) {
        this.core = core;
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public int getConnectState() {
        return state;
    }

    /**
     * Synchronized with disconnect and release. Each call starts a new GATT attempt; connectFailed
     * calls it again for retries with the stored flag and callback.
     */
    synchronized BluetoothGatt connect(boolean autoConnect, BleGattCallback callback) {
        this.connectCallback = callback;
        this.autoConnect = autoConnect;
        activeDisconnect = false;
        state = BluetoothProfile.STATE_CONNECTING;
        // onStartConnect fires only on the first try of a series, not on retries.
        if (retries == 0 && callback != null) callback.onStartConnect();
        gatt = bleDevice.getDevice().connectGatt(core.getContext(), autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            // A null from connectGatt is reported through the handler, so failure handling,
            // retries included, runs on the main thread like every other result.
            handler.post(() -> connectFailed(new BleException(BleException.ERROR_CODE_GATT, "connectGatt returned null")));
        } else {
            // Covers the whole attempt until services are discovered; it is removed on success or
            // failure.
            handler.postDelayed(connectTimeout, core.connectOverTime);
        }
        return gatt;
    }

    /**
     * Acts only while CONNECTING, so a timeout, a failed discovery and a DISCONNECTED event for
     * the same attempt are handled once. Example with core.reConnectCount 2: the first failure
     * retries after 1 s (retries 1), the second retries again (retries 2), and the third sets
     * DISCONNECTED, removes this from the manager and calls onConnectFail.
     */
    private void connectFailed(BleException e) {
        if (state != BluetoothProfile.STATE_CONNECTING) return;
        handler.removeCallbacks(connectTimeout);
        // Closing sets gatt to null, so late callbacks from this attempt are ignored.
        closeGatt();
        if (retries < core.reConnectCount) {
            retries++;
            BleLog.e("reconnect " + retries + ": " + e.getDescription());
            handler.postDelayed(() -> {
                // Rechecked when the delay ends: a disconnect or release in between has set
                // DISCONNECTED, so the retry is skipped.
                if (state == BluetoothProfile.STATE_CONNECTING) connect(autoConnect, connectCallback);
            }, RECONNECT_DELAY);
            return;
        }
        state = BluetoothProfile.STATE_DISCONNECTED;
        core.removeBleBluetooth(this);
        if (connectCallback != null) connectCallback.onConnectFail(bleDevice, e);
    }

    /**
     * When connected, this only asks the stack to disconnect; cleanup and onDisConnected follow in
     * onConnectionStateChange. In any other state, including mid-attempt or between retries, it
     * tears down at once and no connection callback fires.
     */
    synchronized void disconnect() {
        activeDisconnect = true;
        if (state == BluetoothProfile.STATE_CONNECTED && gatt != null) {
            gatt.disconnect();
        } else {
            state = BluetoothProfile.STATE_DISCONNECTED;
            release();
            core.removeBleBluetooth(this);
        }
    }

    /**
     * 不再回调，直接关闭连接
     */
    synchronized void release() {
        activeDisconnect = true;
        state = BluetoothProfile.STATE_DISCONNECTED;
        // Drops every task posted on this handler: the connect timeout, a pending retry, operation
        // timeouts and queued system results, so no callback follows.
        handler.removeCallbacksAndMessages(null);
        clearCharacterCallback();
        BluetoothGatt g = gatt;
        if (g != null) g.disconnect();
        closeGatt();
    }

    private void closeGatt() {
        // The field is cleared before close, so results posted after this fail the gatt identity
        // check.
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) g.close();
    }

    /**
     * Pending operations are dropped without a failure callback; their timers are cancelled first
     * so none fires later.
     */
    void clearCharacterCallback() {
        for (Runnable r : timeouts.values()) handler.removeCallbacks(r);
        timeouts.clear();
        notifyListeners.clear();
        writes.clear();
        readCallbacks.clear();
        rssiCallback = null;
        mtuCallback = null;
    }

    /**
     * Returns null when not connected, when a UUID is null, or when the service or characteristic
     * is absent; a malformed UUID string makes UUID.fromString throw IllegalArgumentException.
     */
    private BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGatt g = gatt;
        if (g == null || serviceUuid == null || characteristicUuid == null) return null;
        BluetoothGattService service = g.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * 操作超时：到期仍未收到系统回调时执行 onTimeout
     */
    private void arm(String key, Runnable onTimeout) {
        // The one-element array lets the lambda refer to itself. The task fires onTimeout only if
        // it is still the one stored under key, so a task replaced by a newer arm or removed by
        // disarm does nothing, even if it was already queued.
        Runnable[] task = new Runnable[1];
        task[0] = () -> {
            if (timeouts.remove(key, task[0])) onTimeout.run();
        };
        // Replacing a key cancels its previous timer, so the earlier request will not time out.
        Runnable old = timeouts.put(key, task[0]);
        if (old != null) handler.removeCallbacks(old);
        handler.postDelayed(task[0], core.operateTimeout);
    }

    /**
     * Returns true only if a timeout was still pending; result handlers use this to drop a reply
     * that arrives after its timeout has already reported failure.
     */
    private boolean disarm(String key) {
        Runnable task = timeouts.remove(key);
        if (task != null) handler.removeCallbacks(task);
        return task != null;
    }

    private static BleException gattError(String what, int status) {
        return new BleException(BleException.ERROR_CODE_GATT, what + " gatt status:" + status);
    }

    private static BleException error(String description) {
        return new BleException(BleException.ERROR_CODE_OTHER, description);
    }

    /**
     * Checks the notify or indicate property, enables local delivery, registers the listener, then
     * writes the configuration descriptor; onNotifyReady then waits for onDescriptorWrite. With no
     * descriptor it reports ready at once, on the caller's thread.
     */
    void enable(String serviceUuid, String characteristicUuid, boolean indication, NotifyListener listener) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, characteristicUuid);
        int property = indication ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (c == null || (c.getProperties() & property) == 0) {
            listener.onNotifyFailure(error("this characteristic not support " + (indication ? "indicate!" : "notify!")));
            return;
        }
        BluetoothGatt g = gatt;
        if (!g.setCharacteristicNotification(c, true)) {
            listener.onNotifyFailure(error("gatt setCharacteristicNotification fail"));
            return;
        }
        String key = c.getUuid().toString();
        // Registered before the descriptor write, so data that arrives as soon as the remote side
        // switches on is not dropped.
        notifyListeners.put(key, listener);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            listener.onNotifyReady();
            return;
        }
        // Armed before writeDescriptor, so the posted result always finds its key.
        arm("n" + key, () -> {
            notifyListeners.remove(key);
            listener.onNotifyFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
        });
        descriptor.setValue(indication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // If the stack refuses the write, the setup is undone (timer, then listener) and a failure
        // is reported.
        if (!g.writeDescriptor(descriptor)) {
            disarm("n" + key);
            notifyListeners.remove(key);
            listener.onNotifyFailure(error("gatt writeDescriptor fail"));
        }
    }

    /**
     * Removes the listener first, so later notifications are dropped. Returns true only if both
     * the local switch and the descriptor write were accepted. No result is awaited: the
     * descriptor result finds no n key and is ignored.
     */
    boolean disable(String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, characteristicUuid);
        if (c == null) return false;
        notifyListeners.remove(c.getUuid().toString());
        BluetoothGatt g = gatt;
        boolean ok = g.setCharacteristicNotification(c, false);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            ok = g.writeDescriptor(descriptor) && ok;
        }
        return ok;
    }

    void write(String serviceUuid, String characteristicUuid, byte[] data, PacketListener listener) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, characteristicUuid);
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (c == null || (c.getProperties() & writable) == 0) {
            listener.onPacketFailure(error("this characteristic not support write!"));
            return;
        }
        // Data is split into pieces of core.pieceSize(): 50 bytes with a size of 20 gives parts of
        // 20, 20 and 10 bytes.
        int size = core.pieceSize();
        List<byte[]> parts = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            parts.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        String key = c.getUuid().toString();
        Write w = new Write(c, parts, listener);
        // Stored before the first part goes out, so onWritten can find it.
        writes.put(key, w);
        writePart(key, w);
    }

    private void writePart(String key, Write w) {
        // Each part gets its own timer; the next part is sent only from onWritten, after the stack
        // confirms this one.
        arm("w" + key, () -> {
            writes.remove(key, w);
            w.listener.onPacketFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
        });
        BluetoothGatt g = gatt;
        w.characteristic.setValue(w.parts.get(w.index));
        // On refusal the whole write is abandoned and reported once; the two-argument remove
        // leaves any newer write for the key alone.
        if (g == null || !g.writeCharacteristic(w.characteristic)) {
            disarm("w" + key);
            writes.remove(key, w);
            w.listener.onPacketFailure(error("gatt writeCharacteristic fail"));
        }
    }

    private void onWritten(String key, int status) {
        Write w = writes.get(key);
        // Ignored if no write is pending or its timer has already fired.
        if (w == null || !disarm("w" + key)) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            writes.remove(key, w);
            w.listener.onPacketFailure(gattError("write", status));
            return;
        }
        // index becomes the count of confirmed parts; with 3 parts the listener sees 1/3, 2/3 and
        // then 3/3.
        byte[] part = w.parts.get(w.index++);
        boolean done = w.index == w.parts.size();
        // Removed before the last callback, so a new write the listener starts on the same
        // characteristic is not removed by this one.
        if (done) writes.remove(key, w);
        w.listener.onPacketReceived(w.index, w.parts.size(), part);
        if (!done) writePart(key, w);
    }

    void read(String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, characteristicUuid);
        if (c == null || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            callback.onReadFailure(error("this characteristic not support read!"));
            return;
        }
        String key = c.getUuid().toString();
        // The callback is stored and the timer armed before the read is issued.
        readCallbacks.put(key, callback);
        arm("r" + key, () -> {
            readCallbacks.remove(key);
            callback.onReadFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
        });
        if (!gatt.readCharacteristic(c)) {
            disarm("r" + key);
            readCallbacks.remove(key);
            callback.onReadFailure(error("gatt readCharacteristic fail"));
        }
    }

    void readRssi(BleRssiCallback callback) {
        // Single slot: a new call replaces the callback and, through arm, cancels the earlier
        // timer, so the earlier caller hears nothing.
        rssiCallback = callback;
        arm("rssi", () -> callback.onRssiFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")));
        BluetoothGatt g = gatt;
        if (g == null || !g.readRemoteRssi()) {
            disarm("rssi");
            callback.onRssiFailure(error("gatt readRemoteRssi fail"));
        }
    }

    void setMtu(int mtu, BleMtuChangedCallback callback) {
        // Single slot, handled the same way as readRssi.
        mtuCallback = callback;
        arm("mtu", () -> callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")));
        BluetoothGatt g = gatt;
        if (g == null || !g.requestMtu(mtu)) {
            disarm("mtu");
            callback.onSetMTUFailure(error("gatt requestMtu fail"));
        }
    }

    /**
     * System callbacks arrive on binder threads; each one posts its work to the main handler, so
     * every state change and user callback runs there.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Events for a closed or replaced gatt are ignored.
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && state == BluetoothProfile.STATE_CONNECTING) {
                    // A link counts as up only after service discovery, so a CONNECTED state
                    // starts discovery instead of reporting success.
                    if (!g.discoverServices()) connectFailed(error("gatt discoverServices fail"));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (state == BluetoothProfile.STATE_CONNECTING) {
                        // A link lost mid-attempt goes through the retry path.
                        connectFailed(gattError("connect", status));
                    } else if (state == BluetoothProfile.STATE_CONNECTED) {
                        // An established link lost or closed on request: clean up, leave the
                        // manager, then report with activeDisconnect.
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        clearCharacterCallback();
                        closeGatt();
                        core.removeBleBluetooth(BleBluetooth.this);
                        if (connectCallback != null) connectCallback.onDisConnected(activeDisconnect, bleDevice, g, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                // Only the attempt in progress can complete; a discovery result at any other time
                // is ignored.
                if (g != gatt || state != BluetoothProfile.STATE_CONNECTING) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed(gattError("discover services", status));
                    return;
                }
                // Success cancels the attempt timer and resets retries for the next series.
                handler.removeCallbacks(connectTimeout);
                state = BluetoothProfile.STATE_CONNECTED;
                retries = 0;
                if (connectCallback != null) connectCallback.onConnectSuccess(bleDevice, g, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Older API form without the value; it reads the characteristic's current value and
            // forwards to the newer form.
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Copied on the binder thread before posting, because the characteristic's stored
            // value can change before the handler runs. Notifications with no registered listener
            // are dropped.
            byte[] data = value == null ? null : value.clone();
            String key = c.getUuid().toString();
            handler.post(() -> {
                NotifyListener listener = notifyListeners.get(key);
                if (listener != null) listener.onCharacteristicChanged(data);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            String key = descriptor.getCharacteristic().getUuid().toString();
            handler.post(() -> {
                // Only descriptor writes armed by enable are handled; those from disable, or
                // arriving after a timeout, are ignored.
                if (!disarm("n" + key)) return;
                NotifyListener listener = notifyListeners.get(key);
                if (listener == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onNotifyReady();
                } else {
                    notifyListeners.remove(key);
                    listener.onNotifyFailure(gattError("descriptor write", status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String key = c.getUuid().toString();
            handler.post(() -> onWritten(key, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] data = value == null ? null : value.clone();
            String key = c.getUuid().toString();
            handler.post(() -> {
                // Removed first; if the timer already fired, it removed the callback too, so a
                // late reply stops here.
                BleReadCallback callback = readCallbacks.remove(key);
                if (callback == null || !disarm("r" + key)) return;
                if (status == BluetoothGatt.GATT_SUCCESS) callback.onReadSuccess(data);
                else callback.onReadFailure(gattError("read", status));
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            handler.post(() -> {
                BleRssiCallback callback = rssiCallback;
                // rssiCallback stays set; the disarm check alone stops a second delivery.
                if (callback == null || !disarm("rssi")) return;
                if (status == BluetoothGatt.GATT_SUCCESS) callback.onRssiSuccess(rssi);
                else callback.onRssiFailure(gattError("read rssi", status));
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                BleMtuChangedCallback callback = mtuCallback;
                if (callback == null || !disarm("mtu")) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The manager's mtu is capped at MAX_MTU, while the callback gets the value
                    // the stack reported.
                    core.mtu = Math.min(mtu, BleConnectionManager.MAX_MTU);
                    callback.onMtuChanged(mtu);
                } else {
                    callback.onSetMTUFailure(gattError("set mtu", status));
                }
            });
        }
    };
}
