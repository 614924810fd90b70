/*
 * Saves each new messaging token to the lorriro preferences as fcm_instance and sets
 * fcm_token_refresh_status to true.
 */
package com.lorriro.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Extends this package's FirebaseMessagingService, so it also inherits that class's message
 * handling.
 */
public class VFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        String refreshedToken = s;
        Log.e("refreshedToken ", "refreshedToken received *****");
        getSharedPreferences("lorriro", MODE_PRIVATE).edit().putString("fcm_instance", refreshedToken).apply();
        updateTokenRefreshStatus();
    }

    private void updateTokenRefreshStatus() {
        getSharedPreferences("lorriro", MODE_PRIVATE).edit().putBoolean("fcm_token_refresh_status", true).apply();
    }
}
