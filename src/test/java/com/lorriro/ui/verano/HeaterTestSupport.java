package com.lorriro.ui.verano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.product.verano.TransferService;
import com.lorriro.stubs.device.TcpDevice;
import com.lorriro.stubs.device.VgDevice;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the heater tests share: the add form, the phone's Wi-Fi and the socket service. */
public final class HeaterTestSupport {

    private HeaterTestSupport() {
    }

    /** The heater's socket stand-in on this machine, as the heater tests start it before each test. */
    static TcpDevice startHeaterDevice() throws java.io.IOException {
        return TcpDevice.start(new VgDevice("smartewh", "IRIS-SMART-15L", "MC3020000001", StubServers::deviceKeys));
    }

    /** Opens the time picker behind the field and sets the time on it, as the user would. */
    static void pickTime(MainActivity main, View field, int hour, int minute) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone joins the named Wi-Fi network, as the screens read it from WifiManager. */
    static void joinWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The system's broadcast that the phone is now connected to the Wi-Fi network set by joinWifi. */
    static void announceWifiConnected() {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the TransferService requests the screens started (the system would start them). Each
     * runs on the main thread: Robolectric's ResultReceiver answers on the sender's thread rather
     * than through its Handler, and the replies touch the screens.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (TransferService.class.getName().equals(next.getComponent().getClassName())) {
                TransferService service = Robolectric.buildService(TransferService.class, next).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, next));
            }
        }
    }

    /** Waits for the condition while the started socket requests run and the screens' delays pass. */
    public static void idleWithServices(BooleanSupplier condition) {
        AppTestBase.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    /** The phone is joined to the named Wi-Fi network (2.4 GHz) with location on, as SmartConfig needs. */
    public static void joinWifiNetwork(String ssid, String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager location = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    /** Fills in and submits the add-product form for a water heater (VR1) model. */
    public static AddProductActivity addHeater(MainActivity main, String model, String serial, String ssidOrNick,
                                        String password) {
        Intent intent = new Intent(main, AddProductActivity.class).putExtra("product_type", "VR1");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class, intent).setup().get();
        AppTestBase.idleUntil(() -> add.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddVeranoFragment);
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.model).performClick();
        AppTestBase.pickListed(model);
        if (password != null) {
            ((EditText) add.findViewById(R.id.serialNumber)).setText(serial);
        } else {
            // Iris and Pebble serials come from the QR code scan only
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            add.findViewById(R.id.scan).performClick();
            Intent scan = shadowOf(add).getNextStartedActivity();
            shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", serial));
            AppTestBase.idleUntil(() -> serial.equals(((EditText) add.findViewById(R.id.serialNumber)).getText().toString()));
        }
        ((EditText) add.findViewById(R.id.purchaseDate)).setText("01-01-2026");
        if (password != null) {
            ((EditText) add.findViewById(R.id.ssid)).setText(ssidOrNick);
            ((EditText) add.findViewById(R.id.password)).setText(password);
        } else {
            ((EditText) add.findViewById(R.id.warranty)).setText("/sdcard/warranty.jpg");
            ((EditText) add.findViewById(R.id.nickname)).setText(ssidOrNick);
        }
        add.findViewById(R.id.addProductSubmit).performClick();
        AppTestBase.idleUntil(add::isFinishing);
        return add;
    }

    /** Selects the product on the main screen as the product list's row does, and opens its home. */
    static void openHome(MainActivity main, String serial, String name, String model) {
        SharedPreferences.Editor editor = main.getSharedPreferences("lorriro", Context.MODE_PRIVATE).edit();
        editor.putString("selectedProductCode", "VR1").putString("selectedModelName", model)
                .putString("selectedProductName", name).putString("selectedProductSN", serial).commit();
        main.updateMenu("VR1", name, serial, false);
        main.setSelectedMenu(R.id.nave_verano_home, true);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
