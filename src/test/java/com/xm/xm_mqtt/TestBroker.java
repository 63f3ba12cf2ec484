package com.xm.xm_mqtt;

import com.xm.xm_mqtt.bean.XmMqttSetting;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * A real MQTT broker for tests: Debian's mosquitto with one TLS listener on 127.0.0.1 and a free
 * port. The first start() of a JVM makes a self-signed certificate for localhost/127.0.0.1 with
 * openssl in target/test-broker and points javax.net.ssl.trustStore at it, so clients that use the
 * default trust managers (as MqttManager does) accept the broker. The broker takes any user name
 * and password. subscribe/publish let a test play the device on the broker.
 */
public final class TestBroker {
    private static final File DIR = new File("target/test-broker").getAbsoluteFile();
    private static final File STORE = new File(DIR, "truststore.p12");

    public final String host = "127.0.0.1";
    public final int port;
    private final Process process;
    private MqttClient client;

    private TestBroker(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    /** Starts mosquitto on a free port and returns once it accepts connections. */
    public static TestBroker start() throws Exception {
        makeCertificate();
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        File conf = new File(DIR, "mosquitto-" + port + ".conf");
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\n"
                + "certfile " + new File(DIR, "server.crt") + "\n"
                + "keyfile " + new File(DIR, "server.key") + "\n"
                + "allow_anonymous true\n"
                + "user " + System.getProperty("user.name") + "\n").getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder("mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(DIR, "mosquitto-" + port + ".log")).start();
        // Ends the broker with the JVM too, should a test never reach stop().
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        TestBroker broker = new TestBroker(port, p);
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(broker.host, port), 200);
                return broker;
            } catch (Exception e) {
                if (!p.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        broker.stop();
        throw new IllegalStateException("mosquitto did not start, see " + DIR + "/mosquitto-" + port + ".log");
    }

    private static synchronized void makeCertificate() throws Exception {
        // Once per JVM (the property is JVM-wide, unlike a static of one class loader).
        if (STORE.getPath().equals(System.getProperty("javax.net.ssl.trustStore"))) {
            return;
        }
        DIR.mkdirs();
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
                "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                "-keyout", new File(DIR, "server.key").getPath(), "-out", new File(DIR, "server.crt").getPath());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (InputStream in = new FileInputStream(new File(DIR, "server.crt"))) {
            trust.setCertificateEntry("test-broker", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        try (OutputStream out = new FileOutputStream(STORE)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
    }

    private synchronized MqttClient client() throws Exception {
        if (client == null) {
            client = new MqttClient("ssl://" + host + ":" + port, "test-device-" + port, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            options.setSocketFactory(sc.getSocketFactory());
            client.connect(options);
        }
        return client;
    }

    /** Subscribes (QoS 1) and returns the queue that receives each message's text on the topic. */
    public BlockingQueue<String> subscribe(String topic) throws Exception {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        client().subscribe(topic, 1, (t, message) -> queue.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return queue;
    }

    /** Publishes text on the topic at QoS 1 and waits until the broker has it. */
    public void publish(String topic, String text) throws Exception {
        MqttMessage message = new MqttMessage(text.getBytes(StandardCharsets.UTF_8));
        message.setQos(1);
        client().publish(topic, message);
    }

    /** Takes the next message of a subscribe() queue, failing after 10 s. */
    public static String next(BlockingQueue<String> queue) throws InterruptedException {
        String message = queue.poll(10, TimeUnit.SECONDS);
        if (message == null) {
            throw new AssertionError("no message on the broker within 10 s");
        }
        return message;
    }

    /** Fills the app's client setting as the config fetch would, pointing at this broker. */
    public void fillSetting(String publish, String subscribe) {
        XmMqttSetting setting = MqttManager.getInstance().getSetting();
        setting.setHost(host);
        setting.setPort(port);
        setting.setClientId("test-app");
        setting.setUserName("user");
        setting.setPassword("password");
        setting.setPublish(publish);
        setting.setSubscribe(subscribe);
    }

    /**
     * Fills the setting and connects the app's client to this broker, running the main looper (its
     * clock keeping pace with real time) until the client is connected and has subscribed; fails
     * after 10 s.
     */
    public void connectApp(String publish, String subscribe) throws InterruptedException {
        fillSetting(publish, subscribe);
        XmMqttManager.get().startConnect();
        for (int i = 0; !XmMqttManager.get().isConnected(); i++) {
            if (i == 1000) {
                throw new AssertionError("the app did not connect to the broker within 10 s");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The subscription is made on the connect success, which the main looper delivers.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    /** Disconnects the helper's client and ends mosquitto. */
    public void stop() throws Exception {
        if (client != null) {
            try {
                client.disconnectForcibly(0, 1000);
                client.close();
            } catch (Exception ignored) {
            }
            client = null;
        }
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
