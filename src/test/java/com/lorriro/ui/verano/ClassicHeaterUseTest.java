/*
 * Robolectric tests that drive the classic heater's screens in MainActivity and its settings
 * activities against a TcpDevice that is started before each test and closed after it. Each test
 * then checks the app's database through VeranoActions and the status and clock strings the device
 * reports. A test logs in, adds a heater by serial and Wi-Fi name, puts the phone on that Wi-Fi
 * through shadowed connectivity, opens a screen from the navigation menu, answers dialogs and
 * pickers, and waits on a condition. Status assertions read single characters and subtract 35 from
 * each. The helpers at the end find shown fragments, started intents, the latest dialog's message
 * and registered alarms, and start ReceiverService with an alarm's intent.
 */
package com.lorriro.ui.verano;

import static com.lorriro.ui.verano.HeaterTestSupport.addHeater;
import static com.lorriro.ui.verano.HeaterTestSupport.announceWifiConnected;
import static com.lorriro.ui.verano.HeaterTestSupport.idleWithServices;
import static com.lorriro.ui.verano.HeaterTestSupport.joinWifi;
import static com.lorriro.ui.verano.HeaterTestSupport.openHome;
import static com.lorriro.ui.verano.HeaterTestSupport.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.product.verano.ReceiverService;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.product.verano.VeranoNotificationAction;
import com.lorriro.product.verano.VeranoUtil;
import com.lorriro.stubs.device.TcpDevice;
import com.lorriro.ui.HelpSelectionFragment;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SwitchView;
import com.lorriro.view.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;

/** The classic heater's screens past adding and home: settings, Wi-Fi, energy, schedule 2, manual temperature, time, alarms, tutorial. */
public class ClassicHeaterUseTest extends AppTestBase {

    /**
     * Model passed to every addHeater and openHome call in this class, so all tests use the same
     * heater type.
     */
    private static final String MODEL = "VERANO-15L";
    /**
     * Simulated heater shared by one test's steps. A test may close it early to make the heater
     * silent, and teardown closes it again.
     */
    private TcpDevice device;

    @Before
    public void startHeater() throws Exception {
        device = HeaterTestSupport.startHeaterDevice();
    }

    @After
    public void stopHeater() {
        // Null only when startHeaterDevice threw, so teardown does not hide that failure behind a
        // NullPointerException.
        if (device != null) {
            device.close();
        }
    }

    // ---- main paths, from the app's start ----

    @Test
    public void reconfiguringFromSettingsSendsTheTokenAndTheHeatersWifiAgain() {
        MainActivity main = startLoggedIn();
        ReConfigureActivity reconfigure = openReconfigure(main, "MC3010000011", "VERANO_DEN");
        positive(); // the prompt to join the heater's own network opens the Wi-Fi settings
        // startedAction drains started intents until one carries this action and returns null
        // otherwise, so this fails when the Wi-Fi settings were never opened.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedAction(reconfigure, Settings.ACTION_WIFI_SETTINGS));
        // The expected text is info_configured formatted with the heater's SSID; the wait ends
        // once the success dialog shows it.
        configureOnHeatersWifi(reconfigure, "VERANO_DEN", reconfigure.getString(R.string.info_configured, "VERANO_DEN"));
        positive();
        assertTrue(reconfigure.isFinishing());
        // Read back from the database, so this proves the success was stored and not only shown.
        assertTrue(verano(main, "MC3010000011").isConfigured());
    }

    @Test
    public void internetWifiSetFromSettingsIsStoredOnTheHeater() {
        MainActivity main = startLoggedIn();
        Intent internet = openInternetSettings(main, "MC3010000012", "VERANO_LOFT");
        // Returns only after the heater has confirmed the credentials. The following positive()
        // closes that confirmation, which finishes the screen.
        InternetSettingsActivity first = setInternetWifi(internet, "VERANO_LOFT", "HomeNet", "secret99");
        positive();
        assertTrue(first.isFinishing());

        // the heater answers the stored network when the screen is opened again
        InternetSettingsActivity again = Robolectric.buildActivity(InternetSettingsActivity.class, internet).setup().get();
        announceWifiConnected();
        EditText ssid = again.findViewById(R.id.ssid);
        // The SSID field fills only from the heater's answer, because nothing is typed into this
        // second instance.
        idleWithServices(() -> ssid.getText().toString().equals("HomeNet"));
    }

    @Test
    public void homeSwitchesTheHeaterToInternetModeAndBackToDirect() {
        MainActivity main = startLoggedIn();
        setInternetWifi(openInternetSettings(main, "MC3010000013", "VERANO_ATTIC"), "VERANO_ATTIC", "HomeNet", "secret99");
        positive();
        openHome(main, "MC3010000013", "VERANO_ATTIC", MODEL);
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        // Waits until the device's status equals the schedule the app stored, which shows that
        // home has read the heater before the switch is touched.
        idleWithServices(() -> device.heaterStatus().equals(actions.getVerano("MC3010000013").getCurrentSchedule()));
        SwitchView mode = main.findViewById(R.id.connectMode);

        mode.setChecked(true);
        // Each check first advances the main looper's clock by a second, because switching modes
        // takes seconds.
        idleSecondsWithServices(() -> actions.getVerano("MC3010000013").isConnectInternet());

        // switching it off again goes through the server
        assertTrue(mode.isChecked());
        // Switching back needs the switch to still be on, which the line above asserts.
        mode.setChecked(false);
        idleSecondsWithServices(() -> !actions.getVerano("MC3010000013").isConnectInternet());
    }

    @Test
    public void connectScreenJoinsTheHeatersWifiAndLeavesItAgain() {
        MainActivity main = startLoggedIn();
        addHeater(main, MODEL, "MC3010000014", "VERANO_PORCH", "abcd");
        View page = openScreen(main, "MC3010000014", "VERANO_PORCH", R.id.nav_verano_connect, ConnectWithWiFiFragment.class);
        TextView button = page.findViewById(R.id.button);
        // The phone is not yet on VERANO_PORCH, so the button offers to connect.
        assertEquals(main.getString(R.string.connect), button.getText().toString());

        button.performClick();
        positive();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedAction(main, Settings.ACTION_WIFI_SETTINGS));
        // The phone joins the heater's network, and the network is announced, before the button is
        // expected to change.
        onWifi("VERANO_PORCH");
        announceWifiConnected();
        idleWithServices(() -> button.getText().toString().equals(main.getString(R.string.dis_connect)));

        button.performClick();
        // Confirms leaving the heater's Wi-Fi. The label is back to connect without any wait.
        positive();
        assertEquals(main.getString(R.string.connect), button.getText().toString());
    }

    @Test
    public void energyUseAndCostAreReadFromTheHeaterAndTheWeekIsReset() {
        MainActivity main = startLoggedIn();
        View page = openScreenOnHeatersWifi(main, "MC3010000015", "VERANO_STUDY", R.id.nav_verano_consumption, EnergyConsumptionFragment.class);
        TextView today = page.findViewById(R.id.todayLayout).findViewById(R.id.consumption);
        TextView week = page.findViewById(R.id.weeklyLayout).findViewById(R.id.consumption);
        String value = main.getString(R.string.energy_consumption_value);
        // Today reads 1.25 and the week 12.5. The week's cost of 25.00 matches a stored rate of 2
        // per unit, since 12.5 × 2 = 25.
        idleWithServices(() -> today.getText().toString().equals(String.format(value, "1.25")));
        assertEquals(String.format(value, "12.5"), week.getText().toString());
        // The cost is formatted with two decimals in the default locale, the same way the expected
        // value is built here.
        assertEquals(String.format("%.2f", 25f), ((TextView) page.findViewById(R.id.weekRate).findViewById(R.id.rate)).getText().toString());

        page.findViewById(R.id.weeklyLayout).findViewById(R.id.reset).performClick();
        // Confirms the reset prompt; only the weekly figure is expected to return to its default
        // text.
        positive();
        idleWithServices(() -> week.getText().toString().equals(main.getString(R.string.energy_consumption_value_default)));
    }

    @Test
    public void schedule2IsSetOnTheHeaterAndItsAlarmNotifies() {
        MainActivity main = startLoggedIn();
        View page = openSchedule2(main, "MC3010000016", "VERANO_NOOK");
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));

        SwitchView on = page.findViewById(R.id.switchView);
        // Marks the switch pressed before checking it, as a touch would. The schedule tests do
        // this, while the manual and mode switches are only checked.
        on.setPressed(true);
        on.setChecked(true);
        idleWithServices(() -> actions.getVerano("MC3010000016").isSchedule2Status());
        // Position 12 holds flags: minus 35, masked with 4, it isolates the bit schedule 2 sets.
        // The manual test checks bit 1 the same way.
        assertEquals(4, (device.heaterStatus().charAt(12) - 35) & 4);

        // For example, at 22:xx, (22 + 3) % 24 gives 1, so the schedule is ready at 1:00 and ends
        // at 1:30.
        int ready = readyHour();
        pickTime(main, page.findViewById(R.id.readyTime), ready, 0);
        pickTime(main, page.findViewById(R.id.endTime), ready, 30);
        page.findViewById(R.id.temperature).performClick();
        // The wheel index is written as the target minus 30 on this schedule wheel, so 10 picks
        // 40, as the assert on position 10 confirms.
        pickTemperature(40 - 30);
        page.findViewById(R.id.set).performClick();
        idleWithServices(() -> latestMessage().equals(main.getString(R.string.info_schedule_success)));
        String status = device.heaterStatus();
        // Status positions 3, 8 and 10 carry the ready hour, the 30 minutes of the end time and 40
        // degrees, each stored plus 35.
        assertEquals(ready, status.charAt(3) - 35);
        assertEquals(30, status.charAt(8) - 35);
        assertEquals(40, status.charAt(10) - 35);

        // the daily alarm starts ReceiverService, which tells that a schedule is active
        startReceiverService(alarmIntent(main, VeranoNotificationAction.SCHEDULE_2), 1);
        // Notification 101 belongs to schedule 2 and 102 to manual temperature, as this class uses
        // them.
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(101));
        // posted to the channel the app makes, or Android 8 and later do not show it
        assertEquals("LorriRo", shadowOf(notifications).getNotification(101).getChannelId());
    }

    @Test
    public void manualTemperatureIsSwitchedOnAndSetOnTheHeaterAndItsAlarmNotifies() {
        MainActivity main = startLoggedIn();
        View page = openManualTemperature(main, "MC3010000017", "VERANO_BAY");
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));

        SwitchView manual = page.findViewById(R.id.manualMode);
        manual.setChecked(true);
        idleWithServices(() -> actions.getVerano("MC3010000017").isManualModeStatus());
        // Manual mode sets bit 1 of the flag character at position 12.
        assertEquals(1, (device.heaterStatus().charAt(12) - 35) & 1);

        page.findViewById(R.id.temperatureEditText).performClick();
        // The manual wheel is offset by 35, so index 25 picks 60.
        pickTemperature(60 - 35);
        page.findViewById(R.id.set).performClick();
        // Waits first for the heater's position 11 to show 60, then for the database to store the
        // value as the string "60.0".
        idleWithServices(() -> device.heaterStatus().charAt(11) - 35 == 60);
        idleWithServices(() -> "60.0".equals(actions.getVerano("MC3010000017").getManualTemperature()));

        // its alarm starts ReceiverService, which reads the heater until the water is at 60 °C
        startReceiverService(alarmIntent(main, VeranoNotificationAction.MANUAL_TEMPERATURE), 1);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Lets the service's first reads run while the water is still at 42.5, so no notification
        // may exist yet.
        idleWithServices(() -> true);
        assertNull(shadowOf(notifications).getNotification(102));
        device.setWaterTemperature(60f);
        // Once the water reaches the set 60, a later read that the one-second steps reach posts
        // notification 102.
        idleSecondsWithServices(() -> shadowOf(notifications).getNotification(102) != null);
    }

    @Test
    public void heatersDateAndTimeAreSetFromThePickers() {
        MainActivity main = startLoggedIn();
        View page = openScreenOnHeatersWifi(main, "MC3010000018", "VERANO_HUT", R.id.nav_verano_time_configuration, TimeConfigurationFragment.class);
        // Lets the screen's first reads from the heater finish, so they do not overwrite the
        // picked values.
        idleWithServices(() -> true);

        page.findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date dialog is found by the DialogFragment tag "datePicker" after the looper has
        // shown it.
        DatePickerDialog date = (DatePickerDialog) picker(main, "datePicker");
        // DatePicker months are zero-based, so month 2 is shown and sent as 3.
        date.updateDate(2027, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("14/3/2027", ((TextView) page.findViewById(R.id.date)).getText().toString());
        pickTime(main, page.findViewById(R.id.time), 9, 5);

        page.findViewById(R.id.set).performClick();
        idleWithServices(() -> latestMessage().equals("Device date and time updated successfully"));
        String clock = device.heaterClock();
        // The clock keeps the year's last two digits. The weekday is compared with
        // Calendar.SUNDAY, so it follows Calendar's numbering.
        assertEquals(27, clock.charAt(9) - 35);
        assertEquals(3, clock.charAt(10) - 35);
        assertEquals(14, clock.charAt(11) - 35);
        assertEquals(Calendar.SUNDAY, clock.charAt(12) - 35);
        assertEquals(9, clock.charAt(13) - 35);
        assertEquals(5, clock.charAt(14) - 35);
    }

    @Test
    public void tutorialOpensFromHelpAndEndsOnItsLastPage() {
        MainActivity main = startLoggedIn();
        // Selecting the help entry shows HelpSelectionFragment, and each clickRow goes one level
        // deeper.
        main.setSelectedMenu(R.id.nav_help, true);
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(main, 0); // water heaters
        clickRow(main, 0); // the classic model
        // The second row click starts TutorialActivity instead of showing another list.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        String[] titles = tutorial.getResources().getStringArray(R.array.tutorial_verano_heading);
        assertEquals(titles[0], ((TextView) tutorial.findViewById(R.id.title)).getText().toString());
        ((ViewPager) tutorial.findViewById(R.id.viewPager)).setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 5 is where the test expects the tutorial to end, and its title comes from the same
        // string array.
        assertEquals(titles[5], ((TextView) tutorial.findViewById(R.id.title)).getText().toString());
        TextView skip = tutorial.findViewById(R.id.skip);
        // On that page the skip control reads done, and pressing it finishes the tutorial.
        assertEquals(tutorial.getString(R.string.done), skip.getText().toString());
        skip.performClick();
        assertTrue(tutorial.isFinishing());
    }

    // ---- rules and error paths ----

    @Test
    public void internetWifiNeedsAnSsidAndOffTheHeatersWifiLeadsToTheConnectScreen() {
        MainActivity main = startLoggedIn();
        Intent intent = openInternetSettings(main, "MC3010000021", "VERANO_YARD");
        InternetSettingsActivity internet = Robolectric.buildActivity(InternetSettingsActivity.class, intent).setup().get();
        // With the SSID still empty, setting is refused and the error shows on the SSID's
        // TextInputLayout.
        touch(internet.findViewById(R.id.set));
        assertEquals(internet.getString(R.string.error_enter_ssid),
                String.valueOf(((TextInputLayout) internet.findViewById(R.id.ssidLayout)).getError()));

        ((EditText) internet.findViewById(R.id.ssid)).setText("HomeNet");
        ((EditText) internet.findViewById(R.id.password)).setText("secret99");
        touch(internet.findViewById(R.id.set));
        // onWifi was never called, so the phone is off VERANO_YARD and the screen asks to go to
        // the connect screen.
        assertEquals(String.format(internet.getString(R.string.confirm_goto_connect_wifi), "VERANO_YARD"), latestMessage());
        positive();
        assertTrue(internet.isFinishing());
        // Hands the finished screen's result back to MainActivity by hand, so its result handling
        // runs.
        shadowOf(main).receiveResult(intent, shadowOf(internet).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // shown throws if no ConnectWithWiFiFragment is present, which acts as the assertion.
        shown(main, ConnectWithWiFiFragment.class);
    }

    @Test
    public void reconfiguringAHeaterThatDoesNotAnswerReportsTheFailure() {
        MainActivity main = startLoggedIn();
        ReConfigureActivity reconfigure = openReconfigure(main, "MC3010000022", "VERANO_SHED");
        positive();
        // Closed after the prompt and before configuring, so the configure request gets no answer.
        device.close();
        configureOnHeatersWifi(reconfigure, "VERANO_SHED", reconfigure.getString(R.string.error_configuration_failed));
        // A failure keeps the screen open so the user can retry, and nothing is stored as
        // configured.
        assertFalse(reconfigure.isFinishing());
        assertFalse(verano(main, "MC3010000022").isConfigured());
    }

    @Test
    public void schedule2IsRefusedWhenTooShortOrOverlappingSchedule1() {
        MainActivity main = startLoggedIn();
        View page2 = openSchedule2(main, "MC3010000023", "VERANO_CAVE");
        // Both schedule pages are child fragments of one container; schedule 1's page is taken
        // from the same list.
        SetScheduleFragmentContainer container = shown(main, SetScheduleFragmentContainer.class);
        View page1 = container.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SetSchedule1Fragment).findFirst().get().requireView();
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        SwitchView on1 = page1.findViewById(R.id.switchView);
        on1.setPressed(true);
        on1.setChecked(true);
        // Schedule 1 has to be on before schedule 2 can collide with it.
        idleWithServices(() -> actions.getVerano("MC3010000023").isSchedule1Status());
        ((ViewPager) container.requireView().findViewById(R.id.container)).setCurrentItem(1);
        // Idled after the pager moves to schedule 2's page, so that page is current before it is
        // edited.
        shadowOf(Looper.getMainLooper()).idle();
        // Snapshot used at the end to show that neither refused attempt reached the heater.
        String before = device.heaterStatus();

        SwitchView on2 = page2.findViewById(R.id.switchView);
        pickTime(main, page2.findViewById(R.id.readyTime), 9, 0);
        // 9:00 to 9:03 spans only three minutes, which is refused with error_time_difference.
        pickTime(main, page2.findViewById(R.id.endTime), 9, 3);
        on2.setPressed(true);
        on2.setChecked(true);
        assertEquals(main.getString(R.string.error_time_difference), latestMessage());
        // The refusal turns the switch back off at once, with no wait for the heater.
        assertFalse(on2.isChecked());
        positive();

        // schedule 1 heats from 6:00 to 8:00
        pickTime(main, page2.findViewById(R.id.readyTime), 7, 0);
        // 7:00 to 9:00 overlaps schedule 1's 6:00 to 8:00, so the error names schedule 1.
        pickTime(main, page2.findViewById(R.id.endTime), 9, 0);
        on2.setChecked(true);
        assertEquals(String.format(main.getString(R.string.error_time_overlap), main.getString(R.string.schedule_1)), latestMessage());
        assertFalse(on2.isChecked());
        idleWithServices(() -> true);
        assertEquals(before, device.heaterStatus());
    }

    @Test
    public void manualTemperatureIsSentOnlyInManualModeAndAboveTheWaterTemperature() {
        MainActivity main = startLoggedIn();
        View page = openManualTemperature(main, "MC3010000024", "VERANO_DECK");
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        // Snapshot whose position 11 must be unchanged after both refusals.
        String before = device.heaterStatus();

        page.findViewById(R.id.temperatureEditText).performClick();
        pickTemperature(60 - 35);
        page.findViewById(R.id.set).performClick();
        // Manual mode is still off, so setting stops at error_manual_mode_status.
        assertEquals(main.getString(R.string.error_manual_mode_status), latestMessage());
        positive();

        SwitchView manual = page.findViewById(R.id.manualMode);
        manual.setChecked(true);
        idleWithServices(() -> actions.getVerano("MC3010000024").isManualModeStatus());
        page.findViewById(R.id.temperatureEditText).performClick();
        // 40 is below the water's 42.5, so it is refused with error_no_low_temperature.
        pickTemperature(40 - 35);
        page.findViewById(R.id.set).performClick();
        assertEquals(main.getString(R.string.error_no_low_temperature), latestMessage());
        idleWithServices(() -> true);
        assertEquals(before.charAt(11), device.heaterStatus().charAt(11));
    }

    @Test
    public void energyCostFollowsTheEditedRateWhichIsKept() {
        MainActivity main = startLoggedIn();
        View page = openScreenOnHeatersWifi(main, "MC3010000025", "VERANO_MILL", R.id.nav_verano_consumption, EnergyConsumptionFragment.class);
        TextView weekCost = page.findViewById(R.id.weekRate).findViewById(R.id.rate);
        // Waits for the first cost, 25.00, from the heater's figures and the stored rate.
        idleWithServices(() -> weekCost.getText().toString().equals(String.format("%.2f", 25f)));

        EditText rate = page.findViewById(R.id.ratePerUnit);
        // editRate is clicked once before the edit and once after it; the second click applies the
        // typed rate.
        page.findViewById(R.id.editRate).performClick();
        rate.getText().clear();
        // Appended in pieces, as typing would, so any text listener sees each step.
        rate.getText().append("3").append(".").append("5");
        page.findViewById(R.id.editRate).performClick();
        // The week's 12.5 times 3.5 gives 43.75.
        assertEquals(String.format("%.2f", 12.5f * 3.5f), weekCost.getText().toString());

        View again = openScreen(main, "MC3010000025", "VERANO_MILL", R.id.nav_verano_consumption, EnergyConsumptionFragment.class);
        // Reopening the screen shows "3.50", so the rate was stored and is shown with two
        // decimals.
        assertEquals("3.50", ((EditText) again.findViewById(R.id.ratePerUnit)).getText().toString());
    }

    @Test
    public void timeIsNotSentOffTheHeatersWifi() {
        MainActivity main = startLoggedIn();
        addHeater(main, MODEL, "MC3010000026", "VERANO_BARN", "abcd");
        View page = openScreen(main, "MC3010000026", "VERANO_BARN", R.id.nav_verano_time_configuration, TimeConfigurationFragment.class);
        // Off the heater's Wi-Fi, pressing set only prompts to join it, naming the SSID and the
        // full-length key built from "abcd".
        page.findViewById(R.id.set).performClick();
        assertEquals(main.getString(R.string.info_connect_heater_wifi, "VERANO_BARN", Util.getVeranoFullLengthKey("abcd")),
                latestMessage());
    }

    @Test
    public void scheduleAlarmNotifiesOnlyOnTheSchedulesWeekDays() {
        MainActivity main = startLoggedIn();
        addHeater(main, MODEL, "MC3010000027", "VERANO_DOCK", "abcd");
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        Verano verano = actions.getVerano("MC3010000027");
        verano.setSchedule1ReadyTime("6:00 AM");
        verano.setSchedule2ReadyTime("6:00 PM");
        // Starts from every day set, then clears each day that VeranoUtil.checkWeekDay accepts on
        // its own, leaving a week without any day that check matches.
        StringBuilder otherDays = new StringBuilder("1111111");
        for (int i = 0; i < 7; i++) {
            // The string built for index i is a single 1 at position i among seven zeros; for i =
            // 2 it is "0010000".
            if (VeranoUtil.checkWeekDay("0000000".substring(0, i) + "1" + "0000000".substring(i + 1))) {
                otherDays.setCharAt(i, '0');
            }
        }
        verano.setSchedule2WeekDays(otherDays.toString());
        actions.updateVerano(verano);
        // Registers the schedule 2 alarm that alarmIntent looks up below.
        VeranoUtil.registerAlarmForSchedule(main, "MC3010000027",
                VeranoNotificationAction.SCHEDULE_2, 1, 18, 0);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent alarm = alarmIntent(main, VeranoNotificationAction.SCHEDULE_2);
        startReceiverService(alarm, 1);
        // No notification, because the schedule's days exclude every day checkWeekDay accepted.
        assertNull(shadowOf(notifications).getNotification(101));

        verano.setSchedule2WeekDays("1111111");
        actions.updateVerano(verano);
        // A second start with the same intent and a new start id, now with every day set.
        startReceiverService(alarm, 2);
        assertNotNull(shadowOf(notifications).getNotification(101));
    }

    // ---- helpers ----

    private static Verano verano(Context context, String serial) {
        // A fresh database read, so it reflects whatever the screens have stored so far.
        return new VeranoActions(new DatabaseHelper(context)).getVerano(serial);
    }

    /** The phone is on the named Wi-Fi network, and it is the active network. */
    private static void onWifi(String ssid) {
        joinWifi(ssid);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi as the active network, besides joining the SSID, for code that
        // checks connectivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static View openScreen(MainActivity main, String serial, String name, int menuId, Class<? extends Fragment> type) {
        openHome(main, serial, name, MODEL);
        // Selecting a menu item replaces the shown fragment. The looper must idle before the
        // fragment and its view exist.
        main.setSelectedMenu(menuId, true);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main, type).requireView();
    }

    /** Adds the heater and opens the screen with the phone on the heater's Wi-Fi, as the system announces it. */
    private static View openScreenOnHeatersWifi(MainActivity main, String serial, String name, int menuId,
                                                Class<? extends Fragment> type) {
        addHeater(main, MODEL, serial, name, "abcd");
        // The phone is put on the heater's Wi-Fi before the screen opens and announced after, so
        // the screen sees the broadcast while it is showing.
        onWifi(name);
        View page = openScreen(main, serial, name, menuId, type);
        announceWifiConnected();
        return page;
    }

    /** The manual temperature screen once it shows what it read from the heater (45 °C set, water at 42.5 °C). */
    private static View openManualTemperature(MainActivity main, String serial, String name) {
        View page = openScreenOnHeatersWifi(main, serial, name, R.id.nav_verano_temperature, ManualTemperatureFragment.class);
        TextView current = page.findViewById(R.id.currentTemperature);
        TextView target = page.findViewById(R.id.temperatureEditText);
        String read = String.format(main.getString(R.string.selected_temperature_value), "45.0");
        // The wait needs both values read from the heater: the set 45.0 in the picker's format and
        // the 42.5 water text.
        idleWithServices(() -> target.getText().toString().equals(read) && current.getText().toString().contains("42.5"));
        return page;
    }

    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // findFirst().get() throws when no such fragment is shown, which acts as a failed
        // assertion.
        return type.cast(main.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get());
    }

    /** Adds the heater and opens schedule 2 on the heater's Wi-Fi, once the heater's schedule has been read. */
    private static View openSchedule2(MainActivity main, String serial, String name) {
        openScreenOnHeatersWifi(main, serial, name, R.id.nav_verano_schedule, SetScheduleFragmentContainer.class);
        SetScheduleFragmentContainer container = shown(main, SetScheduleFragmentContainer.class);
        Fragment schedule2 = container.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SetSchedule2Fragment).findFirst().get();
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        // Waits until schedule 2's ready time is stored and its days read "1111111", so later
        // edits are not overwritten by the first read.
        idleWithServices(() -> actions.getVerano(serial).getSchedule2ReadyTime() != null
                && "1111111".equals(actions.getVerano(serial).getSchedule2WeekDays()));
        return schedule2.requireView();
    }

    /** Adds the heater and opens its reconfiguration from the settings. */
    private static ReConfigureActivity openReconfigure(MainActivity main, String serial, String name) {
        addHeater(main, MODEL, serial, name, "abcd");
        openScreen(main, serial, name, R.id.nav_verano_settings, SettingsFragment.class);
        // The preference is found by its key. The confirmation is answered before the started
        // intent is looked up.
        shown(main, SettingsFragment.class).findPreference("reConfigure").performClick();
        positive();
        return Robolectric.buildActivity(ReConfigureActivity.class, started(main, ReConfigureActivity.class)).setup().get();
    }

    /** On the heater's Wi-Fi, the configure button is pressed; returns once the outcome's message shows. */
    private static void configureOnHeatersWifi(ReConfigureActivity reconfigure, String heaterSsid, String message) {
        // Only joins the Wi-Fi without making it active or announcing it, which is enough for
        // configuring.
        joinWifi(heaterSsid);
        reconfigure.findViewById(R.id.configure).performClick();
        idleWithServices(() -> latestMessage().equals(message));
    }

    /** Adds the heater and opens its internet Wi-Fi from the settings. */
    private static Intent openInternetSettings(MainActivity main, String serial, String name) {
        addHeater(main, MODEL, serial, name, "abcd");
        openScreen(main, serial, name, R.id.nav_verano_settings, SettingsFragment.class);
        // The started intent is returned rather than an activity, so a test can build the activity
        // more than once.
        shown(main, SettingsFragment.class).findPreference("configureInternet").performClick();
        return started(main, InternetSettingsActivity.class);
    }

    /** Fills in the home network on the heater's Wi-Fi and sets it; returns when the heater has answered. */
    private static InternetSettingsActivity setInternetWifi(Intent intent, String heaterSsid, String ssid, String password) {
        InternetSettingsActivity internet = Robolectric.buildActivity(InternetSettingsActivity.class, intent).setup().get();
        onWifi(heaterSsid);
        announceWifiConnected();
        // A condition that holds at once, used to let the heater's first reads run before the
        // fields are filled.
        idleWithServices(() -> true);
        ((EditText) internet.findViewById(R.id.ssid)).setText(ssid);
        ((EditText) internet.findViewById(R.id.password)).setText(password);
        // The set button is driven by a touch event here rather than performClick.
        touch(internet.findViewById(R.id.set));
        idleWithServices(() -> latestMessage().equals(internet.getString(R.string.internet_credentials_updated)));
        return internet;
    }

    /** idleWithServices in steps of a second, for what waits seconds (mode switches, the alarm service's reads). */
    private static void idleSecondsWithServices(java.util.function.BooleanSupplier condition) {
        idleWithServices(() -> {
            // Advancing the clock inside the condition means each check moves time a second
            // further, so delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    private static void touch(View view) {
        // Sends a lone ACTION_DOWN at the origin. The event is recycled after dispatch to return
        // it to the pool.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    private static Intent started(Activity activity, Class<?> type) {
        // Every intent before the match is consumed from the queue, so calls must follow the order
        // in which activities start.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // Throws rather than returning null, so the caller fails with the missing activity's name.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static String startedAction(Activity activity, String action) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) {
                return action;
            }
        }
        // Null after the queue is drained without a match, which makes the caller's assertEquals
        // fail.
        return null;
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string instead of null lets waits compare with equals while no dialog shows.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must be an androidx AlertDialog, or the cast fails; idling runs what
        // its button posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTemperature(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wheelView)).setSelection(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog picker(MainActivity main, String tag) {
        // The picker fragment is looked up by tag in the activity's own fragment manager.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A ready hour three hours on, so no heating-time warning comes up, and whose end stays on the same day. */
    private static int readyHour() {
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        // Hour 23 would end at 23:30; it is replaced by 2, so 20:xx gives 2:00.
        return hour == 23 ? 2 : hour;
    }

    /** What the alarm registered for this action would start. */
    private static Intent alarmIntent(Context context, VeranoNotificationAction action) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The extra under SERVICE_ACTION tells the schedule 2 and manual temperature alarms
            // apart; null means none was registered.
            if (action.equals(intent.getSerializableExtra(VeranoConstants.SERVICE_ACTION))) {
                return intent;
            }
        }
        return null;
    }

    /** The system starting ReceiverService with the alarm's intent. */
    private static void startReceiverService(Intent alarm, int startId) {
        // Builds and creates the service and calls onStartCommand directly, so the start id has to
        // be given.
        Robolectric.buildService(ReceiverService.class, alarm).create().get().onStartCommand(alarm, 0, startId);
    }

    private static void clickRow(MainActivity main, int position) {
        RecyclerView rows = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HelpSelectionFragment).reduce((a, b) -> b).get()
                .requireView().findViewById(R.id.rvHelpProducts);
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind rows, so the holder
        // lookup below finds one.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void schedule1SetWithOnlyItsTimesChangedSendsItsStoredTemperature() {
        MainActivity main = startLoggedIn();
        addHeater(main, MODEL, "MC3010000028", "VERANO_BAY", "abcd");
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        Verano verano = actions.getVerano("MC3010000028");
        // The temperature is stored before the screen opens and is never picked, so the sent 50
        // can only come from storage.
        verano.setSchedule1Temperature("50");
        verano.setSchedule1WeekDays("1111111");
        actions.updateVerano(verano);
        // Only joins the Wi-Fi, without onWifi or an announcement, before opening the schedule.
        joinWifi("VERANO_BAY");
        openScreen(main, "MC3010000028", "VERANO_BAY", R.id.nav_verano_schedule, SetScheduleFragmentContainer.class);
        View page = shown(main, SetScheduleFragmentContainer.class).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SetSchedule1Fragment).findFirst().get().requireView();

        SwitchView on = page.findViewById(R.id.switchView);
        on.setPressed(true);
        on.setChecked(true);
        idleWithServices(() -> actions.getVerano("MC3010000028").isSchedule1Status());
        int ready = readyHour();
        pickTime(main, page.findViewById(R.id.readyTime), ready, 0);
        pickTime(main, page.findViewById(R.id.endTime), ready, 30);
        page.findViewById(R.id.set).performClick();
        idleWithServices(() -> latestMessage().equals(main.getString(R.string.info_schedule_success)));
        // Position 1 carries schedule 1's ready hour and position 9 its temperature, each plus 35.
        assertEquals(ready, device.heaterStatus().charAt(1) - 35);
        assertEquals(50, device.heaterStatus().charAt(9) - 35);
    }

    @Test
    public void energyCostKeepsTheStoredRateWhenTheRateIsEmptied() {
        MainActivity main = startLoggedIn();
        View page = openScreenOnHeatersWifi(main, "MC3010000061", "VERANO_LAB", R.id.nav_verano_consumption, EnergyConsumptionFragment.class);
        TextView weekCost = page.findViewById(R.id.weekRate).findViewById(R.id.rate);
        page.findViewById(R.id.editRate).performClick();
        ((EditText) page.findViewById(R.id.ratePerUnit)).getText().clear();
        idleWithServices(() -> weekCost.getText().toString().equals(String.format("%.2f", 25f)));

        page.findViewById(R.id.editRate).performClick();
        // Applying an empty rate keeps the stored rate, so the cost stays 25.00.
        assertEquals(String.format("%.2f", 25f), weekCost.getText().toString());
    }

    @Test
    public void internetModeIsKeptWhenHomeIsLeftWhileTheHeaterSwitches() {
        MainActivity main = startLoggedIn();
        setInternetWifi(openInternetSettings(main, "MC3010000062", "VERANO_LOBBY"), "VERANO_LOBBY", "HomeNet", "secret99");
        positive();
        openHome(main, "MC3010000062", "VERANO_LOBBY", MODEL);
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        idleWithServices(() -> device.heaterStatus().equals(actions.getVerano("MC3010000062").getCurrentSchedule()));

        ((SwitchView) main.findViewById(R.id.connectMode)).setChecked(true);
        // Runs the services the switch started before home is left for the settings.
        HeaterTestSupport.runStartedServices();
        main.setSelectedMenu(R.id.nav_verano_settings, true);
        // Internet mode still ends up stored although the home screen was left while the heater
        // switched.
        idleSecondsWithServices(() -> actions.getVerano("MC3010000062").isConnectInternet());
    }

    @Test
    public void aDeniedLocationRequestIsNotRepeatedWhenTheReconfigureScreenResumes() {
        ReConfigureActivity reconfigure = openReconfigure(startLoggedIn(), "MC3010000023", "VERANO_BARN");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(reconfigure).getLastRequestedPermission();
        // Denying the request, and then resuming the screen as the closing permission dialog does.
        reconfigure.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // the permission dialog closing resumes the screen
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(reconfigure);
        // Identity comparison: the same request object shows no new request was made on resume.
        assertTrue(asked == shadowOf(reconfigure).getLastRequestedPermission());
    }
}
