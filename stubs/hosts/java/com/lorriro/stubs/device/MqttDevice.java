// Stand-in for the products reached over the internet: devices answering the app's MQTT commands through the broker.
package com.lorriro.stubs.device;

import com.lorriro.stubs.mqtt.Broker;
import com.lorriro.stubs.server.StubServers;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Every product the app commands is online: a command published on
 * {@code apps/<family>/<model>/<serial>} reaches the {@link VgDevice} of that topic (made on
 * first use), which answers on {@code device/<family>/<model>/<serial>}. Payloads are Base64 of
 * the app's Crypto with the serial's keys from the device cloud, plain text for the inverter
 * (dups). A set command is answered with the new status, and a started device reports its
 * status every {@link #REPORT_SECONDS} seconds until "stop".
 * <p>
 * One instance runs per JVM (a later {@link #start} replaces the earlier one, also one started by
 * another class loader).
 */
public final class MqttDevice implements AutoCloseable {

    public static final int REPORT_SECONDS = 5;
    private static final String RUNNING = "com.lorriro.stubs.device.MqttDevice.stop";

    private final MqttClient client;
    private final Function<String, String[]> keys;
    private final Map<String, VgDevice> devices = new ConcurrentHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mqtt-device");
        t.setDaemon(true);
        return t;
    });

    private MqttDevice(String brokerUri, Function<String, String[]> keys) throws MqttException {
        this.keys = keys;
        // An id of its own each time, so that no session of an earlier stand-in is taken over.
        client = new MqttClient(brokerUri, "device-stand-in-" + System.nanoTime(), new MemoryPersistence());
    }

    /** Connects to the broker stand-in, with the keys the device cloud stand-in gives out. */
    public static MqttDevice start() throws MqttException {
        return start(Broker.LOCAL_URI, StubServers::deviceKeys);
    }

    /**
     * Connects to the broker (e.g. tcp://127.0.0.1:1883) and answers from then on.
     *
     * @param keys the device cloud's key pair for a serial number (key1, key2), or null
     */
    public static synchronized MqttDevice start(String brokerUri, Function<String, String[]> keys) throws MqttException {
        stopRunning();
        // A broker just restarted can drop the first connection while the earlier one winds down.
        for (int attempt = 1; ; attempt++) {
            try {
                return connect(brokerUri, keys);
            } catch (MqttException e) {
                if (attempt == 5) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private static MqttDevice connect(String brokerUri, Function<String, String[]> keys) throws MqttException {
        MqttDevice device = new MqttDevice(brokerUri, keys);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        device.client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                device.worker.execute(() -> device.onCommand(topic, payload));
            }

            @Override
            public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
            }
        });
        try {
            device.client.connect(options);
            device.client.subscribe("apps/#", 0);
        } catch (MqttException e) {
            device.close();
            throw e;
        }
        device.worker.scheduleAtFixedRate(device::report, REPORT_SECONDS, REPORT_SECONDS, TimeUnit.SECONDS);
        System.getProperties().put(RUNNING, (Runnable) device::close);
        return device;
    }

    /**
     * Stops the instance of this JVM, if one runs; its reports then no longer reach the app's
     * clients. Returns whether one ran.
     */
    public static synchronized boolean stopRunning() {
        Object previous = System.getProperties().get(RUNNING);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
            return true;
        }
        return false;
    }

    /** The device behind a serial number, once the app has sent it something. */
    public VgDevice device(String serial) {
        for (VgDevice d : devices.values()) {
            if (serial.equals(d.serial())) {
                return d;
            }
        }
        return null;
    }

    private void onCommand(String topic, String payload) {
        String[] parts = topic.split("/", -1);
        if (parts.length != 4) {
            return;
        }
        String path = parts[1] + "/" + parts[2] + "/" + parts[3];
        VgDevice device = devices.computeIfAbsent(path, p -> new VgDevice(parts[1], parts[2], parts[3], keys));
        String command = payload;
        if (device.encrypted()) {
            String text = device.decrypt(payload);
            if (text != null && !text.isEmpty()) {
                command = text;
            }
        }
        String trimmed = command.trim();
        String answer = device.answer(trimmed);
        if (answer == null) {
            return;
        }
        // A setting is answered with the new status; entering AC key learning (VG173:learn) with its echo.
        boolean setting = trimmed.matches("VG\\d{3}:.*") && answer.equals(trimmed) && !trimmed.equals("VG173:learn");
        publish(device, path, setting ? device.status() : answer);
    }

    private void report() {
        for (Map.Entry<String, VgDevice> e : devices.entrySet()) {
            if (e.getValue().isStarted()) {
                publish(e.getValue(), e.getKey(), e.getValue().status());
            }
        }
    }

    private void publish(VgDevice device, String path, String text) {
        String payload = device.encrypted() ? device.encrypt(text) : text;
        if (payload == null) {
            return;
        }
        try {
            client.publish("device/" + path, payload.getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            System.err.println("MqttDevice: can't answer on device/" + path + ": " + e);
        }
    }

    @Override
    public void close() {
        worker.shutdownNow();
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException ignored) {
            // already gone
        }
        System.getProperties().remove(RUNNING);
    }
}
