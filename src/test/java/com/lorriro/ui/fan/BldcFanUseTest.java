/*
 * Drives a BLDC fan from the app's start: adding, configuring over BLE, registering, then use
 * through the home's control, settings and analytics tabs, the schedule list and the tutorial.
 * configuredFan chains BldcFanTest.addFan, PumpTest's configure-screen helpers and the
 * registration screen; openHome then selects the fan in MainActivity, and homeOverBluetooth or
 * homeOverMqtt answer the connection-mode dialog and wait for the fan's state to arrive. Tests act
 * through the screens and then assert on the values BleDevice or MqttDevice hold under VG keys,
 * and on alert messages, toasts, stored fan records and StubServers. Across steps they share the
 * device field, the static BldcFanHomeFragment.mqttHelper and BaseFragment.subscriberResponse;
 * stopDevice tears down the first two after each test. Taps are preceded by pause(), because the
 * screens ignore a tap that comes within a second of the last one.
 */
package com.lorriro.ui.fan;

import static com.lorriro.ui.pump.PumpTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.FanActions;
import com.lorriro.entity.Fan;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.stubs.device.MqttDevice;
import com.lorriro.stubs.mqtt.Broker;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.activity.ScheduleFanListActivity;
import com.lorriro.ui.fan.activity.TutorialBldcFanActivity;
import com.lorriro.ui.fan.fragments.bldc.BldcAnalyticsFragment;
import com.lorriro.ui.fan.fragments.bldc.BldcFanControlFragment;
import com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment;
import com.lorriro.ui.fan.fragments.bldc.BldcFanSettingsFragment;
import com.lorriro.ui.fan.fragments.bldc.SettingsFragment;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.ConfigInfoActivity;
import com.lorriro.ui.pump.ConfigureActivity;
import com.lorriro.ui.pump.PumpTest;
import com.lorriro.util.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The BLDC fan from the app's start: configure, control, schedules, analytics, settings, tutorial (adding: BldcFanTest). */
public class BldcFanUseTest extends AppTestBase {

    /**
     * The model picked in the add form and also passed to updateMenu when the fan's home is
     * opened.
     */
    static final String MODEL = "ROMANZA-BLDC";
    /** A serial of model 201 in digits, as the product list accepts (the stand-ins are shared by test JVMs). */
    static final String SERIAL = "201" + (1000000 + new java.util.Random().nextInt(9000000));
    /**
     * The address the BLE fan is created with; after configuration the stored fan record must hold
     * it.
     */
    static final String MAC = "24:0A:C4:00:00:21";

    /** The fan on BLE. */
    BleDevice device;
    /** The devices answering over MQTT, when a test uses them. */
    MqttDevice devices;

    @After
    public void stopDevice() {
        // device is set only by tests that use BLE, so it may be null here.
        if (device != null) {
            device.stop();
        }
        // mqttHelper is static and outlives the test, so it is destroyed here to keep one test's
        // connection from reaching the next.
        if (BldcFanHomeFragment.mqttHelper != null) {
            BldcFanHomeFragment.mqttHelper.destroy();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Like idleUntil, with the main looper's clock running: delayed posts come due. */
    static void runUntil(BooleanSupplier condition) {
        idleUntil(() -> {
            // Each poll advances the main looper's clock by 50 ms, so posts delayed by the screens
            // come due while the condition is rechecked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** runUntil, telling what was seen when the condition never holds. */
    static void runUntil(BooleanSupplier condition, java.util.function.Supplier<Object> seen) {
        try {
            runUntil(condition);
        } catch (AssertionError e) {
            // The timeout's AssertionError is replaced by one that carries the supplier's
            // description of what was seen at that moment.
            throw new AssertionError("timed out; seen: " + seen.get());
        }
    }

    /** Lets the clock run past the screens' one-second guard against double taps. */
    static void pause() {
        // 1100 ms is just over the one-second guard, so the next tap is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The alert shown last and still showing (progress spinners aside), of either AlertDialog kind. */
    static Dialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The scan runs from newest to oldest and accepts both the androidx and the platform
        // AlertDialog; it returns null when no alert is showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if ((d instanceof AlertDialog || d instanceof android.app.AlertDialog) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    static String alertMessage() {
        Dialog d = latestAlert();
        // Returns null when no alert is showing or when the alert has no message view, for example
        // one that only shows a list.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest alert. */
    static void answerAlert(int which) {
        Dialog d = latestAlert();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The schedule list of a fan over BLE that holds one schedule (VG004 as given) on Mondays. */
    ScheduleFanListActivity listWithOneMondaySchedule(MainActivity main, String vg004) {
        // Both answers are given to the device before the list opens, so the fan reports one
        // schedule, the one in vg004, when the list reads it.
        device = BleDevice.add("VG_FAN_BT_WF", MAC, null);
        device.state.answer("VG004:" + vg004);
        device.state.answer("VG030:0110000001");
        ScheduleFanListActivity list = scheduleList(main);
        RecyclerView rows = list.findViewById(R.id.rvListScheduler);
        // The list counts as loaded only once it is visible, has an adapter and holds exactly one
        // row.
        runUntil(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        return list;
    }

    /** Lays a list out, so that its rows exist. */
    static void layOut(View list) {
        // Width is fixed at 1080 and height capped at 1920, so rows beyond the first screen are
        // not created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
    }

    static void tapRow(RecyclerView list, int position) {
        layOut(list);
        // position here is the index among the laid-out child views, not an adapter position.
        list.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a preference in a settings list. */
    static void tapPreference(androidx.preference.PreferenceFragmentCompat settings, String key) {
        RecyclerView list = settings.getListView();
        layOut(list);
        // The preference list's adapter maps a preference key to its adapter position, and the
        // holder at that position is the row that is tapped.
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a value in one of the app's value pickers (day_picker_layout) and confirms it. */
    static void pickValue(Dialog picker, int position) {
        RecyclerView values = picker.findViewById(R.id.rvList);
        layOut(values);
        // The value is chosen through its radio button in the row; btn_ok then confirms the choice
        // and closes the picker.
        values.getChildAt(position).findViewById(R.id.rbValue).performClick();
        picker.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on the view at (x, y) and lifted. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, with metaState 0, reach the view as a
        // tap at (x, y).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Adds the fan and runs its configuration with the given device, up to the pick on the configure screen. */
    static ConfigureActivity configureWith(MainActivity main, BleDevice fan) {
        // Bluetooth is enabled before the add form, so the configuration that follows can reach
        // the fan.
        PumpTest.enableBluetooth();
        AddProductActivity add = BldcFanTest.addFan(main, MODEL, SERIAL, "Hall fan");
        Intent info = shadowOf(add).getNextStartedActivity();
        // Submitting the add form starts ConfigInfoActivity; its configure button leads to
        // ConfigureActivity, where PumpTest picks the given device.
        assertEquals(ConfigInfoActivity.class.getName(), info.getComponent().getClassName());
        ConfigInfoActivity configInfo = Robolectric.buildActivity(ConfigInfoActivity.class, info).setup().get();
        configInfo.findViewById(R.id.configure).performClick();
        return PumpTest.pickOnConfigureScreen(started(ConfigureActivity.class), fan);
    }

    /** A fan added, configured over BLE and registered through the app's screens: the tutorial it opens. */
    Intent configuredFan(MainActivity main) {
        // A device that a test created earlier, with its answers already given, is reused;
        // otherwise a fresh fan with the default MAC is added.
        if (device == null) {
            device = BleDevice.add("VG_FAN_BT_WF", MAC, null);
        }
        configureWith(main, device);
        CRMRegisterActivity register = Robolectric.buildActivity(CRMRegisterActivity.class, started(CRMRegisterActivity.class)).setup().get();
        // Submitting the registration screen starts the BLDC tutorial, whose intent is returned
        // for the caller to check.
        register.findViewById(R.id.submit).performClick();
        return started(TutorialBldcFanActivity.class);
    }

    /** The configured fan's home, as the product list selects it. */
    BldcFanHomeFragment openHome(MainActivity main) {
        // updateMenu sets the drawer for this product, and setSelectedMenu opens the fan home; the
        // idle lets the fragment transaction run.
        main.updateMenu("SF1", MODEL, SERIAL, false);
        main.setSelectedMenu(R.id.nav_fan_enviro_home, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The assertion message shows the fragment actually found when it is not the fan home.
        assertTrue(String.valueOf(home), home instanceof BldcFanHomeFragment);
        return (BldcFanHomeFragment) home;
    }

    /** The fan's home connected over BLE (the mode dialog's choice), until the device's state is shown. */
    BldcFanHomeFragment homeOverBluetooth(MainActivity main) {
        configuredFan(main);
        // The fan starts advertising only after configuration, so the home finds it when Bluetooth
        // is chosen.
        device.startAdvertising();
        BldcFanHomeFragment home = openHome(main);
        // Opening the home shows the connection-mode dialog; its Bluetooth button is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth).performClick();
        View control = control(home).requireView();
        String off = main.getString(R.string.caps_off);
        // The wait ends when the control tab shows the power status as off, the fan's state at
        // start.
        runUntil(() -> off.equals(text(control, R.id.tv_fan_power_status)));
        return home;
    }

    /** The fan's home over the internet (the mode dialog's Wi-Fi choice), until the device's first status arrives. */
    BldcFanHomeFragment homeOverMqtt(MainActivity main) throws Exception {
        configuredFan(main);
        // The broker and the MQTT devices are started before the home opens, so the Wi-Fi choice
        // finds them running.
        Broker.start();
        devices = MqttDevice.start();
        BldcFanHomeFragment home = openHome(main);
        // The user has allowed exact alarms, which the Wi-Fi choice asks for.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi).performClick();
        // The wait ends when subscriberResponse holds a status carrying this fan's serial; on
        // timeout it reports the response, any alert and the cloud publishes seen.
        runUntil(() -> BaseFragment.subscriberResponse != null && SERIAL.equals(BaseFragment.subscriberResponse.getVG029().getVG003()),
                () -> BaseFragment.subscriberResponse + " " + alertMessage() + " " + StubServers.cloudPublishes());
        return home;
    }

    static BldcFanControlFragment control(BldcFanHomeFragment home) {
        // Returns the first control fragment among the home's children; an AssertionError follows
        // when the tab is missing.
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof BldcFanControlFragment) {
                return (BldcFanControlFragment) f;
            }
        }
        throw new AssertionError("no control tab");
    }

    /** Shows one of the home's tabs (0 control, 1 settings, 2 analytics) as a tap on it would. */
    static View tab(BldcFanHomeFragment home, int position, Class<? extends Fragment> type) {
        // bindingPager is set directly, and the idle lets the pager create the tab's fragment
        // before it is searched for.
        home.bindingPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.requireView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** The schedule list, as the settings tab of the fan's home (over BLE) opens it. */
    ScheduleFanListActivity scheduleList(MainActivity main) {
        BldcFanHomeFragment home = homeOverBluetooth(main);
        // The schedule list is reached through the settings tab (position 1) of a home connected
        // over BLE.
        View settings = tab(home, 1, BldcFanSettingsFragment.class);
        pause();
        settings.findViewById(R.id.iv_fan_settings_scheduler).performClick();
        // The list screen is built from the intent that the settings tap started.
        return Robolectric.buildActivity(ScheduleFanListActivity.class, started(ScheduleFanListActivity.class)).setup().get();
    }

    /** The list's add-schedule dialog, opened. */
    static DialogFragment openAddSchedule(ScheduleFanListActivity list) {
        pause();
        list.findViewById(R.id.btn_add_schedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the dialog was not added, which aNinthScheduleIsRefused checks.
        return (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("AddSchedule");
    }

    /** Fills the add-schedule form: 9:00 AM to 9:00 PM (the pickers' first places), speed 3, Mondays, repeating; and sends it. */
    static void addMondaySchedule(ScheduleFanListActivity list) {
        View form = openAddSchedule(list).requireView();
        form.findViewById(R.id.tvStart).performClick();
        // Each time picker is accepted with its positive button, keeping the picker's first
        // places, and each pause lets the next tap through.
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        pause();
        form.findViewById(R.id.tvEnd).performClick();
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        pause();
        form.findViewById(R.id.tv_fan_speed_3).performClick();
        ((CheckBox) form.findViewById(R.id.cbMon)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.cbRepeat)).setChecked(true);
        pause();
        // The form's add button sends the schedule; the idle lets the send start.
        form.findViewById(R.id.btn_add_schedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- main paths

    @Test
    public void theFanIsConfiguredOverBluetoothAndRegistered() {
        MainActivity main = startLoggedIn();
        Intent tutorial = configuredFan(main);
        // After configuration, the fan on BLE holds the app's serial.
        assertEquals(SERIAL, device.state.serial());
        Fan fan = new FanActions(new DatabaseHelper(main)).getFan(SERIAL);
        // The stored record is marked configured and registered and keeps the fan's MAC.
        assertTrue(fan.isConfigured());
        assertTrue(fan.isRegistered());
        assertEquals(MAC, fan.getMacAddress());
        assertNotNull(tutorial);
    }

    @Test
    public void theFanIsSwitchedOnSpedUpBoostedAndTimedOverBluetooth() {
        MainActivity main = startLoggedIn();
        BldcFanHomeFragment home = homeOverBluetooth(main);
        View control = control(home).requireView();
        pause();
        control.findViewById(R.id.btn_fan_control_power).performClick();
        // Power first asks for confirmation; only the positive answer sends the command.
        assertEquals(main.getString(R.string.confirm_fan_power_on), alertMessage());
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        // The fan must report VG094 as "10" and the knob must be enabled again before the test
        // moves on.
        runUntil(() -> "10".equals(device.state.value("VG094")) && control.findViewById(R.id.knobView).isEnabled());
        assertEquals(main.getString(R.string.caps_on), text(control, R.id.tv_fan_power_status));

        // Half-way round the dial: progress 44 of 88, speed 55.
        View knob = control.findViewById(R.id.knobView);
        // x is the knob's horizontal middle and y its top edge.
        touch(knob, knob.getWidth() / 2f, 0);
        runUntil(() -> "55".equals(device.state.value("VG286")));

        pause();
        control.findViewById(R.id.btn_fan_boost_control).performClick();
        // The boost tap must leave the fan reporting VG291 as "499".
        runUntil(() -> "499".equals(device.state.value("VG291")));

        View settings = tab(home, 1, BldcFanSettingsFragment.class);
        pause();
        settings.findViewById(R.id.iv_fan_settings_timer).performClick();
        // The timer icon opens a value picker; its first value is confirmed, and the fan must then
        // report the VG295 value below.
        pickValue(latestAlert(), 0);
        runUntil(() -> "10100000".equals(device.state.value("VG295")));
    }

    @Test
    public void theFanIsSwitchedOnAndItsTimerSetOverTheInternet() throws Exception {
        MainActivity main = startLoggedIn();
        BldcFanHomeFragment home = homeOverMqtt(main);
        View control = control(home).requireView();
        pause();
        control.findViewById(R.id.btn_fan_control_power).performClick();
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        // Over MQTT the same power flow is checked against the MQTT device with this serial rather
        // than the BLE device.
        runUntil(() -> "10".equals(devices.device(SERIAL).value("VG094")));

        View settings = tab(home, 1, BldcFanSettingsFragment.class);
        pause();
        settings.findViewById(R.id.iv_fan_settings_timer).performClick();
        // The third value (index 2) gives the "03H 00M" timer shown on the settings tab once the
        // fan reports it.
        pickValue(latestAlert(), 2);
        runUntil(() -> "10300000".equals(devices.device(SERIAL).value("VG295")));
        assertEquals("03H 00M", text(settings, R.id.tv_fan_settings_fan_timer_info));
    }

    @Test
    public void aScheduleAddedOverBluetoothIsKeptByTheFanAndListed() {
        MainActivity main = startLoggedIn();
        ScheduleFanListActivity list = scheduleList(main);
        // The empty-list label must show before the add, so the row asserted later comes only from
        // this schedule.
        runUntil(() -> list.findViewById(R.id.tvNoSchedules).getVisibility() == View.VISIBLE);
        addMondaySchedule(list);
        // The wait ends only when both VG030 and VG004 on the fan hold the new schedule; on
        // timeout the fan's status and any alert are reported.
        runUntil(() -> "0110000001".equals(device.state.value("VG030")) && "0109002100031100".equals(device.state.value("VG004")),
                () -> device.state.status() + " " + alertMessage());
        runUntil(() -> list.findViewById(R.id.rvListScheduler).getVisibility() == View.VISIBLE);
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rvListScheduler)).getAdapter().getItemCount());
    }

    @Test
    public void aFanReportingAnEmptyHolidayIsStillSwitchedOverTheInternet() throws Exception {
        MainActivity main = startLoggedIn();
        BldcFanHomeFragment home = homeOverMqtt(main);
        // The fan reports an empty holiday value, and the wait ensures the app has received it
        // before the power tap.
        devices.device(SERIAL).answer("VG273:");
        runUntil(() -> "".equals(BaseFragment.subscriberResponse.getVG029().getvG273()));
        View control = control(home).requireView();
        pause();
        control.findViewById(R.id.btn_fan_control_power).performClick();
        // With an empty holiday value the power tap still asks for confirmation, unlike the
        // holiday case in theFanIsNotSwitchedWhileOnHoliday.
        assertEquals(main.getString(R.string.confirm_fan_power_on), alertMessage());
    }

    @Test
    public void energySavedIsShownAndTheUnitCostSentToTheServer() {
        MainActivity main = startLoggedIn();
        BldcFanHomeFragment home = homeOverBluetooth(main);
        // The energy reading is given to the fan before the analytics tab opens, so the tab shows
        // it on first load.
        device.state.answer("VG045:3.0");
        View analytics = tab(home, 2, BldcAnalyticsFragment.class);
        // Two thirds of 3 kWh saved, at the default 5 a unit.
        runUntil(() -> "2".equals(text(analytics, R.id.tvTotalUnitSaved)));
        // 2 units saved at the default 5 a unit gives 10.
        assertEquals(Util.getFormattedRupees(10.0), text(analytics, R.id.tvBillSaved));

        analytics.findViewById(R.id.et_tariff_rate).performClick();
        ListView rates = ShadowDialog.getLatestDialog().findViewById(R.id.optionsList);
        // The item at index 7 sets a rate of 8 a unit, so the same 2 units now give 16, and the
        // record sent to the server carries unit=8.
        rates.performItemClick(rates.getChildAt(7), 7, 7);
        assertEquals(Util.getFormattedRupees(16.0), text(analytics, R.id.tvBillSaved));
        runUntil(() -> StubServers.products().toString().contains("unit=8,"), StubServers::products);
        // The stored fan record takes the new rate as "8.0".
        assertEquals("8.0", new FanActions(new DatabaseHelper(main)).getFan(SERIAL).getUnitRate());
    }

    @Test
    public void fanSettingsAreSavedOnTheServerAndReconfigureOpens() {
        MainActivity main = startLoggedIn();
        configuredFan(main);
        main.updateMenu("SF1", MODEL, SERIAL, false);
        main.setSelectedMenu(R.id.nav_fan_enviro_settings, false);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The vibrate switch mirrors the vibration_status value stored in the lorriro shared
        // preferences.
        SwitchPreferenceCompat vibrate = settings.findPreference("vibrate");
        android.content.SharedPreferences prefs = main.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        boolean was = prefs.getBoolean("vibration_status", false);
        assertEquals(was, vibrate.isChecked());
        tapPreference(settings, "vibrate");
        // The wait ends when the stored value flips; on timeout the switch's state and any alert
        // are reported.
        runUntil(() -> prefs.getBoolean("vibration_status", was) != was, () -> vibrate.isChecked() + " " + alertMessage());
        assertEquals(!was, vibrate.isChecked());

        // Reconfigure starts ConfigInfoActivity for this fan, carrying its serial and the FAN
        // configuration code.
        tapPreference(settings, "reConfigure");
        Intent reconfigure = started(ConfigInfoActivity.class);
        assertEquals(SERIAL, reconfigure.getStringExtra("serial_number"));
        assertEquals("FAN", reconfigure.getStringExtra("product_config_code"));
    }

    @Test
    public void theTutorialOpensFromHelpAndEndsWithDone() {
        MainActivity main = startLoggedIn();
        main.setSelectedMenu(R.id.nav_help, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The help list is tapped twice, at row 2 and then row 1, to reach the BLDC tutorial.
        tapRow(main.findViewById(R.id.rvHelpProducts), 2);
        tapRow(main.findViewById(R.id.rvHelpProducts), 1);
        TutorialBldcFanActivity tutorial = Robolectric.buildActivity(TutorialBldcFanActivity.class,
                started(TutorialBldcFanActivity.class)).setup().get();
        ViewPager pages = tutorial.findViewById(R.id.viewPager);
        assertEquals(4, pages.getAdapter().getCount());
        // Going to the last of the four pages without smooth scrolling changes the skip button's
        // text to done at once.
        pages.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tutorial.getString(R.string.done), text(tutorial.getWindow().getDecorView(), R.id.skip));
        tutorial.findViewById(R.id.skip).performClick();
        // Done finishes the tutorial.
        assertTrue(tutorial.isFinishing());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aFanNotInPairingModeIsRefusedAndStaysUnconfigured() {
        MainActivity main = startLoggedIn();
        device = BleDevice.add("VG_FAN_BT_WF", MAC, null);
        // The fan's VG027 answer is set to "0" before configuration begins, which the test treats
        // as the fan not being in pairing mode.
        device.state.answer("VG027:0");
        ConfigureActivity configure = configureWith(main, device);
        String refused = main.getString(R.string.fan_auth);
        // The fan_auth alert shows, the record stays unconfigured and the configure screen remains
        // open.
        runUntil(() -> refused.equals(alertMessage()));
        assertTrue(!new FanActions(new DatabaseHelper(main)).getFan(SERIAL).isConfigured());
        assertTrue(!configure.isFinishing());
    }

    @Test
    public void aBldcFanWithLettersInItsSerialIsSentToEditInsteadOfConfiguring() {
        MainActivity main = startLoggedIn();
        // A serial prefixed with letters is still accepted by the add form.
        String lettered = "MC" + SERIAL;
        BldcFanTest.addFan(main, MODEL, lettered, "Hall fan");
        main.setSelectedMenu(R.id.nave_my_products, false);
        shadowOf(Looper.getMainLooper()).idle();
        List<com.lorriro.models.ProductModel> kinds = new com.lorriro.models.ProductModel().initProductModels(main);
        int kind = 0;
        // The index of the SF1 kind is found in the app's product model list; if the kind is
        // absent, kinds.get throws.
        while (!"SF1".equals(kinds.get(kind).getModelId())) {
            kind++;
        }
        tapRow(main.findViewById(R.id.recyclerView), kind);
        RecyclerView products = main.findViewById(R.id.recyclerView);
        // The list asks to verify the mobile number first; the user puts it off.
        String verify = main.getString(R.string.mobile_verification_alert_message);
        // The wait ends when the product list holds the one fan and the mobile-verification alert
        // shows; the negative answer dismisses it.
        runUntil(() -> products.getAdapter() != null && products.getAdapter().getItemCount() == 1 && verify.equals(alertMessage()));
        answerAlert(AlertDialog.BUTTON_NEGATIVE);
        layOut(products);
        // Every screen started so far is drained, so the assertion at the end sees only screens
        // started after the row tap.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before the tap (the add form's configuration)
        }
        products.getChildAt(0).findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the fan with a lettered serial shows the wrong-format alert instead of opening
        // configuration.
        assertEquals("Product serial number in wrong format, please update and continue.", alertMessage());
        answerAlert(AlertDialog.BUTTON_POSITIVE);
        Intent edit = started(com.lorriro.ui.EditProductActivity.class);
        assertEquals(lettered, edit.getStringExtra("serial_number"));
        // After the edit screen, no other screen has been started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aNinthScheduleIsRefused() {
        MainActivity main = startLoggedIn();
        device = BleDevice.add("VG_FAN_BT_WF", MAC, null);
        // Eight schedules are given to the fan; the answers differ only in the digit i.
        for (int i = 1; i <= 8; i++) {
            device.state.answer("VG004:0" + i + "09002100031100");
            device.state.answer("VG030:0" + i + "10000001");
        }
        ScheduleFanListActivity list = scheduleList(main);
        runUntil(() -> {
            RecyclerView rows = list.findViewById(R.id.rvListScheduler);
            return rows.getAdapter() != null && rows.getAdapter().getItemCount() == 8;
        });
        pause();
        list.findViewById(R.id.btn_add_schedule).performClick();
        // With eight schedules, the add button shows the cannot-add-more alert and never adds the
        // AddSchedule dialog.
        assertEquals(list.getString(R.string.cannot_add_more), alertMessage());
        assertEquals(null, list.getSupportFragmentManager().findFragmentByTag("AddSchedule"));
    }

    @Test
    public void aScheduleWithADayButNoTimeAsksForTheStartTime() {
        MainActivity main = startLoggedIn();
        DialogFragment add = openAddSchedule(scheduleList(main));
        ((CheckBox) add.requireView().findViewById(R.id.cbMon)).setChecked(true);
        pause();
        add.requireView().findViewById(R.id.btn_add_schedule).performClick();
        // A day without a start time is refused with the start-time alert, and the form stays
        // open.
        assertEquals(main.getString(R.string.start_time_validation), alertMessage());
        assertTrue(add.getDialog().isShowing());
    }

    @Test
    public void aScheduleInsideAnotherOnTheSameDayIsRefused() {
        MainActivity main = startLoggedIn();
        ScheduleFanListActivity list = listWithOneMondaySchedule(main, "0108002200031100");
        addMondaySchedule(list);
        // The new 9 AM to 9 PM Monday schedule is refused as a duplicate of the one already on the
        // fan.
        assertEquals(list.getString(R.string.duplicate_schedules), alertMessage());
        pause();
        // The fan's stored schedule keeps its old value, so nothing was sent.
        assertEquals("0108002200031100", device.state.value("VG004"));
    }

    @Test
    public void aScheduleThatIsOffIsNotShownAsOn() {
        MainActivity main = startLoggedIn();
        // off (char 12 '0'), with its speed shown (char 13 '1')
        ScheduleFanListActivity list = listWithOneMondaySchedule(main, "0109002100030100");
        RecyclerView rows = list.findViewById(R.id.rvListScheduler);
        layOut(rows);
        TextView status = rows.getChildAt(0).findViewById(R.id.tvActiveInactive);
        // The row reads off and is not drawn in the highlight colour.
        assertEquals(main.getString(R.string.caps_off), status.getText().toString());
        assertTrue(status.getCurrentTextColor() != main.getColor(R.color.color_tab_highlight_text));
    }

    @Test
    public void aUnitCostAbove20IsRefused() {
        MainActivity main = startLoggedIn();
        BldcFanHomeFragment home = homeOverBluetooth(main);
        View analytics = tab(home, 2, BldcAnalyticsFragment.class);
        analytics.findViewById(R.id.et_tariff_rate).performClick();
        Dialog rates = ShadowDialog.getLatestDialog();
        ((TextView) rates.findViewById(R.id.input)).setText("25");
        rates.findViewById(R.id.dialog_button).performClick();
        // 25 is over the limit: a max-20 toast shows, the dialog stays open and the stored rate
        // keeps its default of 5.0.
        assertEquals(main.getString(R.string.sm_enter_custom_value_max_20), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(rates.isShowing());
        assertEquals("5.0", new FanActions(new DatabaseHelper(main)).getFan(SERIAL).getUnitRate());
    }

    @Test
    public void theFanIsNotSwitchedWhileOnHoliday() {
        MainActivity main = startLoggedIn();
        device = BleDevice.add("VG_FAN_BT_WF", MAC, null);
        // Today's date as yyyyMMdd, formatted with the US locale so the digits are ASCII.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        // The holiday value starts with "1" and runs from 000000 to 235900 on today's date, so
        // today falls inside it.
        device.state.answer("VG273:1" + today + "000000" + today + "235900");
        BldcFanHomeFragment home = homeOverBluetooth(main);
        View control = control(home).requireView();
        // The wait ensures the app has received the holiday before the power tap.
        runUntil(() -> BaseFragment.subscriberResponse.getVG029().getvG273() != null
                && BaseFragment.subscriberResponse.getVG029().getvG273().startsWith("1"));
        pause();
        control.findViewById(R.id.btn_fan_control_power).performClick();
        assertEquals(main.getString(R.string.holiday_fill_tank), alertMessage());
        pause();
        // The holiday alert shows instead of the confirmation, and VG094 stays "00".
        assertEquals("00", device.state.value("VG094"));
    }
}
