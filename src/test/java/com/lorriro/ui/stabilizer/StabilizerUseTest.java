/*
 * Drives the stabilizer's screens beyond its home under Robolectric, from the first click to the
 * value left on the device. Each test sets up a configured stabilizer through the StabilizerTest
 * helpers, opens a screen and clicks through it. It then checks what the device holds under a VG
 * key, the stub servers' records or the lorriro shared preferences. The static helpers share the
 * device field, set by onlineStabilizer or homeTab, and the mapLoaded callback, captured by
 * answering. stabilizer() therefore works only after one of those two has run. Replies reach the
 * screens through the main looper, so each step waits with idleUntil or by idling the looper
 * before it asserts.
 */
package com.lorriro.ui.stabilizer;

import static com.lorriro.ui.pump.PumpTest.started;
import static com.lorriro.ui.stabilizer.StabilizerTest.MAC;
import static com.lorriro.ui.stabilizer.StabilizerTest.SERIAL;
import static com.lorriro.ui.stabilizer.StabilizerTest.child;
import static com.lorriro.ui.stabilizer.StabilizerTest.configuredStabilizer;
import static com.lorriro.ui.stabilizer.StabilizerTest.openHome;
import static com.lorriro.ui.stabilizer.StabilizerTest.openHomeOverMqtt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.ProductActions;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.stubs.device.MqttDevice;
import com.lorriro.stubs.device.VgDevice;
import com.lorriro.stubs.mqtt.Broker;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.ConfigInfoActivity;
import com.lorriro.ui.pump.UserSettingsFragment;
import com.lorriro.ui.stabilizer.ac.AcConfigurationActivity;
import com.lorriro.ui.stabilizer.ac.AddCustomRemoteActivity;
import com.lorriro.ui.stabilizer.ac.FilterCleanActivity;
import com.lorriro.ui.stabilizer.ac.KeyListingActivity;
import com.lorriro.ui.stabilizer.ac.LearnOrClearActivity;
import com.lorriro.ui.stabilizer.adapters.LearnKeyAdapter;
import com.lorriro.ui.stabilizer.home.GeoFencingActivity;
import com.lorriro.ui.stabilizer.home.StabilizerAddScheduleDialog;
import com.lorriro.ui.stabilizer.home.StabilizerHomeFragment;
import com.lorriro.ui.stabilizer.home.StabilizerScheduleListActivity;
import com.lorriro.ui.stabilizer.home.StabilizerSettingsFragment;
import com.lorriro.ui.stabilizer.home.StabilizerTrendsFragment;

import io.apptik.widget.MultiSlider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

/** The stabilizer's screens past its home: AC remote, filter reminder, user settings, trends, schedules, geofence. */
public class StabilizerUseTest extends AppTestBase {

    /**
     * Shared by every helper and test in this class and overwritten by each test's setup;
     * stabilizer() reads it, so it is null until onlineStabilizer or homeTab has run.
     */
    static MqttDevice device;

    /** The stabilizer as the device stand-in holds it. */
    static VgDevice stabilizer() {
        // Looks the entry up by the StabilizerTest serial; tests read its values with
        // value("VGnnn") and feed it replies with answer.
        return device.device(SERIAL);
    }

    /** A configured stabilizer, online and selected (its home's mode dialog left open). */
    static MainActivity onlineStabilizer() throws Exception {
        // Registers the stabilizer over BLE with the StabilizerTest MAC, then brings up the broker
        // and the device in that order and keeps the device in the shared field.
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        Broker.start();
        device = MqttDevice.start();
        openHome(main);
        // The user has allowed exact alarms, which the AC rows ask for.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return main;
    }

    /** The home over the internet, on one of its tabs. */
    static StabilizerHomeFragment homeTab(MainActivity main, int tab) throws Exception {
        // openHomeOverMqtt starts its own device, held in StabilizerTest.device, so the next line
        // points the shared field at it; otherwise stabilizer() would read a different device.
        StabilizerHomeFragment home = openHomeOverMqtt(main);
        device = StabilizerTest.device;
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(tab);
        // Past the screens' one-second click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home;
    }

    /** The screen just started, taken before the main looper runs on (its first replies go to it). */
    static Intent next(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once. If nothing was started, next is null and the following line throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Builds and fully sets up the screen from the intent the app started for it, so the screen
     * reads the same extras it would at run time.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /**
     * The false flag is passed to setSelectedMenu as given. The idle lets the fragment transaction
     * commit, and the assertion prints the fragment actually found if it is the wrong type.
     */
    static UserSettingsFragment openUserSettings(MainActivity main) {
        main.setSelectedMenu(R.id.nav_stabilizer_settings, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(f), f instanceof UserSettingsFragment);
        return (UserSettingsFragment) f;
    }

    /** A row of the stabilizer's user settings, confirmed in its "needs the internet" alert. */
    static <T extends Activity> T openFromSettings(MainActivity main, int row, Class<T> screen) {
        // Each call opens the settings again before clicking the row. The row's alert must be
        // confirmed before the target screen starts, and only then can open pick up its intent.
        openUserSettings(main).getView().findViewById(row).performClick();
        positive(ShadowDialog.getLatestDialog());
        return open(screen);
    }

    static void positive(Dialog dialog) {
        // Dialog itself has no getButton, so AndroidX and platform alerts need separate casts; any
        // other dialog type fails with a ClassCastException.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The dialog hands the click on through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives "" for a null dialog or one with no standard message view, so alerted can compare
     * without null checks.
     */
    static String message(Dialog dialog) {
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * True only while the latest dialog is still showing and its message matches exactly; a
     * dismissed alert with the same text does not count.
     */
    static boolean alerted(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Forces an exact size so child views exist for getChildAt. For a RecyclerView the height
     * bounds how many rows are bound as children.
     */
    static void layOut(View list, int width, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, height);
    }

    /** Ticks a row of a picker list in a dialog (rbValue rows). */
    static void pick(Dialog dialog, int position) {
        // Children are counted from the top of an unscrolled list 4000 pixels tall, so child index
        // and adapter position coincide for the rows the tests pick.
        RecyclerView list = dialog.findViewById(R.id.rvList);
        layOut(list, 1000, 4000);
        list.getChildAt(position).findViewById(R.id.rbValue).performClick();
    }

    /** The key button of the AC remote grid. */
    static View key(KeyListingActivity keys, String name) {
        // Matches the key label exactly among the laid-out children. A key outside the 900 by 4000
        // grid or a misspelled name ends in the AssertionError, which names the key.
        RecyclerView grid = keys.findViewById(R.id.rvKeys);
        layOut(grid, 900, 4000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView k = grid.getChildAt(i).findViewById(R.id.tvKey);
            if (k.getText().toString().equals(name)) {
                return k;
            }
        }
        throw new AssertionError("no key " + name);
    }

    /** The remote screen has read the stabilizer's status: the brand it holds is named. */
    static boolean acReady(AcConfigurationActivity ac) {
        // The brand field is empty until the stabilizer's status has been read, so any text at all
        // marks the screen as ready.
        return ((TextView) ac.findViewById(R.id.etSelectManu)).getText().length() > 0;
    }

    static boolean shown(Activity screen, int id) {
        // INVISIBLE and GONE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aBrandRemotePickedInSettingsIsTriedAndDownloadedToTheStabilizer() throws Exception {
        // The whole AC flow runs with the stabilizer online through the broker.
        MainActivity main = onlineStabilizer();
        AcConfigurationActivity ac = openFromSettings(main, R.id.clAcRemoteConfig, AcConfigurationActivity.class);
        // The remote the stabilizer holds (brand 1, model 1) is shown by its brand's name.
        idleUntil(() -> acReady(ac));
        assertEquals("Blue Star", ((TextView) ac.findViewById(R.id.etSelectManu)).getText().toString());

        ac.findViewById(R.id.etSelectManu).performClick();
        // Third row of the brand list, confirmed in the same dialog.
        pick(ShadowDialog.getLatestDialog(), 2);
        positive(ShadowDialog.getLatestDialog());
        // The brand's file is on the stabilizer: its first model is tried on the AC, on and off.
        idleUntil(() -> shown(ac, R.id.ivOnLarge));
        // Picking a brand moves VG991 to that brand's whole file before any model is tried.
        assertEquals("3/all.tx", stabilizer().value("VG991"));
        // The counter reads as current model over the number of models, starting at the first.
        assertEquals("1/10", ((TextView) ac.findViewById(R.id.tvCount)).getText().toString());
        ac.findViewById(R.id.ivOnLarge).performClick();
        // Each press waits both for the screen to swap its large buttons and for VG173 to change,
        // so the next click is never made before the device has answered.
        idleUntil(() -> shown(ac, R.id.ivOffLarge) && "0110".equals(stabilizer().value("VG173")));
        ac.findViewById(R.id.ivOffLarge).performClick();
        idleUntil(() -> ac.findViewById(R.id.llModel).isEnabled() && "0100".equals(stabilizer().value("VG173")));
        // It works: that model is kept.
        ac.findViewById(R.id.llModel).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnHome) != null);
        // Keeping the model narrows VG991 from the brand's whole file to that single model's file.
        assertEquals("3/1.tx", stabilizer().value("VG991"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnHome).performClick();
        // The home button restarts MainActivity with from_stabilizer_settings set.
        assertTrue(started(MainActivity.class).getBooleanExtra("from_stabilizer_settings", false));
    }

    @Test
    public void aKeyLearnedFromTheUsersOwnRemoteIsSentToTheAc() throws Exception {
        MainActivity main = onlineStabilizer();
        AcConfigurationActivity ac = openFromSettings(main, R.id.clAcRemoteConfig, AcConfigurationActivity.class);
        idleUntil(() -> acReady(ac));
        // No brand remote fits: the user's own remote is learned key by key.
        ac.findViewById(R.id.tvRemoteNotAvailable).performClick();
        // The key list is built from the intent the AC screen itself started, so it gets the app's
        // own extras.
        KeyListingActivity keys = Robolectric.buildActivity(KeyListingActivity.class, next(KeyListingActivity.class)).setup().get();
        // A long press, not a tap, starts learning for key 26 as an activity for result.
        key(keys, "26").performLongClick();
        Intent toLearn = shadowOf(keys).getNextStartedActivityForResult().intent;
        LearnOrClearActivity learn = Robolectric.buildActivity(LearnOrClearActivity.class, toLearn).setup().get();
        // The stabilizer is listening for the remote's key.
        idleUntil(() -> learn.findViewById(R.id.btAddCustom).isEnabled());
        learn.findViewById(R.id.btAddCustom).performClick();
        // The learn screen is built separately, so its result is handed to the key list by hand,
        // with result code 2, once it finishes.
        idleUntil(learn::isFinishing);
        // After learning, VG991 holds cust: followed by the learned key.
        assertEquals("cust:26", stabilizer().value("VG991"));
        shadowOf(keys).receiveResult(toLearn, 2, shadowOf(learn).getResultIntent());

        // A plain tap on a learned key sends it; the wait ends when VG007 carries the command.
        key(keys, "26").performClick();
        idleUntil(() -> "000261000260".equals(stabilizer().value("VG007")));
    }

    @Test
    public void clearingLearnedKeysOneOrAllForgetsThemOnTheStabilizer() throws Exception {
        MainActivity main = onlineStabilizer();
        AcConfigurationActivity ac = openFromSettings(main, R.id.clAcRemoteConfig, AcConfigurationActivity.class);
        idleUntil(() -> acReady(ac));
        // Keys learned on an earlier visit: 18, 24 and OFF.
        for (String learned : new String[]{"VG991:cust", "VG173:L1018000", "VG173:L1024000", "VG173:L0018000"}) {
            // Each entry goes to the device's answer in KEY:value form before the key list opens.
            stabilizer().answer(learned);
        }
        ac.findViewById(R.id.tvRemoteNotAvailable).performClick();
        KeyListingActivity keys = Robolectric.buildActivity(KeyListingActivity.class, next(KeyListingActivity.class)).setup().get();
        // The adapter is kept so the test can read its learned list and load state directly rather
        // than through views.
        LearnKeyAdapter adapter = (LearnKeyAdapter) ((RecyclerView) keys.findViewById(R.id.rvKeys)).getAdapter();
        // Reset is offered once the stabilizer has reported learned keys.
        idleUntil(() -> "18,24,OFF".equals(adapter.getLearnList()));

        // Apply with no option tapped, also after a choice was cancelled, clears nothing.
        key(keys, "RESET").performClick();
        // Confirms the reset dialog with no option picked.
        positive(ShadowDialog.getLatestDialog());
        key(keys, "RESET").performClick();
        // The first option is ticked, then the negative button cancels the dialog.
        pick(ShadowDialog.getLatestDialog(), 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        key(keys, "RESET").performClick();
        // A third apply, again with nothing picked, after the cancel.
        positive(ShadowDialog.getLatestDialog());

        // Reset single: the learned keys get a close mark; tapping one deletes it.
        key(keys, "RESET").performClick();
        Dialog resetDialog = ShadowDialog.getLatestDialog();
        pick(resetDialog, 1);
        positive(resetDialog);
        // Confirming the second option leaves the adapter's load state at 1, and the learned keys
        // then show their close marks.
        assertEquals(1, adapter.getLoadData());
        // The close mark sits in the key's parent row, not in the label view that key returns.
        View close24 = ((View) key(keys, "24").getParent()).findViewById(R.id.ivClose);
        assertEquals(View.VISIBLE, close24.getVisibility());
        key(keys, "24").performClick();
        // A tap in this state deletes rather than sends: VG991 loses 24 and keeps 18 and OFF.
        idleUntil(() -> "cust:18,OFF".equals(stabilizer().value("VG991")));
        // Reset all.
        keys.findViewById(R.id.tvGoToHome).performClick();
        key(keys, "RESET").performClick();
        resetDialog = ShadowDialog.getLatestDialog();
        pick(resetDialog, 0);
        positive(resetDialog);
        // Reset all leaves VG991 with the cust prefix and no keys after it.
        idleUntil(() -> "cust".equals(stabilizer().value("VG991")));
    }

    @Test
    public void aCustomRemoteIsAskedForWithTheAcsDetails() throws Exception {
        MainActivity main = onlineStabilizer();
        AcConfigurationActivity ac = openFromSettings(main, R.id.clAcRemoteConfig, AcConfigurationActivity.class);
        idleUntil(() -> acReady(ac));
        ac.findViewById(R.id.tvSendAcDetails).performClick();
        // open builds the screen from the intent that the click on tvSendAcDetails started.
        AddCustomRemoteActivity ask = open(AddCustomRemoteActivity.class);
        ((EditText) ask.findViewById(R.id.etManufacturer)).setText("Kelvinator");
        ((EditText) ask.findViewById(R.id.etModel)).setText("KSA-18");
        // A year still to come is refused.
        ((EditText) ask.findViewById(R.id.etYear)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        // The year is taken from the current calendar, so next year is refused whatever year the
        // test runs in.
        assertTrue(!ask.findViewById(R.id.tvSend).isEnabled());
        ((EditText) ask.findViewById(R.id.etYear)).setText("2019");
        ask.findViewById(R.id.tvSend).performClick();
        idleUntil(() -> alerted(ask.getString(R.string.ac_custom_remote_technical_team_response)));
        // The newest mail in the stub servers' outbox is the request; its template is 99 and its
        // body must carry every field entered plus the serial.
        Map<String, Object> mail = StubServers.outbox().get(StubServers.outbox().size() - 1);
        assertEquals("99", mail.get("template"));
        String body = String.valueOf(mail.get("body"));
        assertTrue(body, body.contains("Kelvinator") && body.contains("KSA-18") && body.contains("2019") && body.contains(SERIAL));
    }

    @Test
    public void aCleanedFilterIsReportedAndTheReminderRestartsToday() throws Exception {
        MainActivity main = onlineStabilizer();
        FilterCleanActivity filter = openFromSettings(main, R.id.clAcFilterClean, FilterCleanActivity.class);
        TextView lastReset = filter.findViewById(R.id.tvReset);
        // Monthly reminder, last reset long ago: the filter is due.
        idleUntil(() -> lastReset.getText().toString().endsWith("01 Jan 2024"));
        assertEquals("1 month", ((TextView) filter.findViewById(R.id.etRemind)).getText().toString());
        // With the last reset long past, the progress is full at 100 %.
        assertEquals("100 %", ((TextView) filter.findViewById(R.id.tvProgressValue)).getText().toString());

        filter.findViewById(R.id.tvYes).performClick();
        positive(ShadowDialog.getLatestDialog());
        Calendar today = Calendar.getInstance();
        // Today in yyMMdd form, the shape the date takes inside VG261.
        String date = new SimpleDateFormat("yyMMdd").format(today.getTime());
        // Waits on the screen's own date format, dd MMM yyyy, for the same day.
        idleUntil(() -> lastReset.getText().toString().endsWith(new SimpleDateFormat("dd MMM yyyy").format(today.getTime())));
        assertEquals("0", stabilizer().value("VG255"));
        // VG261 is compared as 0001, today's yyMMdd, then 1. The reminder-period test sees the
        // same layout with 0006 and 240101.
        assertEquals("0001" + date + "1", stabilizer().value("VG261"));
        // Progress drops back to 0 % once the reset is stored.
        assertEquals("0 %", ((TextView) filter.findViewById(R.id.tvProgressValue)).getText().toString());
    }

    @Test
    public void stabilizerUserSettingsOfferTheAcRowsAndKeepNotificationChoicesOnTheAccount() throws Exception {
        MainActivity main = onlineStabilizer();
        UserSettingsFragment settings = openUserSettings(main);
        View v = settings.getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.clAcRemoteConfig).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.clAcFilterClean).getVisibility());
        v.findViewById(R.id.scNotifications).performClick();
        // The notification switch's choice is written to the lorriro preferences under
        // notification_status; the wait ends once it reads true.
        idleUntil(() -> main.getSharedPreferences("lorriro", 0).getBoolean("notification_status", false));
        // Reconfiguring goes back to the stabilizer's BLE set-up.
        v.findViewById(R.id.clReconfigure).performClick();
        // The config screen is started with product_config_code set to STABILIZER.
        assertEquals("STABILIZER", started(ConfigInfoActivity.class).getStringExtra("product_config_code"));
    }

    @Test
    public void trendsSetTheUnitCostAndResetTheEnergyReading() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        // This test needs no onlineStabilizer: homeTab opens the home over MQTT and moves its
        // pager to tab 2, the trends.
        StabilizerHomeFragment home = homeTab(main, 2);
        View v = child(home, StabilizerTrendsFragment.class).getView();
        // Rs 7 a unit: today's 12.5 units cost 87.50.
        v.findViewById(R.id.tvUnitEnergy).performClick();
        ListView rates = ShadowDialog.getLatestDialog().findViewById(R.id.optionsList);
        // Position and id 6 pick the seventh rate in the options list.
        rates.performItemClick(null, 6, 6);
        idleUntil(() -> "87.50".equals(((TextView) v.findViewById(R.id.tvUnitTwoTop)).getText().toString()));
        // The rate is also saved with the product in the local database, read back here by serial.
        assertEquals("7", new ProductActions(new DatabaseHelper(main)).getProductBySerialNumber(SERIAL).getUnit());

        v.findViewById(R.id.ivEnergy).performClick();
        positive(ShadowDialog.getLatestDialog());
        // Confirming the energy reset sets VG045 to 1, and the home's stabilizer records a last
        // energy sync time.
        idleUntil(() -> "1".equals(stabilizer().value("VG045")));
        assertTrue(home.mStabilizer.getLastSyncEnergyTime() != null);
    }

    /** The add-schedule form, opened from the scheduler of the settings tab. */
    static Dialog scheduleForm() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        // Tab 1 of the home pager is its settings page.
        StabilizerHomeFragment home = homeTab(main, 1);
        // The scheduler icon starts the list screen, which open then builds from that intent.
        child(home, StabilizerSettingsFragment.class).getView().findViewById(R.id.ivScheduler).performClick();
        StabilizerScheduleListActivity list = open(StabilizerScheduleListActivity.class);
        list.findViewById(R.id.btn_add_schedule).performClick();
        // One second of idling lets the dialog fragment show before it is looked up by its
        // AddSchedule tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((StabilizerAddScheduleDialog) list.getSupportFragmentManager().findFragmentByTag("AddSchedule")).getDialog();
    }

    @Test
    public void aScheduleAddedInSettingsIsStoredOnTheStabilizer() throws Exception {
        Dialog form = scheduleForm();
        // 9:00 AM to 9:00 PM on Mondays.
        form.findViewById(R.id.tvStart).performClick();
        // Index 0 of each picker: 9 o'clock and AM.
        setTime(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.tvEnd).performClick();
        // The same indices on the end picker give 9 PM, because it lists PM first.
        setTime(0, 0);
        ((CheckBox) form.findViewById(R.id.cbMon)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.btn_add_schedule).performClick();
        // Waits until VG030 begins with 01; both values are then checked.
        idleUntil(() -> stabilizer().value("VG030").startsWith("01"));
        // Only the first ten characters of VG004 are fixed, and the full value is printed on
        // failure.
        assertTrue(stabilizer().value("VG004"), stabilizer().value("VG004").startsWith("0109002100"));
        assertEquals("0110000000", stabilizer().value("VG030"));
    }

    @Test
    public void aScheduleWithADayButNoTimeAsksForTheStartTime() throws Exception {
        Dialog form = scheduleForm();
        ((CheckBox) form.findViewById(R.id.cbMon)).setChecked(true);
        form.findViewById(R.id.btn_add_schedule).performClick();
        // A day ticked with no start time is refused with the start-time alert, and the form stays
        // open.
        assertTrue(alerted(form.getContext().getString(R.string.start_time_validation)));
        assertTrue(form.isShowing());
    }

    @Test
    public void theScheduleShownAfterADeletedOneKeepsItsOwnDays() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        StabilizerHomeFragment home = homeTab(main, 1);
        // Mondays 9 to 9, Tuesdays 10 to 10, Wednesdays 11 to 11.
        for (String s : new String[]{"0109002100181000:0110000000", "0210002200181000:0201000000", "0311002300181000:0300100000"}) {
            // Each pair is split on the colon into the VG004 value and the VG030 value for the
            // same slot.
            stabilizer().answer("VG004:" + s.split(":")[0]);
            stabilizer().answer("VG030:" + s.split(":")[1]);
        }
        child(home, StabilizerSettingsFragment.class).getView().findViewById(R.id.ivScheduler).performClick();
        StabilizerScheduleListActivity list = open(StabilizerScheduleListActivity.class);
        RecyclerView rows = list.findViewById(R.id.rvListScheduler);
        // The list is read only once all three schedules are in the adapter.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        // The stabilizer goes quiet, so the list stays as the delete leaves it.
        MqttDevice.stopRunning();
        Thread.sleep(200);
        // A screen with room for two of the rows.
        View row = android.view.LayoutInflater.from(list).inflate(R.layout.row_stabilizer_schedule, rows, false);
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        int twoRows = 2 * row.getMeasuredHeight();
        layOut(rows, 1000, twoRows);
        // The bin of the first child, the Monday row.
        rows.getChildAt(0).findViewById(R.id.ivBin).performClick();
        positive(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The Wednesday schedule moves up into view.
        layOut(rows, 1000, twoRows);
        // Child 1 was the third schedule before the delete and is now the second row in view.
        View moved = rows.getChildAt(1);
        assertEquals("11:00 AM - 11:00 PM", ((TextView) moved.findViewById(R.id.tvTime)).getText().toString());
        // The row shows Wed, not the deleted row's day, so the days follow their own schedule
        // after the shift.
        assertEquals("Wed", ((TextView) moved.findViewById(R.id.tvDay)).getText().toString());
        // A double tap on its edit icon opens one form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        moved.findViewById(R.id.ivEdit).performClick();
        moved.findViewById(R.id.ivEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts schedule dialogs in the list's fragment manager; a second form from the double
        // tap would make it 2.
        assertEquals(1, list.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof StabilizerAddScheduleDialog).count());
    }

    /** Sets the open time picker: hour index (9 first), full hour, AM/PM index (the end picker lists PM first). */
    static void setTime(int hourIndex, int amPmIndex) {
        // The latest dialog must be the time picker opened by the click just before. npEnd is
        // always set to 0, so only whole hours are picked.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.npStart)).setValue(hourIndex);
        ((NumberPicker) picker.findViewById(R.id.npEnd)).setValue(0);
        ((NumberPicker) picker.findViewById(R.id.npAmPm)).setValue(amPmIndex);
        positive(picker);
    }

    /** The map callback the map hands on when it has drawn (set through setOnMapLoadedCallback). */
    static Object mapLoaded;

    /** What Play services hands a map screen: a map whose calls all succeed, its factories set up. */
    static GoogleMap map() {
        // The map classes' static factories are given answering proxies through zza, so screen
        // calls to them return defaults rather than failing as uninitialised.
        CameraUpdateFactory.zza(answering(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(answering(com.google.android.gms.internal.maps.zzi.class));
        return new GoogleMap(answering(IGoogleMapDelegate.class));
    }

    /**
     * Builds an interface proxy whose every call returns a default. It stores the argument of
     * setOnMapLoadedCallback in mapLoaded and gives a one-point visible region at fixed
     * coordinates. An interface return gets a further proxy and a primitive gets its zero value;
     * equals compares identity, and every other method returns null.
     */
    static <T> T answering(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Class<?> r = method.getReturnType();
            if (method.getName().equals("setOnMapLoadedCallback")) {
                // The callback is kept so the test can later signal by hand that the map has
                // loaded.
                mapLoaded = args[0];
            }
            if (r == VisibleRegion.class) {
                // Every corner and the bounds sit on one point, the same coordinates the geofence
                // test expects as the stored latitude.
                LatLng home = new LatLng(12.9716, 77.5946);
                return new VisibleRegion(home, home, home, home, new LatLngBounds(home, home));
            }
            if (r.isInterface()) {
                // Delegates returned by the map get proxies too, so chained calls on them never
                // meet null.
                return answering(r);
            }
            if (r.isPrimitive() && r != void.class) {
                // A new one-element primitive array holds that type's zero value, which Array.get
                // returns boxed: 0, 0.0 or false.
                return Array.get(Array.newInstance(r, 1), 0);
            }
            // hashCode and other int calls are handled above, so only equals needs its own answer
            // here; object returns such as String get null.
            return method.getName().equals("equals") ? (Object) (self == args[0]) : null;
        }));
    }

    @Test
    public void theGeofenceRadiusPickedOnTheMapIsKeptWithTheStabilizersHome() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        StabilizerHomeFragment home = homeTab(main, 1);
        // A long press on the geo icon starts the geofencing screen.
        child(home, StabilizerSettingsFragment.class).getView().findViewById(R.id.ivGeo).performLongClick();
        GeoFencingActivity geo = open(GeoFencingActivity.class);
        // The screen receives the proxied map, then zzb is invoked on the captured callback by
        // reflection, as the map would after drawing.
        geo.onMapReady(map());
        com.google.android.gms.maps.internal.zzan.class.getMethod("zzb").invoke(mapLoaded);
        // The fence is drawn around the place the stabilizer was registered, 100 m by default.
        TextView radius = geo.findViewById(R.id.tvRadius);
        idleUntil(() -> radius.getText().length() > 0);
        assertEquals(geo.getString(R.string.hundred_mts), radius.getText().toString());
        // The fence centre is also kept in the lorriro preferences, read back here as text.
        assertEquals("12.9716", main.getSharedPreferences("lorriro", 0).getString("selectedLatitude", ""));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        geo.findViewById(R.id.fbPlus).performClick();
        // The radius slider is dragged to its second step: 500 m.
        MultiSlider slider = geo.findViewById(R.id.seekbar);
        // On a slider 1000 wide, a down and up at x 250 touch a quarter of the way along.
        layOut(slider, 1000, 100);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 250, 50, 0));
        }
        assertEquals(geo.getString(R.string.five_hundred_mts), ((TextView) geo.findViewById(R.id.tvKm)).getText().toString());
        // Both location permissions are granted before Continue is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        geo.findViewById(R.id.tvContinue).performClick();
        idleUntil(() -> alerted(geo.getString(R.string.geo_location_updated)));
        positive(ShadowDialog.getLatestDialog());
        // Confirming the alert finishes the screen.
        assertTrue(geo.isFinishing());
        Map<?, ?> fence = null;
        // fence holds the last product with the serial; if none matches it stays null and the next
        // line throws.
        for (Map<String, Object> p : StubServers.products()) {
            if (SERIAL.equals(p.get("serial_number"))) {
                fence = (Map<?, ?>) p.get("geofence");
            }
        }
        assertEquals("500", fence.get("radius"));
        assertEquals("1", fence.get("status"));
        assertEquals("12.9716", String.valueOf(fence.get("latitude")));
        // The new radius is also kept in the lorriro preferences.
        assertEquals("500", main.getSharedPreferences("lorriro", 0).getString("selectedRadius", ""));
    }

    // Rules and error paths.

    @Test
    public void aNewFilterReminderPeriodKeepsTheLastResetDate() throws Exception {
        MainActivity main = onlineStabilizer();
        FilterCleanActivity filter = openFromSettings(main, R.id.clAcFilterClean, FilterCleanActivity.class);
        TextView remind = filter.findViewById(R.id.etRemind);
        // The screen is used only after the current period has been read.
        idleUntil(() -> "1 month".equals(remind.getText().toString()));
        remind.performClick();
        Dialog periods = ShadowDialog.getLatestDialog();
        // Fifth row of the period list, confirmed in the same dialog.
        pick(periods, 4);
        positive(periods);
        // Only the period part changes: 0006 replaces 0001, while 240101 and the trailing 1 stay.
        idleUntil(() -> "00062401011".equals(stabilizer().value("VG261")));
        idleUntil(() -> "6 months".equals(remind.getText().toString()));
        // The last-reset date shown is left unchanged by the new period.
        assertTrue(((TextView) filter.findViewById(R.id.tvReset)).getText().toString().endsWith("01 Jan 2024"));
    }

    @Test
    public void aNinthScheduleIsRefused() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        StabilizerHomeFragment home = homeTab(main, 1);
        for (int i = 1; i <= 8; i++) {
            // The loop runs while i stays below 10, so 0 plus i always gives a two-character slot,
            // 01 to 08, for both values.
            stabilizer().answer("VG004:0" + i + "09002100181000");
            stabilizer().answer("VG030:0" + i + "10000000");
        }
        child(home, StabilizerSettingsFragment.class).getView().findViewById(R.id.ivScheduler).performClick();
        StabilizerScheduleListActivity list = open(StabilizerScheduleListActivity.class);
        // The list shows the stabilizer's eight schedules once its status arrives.
        RecyclerView rows = list.findViewById(R.id.rvListScheduler);
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 8);
        list.findViewById(R.id.btn_add_schedule).performClick();
        // With eight schedules, the add button raises the cannot_add_more alert instead of a form.
        assertTrue(alerted(list.getString(R.string.cannot_add_more)));
        // No AddSchedule dialog fragment was added.
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("AddSchedule") == null);
    }
}
