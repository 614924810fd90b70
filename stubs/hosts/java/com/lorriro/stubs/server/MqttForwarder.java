// Stand-in for the app's outside servers: hands the device cloud's publish calls on to the MQTT broker.
package com.lorriro.stubs.server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Publishes with Paho to the broker at system property lorriro.stub.mqtt.url (default
 * tcp://127.0.0.1:1883; lorriro.stub.mqtt.username / .password when the broker wants them),
 * keeping one connection open.
 */
final class MqttForwarder {
    private static MqttClient client;

    private MqttForwarder() {
    }

    static void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        try {
            publishOnce(topic, payload, qos, retained);
        } catch (MqttException e) {
            // The broker restarted before this client noticed: once more on a new connection.
            close();
            publishOnce(topic, payload, qos, retained);
        }
    }

    private static void publishOnce(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        synchronized (MqttForwarder.class) {
            if (client == null || !client.isConnected()) {
                String url = System.getProperty("lorriro.stub.mqtt.url", "tcp://127.0.0.1:1883");
                if (client != null) {
                    try {
                        client.close();
                    } catch (MqttException ignored) {
                        // a broken client is replaced
                    }
                }
                client = new MqttClient(url, "device-cloud-" + Store.token(8), new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setConnectionTimeout(5);
                String user = System.getProperty("lorriro.stub.mqtt.username");
                if (user != null) {
                    options.setUserName(user);
                    options.setPassword(System.getProperty("lorriro.stub.mqtt.password", "").toCharArray());
                }
                client.connect(options);
            }
            client.publish(topic, payload, Math.max(0, Math.min(2, qos)), retained);
        }
    }

    static synchronized void close() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnect(1000);
                }
                client.close();
            } catch (MqttException ignored) {
                // closing anyway
            }
            client = null;
        }
    }
}
