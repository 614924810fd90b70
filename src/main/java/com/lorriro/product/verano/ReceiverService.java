/*
 * Runs one alert job per start request: it reads a pending action name and a Verano key from the
 * "lorriro" shared preferences, loads that Verano from the local database, and then either posts a
 * schedule notification right away or polls the current temperature until it equals the manual
 * target. Temperature comes every 30 seconds from the app server when the Verano is set to use the
 * internet, or otherwise from TransferData. A match or a schedule alert plays the default
 * notification sound, clears both preference keys and stops the service. All steps share the
 * fields filled by initComponents, so it must run before any handler.
 */
package com.lorriro.product.verano;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Verano;
import com.lorriro.fcm.FirebaseMessagingService;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverService extends Service {
    /**
     * Holds the pending action and Verano key that the starter writes before starting the service;
     * editor clears them with resetActionFlags.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private VeranoActions mVeranoAction;
    private UserPreferenceActions mUserPreferenceActions;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Loaded once per start command; every handler and timer tick reads its schedules, targets and
     * flags.
     */
    private Verano mVerano;
    /**
     * Only one polling timer exists at a time; it is cancelled on restart, on every exit path and
     * in onDestroy, so no tick runs after stopSelf.
     */
    private CountDownTimer countDownTimer;

    public ReceiverService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int stardId) {
        // START_STICKY lets the system recreate the service with a null intent; initComponents is
        // then skipped, so the fields keep any earlier values or stay null.
        Log.e("ReceiverService", "onStartCommand");
        if (intent != null) {
            initComponents(this, intent);
        }
        return START_STICKY;
    }

    private void initComponents(Context context, Intent intent) {
        if (context != null) {
            mDatabaseHelper = new DatabaseHelper(context);
            mVeranoAction = new VeranoActions(mDatabaseHelper);
            mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
            sharedPreferences = context.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            Log.e("ReceiverService", "" + sharedPreferences.getString("current_extra_param1", null));
            // A missing key passes null to getVerano; when no Verano is found the service stops
            // without touching the preference flags.
            mVerano = mVeranoAction.getVerano(sharedPreferences.getString("current_extra_param1", null));
            if (mVerano != null) {
                handleNotification();
            } else {
                stopSelf();
            }
        }
    }

    private void handleNotification() {
        // A missing action name falls back to SCHEDULE_1; any other value that maps to an unlisted
        // constant reaches the default branch, which clears the flags and stops.
        VeranoNotificationAction action = VeranoNotificationAction.toVeranoActionEnum(sharedPreferences.getString("current_service_action",
                VeranoNotificationAction.SCHEDULE_1.toString()));
        switch (action) {
            case SCHEDULE_1:
                // The schedule alert fires only when weekdays are set and VeranoUtil.checkWeekDay
                // accepts them.
                if (mVerano.getSchedule1WeekDays() != null && VeranoUtil.checkWeekDay(mVerano.getSchedule1WeekDays())) {
                    handleSchedule1Notification(action);
                }
                break;
            case SCHEDULE_2:
                if (mVerano.getSchedule2WeekDays() != null && VeranoUtil.checkWeekDay(mVerano.getSchedule2WeekDays())) {
                    handleSchedule2Notification(action);
                }
                break;
            case MANUAL_TEMPERATURE:
                handleManualTemperatureNotification(action);
                break;
            default:
                resetActionFlags();
                stopSelf();
                break;
        }
    }

    private void resetActionFlags() {
        // Writing null through putString removes the key, so the next start sees neither a stale
        // action nor a stale Verano key.
        editor.putString("current_service_action", null).apply();
        editor.putString("current_extra_param1", null).apply();
    }

    private void handleSchedule1Notification(VeranoNotificationAction action) {
        try {
            String title = getScheduleActiveText();
            // The notification ids differ: 100 here, 101 for schedule 2 and 102 for manual mode.
            // An alert replaces only an earlier alert with the same id.
            showNotification(100, getString(R.string.app_name), title);
            resetActionFlags();
            // Flags are cleared before the sound and stopSelf, so a parse failure or a later start
            // cannot replay this alert.
            playAudio();
            stopSelf();
        } catch (ParseException e) {
            e.printStackTrace();
            resetActionFlags();
            stopSelf();
        }
    }

    private void handleSchedule2Notification(VeranoNotificationAction action) {
        try {
            String title = getScheduleActiveText();
            // The title comes from the same comparison of both ready times as in schedule 1, not
            // from the action alone.
            showNotification(101, getString(R.string.app_name), title);
            resetActionFlags();
            playAudio();
            stopSelf();
        } catch (ParseException e) {
            e.printStackTrace();
            resetActionFlags();
            stopSelf();
        }
    }

    // Picks the schedule whose ready time (today) is closest to now
    private String getScheduleActiveText() throws ParseException {
        // A "hh:mm aa" pattern parses only a clock time, so the date fields are copied from now.
        // Both ready times must parse in the device locale, or ParseException reaches the caller.
        // Example: ready times 07:00 AM and 06:00 PM at 08:30 AM give startDelay1 = -90 and
        // startDelay = 570 minutes, so schedule 1 wins. A tie picks schedule 2.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        long startDelay;
        String title;
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(formatter.parse(mVerano.getSchedule1ReadyTime()));
        calendar1.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar1.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar1.set(Calendar.DATE, calendar.get(Calendar.DATE));
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(formatter.parse(mVerano.getSchedule2ReadyTime()));
        calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar2.set(Calendar.DATE, calendar.get(Calendar.DATE));
        // Integer division turns milliseconds into whole minutes, truncated toward zero, and
        // Math.abs below treats past and future times alike.
        long startDelay1 = (calendar1.getTimeInMillis() - calendar.getTimeInMillis()) / (60 * 1000);
        startDelay = (calendar2.getTimeInMillis() - calendar.getTimeInMillis()) / (60 * 1000);
        if (Math.abs(startDelay) > Math.abs(startDelay1)) {
            title = "Schedule 1 is active";
        } else {
            title = "Schedule 2 is active";
        }
        return title;
    }

    private void handleManualTemperatureNotification(VeranoNotificationAction action) {
        // Within this service, this is the only caller of the polling path.
        readAndUpdateCurrentTemperature(action, 102);
    }

    private void readAndUpdateCurrentTemperature(final VeranoNotificationAction action, final int notificationId) {

        if (countDownTimer != null)
            countDownTimer.cancel();
        // A Long.MAX_VALUE duration makes the timer run in effect without end, so onFinish does
        // nothing. Polling ends only through an explicit cancel.
        countDownTimer = new CountDownTimer(Long.MAX_VALUE, 30000) {
            @Override
            public void onTick(long l) {
                Log.e("Background Service===", "readCurrentTemperature===");
                // The standby flag is checked on each tick, before any read, and stops polling at
                // once.
                if (mVerano.isStandByStatus()) {
                    countDownTimer.cancel();
                    stopSelf();
                } else {
                    if (mVerano.isConnectInternet()) {
                        // Each tick on this path sends a new server request. It does not wait for
                        // the previous one to finish.
                        readScheduleDataFromServer(action, notificationId);
                    } else {
                        new TransferData().getTemperature(ReceiverService.this, new TransferData.OnResponseListener() {
                            @Override
                            public void onSuccessResponse(String response) {
                                handleTemperatureReadSuccess(action, response);
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                // A local read failure cancels the timer here, and
                                // handleTemperatureReadFailure cancels it again before stopping
                                // the service.
                                countDownTimer.cancel();
                                handleTemperatureReadFailure();
                            }
                        });

                    }
                }
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();
    }

    private void readScheduleDataFromServer(final VeranoNotificationAction action, final int notificationId) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The body carries only the stored user id. The stored access token and the Verano's
            // device token go in headers, and the stored refresh token is passed to RequestHelper
            // as its refresh argument.
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            header.put("Device-Token", mVerano.getDeviceToken());
            String refreshUrl = mUserPreferenceActions.getKeyValue("refresh_token");
            new RequestHelper(this).simpleJsonAuthRequest(Request.Method.POST, "https://appserver.example/mobileapps/verano/index.php?getVeranoSettings", refreshUrl, header, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    try {
                        JSONObject object = jsonResponse.getJSONObject("verano_settings");
                        // A response without current_temperature, or a JSON error, does nothing,
                        // so the timer keeps polling on the next tick.
                        if (object.has("current_temperature")) {
                            handleTemperatureReadSuccess(action, object.getString("current_temperature"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    // Unlike a missing field, a network error ends polling and stops the service.
                    handleTemperatureReadFailure();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleTemperatureReadSuccess(final VeranoNotificationAction action, String response) {
        // A reset or unrecognised frame parses to 0f, and that value is still compared against the
        // target.
        float currentTemperature = parseTemperatureFromWiFi(response);
        checkTemperature(action, currentTemperature);
    }

    private void handleTemperatureReadFailure() {
        // This path does not clear the preference flags, so the action and key stay stored for the
        // next start.
        countDownTimer.cancel();
        stopSelf();
    }

    /**
     * The target strings must parse as floats, and the comparison uses exact float equality, so
     * 21.5 matches only a reading that parses to exactly 21.5f. A non-match leaves the timer
     * running for the next tick.
     */
    private void checkTemperature(VeranoNotificationAction action,
                                  float currentTemperature) {
        switch (action) {
            case SCHEDULE_1:
                // Schedule matches play the sound but post no notification. Only manual mode posts
                // one with the reading as text.
                if (currentTemperature == Float.parseFloat(mVerano.getSchedule1Temperature())) {

                    playAudio();
                    if (countDownTimer != null)
                        countDownTimer.cancel();

                    resetActionFlags();
                    stopSelf();
                }
                break;
            case SCHEDULE_2:
                if (currentTemperature == Float.parseFloat(mVerano.getSchedule2Temperature())) {

                    playAudio();
                    if (countDownTimer != null)
                        countDownTimer.cancel();

                    resetActionFlags();
                    stopSelf();
                }
                break;
            case MANUAL_TEMPERATURE:
                if (currentTemperature == Float.parseFloat(mVerano.getManualTemperature())) {
                    showNotification(102, "Manual Temperature mode is active", String.valueOf(currentTemperature));
                    playAudio();
                    if (countDownTimer != null)
                        countDownTimer.cancel();

                    resetActionFlags();
                    stopSelf();
                }
                break;
            default:
                break;
        }
    }

    private void playAudio() {
        try {
            // Any failure getting or playing the default notification ringtone is caught, so the
            // alert flow still goes on to clear flags and stop.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone mRingTone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            mRingTone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private float parseTemperatureFromWiFi(String data) {
        float temperature = 0f;
        // Frames that VeranoUtil reports as a reset time are not parsed and yield 0f.
        boolean reset = VeranoUtil.checkResetTime(data);
        if (!reset) {
            boolean dryHeat = VeranoUtil.checkDryHeat(data);
            if (dryHeat) {
                temperature = VeranoUtil.parseTemperature(data);
            } else {
                // For non-dry-heat frames a temperature is read only when positions 4 and 5 are
                // both '#'; data must be at least six characters long. Any other frame yields 0f.
                if (data.charAt(4) == '#' && data.charAt(5) == '#') {
                    // handle temperature
                    temperature = VeranoUtil.parseTemperature(data);
                }
            }
        }
        return temperature;
    }

    private void showNotification(int id, String title, String text) {
        // Uses the channel id defined by FirebaseMessagingService, which must already exist on API
        // 26 and later for the notification to show.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FirebaseMessagingService.channelID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getNotificationIcon())
                .setColor(Color.RED);
        Intent resultIntent = new Intent(this, MainActivity.class);
        // The task stack gives MainActivity its declared parent back stack when the notification
        // is tapped.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // if Android M or higher
        PendingIntent resultPendingIntent;
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_UPDATE_CURRENT means all notifications from this service
            // share one PendingIntent, updated in place. FLAG_IMMUTABLE is added from API 23,
            // where it is available.
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, builder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop onward the small icon is drawn as a silhouette, so the dedicated
        // notification icon is used there and the launcher icon on older versions.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_notification : R.mipmap.ic_vg_launcher;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks, and the requests they would send, after the system or
        // stopSelf destroys the service.
        if (countDownTimer != null)
            countDownTimer.cancel();
        Log.e("Background Service===", "onDestroy()===");
    }
}
