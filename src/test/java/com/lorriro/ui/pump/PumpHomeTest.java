/*
 * Drives the app under Robolectric against a stub MQTT broker, stub devices and stub servers to
 * check the pump's home screen, its control, settings and trends tabs, the schedule list and the
 * user settings. Most tests start logged in and call openHomeOverMqtt, then tap views and check
 * the values the stub pump holds or the alerts on screen. Static fields carry state across helpers
 * and tests: devices, PumpHomeFragment.mqttHelper (torn down after each test) and
 * BaseFragment.subscriberResponse, which is reset before a home opens. Taps that follow other taps
 * are preceded by pause so the screens' tap guard lets them through.
 */
package com.lorriro.ui.pump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.stubs.device.MqttDevice;
import com.lorriro.stubs.device.VgDevice;
import com.lorriro.stubs.mqtt.Broker;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.inverter.ModeSelectionDialog;
import com.lorriro.ui.pump.constants.PumpConstants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The pump after its configuration, from the app's start: home over the internet (status, control, alarms, firmware, schedules) and user settings. */
public class PumpHomeTest extends AppTestBase {

    /**
     * Set by openHomeOverMqtt and read by pump(), so pump() works only after a home has been
     * opened over MQTT in the same test.
     */
    static MqttDevice devices;

    /**
     * Runs after every test so the static MQTT helper of one test's home is destroyed and nulled
     * rather than carried into the next test.
     */
    @After
    public void endLinks() {
        if (PumpHomeFragment.mqttHelper != null) {
            PumpHomeFragment.mqttHelper.destroy();
            PumpHomeFragment.mqttHelper = null;
        }
    }

    /** A pump configured through the app, its home opened over the internet until its first status shows. */
    static PumpHomeFragment openHomeOverMqtt(MainActivity main) throws Exception {
        // Order matters: the pump is configured first, the broker is started before the stub
        // devices so they have something to connect to, and the last status is cleared so the wait
        // below can only be met by a status that arrives from now on.
        PumpTest.configuredPump(main);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Broker.start();
        devices = MqttDevice.start();
        BaseFragment.subscriberResponse = null;
        main.updateMenu(R.menu.menu_pump_drawer);
        main.setSelectedMenu(R.id.nav_pump_home, false);
        // Runs the queued main-thread work, including the fragment transaction from the menu
        // selection, so the home fragment can be looked up in the container.
        shadowOf(Looper.getMainLooper()).idle();
        // The home shows a mode selection dialog on opening; tapping its wifi choice takes the
        // internet path.
        PumpHomeFragment home = (PumpHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ((ModeSelectionDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.wifi).performClick();
        // The home counts as open only once a status carrying PumpTest.SERIAL in VG029's VG003 has
        // come back, not just any message.
        PumpTest.live(() -> BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null
                && PumpTest.SERIAL.equals(BaseFragment.subscriberResponse.getVG029().getVG003()));
        return home;
    }

    static VgDevice pump() {
        return devices.device(PumpTest.SERIAL);
    }

    /** The tab of the given class in a product home's pager. */
    public static <T extends Fragment> T tab(Fragment home, Class<T> type) {
        // Returns the first child fragment of the given class; if the pager has not created that
        // page yet, the AssertionError below is thrown instead of returning null.
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Whether a dialog on screen says the given text. */
    static boolean alertShows(String text) {
        // Dialogs that were shown and later dismissed are still in this list, so isShowing filters
        // them out; dialogs without a message view are skipped too.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            // contentEquals compares the characters only, so styled text from getText still
            // matches a plain string.
            if (message != null && text.contentEquals(message.getText())) {
                return true;
            }
        }
        return false;
    }

    /** Answers the alert last shown and still on screen with its positive button. */
    static void positive() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back so the topmost showing one is answered, and handles
        // both the AppCompat and the framework AlertDialog classes.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d instanceof AlertDialog) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            } else if (d.isShowing() && d instanceof android.app.AlertDialog) {
                ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
        }
        // Idles even when no dialog was clicked, so click handlers and anything they post have run
        // before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screens' one-second guard against double taps pass. */
    static void pause() {
        // 1100 ms is 100 ms more than the guard, leaving a margin on the simulated clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void homeOverMqttShowsTheTankAndStartsFillingThePump() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        View control = tab(home, PumpControlFragment.class).getView();
        TextView level = control.findViewById(R.id.tvWaterLevel);
        // The stub pump's first reports give a water level containing 50 before the fill button is
        // tapped.
        PumpTest.live(() -> level.getText().toString().contains("50"));
        pause();
        control.findViewById(R.id.ivFillTankDisable).performClick();
        positive();
        // The positive answer confirms filling; the test then requires VG194 on the stub pump to
        // read 1.
        PumpTest.live(() -> "1".equals(pump().value("VG194")));
        // The pump's next report shows it filling.
        PumpTest.live(() -> control.findViewById(R.id.ivFillTankEnable).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pumpAlarmShowsItsWarningAndGoesWhenCleared() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        View warning = home.getView().findViewById(R.id.warningContainer);
        // Bit 2 of VG092: dry run.
        pump().answer("VG092:4");
        PumpTest.live(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.warning_dry_run),
                ((TextView) home.getView().findViewById(R.id.alertWarning)).getText().toString());
        pump().answer("VG092:0");
        PumpTest.live(() -> warning.getVisibility() != View.VISIBLE);
    }

    @Test
    public void holidayModeWarningEndsHolidayModeOnThePump() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        // Bit 11 of VG092: holiday mode warning, while holiday mode is on.
        pump().answer("VG273:1" + "20260101000000" + "20991231000000");
        // 2048 is 1 shifted left by 11, so only bit 11 is set.
        pump().answer("VG092:2048");
        View warning = home.getView().findViewById(R.id.warningContainer);
        PumpTest.live(() -> warning.getVisibility() == View.VISIBLE);
        // Tapping the warning's description opens a confirmation; accepting it must leave both
        // VG273 and VG092 at 0 on the pump.
        home.getView().findViewById(R.id.alertWarningDesc).performClick();
        assertTrue(alertShows(main.getString(R.string.disable_holiday)));
        positive();
        PumpTest.live(() -> "0".equals(pump().value("VG273")) && "0".equals(pump().value("VG092")));
    }

    @Test
    public void newerFirmwareIsOfferedAndUpdatesThePump() throws Exception {
        // Published before the app starts so the firmware check made when the home opens finds a
        // newer build.
        StubServers.publishFirmware("Pump", "5011", "1.5");
        MainActivity main = startLoggedIn();
        openHomeOverMqtt(main);
        PumpTest.live(() -> alertShows(main.getString(R.string.want_to_update_ota)));
        positive();
        PumpTest.live(() -> alertShows("Updated successfully"));
    }

    /** The settings tab's scheduler button, then the schedule list it opens once the list has come. */
    static ScheduleListActivity openSchedules(PumpHomeFragment home) {
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(1);
        // Idles so the pager's switch to the settings page is processed before the settings tab's
        // view is used.
        shadowOf(Looper.getMainLooper()).idle();
        pause();
        tab(home, PumpSettingsFragment.class).getView().findViewById(R.id.btnSchedulerEnable).performClick();
        // The button starts ScheduleListActivity by intent; the activity is then built from that
        // captured intent.
        Intent open = PumpTest.started(ScheduleListActivity.class);
        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class, open).setup().get();
        // Either view becoming visible means the list answer has arrived, whether empty or not.
        PumpTest.live(() -> list.findViewById(R.id.tvNoSchedules).getVisibility() == View.VISIBLE
                || list.findViewById(R.id.rvListScheduler).getVisibility() == View.VISIBLE);
        return list;
    }

    /** The list's add dialog, opened. */
    static AddScheduleDialog openAddSchedule(ScheduleListActivity list) {
        list.findViewById(R.id.btn_add_schedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its fragment tag, so a change to that tag breaks this lookup.
        return (AddScheduleDialog) list.getSupportFragmentManager().findFragmentByTag("AddSchedule");
    }

    /** The add dialog filled for Mondays, 9:00 AM to 9:00 PM (as its time pickers open), and sent. */
    static AddScheduleDialog addMondaySchedule(ScheduleListActivity list) {
        AddScheduleDialog add = openAddSchedule(list);
        View form = add.getView();
        pause();
        // Each time field opens a picker and positive accepts its preset time; the pauses keep the
        // guard from dropping taps that come in quick succession.
        form.findViewById(R.id.tvStart).performClick();
        positive();
        pause();
        form.findViewById(R.id.tvEnd).performClick();
        positive();
        ((android.widget.CheckBox) form.findViewById(R.id.cbMon)).setChecked(true);
        pause();
        form.findViewById(R.id.btn_add_schedule).performClick();
        return add;
    }

    @Test
    public void scheduleAddedOnTheSettingsTabReachesThePump() throws Exception {
        MainActivity main = startLoggedIn();
        ScheduleListActivity list = openSchedules(openHomeOverMqtt(main));
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvNoSchedules).getVisibility());
        addMondaySchedule(list);
        // The pump must end with both the schedule value and the VG030 value the app writes for
        // one Monday schedule.
        PumpTest.live(() -> "0109002100141000".equals(pump().value("VG004"))
                && "0110000000".equals(pump().value("VG030")));
        PumpTest.live(() -> alertShows(main.getString(R.string.schedule_added)));
    }

    @Test
    public void scheduleListSaysThePumpIsDownWhenItStaysSilent() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        // The pump stops reporting before the list opens.
        MqttDevice.stopRunning();
        Thread.sleep(200);
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pause();
        tab(home, PumpSettingsFragment.class).getView().findViewById(R.id.btnSchedulerEnable).performClick();
        Robolectric.buildActivity(ScheduleListActivity.class, PumpTest.started(ScheduleListActivity.class)).setup();
        // Advances the simulated clock 15 seconds so the list's wait for the pump can run out and
        // the shut-down alert can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(alertShows(main.getString(R.string.shut_down)));
    }

    @Test
    public void scheduleWithADayButNoTimeAsksForTheStartTime() throws Exception {
        MainActivity main = startLoggedIn();
        AddScheduleDialog add = openAddSchedule(openSchedules(openHomeOverMqtt(main)));
        ((android.widget.CheckBox) add.getView().findViewById(R.id.cbMon)).setChecked(true);
        pause();
        add.getView().findViewById(R.id.btn_add_schedule).performClick();
        assertTrue(alertShows(main.getString(R.string.start_time_validation)));
        // The validation alert appears while the add dialog stays open, so the user can correct
        // the form.
        assertTrue(add.getDialog().isShowing());
    }

    @Test
    public void scheduleInsideAnotherOnTheSameDayIsRefused() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        // Mondays 8:00 AM to 10:00 PM, already on the pump.
        pump().answer("VG004:0108002200141000");
        pump().answer("VG030:0110000000");
        // Waits until the app's own status holds the existing schedule, so the list is built with
        // it.
        PumpTest.live(() -> "0108002200141000".equals(BaseFragment.subscriberResponse.getVG029().getVG004()));
        ScheduleListActivity list = openSchedules(home);
        PumpTest.live(() -> list.findViewById(R.id.rvListScheduler).getVisibility() == View.VISIBLE);
        addMondaySchedule(list);
        assertTrue(alertShows(main.getString(R.string.duplicate_schedules)));
        // The pump keeps the original schedule value, showing the refused one was never sent.
        assertEquals("0108002200141000", pump().value("VG004"));
    }

    @Test
    public void fullTankIsNotFilled() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        pump().answer("VG175:100");
        View control = tab(home, PumpControlFragment.class).getView();
        // A level of 100 shows as 100%, and a fill tap at that level must leave VG194 at 0.
        PumpTest.live(() -> "100%".contentEquals(((TextView) control.findViewById(R.id.tvWaterLevel)).getText()));
        pause();
        control.findViewById(R.id.ivFillTankDisable).performClick();
        assertTrue(alertShows(main.getString(R.string.full_tank)));
        assertEquals("0", pump().value("VG194"));
    }

    @Test
    public void retryTimeSetOnTheSettingsTabReachesThePumpThroughTheCloud() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pause();
        tab(home, PumpSettingsFragment.class).getView().findViewById(R.id.tvRetrypumpHr).performClick();
        // Page 1 is the settings tab; the retry hours picker is a list whose row showing 4 is
        // chosen.
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.rvList), "4");
        positive();
        PumpTest.live(() -> "4".equals(pump().value("VG272")));
        // Exactly one cloud publish is expected for this single change.
        assertEquals(1, StubServers.cloudPublishes().size());
    }

    @Test
    public void trendsOfAPumpInstalledTodayShowItsUsageWhenADayHasNoCount() throws Exception {
        MainActivity main = startLoggedIn();
        PumpHomeFragment home = openHomeOverMqtt(main);
        // Installed today; today's count is a marker, not a number.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        pump().answer("VG197:" + today);
        // The last of the four counts is the marker; the trends tab must still produce at least
        // one bar entry.
        pump().answer("VG269:250,2,300,U");
        PumpTest.live(() -> "250,2,300,U".equals(BaseFragment.subscriberResponse.getVG029().getvG269()));
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        PumpTrendsFragment trends = tab(home, PumpTrendsFragment.class);
        PumpTest.live(() -> trends.mBarChart.getData() != null && trends.mBarChart.getData().getEntryCount() > 0);
    }

    /** The pump's user settings from the drawer. */
    static UserSettingsFragment openUserSettings(MainActivity main) {
        // The drawer menu is set for the pump before its settings item is selected, then the queue
        // is idled so the fragment is in the container.
        main.updateMenu(R.menu.menu_pump_drawer);
        main.setSelectedMenu(R.id.nav_pump_settings, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (UserSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Lays out a picker's list and taps the radio button of the row showing the text. */
    public static void pick(androidx.recyclerview.widget.RecyclerView list, String text) {
        // Without a window the RecyclerView has no size and binds no rows, so it is measured and
        // laid out by hand at 1000 by 5000 pixels; only rows bound by that layout are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.RadioButton row = list.getChildAt(i).findViewById(R.id.rbValue);
            if (text.contentEquals(row.getText())) {
                row.performClick();
                return;
            }
        }
        // Reached when no bound row shows the text, for example if it lies below the laid-out
        // height.
        throw new AssertionError("no row " + text);
    }

    static boolean pickerShows() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The custom option's view tells the capacity picker apart from any other dialog shown
        // last.
        return d != null && d.isShowing() && d.findViewById(R.id.rbCustom) != null;
    }

    @Test
    public void tankCapacitySetInUserSettingsReachesThePumpOverBle() {
        MainActivity main = startLoggedIn();
        BleDevice pump = PumpTest.configuredPump(main);
        // Advertising starts here and is stopped in the finally block, so a failed assertion does
        // not leave the BLE stub running.
        pump.startAdvertising();
        try {
            View settings = openUserSettings(main).getView();
            android.content.SharedPreferences prefs = main.getSharedPreferences("lorriro", android.content.Context.MODE_PRIVATE);
            settings.findViewById(R.id.tvValue).performClick();
            PumpTest.runUntil(PumpHomeTest::pickerShows);
            // Before any change the saved capacity is 1000.
            assertEquals("1000", prefs.getString(PumpConstants.TANK_CAPACITY, ""));

            // A custom size over 9000 litres is refused, and nothing reaches the pump.
            Dialog picker = ShadowDialog.getLatestDialog();
            picker.findViewById(R.id.rbCustom).performClick();
            ((android.widget.EditText) picker.findViewById(R.id.etCustom)).setText("9500");
            positive();
            assertEquals(main.getString(R.string.tank_capacity_validation), ShadowToast.getTextOfLatestToast());
            assertEquals("1000", pump.state.value("VG268"));

            settings.findViewById(R.id.tvValue).performClick();
            PumpTest.runUntil(PumpHomeTest::pickerShows);
            pick(ShadowDialog.getLatestDialog().findViewById(R.id.rvList), "1500");
            positive();
            // Both the pump's VG268 and the saved preference must become 1500.
            PumpTest.runUntil(() -> "1500".equals(pump.state.value("VG268"))
                    && "1500".equals(prefs.getString(PumpConstants.TANK_CAPACITY, "")));

            // The compatibility switch is remembered.
            boolean was = prefs.getBoolean("compatibility_status", false);
            settings.findViewById(R.id.scCompatibility).performClick();
            // The fallback passed to getBoolean is the old value, so the assertion fails unless
            // the tap actually stored the flipped value.
            assertEquals(!was, prefs.getBoolean("compatibility_status", was));
        } finally {
            pump.stop();
        }
    }

    @Test
    public void firmwareWhosePartHasMoreDigitsIsOfferedAsNewer() throws Exception {
        MainActivity main = startLoggedIn();
        openHomeOverMqtt(main);
        pump().answer("VG012:1.9");
        // Compared part by part as numbers, 10 is greater than 9, so 1.10 is newer than 1.9;
        // compared as text, 1.10 would sort before 1.9.
        StubServers.publishFirmware("Pump", "5011", "1.10");
        // The home opened again checks the firmware against the version the pump now reports.
        BaseFragment.subscriberResponse = null;
        main.setSelectedMenu(R.id.nav_pump_home, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((ModeSelectionDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.wifi).performClick();
        PumpTest.live(() -> alertShows(main.getString(R.string.want_to_update_ota)));
    }
}
