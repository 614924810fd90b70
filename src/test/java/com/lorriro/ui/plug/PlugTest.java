/*
 * Drives the smart plug flows end to end under Robolectric, from a logged-in start through adding,
 * BLE configuration, registration and the plug's home screens. configuredPlug fills the add-plug
 * form through addPlug, feeds a Wi-Fi choice to the BLE config screen, hands a stub BLE plug to
 * the shared configure screen and captures the registration intent. The static fields ble,
 * toRegister and devices carry state from these helpers into the tests, so configuredPlug must run
 * before ble or toRegister is read, and openHomeOverMqtt before devices is. The MQTT tests start a
 * broker and stub devices, open the home, choose Wi-Fi in the mode dialog, act on a status tab
 * card and then wait for a key on the stub plug to change. endLinks drops the home's static MQTT
 * helper after each test.
 */
package com.lorriro.ui.plug;

import static com.lorriro.ui.pump.PumpHomeTest.pick;
import static com.lorriro.ui.pump.PumpHomeTest.tab;
import static com.lorriro.ui.pump.PumpTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.PlugActions;
import com.lorriro.entity.Plug;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.stubs.device.MqttDevice;
import com.lorriro.stubs.mqtt.Broker;
import com.lorriro.ui.AccountTest;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MyProductsFragment;
import com.lorriro.ui.plug.activity.PlugBluetoothConfigInfoActivity;
import com.lorriro.ui.plug.activity.PlugEnergyMonitoringActivity;
import com.lorriro.ui.plug.activity.PlugLimitSettingsActivity;
import com.lorriro.ui.plug.activity.PlugLoopTimerActivity;
import com.lorriro.ui.plug.activity.PlugScheduleListActivity;
import com.lorriro.ui.plug.activity.PlugTutorialActivity;
import com.lorriro.ui.plug.adapter.PlugAddEditScheduleDialog;
import com.lorriro.ui.plug.fragment.AddPlugFragment;
import com.lorriro.ui.plug.fragment.PlugSettingsFragment;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;
import com.lorriro.ui.plug.fragment.SmartPlugStatusFragment;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.ConfigureActivity;
import com.lorriro.ui.pump.PumpTest;
import com.lorriro.ui.verano.SSIDPickerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Adding a smart plug and configuring it over BLE, from the app's start. */
public class PlugTest extends AppTestBase {

    /**
     * Typed into the add form, written into the selected-product preferences and used as the key
     * for the stored plug and the stub MQTT device; openHomeOverMqtt also checks the status's
     * VG003 against it.
     */
    static final String SERIAL = "MC6020000001";
    /**
     * Given to the stub BLE plug; the first test expects the stored plug to carry this same
     * address after configuration.
     */
    static final String MAC = "24:0A:C4:00:00:61";
    /** The plugs online, once a home over MQTT has opened. */
    static MqttDevice devices;
    /** The plug on BLE, once configured. */
    static BleDevice ble;
    /** The registration the configuration ends in. */
    static Intent toRegister;

    /** The home's MQTT link outlives a test: it ends with it (the online plugs end in AppTestBase). */
    @After
    public void endLinks() {
        // The field is non-null only after a home has created a helper; destroying it and setting
        // it to null keeps the next test from finding this test's helper.
        if (SmartPlugHomeFragment.mqttHelper != null) {
            SmartPlugHomeFragment.mqttHelper.destroy();
            SmartPlugHomeFragment.mqttHelper = null;
        }
    }

    /** The add-plug form as the product list opens it, filled and sent: the screen it opens next. */
    static Intent addPlug(MainActivity main, String nickname) {
        // The PLG product type extra is what the rest of the flow expects: the configure intent is
        // later checked for the same code.
        Intent open = new Intent(main, AddProductActivity.class).putExtra(MyProductsFragment.PRODUCT_TYPE, "PLG");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class, open).setup().get();
        // The form fragment is added after setup returns, so the test waits for both the fragment
        // and its serial field before typing.
        idleUntil(() -> add.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPlugFragment
                && add.findViewById(R.id.serialNumber) != null);
        ((EditText) add.findViewById(R.id.serialNumber)).setText(SERIAL);
        // Clicking the model field opens an AlertDialog list, and the latest dialog shown is taken
        // as that list.
        add.findViewById(R.id.model).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The loop keeps the index of the last entry whose String.valueOf text matches, so any
        // adapter item type can be compared; pos stays -1 if the model is not listed.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("SMART-PLUG-16A".equals(String.valueOf(list.getAdapter().getItem(i)))) {
                pos = i;
            }
        }
        // The index is passed as both position and id.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        ((EditText) add.findViewById(R.id.warranty)).setText("/warranty.jpg");
        ((EditText) add.findViewById(R.id.etPurchaseDate)).setText("01/15/2026");
        ((EditText) add.findViewById(R.id.etNickName)).setText(nickname);
        // Earlier started intents are cleared, so the intent read at the end can only be the one
        // the submit starts.
        shadowOf(add).clearNextStartedActivities();
        add.findViewById(R.id.addProductSubmit).performClick();
        // A successful submit finishes the form, and the next started activity is the screen that
        // follows it.
        idleUntil(add::isFinishing);
        return shadowOf(add).getNextStartedActivity();
    }

    /** A plug added and configured over BLE from the app's start: the main screen. */
    static MainActivity configuredPlug() {
        // This screen is returned at the end so callers can reopen the app as the same logged-in
        // user.
        MainActivity main = startLoggedIn();
        Intent info = addPlug(main, "Desk plug");
        // A newly added plug goes straight to BLE configuration, not back to the product list.
        assertEquals(PlugBluetoothConfigInfoActivity.class.getName(), info.getComponent().getClassName());

        PlugBluetoothConfigInfoActivity configInfo = Robolectric.buildActivity(PlugBluetoothConfigInfoActivity.class, info).setup().get();
        // The scan icon opens the SSID picker, and its result is fed back as RESULT_OK with
        // "HomeNet" under the ssid_name key, as if the user had picked that network.
        configInfo.findViewById(R.id.ivScan).performClick();
        Intent pick = shadowOf(configInfo).getNextStartedActivity();
        assertEquals(SSIDPickerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(configInfo).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ssid_name", "HomeNet"));
        ((EditText) configInfo.findViewById(R.id.etPassword)).setText("wifi-secret");
        // Configure hands over to the pump package's ConfigureActivity, and the PLG code tells
        // that screen which product it is configuring.
        configInfo.findViewById(R.id.btnConfigure).performClick();
        Intent toConfigure = shadowOf(configInfo).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), toConfigure.getComponent().getClassName());
        assertEquals("PLG", toConfigure.getStringExtra("product_config_code"));

        // Bluetooth is switched on before the stub plug is added and before pickOnConfigureScreen
        // selects it.
        PumpTest.enableBluetooth();
        // The stub is kept in the static ble field so tests can read what configuration wrote to
        // it.
        ble = BleDevice.add("VG_PLUG_BT_WF_01", MAC, null);
        ConfigureActivity configure = PumpTest.pickOnConfigureScreen(toConfigure, ble);

        runUntil(() -> shadowOf(configure).peekNextStartedActivity() != null);
        // Configuration ends by starting the CRM registration screen, and that intent is kept in
        // toRegister for the first test to build.
        toRegister = shadowOf(configure).getNextStartedActivity();
        assertEquals(CRMRegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        return main;
    }

    @Test
    public void addedPlugIsConfiguredOverBleWithTheHomeWifi() {
        MainActivity main = configuredPlug();
        BleDevice plug = ble;
        // The model picked as SMART-PLUG-16A reaches the plug as P602 under MOD, and the SSID and
        // password come from the config screen.
        assertEquals(SERIAL, plug.state.serial());
        assertEquals("P602", plug.state.value("MOD"));
        assertEquals("HomeNet", plug.state.value("SSID"));
        assertEquals("wifi-secret", plug.state.value("PWD"));
        // The plug is read back from the local database: it must be marked configured, hold the
        // BLE address and have a device token.
        Plug stored = new PlugActions(new DatabaseHelper(main)).getPlug(SERIAL);
        assertTrue(stored.isConfigured());
        assertEquals(MAC, stored.getMacAddress());
        assertNotNull(stored.getDeviceToken());

        // The registration screen is built from the intent configuredPlug captured, and submitting
        // it leads to the tutorial.
        CRMRegisterActivity register = Robolectric.buildActivity(CRMRegisterActivity.class, toRegister).setup().get();
        register.findViewById(R.id.submit).performClick();
        idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent tutorial = shadowOf(register).getNextStartedActivity();
        assertEquals(PlugTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        PlugTutorialActivity pages = Robolectric.buildActivity(PlugTutorialActivity.class, tutorial).setup().get();
        // The tutorial pager holds 7 pages, and Skip finishes it without paging through them.
        assertEquals(7, ((androidx.viewpager.widget.ViewPager) pages.findViewById(R.id.viewPager)).getAdapter().getCount());
        pages.findViewById(R.id.skip).performClick();
        assertTrue(pages.isFinishing());
    }

    /** Opens the app from its launcher again (logged in), selects the plug as the product list does and opens its home. */
    static SmartPlugHomeFragment openHome(MainActivity loggedIn) {
        // The Product_Type file's product_page entry tells the relaunched main screen that the
        // plug is the current product page.
        loggedIn.getSharedPreferences("Product_Type", Context.MODE_PRIVATE).edit().putString("product_page", "PLG").commit();
        android.content.SharedPreferences prefs = loggedIn.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        // The server key is removed so that the wait below sees the value written by this launch,
        // not one left by an earlier one.
        prefs.edit().remove("mandatory_mobile_verification_server").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The product list syncs with the server first (its reply saved by an AsyncTask), as a user waits for it.
        idleUntil(() -> prefs.contains("mandatory_mobile_verification_server"));
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // the save tasks queued before it have finished.
        java.util.concurrent.CountDownLatch saved = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        idleUntil(() -> saved.getCount() == 0);
        // Idling the main looper then delivers whatever those tasks posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
        // Launch intents are cleared so later tests read only the activities their own clicks
        // start.
        shadowOf(main).clearNextStartedActivities();
        // These are the preferences the product list writes when a product is selected, and they
        // tell the home which plug to show.
        main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit()
                .putString("selectedProductCode", "PLG").putString("selectedProductSN", SERIAL).commit();
        // updateMenu and setSelectedMenu swap the container fragment, and the idle that follows
        // lets that transaction run before it is read.
        main.updateMenu("PLG", "Desk plug", SERIAL, false);
        main.setSelectedMenu(R.id.nave_plug_home, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment's string is the failure message, so a wrong screen is named in the failure.
        assertTrue(String.valueOf(home), home instanceof SmartPlugHomeFragment);
        return (SmartPlugHomeFragment) home;
    }

    /** The home over the internet: the mode dialog's Wi-Fi choice, until the plug's status arrives. */
    static SmartPlugHomeFragment openHomeOverMqtt(MainActivity main) throws Exception {
        // Internet mode needs exact alarms (API 31+), granted here as the user would.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The broker and the stub devices start before the home opens, so its MQTT link has
        // something to connect to and a plug to answer.
        Broker.start();
        devices = MqttDevice.start();
        SmartPlugHomeFragment home = openHome(main);
        // Opening the home shows the mode dialog, and its Wi-Fi choice selects the internet path.
        modes().findViewById(R.id.wifi).performClick();
        // The status counts as arrived once the shared static subscriberResponse holds a VG029
        // part whose VG003 equals this plug's serial.
        PumpTest.live(() -> BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null
                && SERIAL.equals(BaseFragment.subscriberResponse.getVG029().getVG003()));
        return home;
    }

    /** Answers the latest question with its positive button. */
    static void confirm() {
        // The latest dialog may be an androidx or a platform AlertDialog, and each kind is cast to
        // its own class to reach the positive button.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Idling after the click lets the work the click posted run before the caller checks its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeOverMqttReadsTheStatusAndSwitchesThePlugOn() throws Exception {
        MainActivity main = configuredPlug();
        SmartPlugHomeFragment home = openHomeOverMqtt(main);
        SmartPlugStatusFragment status = tab(home, SmartPlugStatusFragment.class);
        // Operation controls are used only once the home has enabled them, and the on/off icon
        // asks for confirmation before it sends.
        PumpTest.live(() -> home.enableOperation);
        status.getView().findViewById(R.id.ivOnOff).performClick();
        confirm();
        // Switching on shows up on the stub plug as "1" under VG094.
        PumpTest.live(() -> "1".equals(devices.device(SERIAL).value("VG094")));
    }

    @Test
    public void energyIsResetOnTheServerAndThePlug() throws Exception {
        MainActivity main = configuredPlug();
        SmartPlugHomeFragment home = openHomeOverMqtt(main);
        // The plug first reports 12.5 under VG045, so the reset has a non-zero value to clear.
        devices.device(SERIAL).answer("VG045:12.5");
        PumpTest.live(() -> home.enableOperation);
        tab(home, SmartPlugStatusFragment.class).getView().findViewById(R.id.cvEnergy).performClick();
        // The energy screen is started by the main activity, because the status fragment belongs
        // to it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlugEnergyMonitoringActivity.class.getName(), open.getComponent().getClassName());
        PlugEnergyMonitoringActivity energy = Robolectric.buildActivity(PlugEnergyMonitoringActivity.class, open).setup().get();
        energy.findViewById(R.id.ivEnergy).performClick();
        confirm();
        PumpTest.live(() -> "0".equals(devices.device(SERIAL).value("VG045")));
        // After the reset, the plug reads "0" and the stored plug records when energy was last
        // synced.
        assertNotNull(new PlugActions(new DatabaseHelper(main)).getPlug(SERIAL).getLastSyncEnergyTime());
    }

    @Test
    public void currentLimitPickedOnTheLimitScreenReachesThePlug() throws Exception {
        MainActivity main = configuredPlug();
        SmartPlugHomeFragment home = openHomeOverMqtt(main);
        PumpTest.live(() -> home.enableOperation);
        tab(home, SmartPlugStatusFragment.class).getView().findViewById(R.id.cvLimitSet).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        PlugLimitSettingsActivity limits = Robolectric.buildActivity(PlugLimitSettingsActivity.class, open).setup().get();
        limits.findViewById(R.id.ivCurrentLimit).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        // The limit picker lists labels, and picking "10 A" reaches the plug as 10000 under VG301.
        pick(picker.findViewById(R.id.rvList), "10 A");
        picker.findViewById(R.id.btnOk).performClick();
        PumpTest.live(() -> "10000".equals(devices.device(SERIAL).value("VG301")));
    }

    @Test
    public void repeatLoopTimerIsSavedOnThePlug() throws Exception {
        MainActivity main = configuredPlug();
        SmartPlugHomeFragment home = openHomeOverMqtt(main);
        PumpTest.live(() -> home.enableOperation);
        tab(home, SmartPlugStatusFragment.class).getView().findViewById(R.id.cvLoopTimer).performClick();
        android.app.Dialog method = ShadowDialog.getLatestDialog();
        // The loop timer card first asks for a method, and choosing repeat then OK opens the loop
        // timer screen.
        pick(method.findViewById(R.id.rvList), main.getString(R.string.repeat));
        method.findViewById(R.id.btn_ok).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlugLoopTimerActivity.class.getName(), open.getComponent().getClassName());
        PlugLoopTimerActivity timer = Robolectric.buildActivity(PlugLoopTimerActivity.class, open).setup().get();
        timer.findViewById(R.id.tvRepeatTime).performClick();
        android.app.Dialog time = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) time.findViewById(R.id.npStart)).setValue(2);
        // The start picker is set to 2 before OK and Save, and Save finishes the screen at once,
        // before the plug answers.
        time.findViewById(R.id.btn_ok).performClick();
        timer.findViewById(R.id.btnSave).performClick();
        assertTrue(timer.isFinishing());
        // The plug's VG303 must read "1" and its VG302 must begin with "11" after the save.
        PumpTest.live(() -> "1".equals(devices.device(SERIAL).value("VG303"))
                && devices.device(SERIAL).value("VG302").startsWith("11"));
    }

    @Test
    public void scheduleAddedForEveryDayIsStoredOnThePlug() throws Exception {
        MainActivity main = configuredPlug();
        SmartPlugHomeFragment home = openHomeOverMqtt(main);
        PumpTest.live(() -> home.enableOperation);
        PlugScheduleListActivity list = scheduleList(main, home);
        list.findViewById(R.id.btn_add_schedule).performClick();
        PlugAddEditScheduleDialog add = scheduleDialog(list);
        android.widget.CheckBox all = add.getDialog().findViewById(R.id.cbAllDay);
        // The all-day box is pressed as well as checked before Done is clicked.
        all.setPressed(true);
        all.setChecked(true);
        add.getDialog().findViewById(R.id.btnDone).performClick();
        // The stored schedule needs a non-empty VG004, and a VG030 starting with "011111111".
        PumpTest.live(() -> !devices.device(SERIAL).value("VG004").isEmpty()
                && devices.device(SERIAL).value("VG030").startsWith("011111111"));
    }

    @Test
    public void scheduleStoredOffTheQuarterHourIsEditedAndStoredOnThePlug() throws Exception {
        MainActivity main = configuredPlug();
        SmartPlugHomeFragment home = openHomeOverMqtt(main);
        devices.device(SERIAL).answer("VG004:0109101330001000");   // 9:10 to 13:30
        devices.device(SERIAL).answer("VG030:0111111111");
        // The wait also covers the stored schedule reaching subscriberResponse, so the list is
        // built from it and has a row to edit.
        PumpTest.live(() -> home.enableOperation
                && BaseFragment.subscriberResponse.getVG029().getVG004().startsWith("0109101330"));
        PlugScheduleListActivity list = scheduleList(main, home);
        // Row 0 of the schedule list is the stored schedule, and its edit icon opens the same
        // dialog the add button uses.
        AccountTest.row(list.findViewById(R.id.rvListScheduler), 0).findViewById(R.id.ivEdit).performClick();
        PlugAddEditScheduleDialog edit = scheduleDialog(list);
        // Done is clicked with nothing changed, so any difference on the plug comes from how the
        // dialog showed the stored times.
        edit.getDialog().findViewById(R.id.btnDone).performClick();
        // The picker offers quarter hours only: the start is shown and kept at 9:00.
        PumpTest.live(() -> devices.device(SERIAL).value("VG004").startsWith("0109001330"));
    }

    /** The schedule list that the status tab's schedule card opens. */
    private static PlugScheduleListActivity scheduleList(MainActivity main, SmartPlugHomeFragment home) {
        // The schedule card on the status tab starts the list from the main activity, and the list
        // is then built from that intent.
        tab(home, SmartPlugStatusFragment.class).getView().findViewById(R.id.cvSchedule).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlugScheduleListActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(PlugScheduleListActivity.class, open).setup().get();
    }

    /** The add/edit schedule dialog that the list shows. */
    private static PlugAddEditScheduleDialog scheduleDialog(PlugScheduleListActivity list) {
        // The dialog fragment is shown through a transaction, and idling lets it commit before the
        // fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        PlugAddEditScheduleDialog dialog = null;
        // The last matching fragment is kept, and assertNotNull fails the test if the list showed
        // no such dialog.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlugAddEditScheduleDialog) {
                dialog = (PlugAddEditScheduleDialog) f;
            }
        }
        assertNotNull(dialog);
        return dialog;
    }

    /** The connection choice the plug's home asks for on opening. */
    static android.app.Dialog modes() {
        android.app.Dialog modes = null;
        // All dialogs shown so far are scanned and the last ModeSelectionDialog is kept; null
        // comes back if none was shown.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof com.lorriro.ui.inverter.ModeSelectionDialog) {
                modes = d;
            }
        }
        return modes;
    }

    @Test
    public void homeOverBleReadsTheStatusAndSwitchesThePlugOn() {
        MainActivity main = configuredPlug();
        BleDevice plug = ble;
        // The stub plug advertises before the home opens so that BLE mode can find it, and the
        // finally block stops it even when a check fails.
        plug.startAdvertising();
        try {
            SmartPlugHomeFragment home = openHome(main);
            // Here the mode dialog's Bluetooth choice is taken instead of Wi-Fi, so no broker or
            // MQTT devices are started.
            modes().findViewById(R.id.bluetooth).performClick();
            runUntil(() -> home.enableOperation);
            tab(home, SmartPlugStatusFragment.class).getView().findViewById(R.id.ivOnOff).performClick();
            confirm();
            // The switch is read from the BLE stub's own state, not from the MQTT devices.
            runUntil(() -> "1".equals(plug.state.value("VG094")));
        } finally {
            plug.stop();
        }
    }

    @Test
    public void buttonInfoExplainsEachButtonUnderItsHeading() throws Exception {
        MainActivity main = configuredPlug();
        SmartPlugHomeFragment home = openHomeOverMqtt(main);
        PumpTest.live(() -> home.enableOperation);
        tab(home, SmartPlugStatusFragment.class).getView().findViewById(R.id.ivButtonInfo).performClick();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rvInfo);
        // A RecyclerView creates its row views only during layout, so it is measured and laid out
        // at a fixed size before getChildAt is used.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        // Ten rows alternate between headings and explanations, with the energy heading first and
        // its text in row 1.
        assertEquals(10, rows.getAdapter().getItemCount());
        android.widget.TextView heading = rows.getChildAt(0).findViewById(R.id.buttonInfoText);
        android.widget.TextView text = rows.getChildAt(1).findViewById(R.id.buttonInfoText);
        assertEquals(main.getString(R.string.energy), heading.getText().toString());
        assertEquals(main.getString(R.string.energy_info), text.getText().toString());
        // Headings stand out in the primary colour.
        assertEquals(main.getColor(R.color.colorPrimary), heading.getCurrentTextColor());
        // Explanation text uses the dark grey colour, set apart from the headings.
        assertEquals(main.getColor(R.color.colorGreyDark), text.getCurrentTextColor());
    }

    @Test
    public void plugSettingsSaveVibrationOnTheServerAndOfferReconfiguration() {
        MainActivity main = configuredPlug();
        android.content.SharedPreferences prefs = main.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        // The settings screen is reached without opening the home, so the selected-product
        // preferences are written here directly.
        prefs.edit().putString("selectedProductCode", "PLG").putString("selectedProductSN", SERIAL).commit();
        main.updateMenu("PLG", "Desk plug", SERIAL, false);
        main.setSelectedMenu(R.id.nav_plug_settings, false);
        shadowOf(Looper.getMainLooper()).idle();
        PlugSettingsFragment settings = (PlugSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The starting value is read first, and the wait ends once the server-side save has
        // flipped the stored flag.
        boolean was = prefs.getBoolean("vibration_status", false);
        settings.findPreference("vibrate").performClick();
        idleUntil(() -> prefs.getBoolean("vibration_status", was) != was);

        androidx.preference.Preference reconfigure = settings.findPreference("reConfigure");
        // Reconfiguration is offered on a configured plug, and choosing it reopens the BLE config
        // screen.
        assertTrue(reconfigure.isVisible());
        shadowOf(main).clearNextStartedActivities();
        reconfigure.performClick();
        assertEquals(PlugBluetoothConfigInfoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A change the server takes after the screen has gone is stored all the same.
        settings.findPreference("vibrate").performClick();
        // The fragment is removed with commitNow right after the second click, so the reply
        // arrives after the screen is gone; the wait then checks that the flag still flips back to
        // its starting value.
        main.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        idleUntil(() -> prefs.getBoolean("vibration_status", !was) == was);
    }
}
