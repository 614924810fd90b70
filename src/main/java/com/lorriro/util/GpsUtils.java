package com.lorriro.util;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.lorriro.constant.Constants;

/**
 * Asks for location to be switched on, which Wi-Fi scans and SmartConfig need. When GPS is already
 * on, the listener hears true at once, before turnGPSOn returns. Otherwise Play services checks the
 * location settings: if they already suffice the listener hears true; if the user can fix them,
 * Play services' dialog opens on the activity, whose onActivityResult gets request code
 * Constants.REQUEST_GPS (172) with RESULT_OK once location is on. The listener is not called then.
 */
public class GpsUtils {
    private static final String TAG = "GpsUtils";
    private final Context context;
    private final SettingsClient mSettingsClient;
    private final LocationSettingsRequest mLocationSettingsRequest;
    private final LocationManager locationManager;

    public GpsUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSettingsClient = LocationServices.getSettingsClient(context);
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10 * 1000L)
                .setMinUpdateIntervalMillis(2 * 1000L)
                .build();
        mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                // Shows the dialog without a "never" option.
                .setAlwaysShow(true)
                .build();
    }

    public void turnGPSOn(onGpsListener onGpsListener) {
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (onGpsListener != null) {
                onGpsListener.gpsStatus(true);
            }
            return;
        }
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(response -> {
                    if (onGpsListener != null) {
                        onGpsListener.gpsStatus(true);
                    }
                })
                .addOnFailureListener(e -> {
                    int statusCode = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                    if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED
                            && e instanceof ResolvableApiException && context instanceof Activity) {
                        try {
                            ((ResolvableApiException) e).startResolutionForResult((Activity) context, Constants.REQUEST_GPS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                    } else {
                        // SETTINGS_CHANGE_UNAVAILABLE or no Play services: the user has to switch
                        // location on in the system settings.
                        Log.e(TAG, "Location settings are inadequate and cannot be fixed here: " + e);
                    }
                });
    }

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
