// Stand-in for the info.mqtt Android MQTT client library (not served here): only the members this app calls.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An MQTT client for the app, handing each call on to Paho's {@link MqttAsyncClient} (state kept
 * in memory) inside the app's process. Action listeners and the message callback are called on
 * the main thread. Errors are reported to the action listener (or logged when there is none)
 * instead of being thrown; such a call then returns null.
 */
public class MqttAndroidClient {

    private static final String TAG = "MqttAndroidClient";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient mClient;

    /** Messages are acknowledged once the callback has been handed them (the only Ack here). */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        try {
            mClient = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException("Can't create an MQTT client for " + serverURI, e);
        }
    }

    /** Receives connection loss, arriving messages and finished deliveries on the main thread. */
    public void setCallback(MqttCallback callback) {
        mClient.setCallback(callback == null ? null : new MainThreadCallback(callback));
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        try {
            return mClient.connect(options, userContext, onMain(callback));
        } catch (MqttException e) {
            fail(callback, e);
            return null;
        }
    }

    public IMqttToken subscribe(String[] topic, int[] qos, Object userContext, IMqttActionListener callback) {
        try {
            return mClient.subscribe(topic, qos, userContext, onMain(callback));
        } catch (MqttException e) {
            fail(callback, e);
            return null;
        }
    }

    public IMqttToken unsubscribe(String[] topic) {
        try {
            return mClient.unsubscribe(topic);
        } catch (MqttException e) {
            fail(null, e);
            return null;
        }
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) {
        try {
            return mClient.publish(topic, message);
        } catch (MqttException e) {
            fail(null, e);
            return null;
        }
    }

    /** Messages published while disconnected are kept (or refused) as these options say. */
    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        mClient.setBufferOpts(bufferOpts);
    }

    public IMqttToken disconnect() {
        try {
            return mClient.disconnect();
        } catch (MqttException e) {
            fail(null, e);
            return null;
        }
    }

    private void fail(IMqttActionListener callback, MqttException e) {
        if (callback != null) {
            mMainHandler.post(() -> callback.onFailure(null, e));
        } else {
            Log.w(TAG, "MQTT call failed: " + e);
        }
    }

    private IMqttActionListener onMain(IMqttActionListener callback) {
        if (callback == null) {
            return null;
        }
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                mMainHandler.post(() -> callback.onSuccess(asyncActionToken));
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                mMainHandler.post(() -> callback.onFailure(asyncActionToken, exception));
            }
        };
    }

    /** Hands Paho's callbacks to the app's callback on the main thread. */
    private final class MainThreadCallback implements MqttCallbackExtended {

        private final MqttCallback mCallback;

        MainThreadCallback(MqttCallback callback) {
            mCallback = callback;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (mCallback instanceof MqttCallbackExtended) {
                mMainHandler.post(() -> ((MqttCallbackExtended) mCallback).connectComplete(reconnect, serverURI));
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            mMainHandler.post(() -> mCallback.connectionLost(cause));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            mMainHandler.post(() -> {
                try {
                    mCallback.messageArrived(topic, message);
                } catch (Exception e) {
                    Log.w(TAG, "messageArrived: " + e);
                }
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            mMainHandler.post(() -> mCallback.deliveryComplete(token));
        }
    }
}
