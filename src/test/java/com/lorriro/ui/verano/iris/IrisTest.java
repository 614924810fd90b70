/*
 * Drives the Iris and Pebble water heater screens under Robolectric against a TCP device, an MQTT
 * device on a local broker and the server stubs, and asserts on what reaches those devices, the
 * servers, the database and the screens. Before each test a TCP device for the Iris serial is
 * started; after each one it is closed, along with the home fragment's static MQTT helper and,
 * when a test started them, the MQTT device and broker. Helpers build on HeaterTestSupport and on
 * one another: started and alertSaying poll while started services run, and homeOverMqtt,
 * scheduleList, scheduleForm and scheduleFormWithTimes each take the previous screen one step
 * further. A test can set beforeHome to act after the heater is added but before its home opens.
 */
package com.lorriro.ui.verano.iris;

import static com.lorriro.ui.verano.HeaterTestSupport.addHeater;
import static com.lorriro.ui.verano.HeaterTestSupport.idleWithServices;
import static com.lorriro.ui.verano.HeaterTestSupport.joinWifiNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.stubs.device.MqttDevice;
import com.lorriro.stubs.device.TcpDevice;
import com.lorriro.stubs.device.VgDevice;
import com.lorriro.stubs.mqtt.Broker;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.UserSettingsFragment;
import com.lorriro.ui.verano.BaseFragment;
import com.lorriro.ui.verano.InternetSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

public class IrisTest extends AppTestBase {

    /**
     * The Iris tests add, configure and look up the heater by this serial; the TCP device below is
     * built for the same serial and takes its keys from StubServers.deviceKeys.
     */
    static final String SERIAL = "MC3020000001";
    static final String MODEL = "IRIS-SMART-15L";
    /**
     * Started fresh in startHeater before every test; one error test closes it early so the heater
     * no longer answers on its access point.
     */
    private TcpDevice device;
    /**
     * Set only by homeOverMqtt; it stays null in tests that never open the home over the internet,
     * which tells stopHeater whether the broker needs stopping.
     */
    private MqttDevice mqtt;

    @Before
    public void startHeater() throws Exception {
        device = TcpDevice.start(new VgDevice("smartewh", MODEL, SERIAL, StubServers::deviceKeys));
    }

    @After
    public void stopHeater() {
        // Null only when TcpDevice.start threw in startHeater, leaving nothing to close.
        if (device != null) {
            device.close();
        }
        // The app's MQTT client and the broker end with the test, so no later test hears them.
        if (IrisHomeFragment.mqttHelper != null) {
            IrisHomeFragment.mqttHelper.destroy();
            // homeOverMqtt clears this field too before opening a home, so each test starts with
            // no client left from an earlier one.
            IrisHomeFragment.mqttHelper = null;
        }
        if (mqtt != null) {
            // The broker is stopped only together with the MQTT device, because homeOverMqtt
            // starts the two together.
            mqtt.close();
            Broker.stop();
        }
    }

    /** A touch on the view: its touch listener acts on each event. */
    static void press(View view) {
        // Down time and event time are both the current uptime, at position (1, 1); only
        // ACTION_DOWN is sent, with no up event after it.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** A tap a moment after the last one (the screens drop taps within a second of each other). */
    static void tap(View view) {
        // Advancing the main looper clock by 1100 ms puts this click past the one-second window
        // since any earlier tap, and runs whatever was posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        // Runs what the click posted to the main looper, so the caller sees its result straight
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity of the given class the app started (the others started before it are passed over). */
    static Intent started(Class<?> type) {
        // A one-slot array lets the lambda hand its match out, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        idleWithServices(() -> {
            // Each poll drains the started-activity queue; intents of other classes are consumed
            // here, so a later call cannot find an activity this one passed over.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Intents without a component, such as implicit ones, are skipped rather than
                // compared.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Holds the matching intent once the wait has ended.
        return found[0];
    }

    /**
     * Waits until the latest dialog is a showing AlertDialog whose message view shows the given
     * string resource, then returns it so the test can press its buttons; an older alert with the
     * same text that a newer dialog covers does not count.
     */
    static AlertDialog alertSaying(int message) {
        // Resolved once before waiting, so every poll compares against the same text.
        String text = RuntimeEnvironment.getApplication().getString(message);
        idleWithServices(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && text.equals(String.valueOf(((android.widget.TextView) d.findViewById(android.R.id.message)).getText()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Looks up the product record the server stubs hold for the serial, as a map of its fields;
     * the test fails when no product with that serial_number was registered.
     */
    static Map<String, Object> serverProduct(String serial) {
        for (Map<String, Object> p : StubServers.products()) {
            if (serial.equals(p.get("serial_number"))) {
                return p;
            }
        }
        throw new AssertionError("no product " + serial);
    }

    /** A JSON request to the stand-in servers, with the headers the app sends. */
    static void post(String url, String accessToken, String deviceToken, String json) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Access-Token", accessToken);
        c.setRequestProperty("Device-Token", deviceToken);
        // try-with-resources closes the body stream once the JSON is written, before the response
        // is read.
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for the reply; any status but 200
        // fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /** Added through the app: the Iris's configure screen. */
    static IrisConfigureActivity addIris(MainActivity main) {
        // A null password takes addHeater's QR-scan path with nickname Bath; Robolectric does not
        // launch the next activity, so the configure screen is built from the intent the submit
        // started.
        addHeater(main, MODEL, SERIAL, "Bath", null);
        return Robolectric.buildActivity(IrisConfigureActivity.class, started(IrisConfigureActivity.class)).setup().get();
    }

    /** Selects the Iris as the product list's row does and opens the drawer item. */
    static void open(MainActivity main, int menuItem) {
        // Writes the same selected-product keys the product list's row writes, so the screen
        // opened next reads the Iris as the chosen product.
        main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit().putString("selectedProductCode", "VR1")
                .putString("selectedModelName", MODEL).putString("selectedProductName", "Bath")
                .putString("selectedProductSN", SERIAL).commit();
        // Given the same code, name and serial as the preferences above; the drawer item is chosen
        // next, and idling lets the container's fragment transaction complete.
        main.updateMenu("VR1", "Bath", SERIAL, false);
        main.setSelectedMenu(menuItem, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached child fragment of the given type, so it only finds pager pages
     * that already exist; the test fails when none is attached.
     */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A setup action allowed to throw, unlike Runnable, so beforeHome can make a network request.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs in homeOverMqtt after the heater is added and before its home opens; it does nothing
     * unless a test replaces it, as the geofence test does.
     */
    private Step beforeHome = () -> { };

    /** The Iris added through the app, its home opened over the internet until its first status arrives. */
    IrisHomeFragment homeOverMqtt(MainActivity main) throws Exception {
        // Joined before adding, so when the home starts the phone is on a 2.4 GHz home network
        // with location permissions granted and location on.
        joinWifiNetwork("HomeNet", "aa:bb:cc:dd:ee:ff");
        addHeater(main, MODEL, SERIAL, "Bath", null);
        // By now the heater and its device token are in the local database, which a step posting
        // to the servers needs.
        beforeHome.run();
        // a phone without a SIM card: the cloud is reached over the home Wi-Fi
        shadowOf((android.telephony.TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
        // The broker must be running before the MQTT device connects to it, and both before the
        // home opens its connection.
        Broker.start();
        mqtt = MqttDevice.start();
        // Both statics outlive earlier tests; clearing subscriberResponse means the wait below
        // only ends on a status stored after this point, and clearing mqttHelper leaves no client
        // from an earlier test in place.
        BaseFragment.subscriberResponse = null;
        IrisHomeFragment.mqttHelper = null;
        open(main, R.id.nave_verano_home);
        // Fetched right after the drawer swap; the connection-mode dialog it shows is handled
        // below.
        IrisHomeFragment home = (IrisHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The user has allowed exact alarms, which the Wi-Fi choice asks for.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The home asks how to reach the heater with an IrisModeSelectionDialog; started services
        // run while this polls for it to show.
        idleWithServices(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof IrisModeSelectionDialog && d.isShowing()));
        // The Wi-Fi view of the first showing mode dialog is clicked, the choice that leads this
        // test's home to the cloud.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof IrisModeSelectionDialog && d.isShowing())
                .findFirst().get().findViewById(R.id.wifi).performClick();
        // Ready once the MQTT device for the serial exists and a status whose VG029 block carries
        // this serial in VG003 sits in BaseFragment.subscriberResponse.
        idleWithServices(() -> mqtt.device(SERIAL) != null && BaseFragment.subscriberResponse != null
                && BaseFragment.subscriberResponse.getVG029() != null
                && SERIAL.equals(BaseFragment.subscriberResponse.getVG029().getVG003()));
        return home;
    }

    /** The schedule list, opened from the settings tab over the internet. */
    IrisScheduleListActivity scheduleList(MainActivity main) throws Exception {
        IrisHomeFragment home = homeOverMqtt(main);
        ((ViewPager) home.requireView().findViewById(R.id.pager)).setCurrentItem(1);
        // Lets the pager attach the settings page, which child then finds among the home's child
        // fragments.
        shadowOf(Looper.getMainLooper()).idle();
        // The scheduler tile starts IrisScheduleListActivity, built next from the intent it
        // started.
        child(home, IrisSettingsFragment.class).requireView().findViewById(R.id.ivScheduler).performClick();
        IrisScheduleListActivity list = Robolectric.buildActivity(IrisScheduleListActivity.class,
                started(IrisScheduleListActivity.class)).setup().get();
        // the list shows once the heater's next status has come in
        idleWithServices(() -> !main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).getString("subscriber_data", "").isEmpty());
        return list;
    }

    /** The add-schedule dialog, opened from the schedule list of the settings tab over the internet. */
    IrisAddScheduleDialog scheduleForm(MainActivity main) throws Exception {
        IrisScheduleListActivity list = scheduleList(main);
        // tap waits out the one-second guard first, since the scheduler tile was clicked just
        // before.
        tap(list.findViewById(R.id.btn_add_schedule));
        // The add button shows the form as a dialog fragment under the tag AddSchedule.
        return (IrisAddScheduleDialog) list.getSupportFragmentManager().findFragmentByTag("AddSchedule");
    }

    /** The add-schedule form, its start and end times picked as the pickers offer them. */
    View scheduleFormWithTimes(MainActivity main) throws Exception {
        View form = scheduleForm(main).requireView();
        // Start first, then end; each field opens a time picker that is accepted with the time it
        // opens on, so the saved times are whatever the pickers preset.
        for (int field : new int[]{R.id.tvStart, R.id.tvEnd}) {
            tap(form.findViewById(field));
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the picker's callback, so the field holds its time before the next picker
            // opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return form;
    }

    @Test
    public void smartConfigHandsTheHomeWifiToTheIrisAndRegistersItsAccessPoint() {
        MainActivity main = startLoggedIn();
        // Joined before the configure screen opens; the Wi-Fi screen later fills its SSID field
        // from this network.
        joinWifiNetwork("HomeNet", "aa:bb:cc:dd:ee:ff");
        IrisConfigureActivity configure = addIris(main);
        // The configure button acts on a touch event rather than a click, hence press.
        press(configure.findViewById(R.id.btnConfigure));
        Intent toWifi = started(InternetSettingsActivity.class);
        // The Wi-Fi screen is marked as reached through SmartConfig; the access-point path below
        // marks it FROM_CONFIG instead.
        assertEquals("FROM_SMART_CONFIG", toWifi.getStringExtra("FROM_CONFIG"));

        InternetSettingsActivity wifi = Robolectric.buildActivity(InternetSettingsActivity.class, toWifi).setup().get();
        // The SSID field is filled from the joined network, possibly only after started services
        // reply, so the test waits for it rather than checking once.
        idleWithServices(() -> "HomeNet".equals(((EditText) wifi.findViewById(R.id.ssid)).getText().toString()));
        ((EditText) wifi.findViewById(R.id.password)).setText("homepass");
        press(wifi.findViewById(R.id.set));
        // The success alert has to be confirmed before the registration screen is started.
        alertSaying(R.string.info_product_configured).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent crm = started(CRMRegisterActivity.class);
        // After SmartConfig the registration intent carries the access point name without C_,
        // while the access-point test's intent keeps the C_ of the network the phone joined.
        assertEquals("VG_EWH_WF_2_0002", crm.getStringExtra("ap_name"));
        // VG136 on the TCP device must equal the SSID typed on the Wi-Fi screen.
        assertEquals("HomeNet", device.module().value("VG136"));
        assertEquals("VG_EWH_WF_2_0002", serverProduct(SERIAL).get("ap_name"));

        // Registering it keeps that name, which has no "C_", on the heater.
        shadowOf((android.telephony.TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
        // With the SIM state set absent just above, the built registration screen is used only to
        // press submit.
        Robolectric.buildActivity(CRMRegisterActivity.class, crm).setup().get().findViewById(R.id.submit).performClick();
        alertSaying(R.string.info_product_configured).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Read back from the local database: registering has to keep the name exactly as the
        // intent carried it.
        assertEquals("VG_EWH_WF_2_0002", new com.lorriro.action.VeranoActions(new com.lorriro.helper.DatabaseHelper(main)).getVerano(SERIAL).getApName());
    }

    @Test
    public void throughItsAccessPointTheIrisIsGivenTheHomeWifi() {
        MainActivity main = startLoggedIn();
        // The phone sits on the heater's own access point, whose name carries C_, so configuring
        // goes over that link rather than through SmartConfig.
        joinWifiNetwork("VG_EWH_WF_2_C_0002", "24:0a:c4:00:00:02");
        IrisConfigureActivity configure = addIris(main);
        // The week field opens a list dialog; item 1, the second entry, is picked by position, so
        // reordering that list changes what this test chooses.
        configure.findViewById(R.id.tvWeek).performClick();
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        modes.getListView().performItemClick(null, 1, 1);
        // The first touch asks for location, the next one starts.
        press(configure.findViewById(R.id.btnConfigure));
        press(configure.findViewById(R.id.btnConfigure));
        Intent toWifi = started(InternetSettingsActivity.class);
        // Unlike SmartConfig, this path marks the Wi-Fi screen FROM_CONFIG.
        assertEquals("FROM_CONFIG", toWifi.getStringExtra("FROM_CONFIG"));

        InternetSettingsActivity wifi = Robolectric.buildActivity(InternetSettingsActivity.class, toWifi).setup().get();
        ((EditText) wifi.findViewById(R.id.ssid)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.password)).setText("homepass");
        // Here the SSID is typed by hand, since the network the phone is on is the heater's and
        // not the home's.
        press(wifi.findViewById(R.id.set));
        Intent crm = started(CRMRegisterActivity.class);
        // The registration intent keeps the C_ name of the joined network; only the server record
        // checked at the end loses it.
        assertEquals("VG_EWH_WF_2_C_0002", crm.getStringExtra("ap_name"));
        assertEquals("HomeNet", device.module().value("VG136"));

        // Back on the home Wi-Fi, registering the configured heater ends in the Iris tutorial.
        joinWifiNetwork("HomeNet", "aa:bb:cc:dd:ee:ff");
        shadowOf((android.telephony.TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
        CRMRegisterActivity register = Robolectric.buildActivity(CRMRegisterActivity.class, crm).setup().get();
        register.findViewById(R.id.submit).performClick();
        alertSaying(R.string.info_product_configured).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tutorial is built from the intent started after the alert and must be the Iris one:
        // its page count has to match the length of the Iris heading array.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started(TutorialActivity.class)).setup().get();
        assertEquals(main.getResources().getStringArray(R.array.tutorial_iris_heading).length,
                ((ViewPager) tutorial.findViewById(R.id.viewPager)).getAdapter().getCount());
        tutorial.findViewById(R.id.skip).performClick();
        // Skip has to finish the tutorial.
        assertTrue(tutorial.isFinishing());
        // The server record ends up with the name without C_, although the phone joined the C_
        // network.
        assertEquals("VG_EWH_WF_2_0002", serverProduct(SERIAL).get("ap_name"));
    }

    @Test
    public void homeOverMqttShowsTheStatusSwitchesTheHeaterOnAndDrawsItsTrends() throws Exception {
        MainActivity main = startLoggedIn();
        IrisHomeFragment home = homeOverMqtt(main);
        IrisStatusFragment status = child(home, IrisStatusFragment.class);
        // The sixth character of VG007 on the MQTT device starts as 0; switching on must turn it
        // into 1.
        assertEquals('0', mqtt.device(SERIAL).value("VG007").charAt(5));
        // tap waits out the one-second guard after the mode choice before clicking the on tile.
        tap(status.requireView().findViewById(R.id.ivStOn));
        // The on tile asks first; nothing is published until the positive button is pressed.
        alertSaying(R.string.turn_on_heater).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleWithServices(() -> mqtt.device(SERIAL).value("VG007").charAt(5) == '1');

        // The trends tab draws the next status the heater reports.
        ((ViewPager) home.requireView().findViewById(R.id.pager)).setCurrentItem(2);
        // The third page of the home pager, chosen just above.
        IrisTrendsFragment trends = child(home, IrisTrendsFragment.class);
        com.github.mikephil.charting.charts.BarChart usage = trends.requireView().findViewById(R.id.barChart);
        // Done once the chart holds seven entries, drawn from a status reported after the switch.
        idleWithServices(() -> usage.getData() != null && usage.getData().getEntryCount() == 7);
    }

    @Test
    public void aScheduleAddedFromTheSettingsTabReachesTheHeater() throws Exception {
        View form = scheduleFormWithTimes(startLoggedIn());
        // At least one day has to be ticked; the no-day test shows the form refusing otherwise.
        form.findViewById(R.id.cbMon).performClick();
        tap(form.findViewById(R.id.btn_add_schedule));
        Dialog asked = ShadowDialog.getLatestDialog();
        // The confirmation appears only in some heater states, so it is pressed only when the
        // latest dialog is a showing alert with a positive button.
        if (asked instanceof AlertDialog && asked.isShowing() && ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            // the heater is warmer than the schedule's temperature: the app asks before saving
            ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Done once VG004 on the MQTT device holds the new schedule's times and VG030 is no longer
        // empty.
        idleWithServices(() -> mqtt.device(SERIAL).value("VG004").contains("09002100")
                && mqtt.device(SERIAL).value("VG030").length() > 0);
    }

    @Test
    public void userSettingsOfTheIrisSaveTheNotificationChoice() {
        MainActivity main = startLoggedIn();
        addHeater(main, MODEL, SERIAL, "Bath", null);
        // For this VR1 product the settings drawer item opens UserSettingsFragment, as asserted
        // next.
        open(main, R.id.nav_verano_settings);
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment's string is the failure message, naming whatever opened instead.
        assertTrue(String.valueOf(settings), settings instanceof UserSettingsFragment);
        settings.requireView().findViewById(R.id.scNotifications).performClick();
        // A missing key reads as false, so the wait ends only once the switch has stored true.
        idleWithServices(() -> main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).getBoolean("notification_status", false));
    }

    @Test
    public void smartConfigRunAgainFromTheSettingsReconfiguresTheIris() {
        MainActivity main = startLoggedIn();
        // A network no other test joins, so the final VG136 check proves the SSID came from this
        // run.
        joinWifiNetwork("NewHomeNet", "aa:bb:cc:dd:ee:01");
        addHeater(main, MODEL, SERIAL, "Bath", null);
        open(main, R.id.nav_verano_settings);
        // The reconfigure row on the settings screen starts IrisSmartConfigActivity, built next
        // from that intent.
        main.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.clReconfigure).performClick();
        IrisSmartConfigActivity again = Robolectric.buildActivity(IrisSmartConfigActivity.class,
                started(IrisSmartConfigActivity.class)).setup().get();
        // the instructions cover the screen until tapped away
        again.findViewById(R.id.clTransparent).performClick();
        // Like the first configure screen, this button acts on a touch event.
        press(again.findViewById(R.id.btnConfigure));
        Intent toWifi = started(InternetSettingsActivity.class);
        InternetSettingsActivity wifi = Robolectric.buildActivity(InternetSettingsActivity.class, toWifi).setup().get();
        idleWithServices(() -> "NewHomeNet".equals(((EditText) wifi.findViewById(R.id.ssid)).getText().toString()));
        ((EditText) wifi.findViewById(R.id.password)).setText("newpass");
        press(wifi.findViewById(R.id.set));
        // Reconfiguring ends on its own message, not the first-setup one.
        alertSaying(R.string.product_reconfigured).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts MainActivity and leaves its static FROM_IRIS_RECONFIGURE_SETTINGS flag
        // set.
        started(MainActivity.class);
        assertTrue(MainActivity.FROM_IRIS_RECONFIGURE_SETTINGS);
        assertEquals("NewHomeNet", device.module().value("VG136"));
    }

    @Test
    public void aPebbleIsConfiguredOverBleWithTheHomeWifi() {
        MainActivity main = startLoggedIn();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // BLE scanning needs both location permissions and the Bluetooth scan and connect
        // permissions, with the adapter on and the LE feature present.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The service is created directly and its binder is handed out for bindService calls to
        // its component, since Robolectric binds no services by itself.
        com.lorriro.ui.pump.PumpBLService service = Robolectric.setupService(com.lorriro.ui.pump.PumpBLService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.lorriro.ui.pump.PumpBLService.class), service.onBind(null));
        // The Pebble's BLE device; it appears in scans only once advertise is called below.
        BleDevice pebble = BleDevice.add("VG_EWH_BT_WF_01", "24:0A:C4:00:00:61", null);

        // A null password takes the scan path; the app then starts the Pebble's configure info
        // screen.
        addHeater(main, "PEBBLE-SMART-25L", "MC3030000001", "Kitchen", null);
        com.lorriro.ui.verano.ConfigInfoPebbleActivity info = Robolectric.buildActivity(com.lorriro.ui.verano.ConfigInfoPebbleActivity.class,
                started(com.lorriro.ui.verano.ConfigInfoPebbleActivity.class)).setup().get();
        ((EditText) info.findViewById(R.id.ssid)).setText("HomeNet");
        ((EditText) info.findViewById(R.id.password)).setText("homepass");
        info.findViewById(R.id.configure).performClick();
        com.lorriro.ui.pump.ConfigureActivity configure = Robolectric.buildActivity(com.lorriro.ui.pump.ConfigureActivity.class,
                started(com.lorriro.ui.pump.ConfigureActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pebble.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView devices = configure.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so the RecyclerView has child rows; without it
        // getChildAt(0) returns null.
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 1000);
        // Clicking the first device found configures it and leads to registration.
        devices.getChildAt(0).performClick();
        started(CRMRegisterActivity.class);
        // The BLE device's state must then hold the Pebble's serial and the typed SSID.
        assertEquals("MC3030000001", pebble.state.serial());
        assertEquals("HomeNet", pebble.state.value("SSID"));
    }

    @Test
    public void aPebbleSetUpForAnOpenNetworkIsNotHandedThePasswordTypedBefore() {
        MainActivity main = startLoggedIn();
        addHeater(main, "PEBBLE-SMART-25L", "MC3030000001", "Kitchen", null);
        com.lorriro.ui.verano.ConfigInfoPebbleActivity info = Robolectric.buildActivity(com.lorriro.ui.verano.ConfigInfoPebbleActivity.class,
                started(com.lorriro.ui.verano.ConfigInfoPebbleActivity.class)).setup().get();
        ((EditText) info.findViewById(R.id.ssid)).setText("CafeNet");
        ((EditText) info.findViewById(R.id.password)).setText("homepass");
        // The user then sees the network is open and picks "Not secured".
        ((android.widget.Spinner) info.findViewById(R.id.securityMode)).setSelection(1);
        // Configure starts ConfigureActivity; its intent must carry the SSID and no ssid_password
        // extra at all, not even an empty one.
        info.findViewById(R.id.configure).performClick();
        Intent configure = started(com.lorriro.ui.pump.ConfigureActivity.class);
        assertEquals("CafeNet", configure.getStringExtra("ssid_name"));
        assertTrue(!configure.hasExtra("ssid_password"));
    }

    @Test
    public void theIrisGeofenceSwitchesTheHeaterOffWhenTheUserLeavesHome() throws Exception {
        MainActivity main = startLoggedIn();
        // The heater's home, as the map screen saved it (fence still off).
        beforeHome = () -> {
            // Runs inside homeOverMqtt after the add, when the access token, user id and the
            // heater's device token are in the database.
            com.lorriro.action.UserPreferenceActions user = new com.lorriro.action.UserPreferenceActions(new com.lorriro.helper.DatabaseHelper(main));
            // Sends the access token and device token as headers, as post does; any reply but 200
            // fails the test.
            post("https://heater-cloud.example/mobileapps/verano/index.php?submitRadiusSettings", user.getKeyValue("access_token"),
                    new com.lorriro.action.VeranoActions(new com.lorriro.helper.DatabaseHelper(main)).getVerano(SERIAL).getDeviceToken(),
                    "{\"user_id\":\"" + user.getKeyValue("user_id") + "\",\"radius\":\"100\",\"latitude\":\"12.9716\",\"longitude\":\"77.5946\",\"status\":\"0\"}");
        };
        IrisHomeFragment home = homeOverMqtt(main);
        ((ViewPager) home.requireView().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The geo tile takes both gestures here: a long press opens the map screen, a later tap
        // switches the fence.
        View geo = child(home, IrisSettingsFragment.class).requireView().findViewById(R.id.ivGeo);
        // A long press opens the map screen for the heater's home and radius.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        geo.performLongClick();
        Intent map = started(com.lorriro.ui.stabilizer.home.GeoFencingActivity.class);
        // The map intent carries the Iris type extra.
        assertTrue(map.hasExtra(com.lorriro.product.verano.VeranoConstants.TYPE_IRIS));
        // Home and radius as the map screen leaves them.
        main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit().putString("selectedLatitude", "12.9716")
                .putString("selectedLongitude", "77.5946").putString("selectedRadius", "100").commit();

        // A tap switches the fence on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((android.os.PowerManager) main.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(main.getPackageName(), true);
        tap(geo);
        // The fence is saved as on, then registered with the heater's intent.
        Intent registered = new Intent(main, com.lorriro.GeoFenceBroadcastReceiver.class);
        // FLAG_NO_CREATE makes getBroadcast only look up an existing PendingIntent and return null
        // when none matches.
        int lookUp = android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE;
        // The fence is registered once a broadcast PendingIntent with request code 2607 for
        // GeoFenceBroadcastReceiver exists.
        idleWithServices(() -> android.app.PendingIntent.getBroadcast(main, 2607, registered, lookUp) != null);
        // By then the server's geofence record has status 1, where the earlier post had stored 0.
        assertEquals("1", ((Map<?, ?>) serverProduct(SERIAL).get("geofence")).get("status"));
        android.app.PendingIntent fence = android.app.PendingIntent.getBroadcast(main, 2607, registered, lookUp);

        // Play services reports leaving the fence, 2 km from home.
        android.location.Location at = new android.location.Location("fused");
        at.setLatitude(12.99);
        at.setLongitude(77.5946);
        // A single exit geofence centred on the saved home with a radius of 100.
        com.google.android.gms.location.Geofence left = new com.google.android.gms.location.Geofence.Builder()
                .setRequestId("iris_geo_fence_id").setCircularRegion(12.9716, 77.5946, 100)
                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                .setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // The fence is written to a Parcel and its marshalled bytes go into the list extra; the
        // parcel is recycled once the bytes are taken.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        ((android.os.Parcelable) left).writeToParcel(parcel, 0);
        java.util.ArrayList<byte[]> fences = new java.util.ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The receiver is called directly with the registered intent plus the transition, fence
        // list and triggering location extras.
        new com.lorriro.GeoFenceBroadcastReceiver().onReceive(main, new Intent(shadowOf(fence).getSavedIntent())
                .putExtra("com.google.android.location.intent.extra.transition", com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at));
        // Leaving the fence must publish 120 as VG253 to the heater over MQTT.
        idleWithServices(() -> "120".equals(mqtt.device(SERIAL).value("VG253")));
    }

    @Test
    public void homeOverTheHeatersAccessPointReadsTheStatusAndSwitchesItOn() {
        MainActivity main = startLoggedIn();
        addHeater(main, MODEL, SERIAL, "Bath", null);
        // configured earlier: the heater's access point is known, and the phone has joined it
        main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit().putString("preference_ap_name", "VG_EWH_WF_2_0002").commit();
        joinWifiNetwork("VG_EWH_WF_2_0002", "24:0a:c4:00:00:02");
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The same access point also appears in the Wi-Fi scan results the app reads.
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = "VG_EWH_WF_2_0002";
        ap.BSSID = "24:0a:c4:00:00:02";
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(ap));
        // The app's registered network callbacks are answered below in the system's place.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) main.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared so the wait ends only on a status read in this test.
        BaseFragment.subscriberResponse = null;
        open(main, R.id.nave_verano_home);
        IrisHomeFragment home = (IrisHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        idleWithServices(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof IrisModeSelectionDialog && d.isShowing()));
        // This time the bluetooth view of the mode dialog is clicked, the choice this test expects
        // to lead to the heater's access point.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof IrisModeSelectionDialog && d.isShowing())
                .findFirst().get().findViewById(R.id.bluetooth).performClick();
        // The system reports its scan and then the access point network the app asked for.
        java.util.Set<Object> answered = new java.util.HashSet<>();
        // Each poll re-sends the scan-results broadcast and answers every newly registered
        // callback once with a network made from id 7; the set keeps a callback from getting
        // onAvailable twice.
        idleWithServices(() -> {
            main.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                if (answered.add(callback)) {
                    callback.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(7));
                }
            }
            // Done once a status naming this serial has been stored in subscriberResponse.
            return BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null
                    && SERIAL.equals(BaseFragment.subscriberResponse.getVG029().getVG003());
        });

        tap(child(home, IrisStatusFragment.class).requireView().findViewById(R.id.ivStOn));
        alertSaying(R.string.turn_on_heater).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This time switching on must reach the TCP device, not the MQTT one.
        idleWithServices(() -> device.module().value("VG007").charAt(5) == '1');
    }

    // Rules and error paths.

    @Test
    public void aHeaterThatDoesNotAnswerOnItsAccessPointEndsTheConfigurationWithTheConnectionError() {
        MainActivity main = startLoggedIn();
        joinWifiNetwork("VG_EWH_WF_2_C_0002", "24:0a:c4:00:00:02");
        IrisConfigureActivity configure = addIris(main);
        // With the TCP device closed, nothing answers on the access point.
        device.close();
        configure.findViewById(R.id.tvWeek).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        press(configure.findViewById(R.id.btnConfigure));
        press(configure.findViewById(R.id.btnConfigure));
        alertSaying(R.string.error_connection);
        // Every activity started so far is drained, and none may be the Wi-Fi screen.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(InternetSettingsActivity.class.getName()));
        }
    }

    @Test
    public void aScheduleWithoutADayIsRefusedAndNotSent() throws Exception {
        View form = scheduleFormWithTimes(startLoggedIn());
        // Times are picked but no day is ticked.
        tap(form.findViewById(R.id.btn_add_schedule));
        alertSaying(R.string.schedule_days);
        // Two more seconds of clock give any publish time to happen before VG004 is checked to be
        // still empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", mqtt.device(SERIAL).value("VG004"));
    }

    @Test
    public void aScheduleWithADayButNoTimeAsksForTheStartTime() throws Exception {
        // The form is used without picking any time.
        IrisAddScheduleDialog add = scheduleForm(startLoggedIn());
        add.requireView().findViewById(R.id.cbMon).performClick();
        tap(add.requireView().findViewById(R.id.btn_add_schedule));
        alertSaying(R.string.start_time_validation);
        // The form stays open behind the alert, so the user can still enter the start time.
        assertTrue(add.getDialog().isShowing());
    }

    @Test
    public void aGeofenceEventForAPebbleSendsNothing() {
        MainActivity main = startLoggedIn();
        addHeater(main, "PEBBLE-SMART-25L", "MC3030000001", "Kitchen", null);
        android.location.Location at = new android.location.Location("fused");
        at.setLatitude(12.99);
        at.setLongitude(77.5946);
        main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit().putString("selectedLatitude", "12.9716")
                .putString("selectedLongitude", "77.5946").putString("selectedRadius", "100").commit();
        // The helper is built directly for the Pebble's serial, and its water heater PendingIntent
        // supplies the intent the event is built on.
        com.lorriro.helper.GeoFenceHelper helper = new com.lorriro.helper.GeoFenceHelper(main, "MC3030000001", "user@mail.example", "token", "E303", "k1", "k2");
        android.app.PendingIntent fence = helper.getPendingIntent(com.lorriro.constant.Constants.ProductName.WaterHeater);
        // This exit event carries no geofence list, only the transition and the triggering
        // location.
        new com.lorriro.GeoFenceBroadcastReceiver().onReceive(main, new Intent(shadowOf(fence).getSavedIntent())
                .putExtra("com.google.android.location.intent.extra.transition", com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at));
        // Given two seconds, the receiver must neither store geoStatus nor publish anything to the
        // cloud.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).getString("geoStatus", ""));
        assertTrue(StubServers.cloudPublishes().isEmpty());
    }

    @Test
    public void aSmartConfigTapLeavesNoEarlierCountdownToFailTheSuccessfulRun() {
        MainActivity main = startLoggedIn();
        joinWifiNetwork("HomeNet", "aa:bb:cc:dd:ee:ff");
        IrisConfigureActivity configure = addIris(main);
        // A tap reaches the touch listeners as a down and an up event.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Event times of 0 are used; both the down and the up event reach the touch listener.
            configure.findViewById(R.id.btnConfigure).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        InternetSettingsActivity wifi = Robolectric.buildActivity(InternetSettingsActivity.class, started(InternetSettingsActivity.class)).setup().get();
        idleWithServices(() -> "HomeNet".equals(((EditText) wifi.findViewById(R.id.ssid)).getText().toString()));
        ((EditText) wifi.findViewById(R.id.password)).setText("homepass");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            wifi.findViewById(R.id.set).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        // The run must have succeeded before the clock is pushed forward.
        alertSaying(R.string.info_product_configured);
        // Past the 210 s countdown no timer left from the first touch event closes the socket and
        // drops the Wi-Fi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(211));
        // Every service started up to now, including those in the 211 s, is drained; none may
        // carry ACTION_CLOSE_SOCKET.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertTrue(next.getSerializableExtra("action") != com.lorriro.product.verano.VeranoAction.ACTION_CLOSE_SOCKET);
        }
    }

    @Test
    public void oneTapOnConfigureOpensTheWifiScreenOnce() {
        IrisConfigureActivity configure = addIris(startLoggedIn());
        View button = configure.findViewById(R.id.btnConfigure);
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart, the full gesture of one tap.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The first Wi-Fi screen is consumed here; the loop after it checks that no second one was
        // started.
        started(InternetSettingsActivity.class);
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(InternetSettingsActivity.class.getName()));
        }
    }

    @Test
    public void theAutoTileOfAnIrisInAutoModeSwitchesAutoModeOff() throws Exception {
        IrisHomeFragment home = homeOverMqtt(startLoggedIn());
        // The device now reports VG094 as 1, and the wait below holds until the app has seen it.
        mqtt.device(SERIAL).answer("VG094:1");
        View settings = settingsTabOnceReported(home, () -> "1".equals(BaseFragment.subscriberResponse.getVG029().getVG094()));
        // With auto mode on, the tile asks to switch it off; confirming must publish 0 for VG094.
        tap(settings.findViewById(R.id.ivAuto));
        alertSaying(R.string.auto_mode_off).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleWithServices(() -> "0".equals(mqtt.device(SERIAL).value("VG094")));
    }

    @Test
    public void anIrisAtItsEnergyLimitShowsTheIrisMessage() throws Exception {
        IrisHomeFragment home = homeOverMqtt(startLoggedIn());
        mqtt.device(SERIAL).answer("VG264:32768");   // alarm 0: the energy limit is reached
        android.widget.TextView message = home.requireView().findViewById(R.id.alertWarningDescnew);
        String iris = home.getString(R.string.err_15_des_energy);
        // idleUntil, not idleWithServices, so the app's clock stands still while the device's next
        // real-time report comes in.
        idleUntil(() -> iris.equals(message.getText().toString()));
    }

    @Test
    public void theEnergyTileAfterTheUnitPickerWasOpenedSendsAWholeLimit() throws Exception {
        IrisHomeFragment home = homeOverMqtt(startLoggedIn());
        // The current status object; the wait ends once any newer report replaces it.
        Object before = BaseFragment.subscriberResponse;
        View settings = settingsTabOnceReported(home, () -> BaseFragment.subscriberResponse != before);
        // Past the one-second tap guard before the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        settings.findViewById(R.id.ivEnergy).performLongClick();
        // The duration field opens the unit picker, which is closed with its negative button
        // before the edit is cancelled.
        tap(settings.findViewById(R.id.etDuration));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(settings.findViewById(R.id.tvCancel));
        // A plain tap after all that must still lead to a whole limit being sent.
        tap(settings.findViewById(R.id.ivEnergy));
        alertSaying(R.string.energy_limit_confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until VG192 changes from its starting value, then checks the exact value sent.
        idleWithServices(() -> !"999999000000000".equals(mqtt.device(SERIAL).value("VG192")));
        assertEquals("999999200000000", mqtt.device(SERIAL).value("VG192"));
    }

    @Test
    public void aHolidayThatStartedYesterdayIsDisabledFromItsTile() throws Exception {
        IrisHomeFragment home = homeOverMqtt(startLoggedIn());
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -1);
        // Yesterday's date as yyyyMMdd followed by 000000; adding 3 days moves day from yesterday
        // to two days after today, so for a run on the 10th the holiday spans the 9th to the 12th
        // at 235900.
        String start = String.format("%tY%<tm%<td000000", day);
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);
        // The leading 1 is what the wait below checks for before the tile is tapped; disabling
        // must then publish 0 for VG273.
        mqtt.device(SERIAL).answer("VG273:1" + start + String.format("%tY%<tm%<td235900", day));
        View settings = settingsTabOnceReported(home, () -> BaseFragment.subscriberResponse.getVG029().getvG273().startsWith("1"));
        tap(settings.findViewById(R.id.ivHolidayMode));
        alertSaying(R.string.disable_holiday).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleWithServices(() -> "0".equals(mqtt.device(SERIAL).value("VG273")));
    }

    /**
     * The settings tab of the home, once a report the condition accepts has reached it. The device
     * reports every few seconds of real time; the wait keeps the app's clock still meanwhile, so
     * that its read timeout does not pass first.
     */
    private static View settingsTabOnceReported(IrisHomeFragment home, java.util.function.BooleanSupplier reported) {
        ((ViewPager) home.requireView().findViewById(R.id.pager)).setCurrentItem(1);
        // idleUntil leaves the looper clock alone, unlike idleWithServices, which advances it 100
        // ms per poll.
        idleUntil(reported);
        shadowOf(Looper.getMainLooper()).idle();
        return child(home, IrisSettingsFragment.class).requireView();
    }

    @Test
    public void trendsOfAHeaterInstalledThreeDaysAgoAreDrawnUpToTodayOnAPhoneWithDecimalCommas() throws Exception {
        // Saved so the finally block can restore it; the German locale writes decimals with a
        // comma.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            IrisHomeFragment home = homeOverMqtt(startLoggedIn());
            // three days of readings so far
            mqtt.device(SERIAL).answer("VG197:" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
                    .format(new java.util.Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)));
            // Three daily readings written with dots, which have to be drawn as three bars under
            // the comma locale.
            mqtt.device(SERIAL).answer("VG269:1.2,0.8,1.5");
            ((ViewPager) home.requireView().findViewById(R.id.pager)).setCurrentItem(2);
            com.github.mikephil.charting.charts.BarChart usage = child(home, IrisTrendsFragment.class).requireView().findViewById(R.id.barChart);
            // the next report draws them; the app's clock stands still until it comes
            idleUntil(() -> usage.getData() != null && usage.getData().getEntryCount() == 3);
            // the newest reading stands on today's label, the last of the week's seven
            assertEquals(6f, usage.getData().getXMax(), 0f);
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void aScheduleIsSavedWhileTheHeaterHoldsFewerRepeatRecordsThanSchedules() throws Exception {
        View form = scheduleFormWithTimes(startLoggedIn());
        // The heater then reports two VG004 schedules but a single VG030 record.
        VgDevice heater = mqtt.device(SERIAL);
        heater.answer("VG004:0106000700451000");
        heater.answer("VG004:0207000800451000");
        heater.answer("VG030:0110000001");
        // Waits until the app has seen the second schedule, so the save happens against that
        // state.
        idleWithServices(() -> BaseFragment.subscriberResponse.getVG029().getVG004().contains("0207000800451000"));
        form.findViewById(R.id.cbMon).performClick();
        tap(form.findViewById(R.id.btn_add_schedule));
        Dialog asked = ShadowDialog.getLatestDialog();
        if (asked instanceof AlertDialog && asked.isShowing() && ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idleWithServices(() -> heater.value("VG004").contains("09002100"));
    }

    @Test
    public void theScheduleListStaysOpenWhenTheHeaterReportsItIsOnline() throws Exception {
        // The schedule list is the activity hosting the add-schedule form.
        IrisScheduleListActivity list = (IrisScheduleListActivity) scheduleForm(startLoggedIn()).requireActivity();
        // Counting shown dialogs before and after proves that the online message opens none.
        int shown = ShadowDialog.getShownDialogs().size();
        // The last-will topic is built from product type, model and serial.
        list.onMQTTMessageArrived("device/smartewh/" + MODEL + "/lwt/" + SERIAL,
                new org.eclipse.paho.client.mqttv3.MqttMessage("online".getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aQuickSecondTapOnAScheduleRowIsDropped() throws Exception {
        IrisScheduleListActivity list = scheduleList(startLoggedIn());
        // One schedule with its VG030 record, so the list shows a single row.
        mqtt.device(SERIAL).answer("VG004:0106000700450000");
        mqtt.device(SERIAL).answer("VG030:0110000001");
        androidx.recyclerview.widget.RecyclerView rows = list.findViewById(R.id.rvListScheduler);
        idleWithServices(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // Measured and laid out by hand so the row exists as a child view.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        View row = rows.getChildAt(0);
        android.widget.TextView status = row.findViewById(R.id.tvActiveInactive);
        // A double tap switches the schedule on once, and opens one edit form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Two clicks with no clock advance between them; the second falls inside the one-second
        // guard.
        status.performClick();
        status.performClick();
        // The status reads on after both clicks, so the second click did not switch it back.
        assertEquals(list.getString(R.string.caps_on), status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        row.findViewById(R.id.ivEdit).performClick();
        row.findViewById(R.id.ivEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one add-schedule dialog fragment may be attached after the two edit clicks.
        assertEquals(1, list.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof IrisAddScheduleDialog).count());
    }

    @Test
    public void theMainScreenSurvivesBeingRecreatedWhileTheIrisHomeIsOpen() throws Exception {
        // A controller is kept so the activity can be recreated; it starts from the logged-in
        // screen's intent.
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, startLoggedIn().getIntent()).setup();
        homeOverMqtt(screen.get());
        // as on a rotation: the tabs are restored from saved state, without newInstance
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated screen must not be finishing and must still have a fragment in its
        // container.
        assertTrue(!screen.get().isFinishing() && screen.get().getSupportFragmentManager().findFragmentById(R.id.container) != null);
    }

    @Test
    public void thePebbleTutorialOpensOnThePebblesFirstPage() {
        Intent pebble = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("is_pebble", true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, pebble).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment the tutorial holds is its first page.
        TutorialFragment first = (TutorialFragment) tutorial.getSupportFragmentManager().getFragments().get(0);
        assertEquals(tutorial.getResources().getStringArray(R.array.tutorial_pebble_heading)[0], first.mTitleTextView.getText().toString());
    }

    @Test
    public void theHomeSaysSoWhenTheHeaterReportsItShutDown() throws Exception {
        MainActivity main = startLoggedIn();
        IrisHomeFragment home = homeOverMqtt(main);
        // The message goes straight to the home's MQTT callback on the heater's last-will topic.
        home.onMQTTMessageArrived("device/smartewh/" + MODEL + "/lwt/" + SERIAL,
                new org.eclipse.paho.client.mqttv3.MqttMessage("shutdown".getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The latest dialog must show the Iris shutdown text.
        assertEquals(main.getString(R.string.shutdown_iris),
                String.valueOf(((android.widget.TextView) shown.findViewById(android.R.id.message)).getText()));
    }
}
