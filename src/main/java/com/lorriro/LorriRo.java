package com.lorriro;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.weldavik.tookit.ToolKitSdk;

/**
 * The application. It starts the toolkit, creates the notification channel that every
 * notification of the app posts to, sets up Firebase for the push token, and turns Wi-Fi and
 * location changes into one observable stream for the SmartConfig screens.
 */
public class LorriRo extends Application {

    /**
     * The channel id that FirebaseMessagingService.channelID and NotificationPublisher name.
     */
    private static final String CHANNEL_ID = "LorriRo";

    private static LorriRo mInstance;

    /**
     * Fan commands go out only while this is true. The fan screens clear it while they apply a
     * state the fan reported, so that setting their controls does not echo commands back.
     */
    public static boolean sendData = true;

    /**
     * The action of the latest Wi-Fi or location broadcast.
     */
    private final MutableLiveData<String> mBroadcastData = new MutableLiveData<>();

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
                    || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                mBroadcastData.setValue(action);
            }
        }
    };

    public static LorriRo getInstance() {
        return mInstance;
    }

    public static boolean shouldSendData() {
        return sendData;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // AlertHelper and ProgressHelper refuse to work until the toolkit is initialized. The
        // toolkit's registration key is not part of this tree, so none is sent.
        ToolKitSdk.initialize(this, getPackageName(), getString(R.string.app_name), "");
        createNotificationChannel();
        initFirebase();
        registerBroadcastReceiver();
    }

    /**
     * FCM, the geofence receiver and the reminders all post to the "LorriRo" channel. From
     * Android 8 a notification posted to a channel that does not exist is not shown.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /**
     * MainActivity asks FirebaseMessaging for the push token, which needs the default FirebaseApp.
     * The options come from the google_app_id resources when the build has them; otherwise from
     * placeholders that name no real project, so the token request fails and is only logged.
     */
    private void initFirebase() {
        if (!FirebaseApp.getApps(this).isEmpty()) {
            return;
        }
        FirebaseOptions options = FirebaseOptions.fromResource(this);
        if (options == null) {
            options = new FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("A00000000000000000000000000000000000000")
                    .setProjectId("lorriro-placeholder")
                    .setGcmSenderId("000000000000")
                    .build();
        }
        FirebaseApp.initializeApp(this, options);
    }

    /**
     * The platform hands a newly registered receiver the sticky network state at once. When no
     * sticky state comes back, the current state is announced here instead, so that a screen that
     * starts observing checks the connection straight away.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        Intent sticky = ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        if (sticky == null) {
            mBroadcastData.setValue(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        }
    }

    /**
     * The observer gets the latest Wi-Fi or location broadcast action when the owner starts, and
     * every later one while the owner is started. It is removed when the owner is destroyed.
     */
    public void observeBroadcast(LifecycleOwner owner, Observer<String> observer) {
        mBroadcastData.observe(owner, observer);
    }
}
