package com.lorriro.ui.fan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;


import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.ProductActions;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.fragments.AddFanFragment;
import com.lorriro.ui.pump.ConfigInfoActivity;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

/** Adding a BLDC fan; the rest of its use: BldcFanUseTest. MeshFanTest uses addFan, runUntil, bluetoothOn and bindable. */
public class BldcFanTest extends AppTestBase {

    /** A serial of model 201, in digits as the product list's check wants (the stand-in servers are shared by every test JVM on the machine). */
    static final String SERIAL = "201" + (1000000 + new java.util.Random().nextInt(9000000));

    /** Adds a fan of the given model through the add-product form, as the product list opens it. */
    static AddProductActivity addFan(MainActivity main, String model, String serial, String name) {
        Intent intent = new Intent(main, AddProductActivity.class).putExtra("product_type", "SF1");
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class, intent).setup().get();
        idleUntil(() -> add.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddFanFragment);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        add.findViewById(R.id.model).performClick();
        AppTestBase.pickListed(model);
        ((EditText) add.findViewById(R.id.serialNumber)).setText(serial);
        ((EditText) add.findViewById(R.id.warranty)).setText("/sdcard/warranty.jpg");
        ((EditText) add.findViewById(R.id.purchaseDate)).setText("01-01-2026");
        ((EditText) add.findViewById(R.id.inverterName)).setText(name);
        add.findViewById(R.id.addProductSubmit).performClick();
        idleUntil(add::isFinishing);
        return add;
    }

    /** Like idleUntil, with the main looper's clock running: delayed posts come due. */
    static void runUntil(java.util.function.BooleanSupplier condition) {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Lets bindService reach a running instance of the service, as the system would start it. */
    static <T extends Service> ServiceController<T> bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.get().onBind(intent));
        return service;
    }

    static void bluetoothOn(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void addingABldcFanRegistersItAndOpensItsConfiguration() {
        MainActivity main = startLoggedIn();
        AddProductActivity add = addFan(main, "ROMANZA-BLDC", SERIAL, "Hall fan");
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(ConfigInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FAN", next.getStringExtra("product_config_code"));
        assertNotNull(new ProductActions(new DatabaseHelper(main)).getProductBySerialNumber(SERIAL));
        assertTrue(StubServers.products().toString().contains(SERIAL));
    }
}
