/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications.
 * onMessageReceived reads the data map and routes on its "type" and "request_for" keys. For alarm
 * messages it first looks up the product by "serial_number" in the local database. Each show
 * method builds its notification through getBuilder, attaches a PendingIntent that opens an app
 * screen or the store, and posts it through show under one of the fixed ids. Because the ids are
 * constants, a new message posted under an id replaces the notification already shown there rather
 * than stacking beside it.
 */
package com.lorriro.fcm;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.lorriro.action.ProductActions;
import com.lorriro.entity.Product;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MobileVerificationActivity;
import com.lorriro.ui.NotificationDetailsActivity;
import com.lorriro.util.Util;

import java.util.Map;

/**
 * Subclasses the library service so the messaging library hands incoming data messages to
 * onMessageReceived.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Channel id passed to getBuilder for every notification in this class; it is public and
     * non-final, so a change made elsewhere affects all later notifications.
     */
    public static String channelID = "LorriRo";
    /**
     * Ids given to NotificationManager.notify, where posting again with an id replaces what is
     * shown under it; reset and shutdown both use RESET_NOTF_ID, while type 4 and both alarm kinds
     * use ALARM_NOTF_ID.
     */
    private final int RESET_NOTF_ID = 1;
    private final int ALARM_NOTF_ID = 2;
    private final int CUSTOM_NOTF_ID = 3;
    private final int MOBILE_VERIFICAION_NOTF_ID = 4;
    private final int APP_UPDATE_NOTF_ID = 5;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // notification_status defaults to true, so notifications stay on until false has been
        // stored under that key.
        SharedPreferences prefs = getSharedPreferences("lorriro", MODE_PRIVATE);

        Map<String, String> params = remoteMessage.getData();
        // A message whose data map is empty, such as a notification-only payload, shows nothing
        // here.
        if (params.size() <= 0) // if params has no data return
            return;

        // Type 4 is tested before any other key and never reads notification_status, so it is
        // shown even with notifications switched off.
        if (params.containsKey("type") && params.get("type").equals("4")) { // type-4 is shown with its details screen
            showType4Notification(params);
        } else {
            // Data without request_for is treated as a reset message, and it also bypasses
            // notification_status.
            if (!params.containsKey("request_for"))
                showResetNotification(remoteMessage.getData());
            else {

                // A message with request_for but no type key, or a request_for value that matches
                // none of the branches below, shows nothing.
                if (params.containsKey("type")) { // 1 = Alarm Message, 2 = Shutdown Message, 5 = Custom message

                    /// PUMP Notifications
                    if (params.get("request_for").equals("PUMP")) {

                        // Each branch checks notification_status before reading type, so that
                        // switch silences alarm, shutdown and custom messages alike.
                        if (!prefs.getBoolean("notification_status", true))
                            return;

                        if (params.get("type").equals("1")) {

                            if (!prefs.getBoolean("notification_status", true))
                                return;

                            String serialNumber = params.get("serial_number");
                            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                            ProductActions productActions = new ProductActions(databaseHelper);
                            Product product;
                            product = productActions.getProductBySerialNumber(serialNumber);
                            // An alarm is shown only when the serial number matches a stored
                            // product with a non-empty model name, so alarms for products not
                            // saved locally are dropped.
                            if (product != null && !TextUtils.isEmpty(product.getModelName()))
                                showPumpAlarm(params);

                        } else if (params.get("type").equals("2")) {
                            // Shutdown notices are shown only when shutdown_message is "1".
                            if (params.get("shutdown_message").equals("1"))
                                showShutdownNotification(remoteMessage.getData());
                        } else if (params.get("type").equals("5")) {
                            showCustomNotification(remoteMessage.getData());
                        }

                        // DUPS Notifications
                    } else if (params.get("request_for").equals("DUPS")) {

                        if (!prefs.getBoolean("notification_status", true))
                            return;

                        if (params.get("type").equals("1")) {

                            if (!prefs.getBoolean("notification_status", true))
                                return;


                            String serialNumber = params.get("serial_number");
                            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                            ProductActions productActions = new ProductActions(databaseHelper);
                            Product product;
                            product = productActions.getProductBySerialNumber(serialNumber);
                            // DUPS alarms go to showInverterAlarm, and this branch has no type 5
                            // case, so custom messages for DUPS show nothing.
                            if (product != null && !TextUtils.isEmpty(product.getModelName()))
                                showInverterAlarm(params);
                        } else if (params.get("type").equals("2")) {
                            if (params.get("shutdown_message").equals("1"))
                                showShutdownNotification(remoteMessage.getData());
                        }

                        // IRIS, STABILIZER and FAN Notifications
                    } else if (params.get("request_for").equals("IRIS") || params.get("request_for").equals("STABILIZER")
                            || params.get("request_for").equals("FAN")) {

                        if (!prefs.getBoolean("notification_status", true))
                            return;

                        if (params.get("type").equals("1")) {
                            if (!prefs.getBoolean("notification_status", true))
                                return;

                            String serialNumber = params.get("serial_number");
                            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                            ProductActions productActions = new ProductActions(databaseHelper);
                            Product product = productActions.getProductBySerialNumber(serialNumber);
                            // IRIS, STABILIZER and FAN alarms reuse showPumpAlarm.
                            if (product != null && !TextUtils.isEmpty(product.getModelName()))
                                showPumpAlarm(params);

                        } else if (params.get("type").equals("2")) {
                            if (params.get("shutdown_message").equals("1"))
                                showShutdownNotification(remoteMessage.getData());
                        } else if (params.get("type").equals("5")) {
                            showCustomNotification(remoteMessage.getData());
                        }

                        // Verification Notification
                    } else if (params.get("request_for").equals("VERIFICATION")) {
                        if (!prefs.getBoolean("notification_status", true))
                            return;
                        // Verification messages are shown only with type 6.
                        if (params.get("type").equals("6")) {
                            if (!prefs.getBoolean("notification_status", true))
                                return;
                            showMobileVerificationNotification(remoteMessage.getData());
                        }

                        //APP Update notification
                    } else if (params.get("request_for").equals("APP_UPDATE")) {
                        if (!prefs.getBoolean("notification_status", true))
                            return;
                        // App update messages are shown only with type 7.
                        if (params.get("type").equals("7")) {
                            if (!prefs.getBoolean("notification_status", true))
                                return;
                            showAppUpdateNotification(remoteMessage.getData());
                        }
                    }
                }

            }
        }

    }

    private void showPumpAlarm(Map<String, String> params) {

        NotificationCompat.Builder builder = getBuilder(channelID, params.get("title"), params.get("body"));
        // The alarm intent carries no extras, so tapping it only opens MainActivity.
        Intent intent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, hence the version check; older devices get
        // FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The reset, shutdown and custom MainActivity intents use request code 0 and differ
            // only in extras or flags. Extras and flags are ignored when PendingIntents are
            // matched, so those share one PendingIntent, and FLAG_UPDATE_CURRENT gives each of
            // them the extras of the latest one. Alarm intents use request code ALARM_NOTF_ID, so
            // they do not replace it.
            pendingIntent = PendingIntent.getActivity(this, ALARM_NOTF_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, ALARM_NOTF_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        show(builder, ALARM_NOTF_ID);
    }

    private void showResetNotification(Map<String, String> params) {

        // Reset messages take their title from the message value and pass a null body, so
        // getBuilder produces a title-only notification.
        NotificationCompat.Builder builder = getBuilder(channelID, params.get("message"), null);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("is_for_reset", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras carry is_for_reset and this message's device_token; NEW_TASK with CLEAR_TOP
        // clears any activities above an existing MainActivity instead of stacking another one.
        intent.putExtra("device_token", params.get("device_token"));

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        show(builder, RESET_NOTF_ID);
    }

    private void showType4Notification(@NonNull Map<String, String> params) {

        NotificationCompat.Builder builder = getBuilder(channelID, params.get("title"), params.get("body"));
        // Type 4 opens NotificationDetailsActivity with the message's title and body as extras.
        Intent intent = new Intent(this, NotificationDetailsActivity.class);
        intent.putExtra("title", params.get("title"));
        intent.putExtra("body", params.get("body"));
        // A missing url is passed as an empty string instead of being left out of the intent.
        if (params.containsKey("url")) {
            intent.putExtra("url", params.get("url"));
        } else {
            intent.putExtra("url", "");
        }

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 matches the MainActivity pending intents, but the different target
            // component keeps this PendingIntent separate from them.
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        // Posted under ALARM_NOTF_ID, so it replaces a shown alarm notification, and a later alarm
        // replaces it in turn.
        show(builder, ALARM_NOTF_ID);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void showAppUpdateNotification(Map<String, String> params) {
        NotificationCompat.Builder builder = getBuilder(channelID, params.get("title"), params.get("body"));
        // Tapping opens the store details page through a market: URI, which needs an installed app
        // that handles that scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorriro.smartv2"));
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        show(builder, APP_UPDATE_NOTF_ID);
    }


    @SuppressLint("UnspecifiedImmutableFlag")
    private void showMobileVerificationNotification(Map<String, String> params) {
        NotificationCompat.Builder builder = getBuilder(channelID, params.get("title"), params.get("body"));
        Intent intent = new Intent(this, MobileVerificationActivity.class);
        intent.putExtra("is_from_notification", true);
        // Marks the launch with is_from_notification; the flags act as in showResetNotification.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);
        show(builder, MOBILE_VERIFICAION_NOTF_ID);
    }


    private void showShutdownNotification(Map<String, String> params) {

        // Builds the same intent as showResetNotification, but takes title and body from the title
        // and body keys instead of message.
        NotificationCompat.Builder builder = getBuilder(channelID, params.get("title"), params.get("body"));
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("is_for_reset", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("device_token", params.get("device_token"));

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        // Shares RESET_NOTF_ID with reset messages, so each replaces the other on screen.
        show(builder, RESET_NOTF_ID);
    }


    private void showCustomNotification(Map<String, String> params) {

        NotificationCompat.Builder builder = getBuilder(channelID, params.get("title"), params.get("body"));
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("is_for_reset", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("device_token", params.get("device_token"));

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        // Uses its own id, so a custom notification stays beside any reset or shutdown
        // notification.
        show(builder, CUSTOM_NOTF_ID);
    }

    /**
     * Behaves the same as showPumpAlarm, so the latest alarm for any product type replaces the
     * previous one.
     */
    private void showInverterAlarm(Map<String, String> params) {

        NotificationCompat.Builder builder = getBuilder(channelID, params.get("title"), params.get("body"));
        Intent intent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, ALARM_NOTF_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, ALARM_NOTF_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        show(builder, ALARM_NOTF_ID);
    }

    /**
     * Sets up the shared look of every notification: default notification sound, high priority for
     * devices without channels, removal on tap, hidden content on a secure lock screen, and a
     * single alert while it stays shown.
     */
    public NotificationCompat.Builder getBuilder(String channelID, String title, String body) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(Util.getNotificationIcon())
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true)
                .setSound(soundUri);
        // Body text is set, and expanded through BigTextStyle so long text is not cut to one line,
        // only when it is non-empty; a null or empty body leaves just the title.
        if (!TextUtils.isEmpty(body)) {
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(body));
        }
        return builder;
    }

    /**
     * Posting again under an id that is still shown updates that notification in place, and
     * setOnlyAlertOnce keeps the update silent.
     */
    private void show(NotificationCompat.Builder builder, int id) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // id allows you to update the notification later on.
        notificationManager.notify(id, builder.build());
    }
}
