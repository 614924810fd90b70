/*
 * Drives a water pump through the app's own screens in Robolectric, against a BleDevice stub that
 * stands in for the pump over BLE. The static helpers chain into one journey: addPump fills the
 * add form, configureWith makes Bluetooth usable and opens the configure screen,
 * pickOnConfigureScreen selects the advertised device, and configuredPump finishes with CRM
 * registration. Each step finds its next screen through started(), which drains the app-wide queue
 * of started activities. The stabilizer tests call the public helpers, so their behaviour is
 * shared. The static tutorial field carries the last intent from configuredPump into the test that
 * opens it.
 */
package com.lorriro.ui.pump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MyProductsFragment;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.stubs.device.BleDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The pump from the app's start: add, configure over BLE, home, home Wi-Fi, tutorial. */
public class PumpTest extends AppTestBase {

    static final String SERIAL = "MC4010000001";
    static final String MAC = "24:0A:C4:00:00:01";

    /** The add-pump form as the product list opens it, filled and sent: the screen it opens next. */
    static Intent addPump(MainActivity main, String nickname) {
        // The product list opens the add screen with the product type "PMP" as an extra. Here the
        // form is reached directly with that same intent.
        Intent open = new Intent(main, AddProductActivity.class).putExtra(MyProductsFragment.PRODUCT_TYPE, "PMP");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class, open).setup().get();
        // Setup alone may not have attached the form, so the wait covers two things: the container
        // holds an AddPumpFragment and the serial field is inflated.
        idleUntil(() -> add.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPumpFragment
                && add.findViewById(R.id.serialNumber) != null);
        ((EditText) add.findViewById(R.id.serialNumber)).setText(SERIAL);
        // Tapping the model field opens a list dialog. Clicking its first row picks the first
        // model, so the list must show at least one row.
        add.findViewById(R.id.model).performClick();
        AlertDialog models = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = models.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((EditText) add.findViewById(R.id.purchaseDate)).setText("01/15/2026");
        ((EditText) add.findViewById(R.id.warranty)).setText("/warranty.jpg");
        ((EditText) add.findViewById(R.id.nickname)).setText(nickname);
        // Submitting must start ConfigInfoActivity and finish the add screen. started() throws
        // away any other screens started before it.
        add.findViewById(R.id.addProductSubmit).performClick();
        // The form's job ends once the next screen is reached, so the add screen must already be
        // finishing.
        Intent next = started(ConfigInfoActivity.class);
        assertTrue(add.isFinishing());
        return next;
    }

    /** The next screen of the given class that the app starts, skipping others (waits for replies). */
    public static Intent started(Class<?> screen) {
        // A lambda cannot assign a local variable, so a one-slot array carries the match out of
        // the condition.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Each check first advances the looper clock by 100 ms, so delayed posts and replies
            // get a chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            // Each intent that is read here is removed from the queue, so a non-matching screen is
            // lost for later calls. Intents queued after the match stay in the queue.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // This holds the matching intent once the condition has passed. It is returned as it was
        // started, with its extras intact.
        return found[0];
    }

    /** Bluetooth on and allowed, and the BLE service bindable, as the phone would have them. */
    public static void enableBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // The location permissions and the Bluetooth scan and connect permissions are all granted,
        // so the screens' permission checks pass whichever set they ask for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The package manager must report the BLE feature, or the screens would find the phone
        // unable to use BLE.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Binding the BLE service hands the screens the service itself, as the system would.
        PumpBLService service = Robolectric.setupService(PumpBLService.class);
        // From now on, any bind to PumpBLService returns the binder of this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PumpBLService.class), service.onBind(null));
    }

    /** Runs the main looper with its clock, 100 ms a step, until the condition holds. */
    public static void runUntil(java.util.function.BooleanSupplier condition) {
        // The looper clock moves 100 ms for each check, so a wait of N checks covers N × 100 ms of
        // looper time.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs the main looper with its clock in step with real time, until the condition holds: for
     * what devices send on their own clock while the app's MQTT watchdog counts on the looper's.
     */
    public static void live(java.util.function.BooleanSupplier condition) {
        idleUntil(() -> {
            // The steps here are 10 ms, a tenth of those in runUntil, so the looper's clock moves
            // more slowly for each check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** The tutorial screen that registering a pump opens. */
    static Intent tutorial;

    /** Adds, configures over BLE and registers a pump through the app's screens: the pump device. */
    static BleDevice configuredPump(MainActivity main) {
        // The device is registered under the given name and MAC, and configureWith expects it to
        // be the only one listed.
        BleDevice pump = BleDevice.add("VG_PUMP_BT_01", MAC, null);
        ConfigureActivity configure = configureWith(main, pump);
        // Configuration must end by opening CRM registration.
        Intent toRegister = started(CRMRegisterActivity.class);
        // The stub now holds the serial that addPump typed into the form, so that serial reached
        // the device during configuration.
        assertEquals(SERIAL, pump.state.serial());
        assertTrue(configure.isFinishing());

        // Submitting the registration form must start the tutorial. Its intent is kept in the
        // static field for the test to open.
        CRMRegisterActivity register = Robolectric.buildActivity(CRMRegisterActivity.class, toRegister).setup().get();
        register.findViewById(R.id.submit).performClick();
        tutorial = started(TutorialActivity.class);
        return pump;
    }

    /** Adds a pump and picks the given device on the configure screen, which then talks to it. */
    static ConfigureActivity configureWith(MainActivity main, BleDevice pump) {
        // Bluetooth must be enabled before the add form is submitted, because the screens after it
        // bind the BLE service.
        enableBluetooth();
        Intent info = addPump(main, "Garden pump");
        // The pump's configuration screen receives the code "PUMP". The stabilizer flow instead
        // passes "STABILIZER".
        assertEquals("PUMP", info.getStringExtra("product_config_code"));
        ConfigInfoActivity configInfo = Robolectric.buildActivity(ConfigInfoActivity.class, info).setup().get();
        configInfo.findViewById(R.id.configure).performClick();
        return pickOnConfigureScreen(started(ConfigureActivity.class), pump);
    }

    /** Opens the configure screen, lets the device advertise and picks it, the one device listed: the screen, which then talks to it. */
    public static ConfigureActivity pickOnConfigureScreen(Intent toConfigure, BleDevice device) {
        // The clock is advanced one second after the screen is up and before the device
        // advertises. The looper is then drained, so the scan result reaches the list.
        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class, toConfigure).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = configure.findViewById(R.id.recyclerView);
        // A RecyclerView that is not attached to a window creates no child views. An explicit
        // measure and a 1000×1000 layout make getChildAt(0) return the device's row.
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 1000);
        // Exactly one row must be present. Any other device left registered would break the tap on
        // row 0.
        assertEquals(1, devices.getAdapter().getItemCount());
        devices.getChildAt(0).performClick();
        return configure;
    }

    @Test
    public void addedPumpIsConfiguredOverBleAndRegistered() {
        MainActivity main = startLoggedIn();
        configuredPump(main);
        // The tutorial intent was stored by configuredPump. Its first page's title must be the
        // first pump tutorial heading.
        TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown.getResources().getStringArray(R.array.tutorial_pump_heading)[0],
                ((android.widget.TextView) shown.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pumpHomeShowsTheTankLevelReadOverBle() {
        MainActivity main = startLoggedIn();
        BleDevice pump = configuredPump(main);
        // The stub is primed with this answer. The level view must then show the text "75".
        pump.state.answer("VG175:75");
        pump.startAdvertising();
        try {
            // The pump's drawer menu is loaded and its home entry is selected, as the user would
            // do, and this opens the connection-mode dialog.
            main.updateMenu(R.menu.menu_pump_drawer);
            main.setSelectedMenu(R.id.nav_pump_home, false);
            shadowOf(Looper.getMainLooper()).idle();
            com.lorriro.ui.inverter.ModeSelectionDialog mode = (com.lorriro.ui.inverter.ModeSelectionDialog) ShadowDialog.getLatestDialog();
            // Choosing Bluetooth makes the home read from the advertising device, which
            // startAdvertising has just made visible.
            mode.findViewById(R.id.bluetooth).performClick();
            runUntil(() -> {
                android.widget.TextView level = main.findViewById(R.id.tvWaterLevel);
                return level != null && level.getText().toString().contains("75");
            });
        } finally {
            // The stub is stopped even when the wait fails, so it does not keep advertising into
            // later tests.
            pump.stop();
        }
    }

    @Test
    public void homeWifiIsSentToThePumpOverBle() {
        MainActivity main = startLoggedIn();
        BleDevice pump = configuredPump(main);
        // As the pump's user settings open it.
        Intent open = new Intent(main, InternetSettingsActivity.class).putExtra("product_config_code", "PUMP");
        InternetSettingsActivity wifi = Robolectric.buildActivity(InternetSettingsActivity.class, open).setup().get();
        ((EditText) wifi.findViewById(R.id.ssid)).setText("MyHomeNetworkName5G");
        ((EditText) wifi.findViewById(R.id.password)).setText("a-long-wifi-passphrase-1");
        // Saving stores the network locally and sends it to the pump. The wait ends only when the
        // success dialog shows the credentials-updated message.
        wifi.findViewById(R.id.set).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && wifi.getString(R.string.internet_credentials_updated).equals(
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The SSID is stored against the pump's serial, SERIAL.
        assertEquals("MyHomeNetworkName5G", PumpPref.getInstance(wifi).getSSID(SERIAL));
        // Sent in parts: the device holds the last part of each.
        assertEquals("me5G", pump.state.value("SSID"));
        assertEquals("phrase-1", pump.state.value("PWD"));
    }

    @Test
    public void aSwitchTheServerTakesAfterTheSettingsScreenHasGoneIsStored() {
        MainActivity main = startLoggedIn();
        SettingsFragment settings = SettingsFragment.newInstance("Settings");
        // commitNow attaches the settings fragment at once, so its preferences can be found
        // straight away.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, settings).commitNow();
        android.content.SharedPreferences prefs = main.getSharedPreferences("lorriro", android.content.Context.MODE_PRIVATE);
        boolean was = prefs.getBoolean("vibration_status", false);
        // The vibration switch is toggled, and the fragment is removed before any reply has been
        // processed.
        settings.findPreference("vibrate").performClick();
        main.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        // The default value is the starting value, so the wait ends only when the key is written
        // with the opposite value after the fragment is gone.
        idleUntil(() -> prefs.getBoolean("vibration_status", was) != was);
    }

    @Test
    public void pumpNotInPairingModeIsRefusedWithoutRegistering() {
        MainActivity main = startLoggedIn();
        BleDevice pump = BleDevice.add("VG_PUMP_BT_01", MAC, null);
        // The stub is primed with the answer that this test expects to produce the auth-failed
        // dialog instead of registration.
        pump.state.answer("VG027:0");
        ConfigureActivity configure = configureWith(main, pump);
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && configure.getString(R.string.auth_failed_lengthy).equals(
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The queue is empty after the dialog, because started() has already consumed everything
        // up to the configure screen. So configuration opened no further screen, and CRM
        // registration was never started.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
        // The configure screen stays open, so the user can retry from it.
        assertTrue(!configure.isFinishing());
    }
}
