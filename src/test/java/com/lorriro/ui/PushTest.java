/*
 * Feeds push tokens and data messages straight into the app's messaging service, then checks the
 * notifications it posts, the intents they carry and the preference flags it sets. A message is
 * built from key/value pairs into a Bundle and passed to onMessageReceived on a newly set-up
 * service. Notifications are looked up by id in the shadow NotificationManager, and their content
 * intents are read back. A token is first written by reflection into the messaging library's own
 * store, then passed to onNewToken. The app's "lorriro" preferences are the state shared by the
 * service, MainActivity and these checks.
 */
package com.lorriro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.ProductActions;
import com.lorriro.entity.Product;
import com.lorriro.fcm.VFirebaseInstanceIDService;
import com.lorriro.helper.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/** Push: Firebase's token and messages are handed to the app as Firebase would hand them. */
public class PushTest extends AppTestBase {

    /**
     * The Robolectric application, used for the notification shadow, the alarm service, the
     * package info and the preference reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private VFirebaseInstanceIDService service() {
        // Sets up a new service instance on each call, so nothing kept in its instance fields
        // carries over between deliveries.
        return Robolectric.setupService(VFirebaseInstanceIDService.class);
    }

    /** Hands the service a data message, as Firebase does on delivery. */
    private void deliver(String... keyValues) {
        Bundle data = new Bundle();
        // Reads the arguments two at a time as key then value; an odd count sends the last key's
        // value index past the end and throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        service().onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted(int id) {
        // Null when nothing was posted under this id, which the checks for suppressed alerts rely
        // on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static Intent opens(Notification n) {
        // The saved Intent of the pending intent shows which screen a tap would open, without
        // tapping.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Firebase issues a token: it keeps it in its token store and tells the service. */
    private void issueToken(String token) throws Exception {
        FirebaseApp firebase = FirebaseApp.getInstance();
        // Makes sure the messaging instance exists before its static store field is read.
        FirebaseMessaging.getInstance();
        Field storeField = FirebaseMessaging.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(null);
        // The store's saveToken is private and takes four strings, invoked below with an empty
        // first argument, the sender id, the token and the app's version code.
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The version code is saved as text, in the form String.valueOf gives it.
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        save.invoke(store, "", firebase.getOptions().getGcmSenderId(), token, version);
        service().onNewToken(token);
    }

    @Test
    public void theMainScreenRegistersThePushToken() throws Exception {
        startLoggedIn();
        issueToken("push-token-1");
        SharedPreferences prefs = app.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        // onNewToken only marks the token for upload; the flag stays set until the main screen
        // sends it.
        assertTrue(prefs.getBoolean("fcm_token_refresh_status", false));
        // The next start of the main screen uploads the token; the flag is cleared only when
        // registerDevice answered OK.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !prefs.getBoolean("fcm_token_refresh_status", true));
        assertEquals("push-token-1", prefs.getString("fcm_instance", null));
    }

    @Test
    public void eachMessageTypeOpensItsScreen() {
        // Type 4 carries a url, is posted under id 2 and opens the details screen.
        deliver("type", "4", "title", "Offer", "body", "New models", "url", "http://app.example/offer");
        Intent details = opens(posted(2));
        assertEquals(NotificationDetailsActivity.class.getName(), details.getComponent().getClassName());
        NotificationDetailsActivity screen = Robolectric.buildActivity(NotificationDetailsActivity.class, details).setup().get();
        screen.findViewById(R.id.notificationOpenLink).performClick();
        // The open-link button passes the message's url on as the url extra of the activity it
        // starts.
        assertEquals("http://app.example/offer", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));

        // A payload with message and device_token but no type is posted under id 1 and opens
        // MainActivity in reset mode for that device.
        deliver("message", "Your heater was reset", "device_token", "dev-1");
        Intent reset = opens(posted(1));
        assertEquals(MainActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("is_for_reset", false));
        assertEquals("dev-1", reset.getStringExtra("device_token"));

        // Each type posts under its own id, here 3 for type 5, and this one opens MainActivity.
        deliver("request_for", "FAN", "type", "5", "title", "Fan", "body", "Filter");
        assertEquals(MainActivity.class.getName(), opens(posted(3)).getComponent().getClassName());

        // Type 6 posts under id 4 and opens number verification, marked as coming from a
        // notification.
        deliver("request_for", "VERIFICATION", "type", "6", "title", "Verify", "body", "Verify your number");
        Intent verify = opens(posted(4));
        assertEquals(MobileVerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue(verify.getBooleanExtra("is_from_notification", false));

        deliver("request_for", "APP_UPDATE", "type", "7", "title", "Update", "body", "New version");
        // Type 7 posts under id 5 and opens the store listing through the intent's data.
        assertEquals("market://details?id=com.lorriro.smartv2", opens(posted(5)).getDataString());
    }

    @Test
    public void alarmsNeedAStoredProductAndNotificationsOn() {
        // No product with this serial is stored in this test, so the pump alarm posts nothing
        // under id 2.
        deliver("request_for", "PUMP", "type", "1", "serial_number", "MC4010000009", "title", "Dry run", "body", "Pump stopped");
        assertNull(posted(2));

        // With the notifications preference off, the type 5 alert is not posted.
        app.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit().putBoolean("notification_status", false).apply();
        deliver("request_for", "FAN", "type", "5", "title", "Fan", "body", "Filter");
        assertNull(posted(3));
        // Type 4 is shown even with notifications off.
        deliver("type", "4", "title", "Offer", "body", "New models");
        assertNotNull(posted(2));
        // With no url in the payload, the extra is the empty string rather than null.
        assertEquals("", opens(posted(2)).getStringExtra("url"));
    }

    @Test
    public void aVisibleAlarmAndAResetEachOpenTheirOwnScreen() {
        Product pump = new Product();
        pump.setSerialNumber("MC4010000009");
        pump.setModelName("SMART-PUMP-1HP");
        // Storing the pump first is what lets its alarm be shown, unlike in
        // alarmsNeedAStoredProductAndNotificationsOn.
        new ProductActions(new DatabaseHelper(app)).updateProduct(pump);
        deliver("request_for", "PUMP", "type", "1", "serial_number", "MC4010000009", "title", "Dry run", "body", "Pump stopped");
        deliver("message", "Your heater was reset", "device_token", "dev-1");
        // The alarm (id 2) and the reset (id 1) are separate notifications, and the reset
        // delivered after the alarm must leave the alarm's intent without reset extras.
        Intent alarm = opens(posted(2));
        assertFalse(alarm.getBooleanExtra("is_for_reset", false));
        assertNull(alarm.getStringExtra("device_token"));
        Intent reset = opens(posted(1));
        assertTrue(reset.getBooleanExtra("is_for_reset", false));
        assertEquals("dev-1", reset.getStringExtra("device_token"));
    }

    @Test
    public void theDailyReminderIsPostedADayLater() throws Exception {
        startLoggedIn();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Logging in schedules the reminder, and the earliest scheduled alarm is the one checked.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger must be at least 23 hours past the current elapsed realtime, which leaves
        // slack below a full day for time spent starting up.
        assertFalse(alarm.getTriggerAtMs() < android.os.SystemClock.elapsedRealtime() + Duration.ofHours(23).toMillis());
        // At the trigger time the alarm manager sends the alarm's broadcast.
        alarm.operation.send();
        // The broadcast is handled on the main looper, so the looper is idled before the
        // notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = posted(1);
        assertNotNull(reminder);
        // The reminder is posted under id 1 with the connect prompt as its text.
        assertEquals(app.getString(R.string.info_connect_dups),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
