/*
 * Drives a voltage stabilizer through adding, BLE configuration, CRM registration, the home screen
 * over BLE and over MQTT, and geofence-triggered switching. It uses stubs for the device, the MQTT
 * broker and the servers. The flow reuses the pump tests' helpers: enableBluetooth,
 * pickOnConfigureScreen and runUntil. Here, though, each next screen is read from the shadow of
 * the activity that started it. The static device field is set by openHomeOverMqtt and read by the
 * MQTT and geofence tests to inspect the values the device holds.
 * StabilizerHomeFragment.subscriberResponse is static, so each home helper clears it before
 * waiting for a fresh status.
 */
package com.lorriro.ui.stabilizer;

import static com.lorriro.ui.pump.PumpTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.Geofence;
import com.lorriro.AppTestBase;
import com.lorriro.GeoFenceBroadcastReceiver;
import com.lorriro.R;
import com.lorriro.action.ProductActions;
import com.lorriro.action.StabilizerActions;
import com.lorriro.constant.Constants;
import com.lorriro.entity.Product;
import com.lorriro.entity.Stabilizer;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.GeoFenceHelper;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.stubs.device.MqttDevice;
import com.lorriro.stubs.mqtt.Broker;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.AccountTest;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MyProductsFragment;
import com.lorriro.ui.ProductsTest;
import com.lorriro.ui.pump.ConfigInfoActivity;
import com.lorriro.ui.pump.ConfigureActivity;
import com.lorriro.ui.pump.PumpTest;
import com.lorriro.ui.stabilizer.home.StabilizerHomeFragment;
import com.lorriro.ui.stabilizer.home.StabilizerStatusFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

public class StabilizerTest extends AppTestBase {

    static final String SERIAL = "MC5010000001";
    static final String MAC = "24:0A:C4:00:00:51";
    /**
     * The MQTT device stub is started by openHomeOverMqtt. It is null until that helper has run in
     * the current test.
     */
    static MqttDevice device;

    /** Fills the add form for a stabilizer and submits it; returns the started configure intent. */
    static Intent addStabilizer(MainActivity main, String serial, String nickname) {
        // "STBR" is the stabilizer product code. The test
        // addingAStabilizerRegistersItAndOpensConfiguration checks that the same code is stored on
        // the product.
        Intent add = new Intent(main, AddProductActivity.class).putExtra(MyProductsFragment.PRODUCT_TYPE, "STBR");
        AddProductActivity activity = Robolectric.buildActivity(AddProductActivity.class, add).setup().get();
        idleUntil(() -> activity.findViewById(R.id.serialNumber) != null);
        ((EditText) activity.findViewById(R.id.serialNumber)).setText(serial);
        // A null view at position 0 picks the dialog's first model without a laid-out row.
        activity.findViewById(R.id.model).performClick();
        android.app.Dialog models = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) models).getListView().performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.purchaseDate)).setText("01/01/2024");
        ((EditText) activity.findViewById(R.id.nickname)).setText(nickname);
        // The warranty photo comes back from the image picker.
        Uri photo = Uri.parse("content://media/external/images/1");
        // A three-byte stream is registered for the content URI, so reading the warranty photo
        // returns data and does not fail.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The picker's result is fed in with the request code and data that the activity's result
        // handler receives.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo));
        // The phone's position, as the fused location provider reports it: the product's home.
        Location here = new Location("fused");
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // Only AddStabilizerFragment instances get the fix, which becomes the product's stored
        // home location.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AddStabilizerFragment) {
                ((AddStabilizerFragment) f).onLocationChanged(here);
            }
        }
        activity.findViewById(R.id.addProductSubmit).performClick();
        // The add screen finishes after a successful submit. The intent it started is then read
        // from its own shadow, not from the app-wide queue.
        idleUntil(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Added, then configured over BLE through ConfigInfoActivity and ConfigureActivity. */
    static MainActivity configuredStabilizer(BleDevice device) {
        MainActivity main = startLoggedIn();
        Intent info = addStabilizer(main, SERIAL, "Hall");
        // Bluetooth is enabled only after adding, because the add form needs no BLE.
        PumpTest.enableBluetooth();
        ConfigInfoActivity configInfo = Robolectric.buildActivity(ConfigInfoActivity.class, info).setup().get();
        configInfo.findViewById(R.id.configure).performClick();
        // The configure intent is taken from the ConfigInfoActivity that started it, and the stub
        // must be the only device advertising.
        ConfigureActivity configure = PumpTest.pickOnConfigureScreen(shadowOf(configInfo).getNextStartedActivity(), device);
        // The activities started so far are one list for the whole app; configuration ends in CRM registration.
        Intent[] register = new Intent[1];
        // Intents that are not CRM registration are taken off the queue and discarded until the
        // registration intent appears.
        runUntil(() -> {
            Intent next = shadowOf(configure).getNextStartedActivity();
            register[0] = next;
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(CRMRegisterActivity.class.getName());
        });
        // Registration ends in the stabilizer's tutorial.
        CRMRegisterActivity crm = Robolectric.buildActivity(CRMRegisterActivity.class, register[0]).setup().get();
        crm.findViewById(R.id.submit).performClick();
        // peekNextStartedActivity waits without removing the intent, so getNextStartedActivity
        // below still returns it.
        idleUntil(() -> shadowOf(crm).peekNextStartedActivity() != null);
        Intent tutorial = shadowOf(crm).getNextStartedActivity();
        assertEquals(TutorialStabilizerActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialStabilizerActivity pages = Robolectric.buildActivity(TutorialStabilizerActivity.class, tutorial).setup().get();
        ViewPager pager = pages.findViewById(R.id.viewPager);
        // There is one page for each stabilizer tutorial heading. The check therefore proves that
        // the adapter is built from that array.
        assertEquals(main.getResources().getStringArray(R.array.tutorial_stabilizer_heading).length,
                pager.getAdapter().getCount());
        // Skip must close the tutorial, returning the user to the main screen that the helper
        // hands back.
        pages.findViewById(R.id.skip).performClick();
        assertTrue(pages.isFinishing());
        return main;
    }

    /** Opens the stabilizer's home as the user does: My products, the stabilizers, a tap on its row once the list has loaded. */
    static StabilizerHomeFragment openHome(MainActivity main) {
        // The helper opens My products filtered to stabilizers and expects one row, the one
        // configured earlier.
        RecyclerView list = ProductsTest.myProducts(main, "STBR", 1);
        MyProductsFragment products = (MyProductsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Loaded: the list's refresh has stored the device token the home's requests carry, and its progress is gone.
        StabilizerActions stored = new StabilizerActions(new DatabaseHelper(main));
        // Tapping too early would open the home without the device token that its requests carry.
        idleUntil(() -> !TextUtils.isEmpty(stored.getStabilizer(SERIAL).getDeviceToken()) && !products.getProgressHUD().isShowing());
        AccountTest.row(list, 0).findViewById(R.id.container).performClick();
        // Draining the looper commits the transaction that the tap posted, so the container holds
        // the home fragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(home), home instanceof StabilizerHomeFragment);
        return (StabilizerHomeFragment) home;
    }

    /** The home over the internet: the mode dialog's Wi-Fi choice, until the first status arrives. */
    static StabilizerHomeFragment openHomeOverMqtt(MainActivity main) throws Exception {
        // The broker must be running before the device stub connects and before the home
        // subscribes.
        Broker.start();
        device = MqttDevice.start();
        // A stale status from an earlier test would otherwise satisfy the wait below at once.
        StabilizerHomeFragment.subscriberResponse = null;
        StabilizerHomeFragment home = openHome(main);
        // The user has allowed exact alarms, which the Wi-Fi choice asks for.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The mode dialog is the latest dialog after openHome. Its Wi-Fi choice starts the MQTT
        // connection.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi).performClick();
        // Each nested field is checked in turn, because a partial status may arrive before it
        // holds the device's serial.
        runUntil(() -> StabilizerHomeFragment.subscriberResponse != null
                && StabilizerHomeFragment.subscriberResponse.getVG029() != null
                && StabilizerHomeFragment.subscriberResponse.getVG029().getVG003() != null);
        return home;
    }

    @Test
    public void configuredOverBleTheStabilizerKnowsItsSerialAndIsStored() {
        BleDevice device = BleDevice.add("VG_STB_BT_WF_01", MAC, null);
        MainActivity main = configuredStabilizer(device);
        assertEquals(SERIAL, device.state.serial());
        Stabilizer stabilizer = new StabilizerActions(new DatabaseHelper(main)).getStabilizer(SERIAL);
        assertTrue(stabilizer.isConfigured());
        assertEquals(MAC, stabilizer.getMacAddress());
    }

    @Test
    public void homeOverMqttShowsStatusAndSwitchesTheStabilizer() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        StabilizerHomeFragment home = openHomeOverMqtt(main);
        assertEquals(SERIAL, StabilizerHomeFragment.subscriberResponse.getVG029().getVG003());
        // This returns the first StabilizerStatusFragment among the home's child fragments, or
        // fails the test.
        StabilizerStatusFragment status = child(home, StabilizerStatusFragment.class);
        // The status screen shows the AC temperature the stabilizer reports (VG007, digits 3 and 4).
        String before = device.device(SERIAL).value("VG007");
        TextView temperature = status.getView().findViewById(R.id.tvTemp);
        // Characters 3 and 4 of the device's value are compared, followed by the ℃ sign. A value
        // whose characters at those positions are "28" must show "28℃".
        runUntil(() -> (before.substring(3, 5) + "\u2103").equals(temperature.getText().toString()));
        status.getView().findViewById(R.id.ivStOn).performClick();
        // The tap must change the value stored on the device, which proves that the switch command
        // reached it over MQTT.
        runUntil(() -> !before.equals(device.device(SERIAL).value("VG007")));
    }

    @Test
    public void homeOverBleShowsStatusAndSwitchesTheStabilizer() {
        BleDevice ble = BleDevice.add("VG_STB_BT_WF_01", MAC, null);
        MainActivity main = configuredStabilizer(ble);
        // Advertising starts only after configuration, so the home can reconnect to the device by
        // its MAC.
        ble.startAdvertising();
        try {
            StabilizerHomeFragment.subscriberResponse = null;
            StabilizerHomeFragment home = openHome(main);
            ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth).performClick();
            // Over BLE the home reads the values one by one, the AC remote's last.
            runUntil(() -> StabilizerHomeFragment.subscriberResponse != null && StabilizerHomeFragment.subscriberResponse.getVG029() != null
                    && StabilizerHomeFragment.subscriberResponse.getVG029().getvG991() != null && home.enableOperation);
            StabilizerStatusFragment status = child(home, StabilizerStatusFragment.class);
            String before = ble.state.value("VG007");
            status.getView().findViewById(R.id.ivStOn).performClick();
            // The device's stored value must change after the tap, which shows that the command
            // went over BLE.
            runUntil(() -> !before.equals(ble.state.value("VG007")));
        } finally {
            // The stub is stopped even when a wait fails, so it does not keep advertising into
            // later tests.
            ble.stop();
        }
    }

    /** The intent Play services hands the fence's PendingIntent: a transition seen at a location. */
    static Intent geofenceEvent(MainActivity main, int transition, double latitude, double longitude) {
        SharedPreferences prefs = main.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        // The helper is built from the same stored keys that the app saved, with empty strings
        // where any key is missing. Its pending intent then targets the same receiver.
        GeoFenceHelper helper = new GeoFenceHelper(main, prefs.getString("selectedProductSN", ""), prefs.getString("email", ""),
                prefs.getString("access_token", ""), prefs.getString("GEO_DEVICE_CODE", ""),
                prefs.getString("GEO_KEY_1", ""), prefs.getString("GEO_KEY_2", ""));
        // Its saved intent is the base that the event extras are added to.
        PendingIntent fence = helper.getPendingIntent(Constants.ProductName.Stabilizer);
        Location at = new Location("fused");
        at.setLatitude(latitude);
        at.setLongitude(longitude);
        // The triggering fences go as parcels, one byte array each.
        Geofence home = new Geofence.Builder().setRequestId("stabilizer_geo_fence_id").setCircularRegion(latitude, longitude, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
        // Each triggering fence is written to a parcel and marshalled into a byte array. The
        // parcel is recycled once its bytes are copied.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        ((android.os.Parcelable) home).writeToParcel(parcel, 0);
        java.util.ArrayList<byte[]> fences = new java.util.ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // These extras are the keys under which the location library delivers the transition, the
        // triggering fences and the triggering location.
        return new Intent(shadowOf(fence).getSavedIntent())
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at);
    }

    @Test
    public void enteringTheHomeFenceSwitchesTheStabilizerOnAndAFarFixIsIgnored() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        StabilizerHomeFragment home = openHomeOverMqtt(main);
        // The settings tab stores the device code and keys the fence's intent carries.
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Home and radius as the geofence screen leaves them.
        main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit().putString("selectedLatitude", "12.9716")
                .putString("selectedLongitude", "77.5946").putString("selectedRadius", "100").commit();

        // Entering, but reported 2 km away: nothing is sent.
        new GeoFenceBroadcastReceiver().onReceive(main, geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_ENTER, 12.99, 77.5946));
        // 12.9717 is 0.0001° from home, about 11 m, which is inside 100 m, so this event is acted
        // on.
        new GeoFenceBroadcastReceiver().onReceive(main, geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_ENTER, 12.9717, 77.5946));
        runUntil(() -> "1".equals(device.device(SERIAL).value("VG252")));
        // Only one of the two events led to a cloud publish.
        assertEquals(1, StubServers.cloudPublishes().size());
        assertEquals("ENTER", main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).getString("geoStatus", ""));
    }

    @Test
    public void leavingTheHomeFenceSwitchesTheStabilizerOffButAFixInsideIsIgnored() throws Exception {
        MainActivity main = configuredStabilizer(BleDevice.add("VG_STB_BT_WF_01", MAC, null));
        StabilizerHomeFragment home = openHomeOverMqtt(main);
        ((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit().putString("selectedLatitude", "12.9716")
                .putString("selectedLongitude", "77.5946").putString("selectedRadius", "500").commit();

        // Leaving, but reported 300 m from home, inside the 500 m fence: nothing is sent.
        new GeoFenceBroadcastReceiver().onReceive(main, geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_EXIT, 12.9743, 77.5946));
        // 12.99 is about 2 km out, which is beyond 500 m, so this exit is acted on.
        new GeoFenceBroadcastReceiver().onReceive(main, geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_EXIT, 12.99, 77.5946));
        runUntil(() -> "120".equals(device.device(SERIAL).value("VG253")));
        // Again only the second event published, and the stored status records the transition it
        // handled.
        assertEquals(1, StubServers.cloudPublishes().size());
        assertEquals("EXIT", main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).getString("geoStatus", ""));
    }

    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Failing here, rather than returning null, makes a missing child fragment show up as a
        // clear assertion.
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void addingAStabilizerRegistersItAndOpensConfiguration() {
        MainActivity main = startLoggedIn();
        Intent configure = addStabilizer(main, SERIAL, "Hall");
        assertEquals(ConfigInfoActivity.class.getName(), configure.getComponent().getClassName());
        // The stabilizer's configuration screen receives the code "STABILIZER".
        assertEquals("STABILIZER", configure.getStringExtra("product_config_code"));
        DatabaseHelper db = new DatabaseHelper(main);
        Product product = new ProductActions(db).getProductBySerialNumber(SERIAL);
        assertEquals("STBR", product.getProductCode());
        // A device token must already be stored, since adding the product registers it before
        // configuration starts.
        assertNotNull(product.getDeviceToken());
        assertEquals("Hall", new StabilizerActions(db).getStabilizer(SERIAL).getName());
    }

    @Test
    public void geofenceEventsWithoutAFixLeaveOneLocationRequestOpen() {
        MainActivity main = startLoggedIn();
        // Only fine location is granted and GPS is enabled, but no fix is ever set, so the
        // receiver's location request stays unanswered.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager location = main.getSystemService(android.location.LocationManager.class);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // Two fence events while GPS gives no fix.
        new GeoFenceBroadcastReceiver().onReceive(main, geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_ENTER, 12.99, 77.5946));
        new GeoFenceBroadcastReceiver().onReceive(main, geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_ENTER, 12.99, 77.5946));
        // The two events share one GPS listener: the second event must not add another while the
        // first is still waiting.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size());
    }
}
