/*
 * Drives the app's inverter flows end to end under Robolectric: adding a product through the form
 * and its battery and panel screens, configuring it over Bluetooth with a simulated BleDevice,
 * registering it, and reading the home tabs over Bluetooth or MQTT. Most tests build on
 * addInverter, which leaves a product in StubServers and in the local database, and on configure,
 * which writes the device's registers. Tests then read the device back through register and the
 * server record through serverProduct. Child screens are opened with open, which only peeks at the
 * started intent, and their results travel back through returnResult, which consumes it.
 */
package com.lorriro.ui.inverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.InverterActions;
import com.lorriro.entity.Inverter;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.EditProductActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MyProductsFragment;
import com.lorriro.ui.ProductsTest;
import com.lorriro.ui.pump.PumpBLService;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.stubs.server.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/** The inverter from the app's start: add, configure, connect, home tabs, settings. */
public class InverterTest extends AppTestBase {

    /**
     * The serial shared by every test but one. Its last four digits, 0042, are what the configure
     * test expects as charger id 42, and serverProduct looks records up by this value only.
     */
    private static final String SERIAL = "MC1010000042";
    /**
     * The Bluetooth address given to each simulated device. Tests expect it to be stored in the
     * local inverter and reported to the server as mac_id.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Runs before each test so that scanning and connecting do not stop at a permission check or
     * at a disabled adapter.
     */
    @Before
    public void allowDevices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Internet mode asks for exact alarms (API 31+), granted here as the user would.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // bindService reaches a running service, as the system would start it.
        Intent intent = new Intent(app, PumpBLService.class);
        // A real service instance is created here so that the binder it returns from onBind is
        // what the app receives.
        PumpBLService service = Robolectric.buildService(PumpBLService.class, intent).create().get();
        // Any bindService call with an intent equal to this one is answered with this component
        // and binder, so the app's Bluetooth service calls reach the created instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PumpBLService.class), service.onBind(intent));
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // Runs only the tasks already due. Unlike runUntil, it does not move the looper clock
        // forward, so delayed work stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity the given one started last, of the given class. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Peeks rather than pops, so the intent stays queued for returnResult, which removes it
        // with getNextStartedActivity. If open popped it instead, returnResult would have no
        // request left to answer.
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        // Fails at once when the screen started last is of another class, for example when a form
        // stayed open on a validation error instead of moving on.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views can be clicked
        // immediately.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it. */
    private static void returnResult(Activity parent, Activity child) {
        // Consumes the queued request intent; receiveResult needs it to match the result to its
        // request.
        Intent request = shadowOf(parent).getNextStartedActivity();
        // The child must already have called finish, otherwise its result code and intent are not
        // final.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * Clicks the first entry of the latest AlertDialog's list whose text equals the label after
     * trimming and ignoring case, so "tubular" matches " Tubular". It throws when no entry
     * matches, so a renamed option fails the test here rather than later.
     */
    private static void pickItem(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().trim().equalsIgnoreCase(label)) {
                // The position is passed as both position and id. No row view is needed for the
                // list's item click listener to fire.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /**
     * Returns the edit icon of the given row. The row comes from row, which lays the list out
     * first.
     */
    private static View rowEdit(RecyclerView list, int row) {
        return row(list, row).findViewById(R.id.ivEdit);
    }

    /** A row of the list, laid out as on a phone's screen. */
    private static View row(RecyclerView list, int row) {
        // A RecyclerView creates its child views only during layout, so the list is measured at
        // exactly 1080 wide and at most 1920 high, then laid out, before a child is requested.
        // getChildAt returns null for a row that did not fit or does not exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(row);
    }

    /** A brand typed into the brand picker of the battery and panel screens. */
    private static void typeCustomBrand(Activity screen, String brand) {
        // Opens the brand dialog; the idle lets it show, so getLatestAlertDialog returns it.
        screen.findViewById(R.id.etBrand).performClick();
        idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The custom option is selected before typing, and the positive button then applies the
        // typed text as the brand.
        dialog.findViewById(R.id.rbCustom).performClick();
        ((EditText) dialog.findViewById(R.id.etCustom)).setText(brand);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills the battery screen the host started last with a custom brand and model, submits it,
     * and hands its result back to the host. The host must have started AddParallelBatteryActivity
     * as its most recent activity.
     */
    private static void editBattery(Activity host, String brand, String model) {
        AddParallelBatteryActivity battery = open(host, AddParallelBatteryActivity.class);
        idleUntil(() -> true);
        typeCustomBrand(battery, brand);
        ((EditText) battery.findViewById(R.id.etModelName)).setText(model);
        battery.findViewById(R.id.submitBtn).performClick();
        returnResult(host, battery);
    }

    /**
     * Adds an inverter of model 101 through the add-product screen, with its battery, one parallel
     * battery and one solar panel; returns the configure screen it opens.
     */
    static ConfigureInfoActivity addInverter(MainActivity main) {
        // Uses the shared SERIAL, so that serverProduct and the local lookups in the tests find
        // this product.
        return addInverter(main, SERIAL);
    }

    /** The add-product screen for an inverter, as the product list opens it, with model 101 picked. */
    private static AddProductActivity openAddForm(MainActivity main) {
        // The PRODUCT_TYPE extra "INV" makes the screen show the inverter form, which the wait
        // below then finds in the container.
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class,
                new Intent(main, AddProductActivity.class).putExtra(MyProductsFragment.PRODUCT_TYPE, "INV")).setup().get();
        // The form fragment attaches asynchronously, so the wait needs both the fragment and its
        // view before any field is clicked.
        idleUntil(() -> add.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddInverterFragment
                && add.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        add.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.model).performClick();
        // Picking the model sets up the battery and panel lists whose rows are edited later.
        pickItem("SOLSMART-4750");
        return add;
    }

    /** Fills the panel screen opened from the form and hands its result back. */
    private static void editPanel(Activity host, String capacity) {
        // The host must have just started AddSolarPanelActivity, for example from a panel row's
        // edit icon.
        AddSolarPanelActivity panel = open(host, AddSolarPanelActivity.class);
        typeCustomBrand(panel, "Suncell");
        ((EditText) panel.findViewById(R.id.etSolarPanelModelName)).setText("SC-" + capacity);
        ((EditText) panel.findViewById(R.id.etPanelCapacity)).setText(capacity);
        panel.findViewById(R.id.submitBtn).performClick();
        returnResult(host, panel);
    }

    /**
     * Fills every field of the form in order: serial, purchase date, name, battery type and
     * capacity, warranty image, batteries and panel. It then submits and returns the configure
     * info screen that the add screen started.
     */
    static ConfigureInfoActivity addInverter(MainActivity main, String serial) {
        AddProductActivity add = openAddForm(main);
        View form = add.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        ((EditText) form.findViewById(R.id.serialNumber)).setText(serial);
        // The date dialog is accepted with its preset date.
        form.findViewById(R.id.purchaseDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) form.findViewById(R.id.inverterName)).setText("Home UPS");
        form.findViewById(R.id.batteryType).performClick();
        pickItem("Tubular");
        // Capacity option 0 is the one the tests later expect as 100Ah; option 2 gives 150Ah.
        form.findViewById(R.id.batteryCapacity).performClick();
        Dialog capacity = ShadowDialog.getLatestDialog();
        ((ListView) capacity.findViewById(R.id.optionsList)).performItemClick(null, 0, 0);
        idle();

        // Warranty card through the image picker.
        form.findViewById(R.id.browse).performClick();
        // The image picker's result points at this content URI.
        Uri image = Uri.parse("content://media/external/images/7");
        // A real 4 x 4 PNG is encoded, so whatever decodes the picked image receives valid bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Registering the stream makes openInputStream on this URI return the PNG bytes.
        shadowOf(add.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // Answers the picker intent that browse just started, consuming it, with RESULT_OK and the
        // image URI as data.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        idle();

        // The model's battery, then a parallel one, then its solar panel.
        rowEdit(form.findViewById(R.id.rvBatteryList), 0).performClick();
        // Row 0 is the model's own battery. The parallel battery added through clParallelBattery
        // becomes a second row, which the editing tests later reach as row 1.
        editBattery(add, "Powerstack", "PS-150T");
        form.findViewById(R.id.clParallelBattery).performClick();
        editBattery(add, "Powerstack", "PS-165T");
        rowEdit(form.findViewById(R.id.rvPanelList), 0).performClick();
        editPanel(add, "330");

        // Submitting finishes the add screen; the wait covers the work done before finishing, so
        // the next screen is read only afterwards.
        add.findViewById(R.id.addProductSubmit).performClick();
        idleUntil(add::isFinishing);
        // The configure info screen is the activity the finished add screen started last.
        return open(add, ConfigureInfoActivity.class);
    }

    /**
     * Scans the server's stored products for SERIAL. It throws when none matches, so calling it
     * before registration fails with a clear message.
     */
    private static Map<String, Object> serverProduct() {
        for (Map<String, Object> p : StubServers.products()) {
            if (SERIAL.equals(p.get("serial_number"))) {
                return p;
            }
        }
        throw new AssertionError("not registered: " + SERIAL);
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    private static void runUntil(java.util.function.BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time, while each step moves the looper's own clock by
        // 100 ms. This way, delayed posts and timers in the app fire as the loop runs.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so a condition that is already true returns
        // without advancing the clock.
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
        }
    }

    /** Sets one of the device's registers, as a write frame would. */
    private static void setRegister(BleDevice device, int register, int value) {
        // The frame puts the value little-endian into bytes 1 and 2 and the register little-endian
        // into bytes 3 and 4, with byte 5 set to 0 for a write. For example, register 0x0C50 with
        // value 5400 (0x1518) gives bytes 0x18, 0x15, 0x50 and 0x0C.
        device.state.answerFrame(new byte[]{(byte) 0xFF, (byte) value, (byte) (value >> 8),
                (byte) register, (byte) (register >> 8), 0, (byte) 0xFF, (byte) 0xFF});
    }

    /**
     * Reads a register the same way, with byte 5 set to 1 and the value bytes left at 0xFF. The
     * reply carries the value little-endian in bytes 1 and 2.
     */
    private static int register(BleDevice device, int register) {
        byte[] reply = device.state.answerFrame(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) register, (byte) (register >> 8), 1, (byte) 0xFF, (byte) 0xFF});
        // Masking with 0xFF stops sign extension: a low byte of 0xC8 is -56 as a Java byte but 200
        // after the mask, so a stored 200 reads back as 200.
        return (reply[1] & 0xFF) | ((reply[2] & 0xFF) << 8);
    }

    /** The message of the dialog shown last, or null. */
    private static String dialogMessage() {
        // Yields null when no dialog was shown, when the last one is dismissed, or when it has no
        // standard message view. Callers polling in runUntil can therefore compare a constant with
        // equals.
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    // ---------------------------------------------------------------- main paths

    @Test
    public void addInverterWithBatteriesAndPanelRegistersItAndOpensConfiguration() {
        // The test expects the SOLSMART-4750 choice to be registered as product 101, with two
        // battery entries (the model's and the parallel one) and one panel.
        ConfigureInfoActivity configure = addInverter(startLoggedIn());

        Map<String, Object> p = serverProduct();
        assertEquals("101", String.valueOf(p.get("product_id")));
        assertEquals(2, ((List<?>) p.get("battery_serial_no")).size());
        assertEquals(1, ((List<?>) p.get("panel_list")).size());
        // The local database copy keeps the batteries and panel as text, checked here through the
        // parallel model and the panel brand.
        Inverter stored = new InverterActions(new DatabaseHelper(configure)).getInverter(SERIAL);
        assertEquals("Home UPS", stored.getName());
        assertTrue(stored.getBatterySerialNumber().contains("PS-165T"));
        assertTrue(stored.getSolarSerialNumber().contains("Suncell"));
    }

    /** Configures the added inverter over BLE with the device; returns the finished configure screen. */
    private static ConfigureActivity configure(ConfigureInfoActivity info, BleDevice device) {
        // runUntil fails with a timeout if the configure screen never finishes.
        ConfigureActivity configure = startConfiguring(info, device);
        runUntil(configure::isFinishing);
        return configure;
    }

    /** Opens the configure screen from the info screen and picks the device from its scan list. */
    private static ConfigureActivity startConfiguring(ConfigureInfoActivity info, BleDevice device) {
        // The configure button starts ConfigureActivity. advertise then makes the device visible
        // to its scan, and the idle lets the scan result reach the list before row 0 is clicked.
        info.findViewById(R.id.configure).performClick();
        ConfigureActivity configure = open(info, ConfigureActivity.class);
        device.advertise();
        idle();
        row(configure.findViewById(R.id.recyclerView), 0).performClick();
        return configure;
    }

    /** Selects the stored inverter as the product list does and opens a drawer item. */
    private static void openFromDrawer(MainActivity main, int item) {
        // commit writes synchronously, so the selected product code and serial are stored before
        // the drawer item opens its fragment.
        main.getSharedPreferences("lorriro", android.content.Context.MODE_PRIVATE).edit()
                .putString("selectedProductCode", "INV").putString("selectedProductSN", SERIAL).commit();
        // The inverter drawer menu must be in place before setSelectedMenu picks one of its items.
        main.updateMenu(R.menu.menu_inverter_drawer);
        main.setSelectedMenu(item, false);
        idle();
    }

    @Test
    public void configureOverBleWritesTheChargerIdAndGoesToRegistration() {
        ConfigureInfoActivity info = addInverter(startLoggedIn());
        // A device named VG_SMART_BT at MAC. The added inverter has no address yet, so
        // configuration picks the device from the scan.
        BleDevice device = BleDevice.add("VG_SMART_BT", MAC, null);
        ConfigureActivity configure = configure(info, device);

        Inverter stored = new InverterActions(new DatabaseHelper(configure)).getInverter(SERIAL);
        assertTrue(stored.isConfigured());
        assertEquals(MAC, stored.getMacAddress());
        // The charger id is the serial's last four digits, saved in the inverter.
        assertEquals(42, register(device, 0x0BC8));
        // The battery capacity (100 Ah from the form) in the inverter's units of 1/180 Ah.
        assertEquals(100 * 180, register(device, 0x0BCC));
        // Configuration ends by starting the CRM registration screen.
        assertEquals(CRMRegisterActivity.class.getName(), shadowOf(configure).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeringAfterConfigurationShowsTheTutorialAndTheListKeepsTheAddress() {
        MainActivity main = startLoggedIn();
        BleDevice device = BleDevice.add("VG_SMART_BT", MAC, null);
        // Set before configuring, so the home later reads 231 from the device.
        setRegister(device, 0x0C08, 231);    // mains voltage
        ConfigureActivity configure = configure(addInverter(main), device);
        CRMRegisterActivity register = open(configure, CRMRegisterActivity.class);
        // The test expects submitting to finish the screen, mark the local inverter registered,
        // and start the tutorial.
        register.findViewById(R.id.submit).performClick();
        idleUntil(register::isFinishing);
        assertTrue(new InverterActions(new DatabaseHelper(register)).getInverter(SERIAL).isRegistered());

        TutorialActivity tutorial = open(register, TutorialActivity.class);
        androidx.viewpager.widget.ViewPager pager = tutorial.findViewById(R.id.viewPager);
        // The tutorial has six pages, index 0 to 5; jumping to the last one without animation
        // turns the skip button into done.
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(5, false);
        idle();
        String[] titles = tutorial.getResources().getStringArray(R.array.tutorial_inverter_heading);
        assertEquals(titles[5], ((android.widget.TextView) tutorial.findViewById(R.id.title)).getText().toString());
        assertEquals(tutorial.getString(R.string.done), ((android.widget.TextView) tutorial.findViewById(R.id.skip)).getText().toString());
        // Done finishes the tutorial and stores goToConnect as true in the app's preferences.
        tutorial.findViewById(R.id.skip).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(tutorial.getSharedPreferences("lorriro", android.content.Context.MODE_PRIVATE).getBoolean("goToConnect", false));

        // My products refreshes the inverters from the server (its loading sign shows till then);
        // the configured address stays, the server gets it, and Bluetooth reaches the device.
        RecyclerView list = ProductsTest.myProducts(main, "INV", 1);
        // The wait needs both callProducts cleared and the fragment's progress HUD hidden before
        // the row is used.
        MyProductsFragment products = (MyProductsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> !main.getSharedPreferences("lorriro", android.content.Context.MODE_PRIVATE).getBoolean("callProducts", true)
                && !products.getProgressHUD().isShowing());
        // Tapping the row container opens the inverter home, whose connection dialog bluetoothHome
        // then answers.
        row(list, 0).findViewById(R.id.container).performClick();
        idle();
        InverterHomeFragment home = bluetoothHome(main);
        assertEquals("231", home.mInverterStatus.getString(com.lorriro.product.inverter.InverterConstants.MAIN_VOLTAGE));
        // The configured address reaches the server later, so the test waits for mac_id instead of
        // asserting it at once.
        idleUntil(() -> MAC.equals(serverProduct().get("mac_id")));
    }

    @Test
    public void homeOverInternetShowsReadingsAndTheSolarTab() throws Exception {
        MainActivity main = startLoggedIn();
        addInverter(main);
        // The broker and the MQTT device must be running before the home opens, since picking wifi
        // reads through them.
        com.lorriro.stubs.mqtt.Broker.start();
        com.lorriro.stubs.device.MqttDevice.start();
        openFromDrawer(main, R.id.nave_inverter_home);
        InverterHomeFragment home = (InverterHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The home asks how to connect; the wifi choice is picked here.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi).performClick();
        idleUntil(() -> home.mInverterStatus.containsKey(com.lorriro.product.inverter.InverterConstants.MAIN_VOLTAGE));
        // These are the readings the test expects over MQTT, while the Bluetooth tests set 231
        // through a register.
        assertEquals("230", home.mInverterStatus.getString(com.lorriro.product.inverter.InverterConstants.MAIN_VOLTAGE));
        assertEquals(80, home.mInverterStatus.getInt(com.lorriro.product.inverter.InverterConstants.BATTERY_PERCENTAGE));

        // Keeps the last SolarStatusFragment among the home's child fragments; if none is found,
        // the tab was not added.
        SolarStatusFragment solar = null;
        for (androidx.fragment.app.Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof SolarStatusFragment) {
                solar = (SolarStatusFragment) f;
            }
        }
        assertNotNull("a solar model shows the solar tab", solar);
        // The tab saves the inverter's unit rate (5 by default) for the product when it opens.
        idleUntil(() -> {
            // Before the server has a unit, String.valueOf gives "null", which the pattern
            // rejects, so parseDouble never sees a non-number and the wait keeps going.
            String unit = String.valueOf(serverProduct().get("unit"));
            return unit.matches("[0-9.]+") && Double.parseDouble(unit) == 5.0;
        });
        // The local copy stores the rate as the text "5.0".
        assertEquals("5.0", new InverterActions(new DatabaseHelper(main)).getInverter(SERIAL).getUnitRate());
    }

    @Test
    public void settingsSaveTheNotificationChoiceAndSendWifiCredentialsOverBle() {
        MainActivity main = startLoggedIn();
        BleDevice device = BleDevice.add("VG_SMART_BT", MAC, null);
        // The inverter is configured first, so the settings reach this device over Bluetooth.
        configure(addInverter(main), device);
        openFromDrawer(main, R.id.nav_inverter_settings);
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        // The switch's click hands its new state to the screen's change listener.
        androidx.preference.Preference allow = settings.findPreference("allow_notification");
        // Connections the app opens from this point on are recorded for the scheme check below.
        List<java.net.URI> opened = recordConnections();
        // Calling the listener directly with true stands in for turning the switch on; its
        // returning true means the change is accepted.
        assertTrue(allow.getOnPreferenceChangeListener().onPreferenceChange(allow, true));
        // The wait lasts until notification_status has been stored as true.
        idleUntil(() -> main.getSharedPreferences("lorriro", android.content.Context.MODE_PRIVATE).getBoolean("notification_status", false));
        // The choice goes with the user's tokens, over TLS only.
        assertEquals(java.util.Set.of("https"), schemesOf(opened, "submitNotificationStatus"));

        // Configure internet starts InternetSettingsActivity from the main screen.
        settings.findPreference("configureInternet").performClick();
        InternetSettingsActivity internet = open(main, InternetSettingsActivity.class);
        ((EditText) internet.findViewById(R.id.ssid)).setText("HomeNet");
        // A secured network needs its password: nothing goes to the inverter without it.
        internet.findViewById(R.id.set).performClick();
        // Two seconds of looper time let any delayed write run, so the null SSID below shows that
        // nothing was sent, not merely that nothing was sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(internet.getString(R.string.error_enter_password),
                String.valueOf(((com.google.android.material.textfield.TextInputLayout) internet.findViewById(R.id.passwordLayout)).getError()));
        assertEquals(null, device.state.value("SSID"));
        ((EditText) internet.findViewById(R.id.password)).setText("secret-pass");
        // With a password present, the test expects the success dialog, then the device holding
        // the SSID, the password and the product serial.
        internet.findViewById(R.id.set).performClick();
        String done = internet.getString(R.string.internet_credentials_updated);
        runUntil(() -> done.equals(dialogMessage()));
        assertEquals("HomeNet", device.state.value("SSID"));
        assertEquals("secret-pass", device.state.value("PWD"));
        assertEquals(SERIAL, device.state.serial());
        // The SSID is also kept in InverterPref under the serial.
        assertEquals("HomeNet", com.lorriro.product.inverter.InverterPref.getInstance(internet).getSSID(SERIAL));
    }

    @Test
    public void connectByBleOpensTheHomeWithTheDeviceReadings() {
        MainActivity main = startLoggedIn();
        BleDevice device = BleDevice.add("VG_SMART_BT", MAC, null);
        // The tests read bit 0x08 of this register as mains available and 0 as running on battery.
        setRegister(device, 0x0C1E, 0x08);   // mains available, no fault
        setRegister(device, 0x0C08, 231);    // mains voltage
        setRegister(device, 0x0C3C, 80);     // battery reading

        // The skip drawer menu carries the connect item used when no product is chosen.
        main.updateMenu(R.menu.menu_inverter_drawer_skip);
        main.setSelectedMenu(R.id.nave_inverter_connect, false);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConnectBLEFragment);
        device.advertise();
        idle();
        // Row 0 of the scan list is the only advertised device. Clicking it connects and replaces
        // the connect fragment with the home.
        row(main.findViewById(R.id.recyclerView), 0).performClick();
        idle();

        InverterHomeFragment home = (InverterHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Both the voltage and a completed reading round are awaited, so the mode label has been
        // drawn from the registers.
        runUntil(() -> home.mInverterStatus.containsKey(com.lorriro.product.inverter.InverterConstants.MAIN_VOLTAGE)
                && home.mStatusReadingCount > 0);
        assertEquals("231", home.mInverterStatus.getString(com.lorriro.product.inverter.InverterConstants.MAIN_VOLTAGE));
        assertEquals(80, home.mInverterStatus.getInt(com.lorriro.product.inverter.InverterConstants.BATTERY_PERCENTAGE));
        android.widget.TextView mode = home.requireView().findViewById(R.id.modeValue);
        // The mode text must end with the mains voltage followed by V, for example "231V".
        assertTrue(mode.getText().toString(), mode.getText().toString().endsWith("231V"));
    }

    /** The edit form of the stored inverter, opened from its row in the drawer's product list. */
    private static EditProductActivity openEditForm(MainActivity main) {
        // ProductsTest.myProducts opens the product list for INV with one row expected; the
        // imgEdit icon on that row starts the edit screen.
        row(ProductsTest.myProducts(main, "INV", 1), 0).findViewById(R.id.imgEdit).performClick();
        EditProductActivity edit = open(main, EditProductActivity.class);
        // The form fills in once the models have loaded.
        idleUntil(() -> "Home UPS".equals(((EditText) edit.findViewById(R.id.inverterName)).getText().toString()));
        return edit;
    }

    @Test
    public void editingAnInverterSavesItsNewNameBatteryAndPanel() {
        MainActivity main = startLoggedIn();
        addInverter(main);
        EditProductActivity edit = openEditForm(main);
        ((EditText) edit.findViewById(R.id.inverterName)).setText("Office UPS");
        // Row 1 is the parallel battery added by addInverter, so only PS-165T is replaced and the
        // model's own battery stays.
        rowEdit(edit.findViewById(R.id.rvBatteryList), 1).performClick();
        editBattery(edit, "Powerstack", "PS-200T");
        rowEdit(edit.findViewById(R.id.rvPanelList), 0).performClick();
        editPanel(edit, "300");
        // editLayout is the form's save control, and the wait covers saving until the screen
        // finishes.
        edit.findViewById(R.id.editLayout).performClick();
        idleUntil(edit::isFinishing);

        Map<String, Object> p = serverProduct();
        // The server record carries the inverter's name in ssid_name.
        assertEquals("Office UPS", p.get("ssid_name"));
        List<?> batteries = (List<?>) p.get("battery_serial_no");
        assertEquals(2, batteries.size());
        assertEquals("PS-200T", ((Map<?, ?>) batteries.get(1)).get("model_name"));
        assertEquals("300", String.valueOf(((Map<?, ?>) ((List<?>) p.get("panel_list")).get(0)).get("capacity")));
        Inverter stored = new InverterActions(new DatabaseHelper(edit)).getInverter(SERIAL);
        assertEquals("Office UPS", stored.getName());
        assertTrue(stored.getBatterySerialNumber().contains("PS-200T"));
        assertTrue(!stored.getBatterySerialNumber().contains("PS-165T"));
        // The capacity chosen when adding, 100Ah, survives an edit that does not touch it.
        assertEquals("100Ah", stored.getBatteryCapacityString());
    }

    /**
     * The configured inverter's home over BLE (its model also offers the internet), after the
     * first round of readings reached the tabs.
     */
    private static InverterHomeFragment homeOverBle(MainActivity main) {
        openFromDrawer(main, R.id.nave_inverter_home);
        return bluetoothHome(main);
    }

    /** The opened inverter home with Bluetooth picked, after its first round of readings. */
    private static InverterHomeFragment bluetoothHome(MainActivity main) {
        // The container must already hold the home, and the latest dialog must be its connection
        // choice.
        InverterHomeFragment home = (InverterHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth).performClick();
        // A reading count above zero means one full round of registers has reached the tabs.
        runUntil(() -> home.mStatusReadingCount > 0);
        return home;
    }

    /** Waits until the home has read all of the inverter's registers once more. */
    private static void nextRound(InverterHomeFragment home) {
        // The count is captured first, so a round that ends later is required. Tests use this to
        // show that a refused write left a register unchanged after the app had a full round in
        // which to send it.
        int shown = home.mStatusReadingCount;
        runUntil(() -> home.mStatusReadingCount > shown);
    }

    @SuppressWarnings("unchecked")
    private static <T extends androidx.fragment.app.Fragment> T tab(InverterHomeFragment home, Class<T> type) {
        // Returns the first child fragment of the requested type; the isInstance check guarantees
        // the unchecked cast.
        for (androidx.fragment.app.Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static String text(androidx.fragment.app.Fragment tab, int id) {
        return ((android.widget.TextView) tab.requireView().findViewById(id)).getText().toString();
    }

    /** Taps a switch as a finger does: pressed while it clicks. */
    private static void tap(View view) {
        // The view reports pressed during the click and is released before the looper runs.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    /**
     * Accepts the latest appcompat AlertDialog with its positive button, which is the confirmation
     * asked before a write in the settings tabs.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An added inverter configured over BLE with the device, back on the main screen. */
    private static BleDevice configuredInverter(MainActivity main) {
        // Adds the inverter, configures it with this device, and returns the device so tests can
        // set registers before the home reads them.
        BleDevice device = BleDevice.add("VG_SMART_BT", MAC, null);
        configure(addInverter(main), device);
        return device;
    }

    @Test
    public void powerTrendsChartTheDevicesPowerCutsAndLoad() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        // With mains off the load is charted, so the last point of the load line is 40.
        setRegister(device, 0x0C1E, 0);      // on battery: the load is charted
        setRegister(device, 0x0C2C, 40);     // load percentage
        setRegister(device, 0x0C40, 3);      // power cuts today
        // 5400 units of 2 s make 10800 s, that is 3 hours, which the label shows as hours and
        // minutes, "3:0".
        setRegister(device, 0x0C50, 5400);   // their duration in 2 s units: 3 h
        // 30 cuts exceed the chart's scale of 24: the bar is drawn at 24, while its data label
        // keeps 30.
        setRegister(device, 0x0C4C, 30);     // six days ago: more cuts than the chart's scale
        PowerTrendsFragment trends = tab(homeOverBle(main), PowerTrendsFragment.class);

        com.github.mikephil.charting.data.BarData bars = ((com.github.mikephil.charting.charts.BarChart)
                trends.requireView().findViewById(R.id.graph)).getBarData();
        // Today is the last group, six days ago the first; a bar stops at 24 and its label tells the count.
        assertEquals(3f, bars.getDataSetByIndex(0).getEntryForIndex(6).getY(), 0f);
        // Data set 1 holds the duration labels and data set 0 the cut counts; entry 6 is today and
        // entry 0 is six days ago.
        assertEquals("3:0", bars.getDataSetByIndex(1).getEntryForIndex(6).getData());
        assertEquals(24f, bars.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals("30", bars.getDataSetByIndex(0).getEntryForIndex(0).getData());
        com.github.mikephil.charting.data.LineData load = ((com.github.mikephil.charting.charts.LineChart)
                trends.requireView().findViewById(R.id.loadChart)).getData();
        // The last entry of the load line is the newest reading.
        assertEquals(40f, load.getDataSetByIndex(0).getEntryForIndex(load.getDataSetByIndex(0).getEntryCount() - 1).getY(), 0f);
    }

    @Test
    public void loadManagementShowsTheAlarmsAndSendsTheBuzzerAndBatteryAlarmChoice() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        setRegister(device, 0x0C3A, 80);     // load alarm at 80 %
        // The tests read 1100 as battery alarm on here and 100 as off below.
        setRegister(device, 0x0C3E, 1100);   // battery alarm on
        setRegister(device, 0x0C20, 0);      // buzzer on
        LoadManagementFragment load = tab(homeOverBle(main), LoadManagementFragment.class);
        assertEquals("80%", text(load, R.id.seekArcProgress));
        assertEquals(load.getString(R.string.on), text(load, R.id.alarmState));
        assertEquals(load.getString(R.string.on), text(load, R.id.buzzerState));

        // Each tap waits for the register, not the label, so the write itself is proven before the
        // alarm label is checked.
        tap(load.requireView().findViewById(R.id.rbBuzzer));
        runUntil(() -> register(device, 0x0C20) == 2);   // muted but for change-overs
        tap(load.requireView().findViewById(R.id.rbAlarm));
        runUntil(() -> register(device, 0x0C3E) == 100);
        assertEquals(load.getString(R.string.off), text(load, R.id.alarmState));
    }

    @Test
    public void theLoadAlarmDraggedOnTheArcReachesTheInverterAsALoadPercentage() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        // 50 is the arc's start, the value before the drag.
        setRegister(device, 0x0C3A, 50);     // load alarm at 50 %: the arc's start
        LoadManagementFragment load = tab(homeOverBle(main), LoadManagementFragment.class);
        com.lorriro.ui.fan.views.SeekArc arc = load.requireView().findViewById(R.id.alarm);
        // The arc gets a 200 x 200 box centred at (100, 100), so touch coordinates can be computed
        // from an angle.
        arc.layout(0, 0, 200, 200);
        // A finger lifted 60 % along the 270 degree arc that opens at 135 degrees.
        double angle = Math.toRadians(135 + 270 * 0.6);
        // At radius 50 this gives x ≈ 122.7 and y ≈ 55.4. Since screen y grows downward, 297
        // degrees lies up and to the right of the centre.
        float x = (float) (100 + 50 * Math.cos(angle));
        float y = (float) (100 + 50 * Math.sin(angle));
        // A down and an up at the same point place the thumb there; the lift then asks for
        // confirmation before writing.
        arc.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        confirm();
        // The test expects a lift 60% along the arc from a start of 50 to write 80.
        runUntil(() -> register(device, 0x0C3A) == 80);
        assertEquals("80%", text(load, R.id.seekArcProgress));
    }

    @Test
    public void smartSettingsShowTheRegulatorAndTurnTurboChargingOn() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        setRegister(device, 0x0C1E, 0x08);   // mains available
        // The test expects step 3 to show on the regulator seek bar as progress 2.
        setRegister(device, 0x0C24, 3);      // voltage regulator step 3
        SmartSettingsFragment smart = tab(homeOverBle(main), SmartSettingsFragment.class);
        assertEquals(2, ((android.widget.SeekBar) smart.requireView().findViewById(R.id.seekBar)).getProgress());
        assertEquals(4, ((android.widget.SeekBar) smart.requireView().findViewById(R.id.seekbarBattery)).getProgress());
        assertEquals(smart.getString(R.string.off), text(smart, R.id.turbo_switch));

        // Turning turbo on needs mains, set above, and a confirmation.
        smart.requireView().findViewById(R.id.turbo_charging_icon).performClick();
        confirm();
        runUntil(() -> register(device, 0x0C30) == 1);
        assertEquals(smart.getString(R.string.on), text(smart, R.id.turbo_switch));
    }

    @Test
    public void switchSettingsShowTheModeAndSwitchToUpsMode() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        // The tests read this register as 0 for normal, 1 for UPS and 2 for solar equipment mode.
        setRegister(device, 0x0C18, 0);      // normal mode
        setRegister(device, 0x0C1A, 1);      // high charging
        SwitchSettingsFragment switches = tab(homeOverBle(main), SwitchSettingsFragment.class);
        assertEquals(switches.getString(R.string.normal_mode), text(switches, R.id.selected_mode));
        assertEquals(switches.getString(R.string.high_charging), text(switches, R.id.charging_mode));

        // The mode switch asks before writing; after confirming, the register moves to 1 and the
        // label to UPS mode.
        switches.requireView().findViewById(R.id.mode_switch).performClick();
        confirm();
        runUntil(() -> register(device, 0x0C18) == 1);
        assertEquals(switches.getString(R.string.ups_mode), text(switches, R.id.selected_mode));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aPanelOverTheModelsWattLimitIsRefused() {
        // No inverter is submitted here; only the form's panel validation is exercised.
        AddProductActivity add = openAddForm(startLoggedIn());
        View form = add.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        rowEdit(form.findViewById(R.id.rvPanelList), 0).performClick();
        // 400 is refused for this model, while 330 passes in addInverter.
        editPanel(add, "400");
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("You have exceeded the maximum panel capacity"));
        // The row stays unfilled, so no further panel may be added.
        form.findViewById(R.id.clSolarPanel).performClick();
        // The panel row stays unfilled, so adding another panel is refused with this toast.
        assertEquals("Please update panel field before adding more panels", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListedPanelBrandPickedAfterTheCustomOptionIsTheOneApplied() {
        AddProductActivity add = openAddForm(startLoggedIn());
        rowEdit(add.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.rvPanelList), 0).performClick();
        AddSolarPanelActivity panel = open(add, AddSolarPanelActivity.class);
        idleUntil(() -> true);
        // The brand dialog opens; custom is selected first, then a listed brand is picked from
        // rvList.
        panel.findViewById(R.id.etBrand).performClick();
        idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.rbCustom).performClick();
        com.lorriro.ui.pump.PumpHomeTest.pick(dialog.findViewById(R.id.rvList), "Photovolt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The brand picked from the list wins over the custom option chosen before it.
        assertEquals("Photovolt", ((EditText) panel.findViewById(R.id.etBrand)).getText().toString());
    }

    @Test
    public void anEditedHousePanelKeepsItsModelWithoutARescan() {
        MainActivity main = startLoggedIn();
        // A stored panel is passed with its list position, in the extras the edit screen reads.
        com.lorriro.models.inverter.SolarPanelItem stored = new com.lorriro.models.inverter.SolarPanelItem("7", "PN330P",
                com.lorriro.constant.Constants.BRAND_V_GUARD, "PANEL-330W-POLY", "PN33000000000001", "330", true, false);
        AddSolarPanelActivity panel = Robolectric.buildActivity(AddSolarPanelActivity.class,
                new Intent(main, AddSolarPanelActivity.class).putExtra("panel_item", stored).putExtra("position", 0)).setup().get();
        idle();
        // Submitting without scanning again must keep the panel's stored model.
        panel.findViewById(R.id.submitBtn).performClick();
        com.lorriro.models.inverter.SolarPanelItem edited = (com.lorriro.models.inverter.SolarPanelItem)
                shadowOf(panel).getResultIntent().getSerializableExtra("panel_item");
        assertEquals("PANEL-330W-POLY", edited.getPanelModel());
    }

    @Test
    public void aSerialWithoutDigitsForTheChargerIdIsNotConfigured() {
        // This serial ends in ABCD, so its last four characters give no digits for a charger id.
        ConfigureInfoActivity info = addInverter(startLoggedIn(), "MC101000ABCD");
        ConfigureActivity configure = startConfiguring(info, BleDevice.add("VG_SMART_BT", MAC, null));
        String invalid = configure.getString(R.string.inv_config_invalid_serial);
        // The test expects the invalid-serial dialog, with the screen left open and the local
        // inverter left unconfigured.
        runUntil(() -> invalid.equals(dialogMessage()));
        assertTrue(!configure.isFinishing());
        assertTrue(!new InverterActions(new DatabaseHelper(configure)).getInverter("MC101000ABCD").isConfigured());
    }

    @Test
    public void aNewBatteryCapacityIsSavedOnlyAfterTheInverterIsReconfiguredWithIt() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        EditProductActivity edit = openEditForm(main);
        edit.findViewById(R.id.batteryCapacity).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionsList)).performItemClick(null, 2, 2);
        idle();
        edit.findViewById(R.id.editLayout).performClick();
        // Saving a new capacity on a configured inverter finishes the edit screen and starts the
        // configure info screen.
        assertTrue(edit.isFinishing());
        ConfigureInfoActivity info = open(edit, ConfigureInfoActivity.class);
        // Until the inverter is reconfigured, the server keeps 100Ah.
        assertEquals("100Ah", serverProduct().get("battery_capacity"));

        ConfigureActivity configure = startConfiguring(info, device);
        String done = configure.getString(R.string.info_product_configured);
        runUntil(() -> done.equals(dialogMessage()));
        // 150 × 180 = 27000 in the inverter's units; only after this write do the server and the
        // local copy show 150Ah.
        assertEquals(150 * 180, register(device, 0x0BCC));
        assertEquals("150Ah", serverProduct().get("battery_capacity"));
        assertEquals("150Ah", new InverterActions(new DatabaseHelper(configure)).getInverter(SERIAL).getBatteryCapacityString());
    }

    @Test
    public void turboChargingIsOffAndRefusedWithoutMains() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        // On battery, turbo must show off even though register 0x0C30 holds 1.
        setRegister(device, 0x0C1E, 0);      // on battery
        setRegister(device, 0x0C30, 1);      // turbo charging set in the inverter
        InverterHomeFragment home = homeOverBle(main);
        SmartSettingsFragment smart = tab(home, SmartSettingsFragment.class);
        assertEquals(smart.getString(R.string.off), text(smart, R.id.turbo_switch));

        smart.requireView().findViewById(R.id.turbo_charging_icon).performClick();
        // The click is refused with a toast.
        assertEquals(smart.getString(R.string.main_not_available), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After a full reading round the register still holds 1, so no write went out.
        nextRound(home);
        assertEquals(1, register(device, 0x0C30));
    }

    @Test
    public void aSolarInverterLeavesItsSolarModeForNormalWithoutAsking() {
        MainActivity main = startLoggedIn();
        BleDevice device = configuredInverter(main);
        setRegister(device, 0x0C18, 2);      // solar equipment mode
        SwitchSettingsFragment switches = tab(homeOverBle(main), SwitchSettingsFragment.class);
        assertEquals(switches.getString(R.string.sm_equipment_mode), text(switches, R.id.selected_mode));
        // The dialog shown last before the click. If the latest dialog is still the same object
        // afterwards, no confirmation was asked.
        Dialog before = ShadowDialog.getLatestDialog();

        switches.requireView().findViewById(R.id.mode_switch).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Leaving solar equipment mode writes 0, normal mode, without a confirm step.
        runUntil(() -> register(device, 0x0C18) == 0);
        assertEquals(switches.getString(R.string.normal_mode), text(switches, R.id.selected_mode));
    }

    @Test
    public void anInverterPickedFromTheScanShowsItsAlarmsButTakesNoChanges() {
        MainActivity main = startLoggedIn();
        // The device is never configured or registered in this test, so the home opened from the
        // scan belongs to an unregistered inverter.
        BleDevice device = BleDevice.add("VG_SMART_BT", MAC, null);
        setRegister(device, 0x0C20, 0);      // buzzer on
        main.updateMenu(R.menu.menu_inverter_drawer_skip);
        main.setSelectedMenu(R.id.nave_inverter_connect, false);
        idle();
        device.advertise();
        idle();
        row(main.findViewById(R.id.recyclerView), 0).performClick();
        idle();
        InverterHomeFragment home = (InverterHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        runUntil(() -> home.mStatusReadingCount > 0);
        LoadManagementFragment load = tab(home, LoadManagementFragment.class);
        assertEquals(load.getString(R.string.on), text(load, R.id.buzzerState));

        // The buzzer change is refused with a toast saying the feature is only for registered
        // products.
        tap(load.requireView().findViewById(R.id.rbBuzzer));
        assertEquals(load.getString(R.string.info_available_only_registered), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        nextRound(home);
        // After a full round the buzzer register still holds 0.
        assertEquals(0, register(device, 0x0C20));
    }
}
