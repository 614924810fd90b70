/*
 * Manages one MQTT session with one device. The five-argument constructor connects over SSL,
 * subscribes to the device's data and lwt topics, and then sends an opening command on the
 * matching apps topic. The four-argument constructor only publishes code once it connects. Topics
 * in both directions are built from the product code, modelCode and serialNumber, with the same
 * branches in the constructor, publish, publishBg and destroy. Incoming messages pass through
 * messageArrived to the MQTTListener, and a Handler-driven checker reports reconnecting and then a
 * read failure when messages stop. Call setMQTTCallback right after construction, because every
 * callback skips a null listener.
 */
package com.lorriro.product.inverter.internet.mqtt;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lorriro.action.UserPreferenceActions;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.util.Util;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.io.EOFException;
import java.io.Serializable;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Each constructor registers this object as the Paho callback, so connectionLost, messageArrived,
 * deliveryComplete and connectComplete all run on this instance and share its fields.
 */
public class MQTTHelper implements MqttCallbackExtended, Serializable {
    public static final String TAG = "MQTTHelper";
    private final String SERVER_URI = "ssl://mqtt-broker.example:8883";
    /**
     * The stored access_token preference is appended to this prefix to form the client id. With
     * clean session off, the broker ties the subscriptions it keeps to that id.
     */
    private final String CLIENT_ID = "MQTT_APPS_SUB_";
    private MqttAndroidClient mqttClient;
    /**
     * These are set at construction and used to build every topic. The four-argument constructor
     * leaves product null.
     */
    private String serialNumber, modelCode, product;
    private MQTTListener mqttListener;
    /**
     * postponedChecker creates this Handler on first use, and it holds at most one pending
     * serverConnectionRunner.
     */
    private Handler serverConnectionChecker;
    /**
     * lastSendCommandTime is the time of the last publish whose text contains VG, and
     * messageArrived uses it to hold back VG029 messages. It stays -1 until such a publish.
     */
    private long lastSendCommandTime = -1, last = -1;
    /**
     * reconnect is the checker's flag: messageArrived clears it and serverConnectionRunner sets
     * it, so finding it still set means no message arrived in the last window.
     * isInverterSubscribed holds back INV messages until the INV subscription succeeds.
     */
    private boolean reconnect = true, isInverterSubscribed = false;
    private DatabaseHelper mDatabaseHelper;
    private UserPreferenceActions mUserPreferenceActions;

    /**
     * These are the errorType values for onMQTTFailure: subscribe failure, connectionLost, connect
     * failure and checker read timeout, in that order.
     */
    public static final int ERROR_SUB_FAILED = 0,
            ERROR_CONNECTION_LOST = 2,
            ERROR_CONNECTION_FAILED = 3,
            ERROR_READ_FAILED = 4;


    /**
     * The owner's callbacks. Each one is invoked only when a listener is set, so events before
     * setMQTTCallback are lost.
     */
    public interface MQTTListener {
        void onMQTTMessageArrived(String topic, MqttMessage message);

        void onMQTTDeliveryComplete(IMqttDeliveryToken imqttDeliveryToken);

        void onMQTTReconnecting();

        void onMQTTFailure(Throwable throwable, int errorType);
    }

    /**
     * Connects without subscribing. Once connected, it sets the offline buffer and publishes code
     * to the topic that publishBg picks for VeranoConstants.TYPE_IRIS, so nothing arms the
     * read-timeout checker on this path.
     */
    public MQTTHelper(Context context, String serialNumber, String modelCode, String code) {
        isInverterSubscribed = false;
        mDatabaseHelper = new DatabaseHelper(context);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        this.serialNumber = serialNumber;
        this.modelCode = modelCode;

        mqttClient = new MqttAndroidClient(
                context.getApplicationContext(),
                SERVER_URI,
                CLIENT_ID + mUserPreferenceActions.getKeyValue("access_token"),
                Ack.AUTO_ACK
        );
        // The callback is registered before connect so that messages and loss events from the
        // first connection reach this object.
        mqttClient.setCallback(this);

        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setAutomaticReconnect(true);
        // With clean session off, the broker keeps this client id's subscriptions and queued
        // messages across connections.
        connectOptions.setCleanSession(false);
        connectOptions.setAutomaticReconnect(false);
        // Number of seconds to wait for the broker before the connect ends in onFailure.
        connectOptions.setConnectionTimeout(10);
        try {
            mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "Connection success");
                    // destroy may already have set the client to null by the time the asynchronous
                    // connect succeeds.
                    if (mqttClient == null) {
                        return;
                    }
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    // Up to 100 publishes are held in memory only while disconnected. With
                    // delete-oldest off, further publishes are refused once the buffer is full,
                    // and earlier ones are kept.
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttClient.setBufferOpts(disconnectedBufferOptions);
                    publishBg(code, VeranoConstants.TYPE_IRIS);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "Connection failed");
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                    if (mqttListener != null) {
                        mqttListener.onMQTTFailure(exception, ERROR_CONNECTION_FAILED);
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Connection failed");
            e.printStackTrace();
            if (mqttListener != null) {
                mqttListener.onMQTTFailure(e, ERROR_CONNECTION_FAILED);
            }
        }
    }

    /**
     * Full connect path: on success it subscribes to the product's device topic and its lwt topic,
     * and the success of subscribeToTopic then sends the opening command. Other product values
     * still connect but subscribe to nothing.
     */
    public MQTTHelper(Context context, String serialNumber, String modelCode, String product, String code) {
        isInverterSubscribed = false;
        mDatabaseHelper = new DatabaseHelper(context);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        this.serialNumber = serialNumber;
        this.modelCode = modelCode;
        this.product = product;

        mqttClient = new MqttAndroidClient(
                context.getApplicationContext(),
                SERVER_URI,
                CLIENT_ID + mUserPreferenceActions.getKeyValue("access_token"),
                Ack.AUTO_ACK
        );
        mqttClient.setCallback(this);

        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setAutomaticReconnect(true);
        connectOptions.setCleanSession(false);
        connectOptions.setAutomaticReconnect(false);

        int connectionTimeOut = 10;
        // PLG and INV get longer connect timeouts (in seconds) than the default of 10, and any other product
        // keeps 10. product must be non-null here.
        if (product.equals("PLG")) {
            connectionTimeOut = 14;
        } else if (product.equals("INV")) {
            connectionTimeOut = 15;
        }
        connectOptions.setConnectionTimeout(connectionTimeOut);
        try {
            mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Any exception from setting buffer options or subscribing is only logged, and
                    // the listener hears nothing of it.
                    try {
                        Log.d(TAG, "Connection success");
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        disconnectedBufferOptions.setDeleteOldestMessages(false);
                        if (mqttClient != null) {
                            mqttClient.setBufferOpts(disconnectedBufferOptions);
                            // INV passes an empty code because subscribeToTopic sends fixed start
                            // and info commands for it. The other branches pass code on as the
                            // first message. Example: product PLG, modelCode M1 and serial S9
                            // subscribe to device/smartplug/M1/S9 and device/smartplug/M1/lwt/S9.
                            if (product.equals("INV")) {
                                String topic = "device/dups/" + modelCode + "/" + serialNumber;
                                String lwtTopic = "device/dups/" + modelCode + "/lwt/" + serialNumber;
                                subscribeToTopic(new String[]{topic, lwtTopic}, new int[]{0, 0}, product, "");
                            } else if (product.equals("PMP")) {
                                String topic = PumpConstants.TOPIC_DEVICE + serialNumber;
                                String lwtTopic = PumpConstants.TOPIC_DEVICE + "lwt/" + serialNumber;
                                subscribeToTopic(new String[]{topic, lwtTopic}, new int[]{0, 0}, product, code);
                            } else if (product.equals("SF1")) {
                                String topic = "device/smartfan/" + modelCode + "/" + serialNumber;
                                String lwtTopic = "device/smartfan/" + modelCode + "/lwt/" + serialNumber;
                                subscribeToTopic(new String[]{topic, lwtTopic}, new int[]{0, 0}, product, code);
                            } else if (Util.isIrisOrPebble(product)) {
                                String topic = "device/smartewh/" + modelCode + "/" + serialNumber;
                                String lwtTopic = "device/smartewh/" + modelCode + "/lwt/" + serialNumber;
                                subscribeToTopic(new String[]{topic, lwtTopic}, new int[]{0, 0}, product, code);
                            } else if (product.equals("STBR")) {
                                String topic = "device/stabilizer/" + modelCode + "/" + serialNumber;
                                String lwtTopic = "device/stabilizer/" + modelCode + "/lwt/" + serialNumber;
                                subscribeToTopic(new String[]{topic, lwtTopic}, new int[]{0, 0}, product, code);
                            } else if (product.equals("PLG")) {
                                String topic = "device/smartplug/" + modelCode + "/" + serialNumber;
                                String lwtTopic = "device/smartplug/" + modelCode + "/lwt/" + serialNumber;
                                subscribeToTopic(new String[]{topic, lwtTopic}, new int[]{0, 0}, product, code);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "Connection failed");
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                    if (mqttListener != null) {
                        mqttListener.onMQTTFailure(exception, ERROR_CONNECTION_FAILED);
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Connection failed");
            e.printStackTrace();
            if (mqttListener != null) {
                mqttListener.onMQTTFailure(e, ERROR_CONNECTION_FAILED);
            }
        }
    }

    public boolean isMqttClientNull() {
        return mqttClient == null;
    }

    /**
     * Subscribes asynchronously with one QoS per topic, and the callers here pass 0 for both. On
     * success it arms the read-timeout checker and sends the product's first command. On failure
     * it reports ERROR_SUB_FAILED. mqttClient must be non-null when this is called.
     */
    public synchronized void subscribeToTopic(String[] topic, int[] qos, String product, String code) {
        mqttClient.subscribe(topic, qos, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.d(TAG, "Subscription success");
                // This starts the silence window. Because reconnect is still true from
                // construction, no message within 15 s leads straight to ERROR_READ_FAILED, with
                // no reconnecting step first.
                postponedChecker(15000);
                if (product.equals("PMP")) {
                    publish(code, product);
                } else if (product.equals("INV")) {
                    // start is sent before info. Setting isInverterSubscribed afterwards lets
                    // messageArrived begin passing INV messages, so any INV message that arrives
                    // earlier is dropped.
                    publish("start", product);
                    publish("info", product);
                    isInverterSubscribed = true;
                } else if (Util.isIrisOrPebble(product)) {
                    publish(code, product);
                } else if (product.equals("STBR")) {
                    publish(code, product);
                } else if (product.equals("SF1")) {
                    publish(code, product);
                } else if (product.equals("PLG")) {
                    publish(code, product);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.d(TAG, "Subscription failed");
                if (exception != null) {
                    exception.printStackTrace();
                }
                if (mqttListener != null) {
                    mqttListener.onMQTTFailure(exception, ERROR_SUB_FAILED);
                }
            }
        });
    }

    /**
     * Sends message at QoS 0, not retained, to the apps topic that mirrors the device topic for
     * this product. Returns null when the client is gone or anything throws, so callers must
     * handle null.
     */
    public synchronized IMqttDeliveryToken publish(String message, String product) {
        try {
            if (mqttClient == null) {
                return null;
            }

            // Any text containing VG counts, VG029 included. The time recorded here opens the 3 s
            // window in which messageArrived holds back VG029.
            if (message.contains("VG")) {
                lastSendCommandTime = System.currentTimeMillis();
            }
            MqttMessage mqttMessage = new MqttMessage(message.getBytes());
            mqttMessage.setRetained(false);
            mqttMessage.setQos(0);
            mqttMessage.setPayload(message.getBytes());
            // An unrecognised product leaves topic as the empty string.
            String topic = "";
            if (product.equals("INV")) {
                topic = "apps/dups/" + modelCode + "/" + serialNumber;
            } else if (product.equals("PMP")) {
                topic = PumpConstants.TOPIC_APPS + serialNumber;
            } else if (Util.isIrisOrPebble(product)) {
                topic = "apps/smartewh/" + modelCode + "/" + serialNumber;
            } else if (product.equals("STBR")) {
                topic = "apps/stabilizer/" + modelCode + "/" + serialNumber;
            } else if (product.equals("SF1")) {
                topic = "apps/smartfan/" + modelCode + "/" + serialNumber;
            } else if (product.equals("PLG")) {
                topic = "apps/smartplug/" + modelCode + "/" + serialNumber;
            }
            Log.d("Message published", topic + " : " + message);
            // The returned token completes asynchronously, and deliveryComplete later passes it to
            // the listener.
            return mqttClient.publish(topic, mqttMessage);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same topic choice and message settings as publish but has no try/catch, so
     * exceptions from the client reach the caller. A null client still returns null.
     */
    public synchronized IMqttDeliveryToken publishBg(String message, String product) {
        if (mqttClient == null) {
            return null;
        }
        if (message.contains("VG")) {
            lastSendCommandTime = System.currentTimeMillis();
        }
        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setRetained(false);
        mqttMessage.setQos(0);
        mqttMessage.setPayload(message.getBytes());
        String topic = "";
        if (product.equals("INV")) {
            topic = "apps/dups/" + modelCode + "/" + serialNumber;
        } else if (product.equals("PMP")) {
            topic = PumpConstants.TOPIC_APPS + serialNumber;
        } else if (Util.isIrisOrPebble(product)) {
            topic = "apps/smartewh/" + modelCode + "/" + serialNumber;
        } else if (product.equals("STBR")) {
            topic = "apps/stabilizer/" + modelCode + "/" + serialNumber;
        } else if (product.equals("SF1")) {
            topic = "apps/smartfan/" + modelCode + "/" + serialNumber;
        } else if (product.equals("PLG")) {
            topic = "apps/smartplug/" + modelCode + "/" + serialNumber;
        }
        Log.d("Message published", topic + " : " + message);
        return mqttClient.publish(topic, mqttMessage);
    }

    /**
     * Cancels the checker first so it cannot report after teardown. Then it unsubscribes both
     * device topics, disconnects, and sets the client to null so later publish and publishBg calls
     * return null and any repeat call stops early.
     */
    public void destroy() {
        removeChecker();
        if (mqttClient == null) {
            return;
        }
        try {
            String topic = "", lwtTopic = "";
            if (product.equals("INV")) {
                topic = "device/dups/" + modelCode + "/" + serialNumber;
                lwtTopic = "device/dups/" + modelCode + "/lwt/" + serialNumber;
            } else if (product.equals("PMP")) {
                topic = PumpConstants.TOPIC_DEVICE + serialNumber;
                lwtTopic = PumpConstants.TOPIC_DEVICE + "lwt/" + serialNumber;
            } else if (Util.isIrisOrPebble(product)) {
                topic = "device/smartewh/" + modelCode + "/" + serialNumber;
                lwtTopic = "device/smartewh/" + modelCode + "/lwt/" + serialNumber;
            } else if (product.equals("STBR")) {
                topic = "device/stabilizer/" + modelCode + "/" + serialNumber;
                lwtTopic = "device/stabilizer/" + modelCode + "/lwt/" + serialNumber;
            } else if (product.equals("SF1")) {
                topic = "device/smartfan/" + modelCode + "/" + serialNumber;
                lwtTopic = "device/smartfan/" + modelCode + "/lwt/" + serialNumber;
            } else if (product.equals("PLG")) {
                topic = "device/smartplug/" + modelCode + "/" + serialNumber;
                lwtTopic = "device/smartplug/" + modelCode + "/lwt/" + serialNumber;
            }
            // Unsubscribe and disconnect each have their own catch, so a failure in one still lets
            // the other run, and the client is cleared either way.
            mqttClient.unsubscribe(new String[]{topic, lwtTopic});
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mqttClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mqttClient = null;
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "Error:Connection lost");
        if (mqttListener != null) {
            mqttListener.onMQTTFailure(cause, ERROR_CONNECTION_LOST);
        }
        if (cause != null) {
            cause.printStackTrace();
        }
        if (cause != null) {
            if (cause instanceof EOFException) {
                destroy();
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Each message marks the link as alive and restarts the 15 s window. The filter below
        // still runs after this, so even a held-back VG029 keeps the checker from timing out.
        last = System.currentTimeMillis();
        reconnect = false;
        postponedChecker(15000);
        // Ignore VG029 messages arriving within 3 s of a sent VG command
        if (!message.toString().contains("VG029") || !(System.currentTimeMillis() - lastSendCommandTime < 3000)) {
            // While lastSendCommandTime is -1 the difference is huge, so VG029 always passes. If a
            // VG command went out at t=10000 ms, a VG029 arriving at 12500 is dropped (2500 <
            // 3000), and one arriving at 13100 is delivered.
            if (mqttListener != null) {
                // Comparing with the constant first keeps a null product from throwing; a null
                // product counts as not INV, and its messages pass.
                if (!"INV".equals(product) || isInverterSubscribed) {
                    mqttListener.onMQTTMessageArrived(topic, message);
                }
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        if (mqttListener != null) {
            mqttListener.onMQTTDeliveryComplete(token);
        }
        Log.d(TAG, "deliveryComplete");

    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.d(TAG, "connectComplete");
    }

    /**
     * Keeps at most one pending runner by removing the queued one before posting again, so each
     * call restarts the countdown. new Handler() binds to the Looper of the thread that makes the
     * first call, so that thread needs a Looper, and the runner runs there.
     */
    private void postponedChecker(int after) {
        if (serverConnectionChecker == null)
            this.serverConnectionChecker = new Handler();
        else {
            this.serverConnectionChecker.removeCallbacks(serverConnectionRunner);
        }
        this.serverConnectionChecker.postDelayed(serverConnectionRunner, after);
    }

    // Fires when no message arrived in time: first signals reconnecting, then reports a read failure
    Runnable serverConnectionRunner = new Runnable() {
        @Override
        public void run() {
            // Trace: subscribe succeeds at 0 s and a message arrives at 4 s, which clears
            // reconnect and moves the check to 19 s. At 19 s reconnect is false, so the runner
            // sets it, re-arms for 24 s and reports reconnecting. If nothing arrives by 24 s,
            // reconnect is still true, ERROR_READ_FAILED is reported and nothing is re-armed.
            if (reconnect) {
                Log.e(TAG, "Error:Read time out");
                if (mqttListener != null) {
                    mqttListener.onMQTTFailure(new Exception("Product not connected"), ERROR_READ_FAILED);
                }
            } else {
                // PLG gets 8 s after the reconnecting signal before a read failure, and every
                // other product gets 5 s.
                if ("PLG".equals(product)) {
                    postponedChecker(8000);
                } else {
                    postponedChecker(5000);
                }
                reconnect = true;
                Log.e(TAG, "Error:Read time out:Reconnecting");
                if (mqttListener != null) {
                    mqttListener.onMQTTReconnecting();
                }
            }
        }
    };

    public void setMQTTCallback(MQTTListener mqttListener) {
        this.mqttListener = mqttListener;
    }

    private MQTTHelper() {
    }

    private void removeChecker() {
        if (serverConnectionChecker != null) {
            serverConnectionChecker.removeCallbacks(serverConnectionRunner);
        }
    }

}
