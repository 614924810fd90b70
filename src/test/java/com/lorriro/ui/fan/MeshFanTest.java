package com.lorriro.ui.fan;

import static com.lorriro.ui.fan.BldcFanTest.bluetoothOn;
import static com.lorriro.ui.fan.BldcFanTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.calterex.mesh.MeshService;
import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.device.MeshFan;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.fragments.AssociationFragment;
import com.lorriro.ui.fan.fragments.LorriRoControllerFragment;
import com.lorriro.action.FanActions;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MeshFanTest extends AppTestBase {

    /** The mesh fan screen as the product list opens it for a non-BLDC fan. */
    static final String SERIAL = "MC204" + (1000000 + new java.util.Random().nextInt(9000000));

    static FanActivity openFan(MainActivity main) {
        Intent intent = new Intent(main, FanActivity.class)
                .putExtra("serial_number", SERIAL)
                .putExtra("product_code", "SF1")
                .putExtra("user_id", new UserPreferenceActions(new DatabaseHelper(main)).getKeyValue("user_id"));
        screen = Robolectric.buildActivity(FanActivity.class, intent).setup();
        return screen.get();
    }

    private static ActivityController<FanActivity> screen;
    private static ServiceController<MeshService> service;

    /** Leaves the fan screen as the user does, so that it unbinds the mesh service. */
    @After
    public void closeFanScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** A fan screen connected to the bridge, its password set: the association list. */
    static FanActivity connect(MainActivity main, MeshFan bridge) {
        BldcFanTest.addFan(main, "IMAGINA-MESH", SERIAL, "Bedroom fan");
        bluetoothOn(RuntimeEnvironment.getApplication());
        service = BldcFanTest.bindable(MeshService.class);
        bridge.startAdvertising();
        FanActivity fan = openFan(main);
        ((EditText) fan.findViewById(R.id.network_pass)).setText("mesh-secret");
        ((EditText) fan.findViewById(R.id.conform_network_pass)).setText("mesh-secret");
        fan.findViewById(R.id.savePassword).performClick();
        runUntil(() -> fan.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AssociationFragment);
        return fan;
    }

    /**
     * Connect, password, association and speed in one run: the mesh library keeps its sessions in
     * process-wide singletons, so a second bridge session in the same test JVM is not started afresh.
     */
    @Test
    public void aFanIsJoinedThroughTheBridgeAssociatedAndDriven() {
        MainActivity main = startLoggedIn();
        MeshFan bridge = MeshFan.add("AA:BB:CC:00:00:03");
        FanActivity fan = connect(main, bridge);
        assertTrue(bridge.isConnected());
        assertEquals("mesh-secret", fan.getSharedPreferences("lorriro", Context.MODE_PRIVATE).getString("fan_password", null));
        runUntil(() -> fan.findViewById(R.id.tvPair) != null);
        fan.findViewById(R.id.tvPair).performClick();
        runUntil(() -> bridge.node().isAssociated()
                && new FanActions(new DatabaseHelper(main)).getFan(SERIAL).getHash() == bridge.node().uuidHash());
        runUntil(() -> fan.findViewById(R.id.tvPair) != null);
        fan.findViewById(R.id.tvPair).performClick();
        runUntil(() -> fan.findViewById(R.id.speed_plus) != null);
        int before = bridge.node().fanSpeed();
        fan.findViewById(R.id.speed_plus).performClick();
        runUntil(() -> bridge.node().fanSpeed() == before + 1 && bridge.node().fanOn());
        bridge.stop();
    }
}
