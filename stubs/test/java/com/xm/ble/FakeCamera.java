package com.xm.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the camera's BLE side (a device), played through Robolectric's Bluetooth shadows: it
 * advertises (adapter on, one scan result), serves the 0000fee7 service with the fec7 write and
 * fec8 notify characteristics, reassembles the app's frames ([0] 'a'+seq, [1] 0x01, [2] total, [3]
 * index from 1, [4] length, chunk of mtu-8 bytes) and answers like the device: cmd 6 with a random
 * (the session then goes on encrypted with MD5(appCode + "salt-placeholder" + name + random),
 * AES/ECB/PKCS7), cmd 3 with one cmd 1000 per Wi-Fi, cmd 1 with cmd 1003 progress then cmd 1001
 * bind result, any other cmd with {"cmd":n,"code":0}. Answers go out as framed notifications on the
 * main looper; a message it cannot read is dropped, as the device would.
 */
public class FakeCamera {
    public static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String mac;
    public final String sn;
    /** Every command the camera has received, decrypted, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private final List<JSONObject> wifis = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private boolean answerProbe = true;
    private boolean answerConfig = true;
    private int bindCode = 0;
    private int mtu = 23;
    private Cipher encrypt, decrypt;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public FakeCamera(String name, String mac, String sn) {
        this.name = name;
        this.mac = mac;
        this.sn = sn;
    }

    /** Adds a Wi-Fi network to the list answered to cmd 3. */
    public FakeCamera addWifi(String ssid, String bssid, int rssi) {
        try {
            wifis.add(new JSONObject().put("ssid", ssid).put("bssid", bssid).put("rssi", rssi).put("auth", 3));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** The AES probe (cmd 6) goes unanswered, as with an older camera. */
    public FakeCamera silent() {
        answerProbe = false;
        return this;
    }

    /** The Wi-Fi config (cmd 1) gets only a plain ack: no progress, no bind result. */
    public FakeCamera silentOnConfig() {
        answerConfig = false;
        return this;
    }

    /** The code of the cmd 1001 bind result (0 = success). */
    public FakeCamera bindCode(int code) {
        bindCode = code;
        return this;
    }

    /** Turns the phone's adapter on and puts the camera's advertisement in the air. */
    public FakeCamera advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    /** From now on every GATT write is refused, as by a busy or lost link. */
    public void failWrites() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
    }

    public boolean isEncrypted() {
        return encrypt != null;
    }

    /** Sends a JSON message to the app, framed and (once the key is set) encrypted. */
    public void send(String json) {
        try {
            byte[] data = json.getBytes("UTF-8");
            if (encrypt != null) data = encrypt.doFinal(data);
            int chunk = Math.min(mtu, 263) - 8;
            int total = (data.length + chunk - 1) / chunk;
            for (int i = 0; i < total; i++) {
                int len = Math.min(chunk, data.length - i * chunk);
                byte[] frame = new byte[len + 5];
                frame[0] = (byte) ('a' + i);
                frame[1] = 1;
                frame[2] = (byte) total;
                frame[3] = (byte) (i + 1);
                frame[4] = (byte) len;
                System.arraycopy(data, i * chunk, frame, 5, len);
                main.post(() -> {
                    notify.setValue(frame);
                    app.onCharacteristicChanged(gatt, notify, frame);
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, advancing its clock 10 ms a step while the
     * BLE writer threads work; fails after 20 s of real time.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        encrypt = decrypt = null;
        mtu = 23;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                mtu = newMtu;
                app.onMtuChanged(g, newMtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // as a device does: the write is acknowledged before the camera reads and answers it
                byte[] frame = c.getValue();
                main.post(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    if (WRITE.equals(c.getUuid())) receive(frame);
                });
            }
        });
        main.post(() -> shadowGatt.notifyConnection(mac));
    }

    private synchronized void receive(byte[] frame) {
        if (frame[3] == 1) inbox.reset();
        inbox.write(frame, 5, frame[4] & 0xFF);
        if (frame[2] != frame[3]) return;
        try {
            byte[] data = inbox.toByteArray();
            JSONObject command = new JSONObject(new String(decrypt != null ? decrypt.doFinal(data) : data, "UTF-8"));
            received.add(command);
            answer(command);
        } catch (Exception e) {
            System.err.println("FakeCamera dropped a message it could not read: " + e);
        }
    }

    private void answer(JSONObject command) throws Exception {
        int cmd = command.getInt("cmd");
        if (cmd == 6) {
            if (!answerProbe) return;
            String random = "dev" + Integer.toHexString(mac.hashCode());
            send(new JSONObject().put("cmd", 6).put("payload", new JSONObject().put("random", random)).toString());
            String appCode = command.getJSONObject("payload").getString("random");
            byte[] key = MessageDigest.getInstance("MD5").digest((appCode + "salt-placeholder" + name + random).getBytes());
            encrypt = Cipher.getInstance("AES/ECB/PKCS7Padding");
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            decrypt = Cipher.getInstance("AES/ECB/PKCS7Padding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        } else if (cmd == 3) {
            send("{\"cmd\":3,\"code\":0}");
            for (JSONObject wifi : wifis) {
                send(new JSONObject().put("cmd", 1000).put("code", 0).put("payload", wifi).toString());
            }
        } else if (cmd == 1 && answerConfig) {
            send("{\"cmd\":1,\"code\":0}");
            send("{\"cmd\":1003,\"code\":0,\"payload\":{\"Process\":3}}");
            send(new JSONObject().put("cmd", 1001).put("code", bindCode)
                    .put("payload", new JSONObject().put("sn", sn).put("desc", "bind ok")).toString());
        } else {
            send("{\"cmd\":" + cmd + ",\"code\":0}");
        }
    }
}
