// Stand-in for the info.mqtt Android MQTT client library (not served here): only the members this app calls.
package info.mqtt.android.service;

/** How arriving messages are acknowledged: automatically once the callback has been given them. */
public enum Ack {
    AUTO_ACK
}
