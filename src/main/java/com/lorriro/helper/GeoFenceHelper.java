/*
 * Builds Play Services geofence objects and the broadcast PendingIntent that delivers geofence
 * events to GeoFenceBroadcastReceiver, carrying the device and account values given to the
 * constructor. A caller makes a Geofence with getGeoFence, wraps it with getGeoFencingRequest, and
 * pairs the request with getPendingIntent, which are the two pieces a geofencing client needs to
 * add a fence. getErrorString turns a failure from that call into text. The shorter constructor
 * leaves deviceCode and both keys null, so those extras and the topic are built from null.
 */
package com.lorriro.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.maps.model.LatLng;
import com.lorriro.GeoFenceBroadcastReceiver;
import com.lorriro.constant.Constants;
import com.lorriro.ui.pump.constants.PumpConstants;

public class GeoFenceHelper extends ContextWrapper {

    private static final String TAG = "GeoFenceHelper";
    /**
     * Built once by getPendingIntent and then reused. Later calls return it even when they pass a
     * different productName.
     */
    PendingIntent pendingIntent;
    private final String snNo;
    private final String email;
    private final String accessToken;
    private String deviceCode, key1, key2;

    public GeoFenceHelper(Context base, String snNo, String email, String accessToken) {
        super(base);
        this.snNo = snNo;
        this.email = email;
        this.accessToken = accessToken;
    }

    public GeoFenceHelper(Context base, String snNo, String email, String accessToken,
                          String deviceCode, String key1, String key2) {
        super(base);
        this.snNo = snNo;
        this.email = email;
        this.accessToken = accessToken;
        this.deviceCode = deviceCode;
        this.key1 = key1;
        this.key2 = key2;
    }

    public GeofencingRequest getGeoFencingRequest(Geofence geofence) {
        // INITIAL_TRIGGER_ENTER makes the fence fire at once if the device is already inside when
        // the fence is added.
        return new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .build();
    }

    /**
     * Radius is in metres. The 5000 ms loitering delay only matters when transitionTypes includes
     * DWELL.
     */
    public Geofence getGeoFence(String id, LatLng latLng, float radius, int transitionTypes) {
        return new Geofence.Builder()
                .setCircularRegion(latLng.latitude, latLng.longitude, radius)
                .setRequestId(id)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(5000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public PendingIntent getPendingIntent(Constants.ProductName productName) {
        if (pendingIntent != null) return pendingIntent;
        Intent intent = new Intent(this, GeoFenceBroadcastReceiver.class);
        intent.putExtra("serial_number", snNo);
        intent.putExtra("email", email);
        intent.putExtra("access_token", accessToken);
        intent.putExtra(PumpConstants.TOPIC, Constants.getGeofenceTopic(productName, deviceCode, snNo));
        intent.putExtra("GEO_DEVICE_CODE", deviceCode);
        intent.putExtra("GEO_KEY_1", key1);
        intent.putExtra("GEO_KEY_2", key2);
        // From Android 12 a mutability flag is required. FLAG_MUTABLE lets location services add
        // the event data to the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // With FLAG_UPDATE_CURRENT and a fixed request code, an existing matching
            // PendingIntent has its extras replaced by these ones.
            pendingIntent = PendingIntent.getBroadcast(this, 2607, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 2607, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;

    }

    /**
     * Maps three status codes to their names. Any other ApiException code, and any other
     * exception, falls back to getLocalizedMessage, which may be null.
     */
    public String getErrorString(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            switch (apiException.getStatusCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return "GEOFENCE_NOT_AVAILABLE";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return "GEOFENCE_TOO_MANY_GEOFENCES";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            }
        }
        return e.getLocalizedMessage();
    }

}
