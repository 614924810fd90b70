// Stand-in for the MQTT broker host (mqtt-broker.example): a Moquette broker started in this JVM on 127.0.0.1.
package com.lorriro.stubs.mqtt;

import com.lorriro.stubs.server.StubFiles;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

/**
 * The broker the app reaches at {@code ssl://mqtt-broker.example:8883} (TLS, {@link #SSL_PORT})
 * and the device stand-ins and the cloud's publish hand-off reach at
 * {@code tcp://127.0.0.1:1883} ({@link #PORT}). Anonymous clients, nothing persisted, no
 * telemetry.
 * <p>
 * TLS uses the servers' stand-in key and certificate (self-signed, made at run time, SANs naming
 * every host); the app's JVM trusts it and maps {@link #HOST} to 127.0.0.1 with the settings of
 * {@link StubFiles#jvmProperties()}.
 * <p>
 * One broker runs per JVM: a later {@link #start} stops the earlier one, also one started by
 * another class loader.
 */
public final class Broker {

    public static final String HOST = "mqtt-broker.example";
    public static final int PORT = 1883;
    public static final int SSL_PORT = 8883;
    /** Where the device stand-ins and the cloud's publish hand-off connect. */
    public static final String LOCAL_URI = "tcp://127.0.0.1:" + PORT;

    private static final String RUNNING = "com.lorriro.stubs.mqtt.Broker.stop";

    private Broker() {
    }

    /**
     * Starts the broker with the servers' stand-in key ({@link StubFiles#keyStore()}, made if
     * missing), whose certificate names {@link #HOST}.
     */
    public static synchronized void start() throws IOException {
        StubFiles.ensure();
        start(StubFiles.keyStore().toFile(), StubFiles.PASSWORD, StubFiles.STORE_TYPE);
    }

    /** Starts the broker with TLS from the given key store (its one private key and chain). */
    public static synchronized void start(File keyStore, String password, String type) throws IOException {
        stop();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(PORT));
        p.setProperty("ssl_port", String.valueOf(SSL_PORT));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("jks_path", keyStore.getAbsolutePath());
        p.setProperty("key_store_password", password);
        p.setProperty("key_manager_password", password);
        p.setProperty("key_store_type", type);
        p.setProperty("ssl_provider", "JDK");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        Server server = new Server();
        server.startServer(new MemoryConfig(p), Collections.emptyList());
        System.getProperties().put(RUNNING, (Runnable) server::stopServer);
    }

    /** Stops the broker of this JVM, if one runs. */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING);
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
    }
}
