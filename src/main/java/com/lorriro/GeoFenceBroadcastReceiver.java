/*
 * Reacts to geofence broadcasts for one device. onReceive reads a saved center and radius from the
 * "lorriro" preferences and measures the triggering location's distance from that center with
 * distanceInMeter. It acts only when that distance agrees with the reported enter or exit. On a
 * confirmed transition it records geoStatus, shows a local notification when an access token is
 * stored, and calls publish, which encrypts a command and posts it to the cloud publish endpoint
 * with up to two retries. onReceive fills the context, email, token, key and topic fields that
 * publish and sendLocalNotification later read, so those fields must be set before either runs.
 */
package com.lorriro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lorriro.action.ProductActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.Product;
import com.lorriro.fcm.FirebaseMessagingService;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.util.GPSTracker;
import com.lorriro.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceBroadcastReceiver extends BroadcastReceiver {
    private DatabaseHelper mDatabaseHelper;
    private UserPreferenceActions mUserPreferenceActions;

    private SharedPreferences sharedPreferences;
    private String email;
    private String serialNo;
    private String accessToken;
    private String key1, key2;
    Context context;
    /**
     * Fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private final int NOTIFICATION_FENCE_ID = 676;
    /**
     * These defaults are kept when the intent carries no GEO_DEVICE_CODE extra; key1 and key2
     * start as null.
     */
    private String deviceCode = "";
    private String topic = "";
    /**
     * Counts failed publish attempts and is reset to 0 at the start of each onReceive.
     */
    int retryCount = 0;
    SharedPreferences spSelectedValues;

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, converted to meters. Example:
     * points 0.001 degrees of latitude apart on one meridian give a difference of about 1.745e-5
     * radians. So c is about 1.745e-5, and the result is about 0.1112 km, or about 111 m.
     */
    public static double distanceInMeter(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371; //in km
        double distanceLng = (Math.toRadians(lng2) - Math.toRadians(lng1));
        double distanceLat = (Math.toRadians(lat2) - Math.toRadians(lat1));
        double sindLat = Math.sin(distanceLat / 2);
        double sindLng = Math.sin(distanceLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.asin(Math.sqrt(a));
        return (c * earthRadius) * 1000;
    }

    private static final boolean WRITE_LOG = false;

    /**
     * The started argument does not change the output; each call logs data at info level under
     * GeofenceTest.
     */
    public void writeLog(String data, boolean started) {
        Log.i("GeofenceTest", data);
    }

    GPSTracker gpsTracker;

    @Override
    public void onReceive(Context context, Intent intent) {
        mDatabaseHelper = new DatabaseHelper(context);
        serialNo = intent.getStringExtra("serial_number");
        ProductActions mProductActions = new ProductActions(mDatabaseHelper);
        // A serial number with no stored product gives null, and processing goes on as for any
        // other product.
        Product product = mProductActions.getProductBySerialNumber(serialNo);
        if (product!=null && product.getModelName().contains(VeranoConstants.TYPE_PEBBLE)){
            return; // Pebble devices are skipped.
        }

        writeLog("onReceive", true);
        if (gpsTracker == null)
            gpsTracker = new GPSTracker(context);

        retryCount = 0;
        if (spSelectedValues == null)
            spSelectedValues = context.getSharedPreferences("lorriro", 0);
        // Values are stored as strings. A missing key parses from "0", and a stored value that is
        // not numeric makes the parse throw NumberFormatException.
        Double selectedLatitude = Double.parseDouble(spSelectedValues.getString("selectedLatitude", "0"));
        Double selectedLongitude = Double.parseDouble(spSelectedValues.getString("selectedLongitude", "0"));
        float selectedRadius = Float.parseFloat(spSelectedValues.getString("selectedRadius", "0"));

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        writeLog("Radius : " + selectedRadius + "SET lt: " + selectedLatitude + " lg: " + selectedLongitude, false);
        // Without an event or a triggering location, nothing is done beyond the log line above.
        if (geofencingEvent != null && geofencingEvent.getTriggeringLocation() != null) {
            writeLog("Radius : " + selectedRadius + " REC lt: " + geofencingEvent.getTriggeringLocation().getLatitude() + " lg: " + geofencingEvent.getTriggeringLocation().getLongitude(), false);
            double distanceOfLocation = distanceInMeter(selectedLatitude, selectedLongitude, geofencingEvent.getTriggeringLocation().getLatitude(), geofencingEvent.getTriggeringLocation().getLongitude());
            // These fields must be set here, before publish and sendLocalNotification read them.
            this.context = context;
            mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
            email = intent.getStringExtra("email");
            accessToken = intent.getStringExtra("access_token");

            // Without this extra, deviceCode, key1, key2 and topic keep whatever the fields
            // already hold.
            if (intent.hasExtra("GEO_DEVICE_CODE")) {
                deviceCode = intent.getStringExtra("GEO_DEVICE_CODE");
                key1 = intent.getStringExtra("GEO_KEY_1");
                key2 = intent.getStringExtra("GEO_KEY_2");
                topic = intent.getStringExtra(PumpConstants.TOPIC);

            }


            // An error event returns only after the fields above are set, so none of the actions
            // below run.
            if (geofencingEvent.hasError()) {
                return;
            }

            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            switch (geofenceTransition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    writeLog("GEOFENCE_TRANSITION_ENTER", false);
                    // The reported transition is checked against the saved radius. Example: with
                    // radius 100, a distance of 111 skips the enter and a distance of 80 accepts
                    // it.
                    if (distanceOfLocation <= selectedRadius) {
                        // commit writes synchronously, so geoStatus is stored before the log at
                        // the end of onReceive reads it back.
                        spSelectedValues.edit().putString("geoStatus", "ENTER").commit();
                        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        Log.d("SHARED_PREF_LOC", mUserPreferenceActions.checkKey("access_token") + "***");
                        // The stored access token gates only the notification; the publish below
                        // runs either way.
                        if (mUserPreferenceActions.checkKey("access_token")) {
                            String message = context.getString(R.string.enter_location);
                            buildMessage(context, message);
                        }

                        publish("VG252:1", topic, key1, key2);
                    } else {
                        writeLog("Skipped GEOFENCE_TRANSITION_ENTER distance:" + distanceOfLocation + " radius: " + selectedRadius, false);
                    }
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    writeLog("GEOFENCE_TRANSITION_EXIT", false);
                    // Exit needs the distance strictly above the radius, so a distance equal to
                    // the radius counts as inside for both enter and exit.
                    if (distanceOfLocation > selectedRadius) {
                        spSelectedValues.edit().putString("geoStatus", "EXIT").commit();
                        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        if (mUserPreferenceActions.checkKey("access_token")) {
                            String message = context.getString(R.string.exit_location);
                            buildMessage(context, message);
                        }

                        publish(("VG253:" + 120), topic, key1, key2);
                    } else {
                        writeLog("Skipped GEOFENCE_TRANSITION_EXIT", false);
                    }
                    break;
                // Dwell changes no state and publishes nothing.
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    writeLog("GEOFENCE_TRANSITION_DWELL", false);

                    break;
            }
            writeLog("onReceive Current Status : " + spSelectedValues.getString("geoStatus", "---"), false);
        }
    }

    /**
     * Builds the payload: the command bytes are encrypted with key1 and key2 by Crypto.encrypt,
     * Base64 encoded, and sent unretained at QoS 0 to the given topic.
     */
    private void publish(String cmd, String topic, String key1, String key2) {
        writeLog("publish Command: " + cmd + " topic: " + topic, false);
        JSONObject json = new JSONObject();
        try {
            json.put(PumpConstants.TOPIC, topic);
            json.put("message", Base64.encodeToString(Crypto.encrypt(key1, key2, cmd.getBytes()), Base64.DEFAULT));
            json.put(PumpConstants.RETAINED, false);
            json.put(PumpConstants.QOS, 0);
        } catch (JSONException e) {
            // On a JSON error the request is still sent with whatever fields were already put.
            writeLog("publish exception " + e.getMessage(), false);
            e.printStackTrace();
        }
        final Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        // email and accessToken come from the fields onReceive set.
        final String index_page_url = "https://iot-cloud.example:8443/resourceserver/HomeCloud/webapi/smarthome/mqtt/publish"
                + "?email=" + email
                + "&access_token=" + accessToken;
        RequestHelper requestHelper = new RequestHelper(context);
        writeLog("publishJson " + json, false);
        requestHelper.simpleJsonRequest(1, index_page_url, headers, json, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("FENCE_DWELL_EXIT", response.toString());
                writeLog("publish onResponse " + response, false);

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("FENCE_DWELL", error.toString());
                writeLog("publish ErrorResponse retryCount:" + (retryCount) + " error:" + error, false);
                // Post-increment allows at most two retries. Errors with retryCount 0 and 1
                // re-send, and the third error (retryCount 2) stops, so there are three attempts
                // in all.
                if (retryCount++ <= 1)
                    publish(cmd, topic, key1, key2);

            }
        });
    }

    /**
     * Posts under NOTIFICATION_FENCE_ID, using the given context to get the notification service.
     */
    private void buildMessage(Context contaxt, String message) {
        NotificationCompat.Builder mBuilder = sendLocalNotification(message);
        NotificationManager mNotificationManager =
                (NotificationManager) contaxt.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_FENCE_ID, mBuilder.build());
    }

    /**
     * Uses the context field rather than a parameter, so onReceive must have set that field first.
     * The message becomes the title, and the default notification sound is attached.
     */
    private NotificationCompat.Builder sendLocalNotification(String message) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return new NotificationCompat.Builder(context, FirebaseMessagingService.channelID)
                .setSmallIcon(Util.getNotificationIcon())
                .setContentTitle(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true)
                .setSound(alarmSound);

    }
}
