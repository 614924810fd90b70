/*
 * Robolectric tests drive the mesh fan flow end to end through the app's screens, and check the
 * results against a stub bridge (MeshFan with its MeshNode) and stub servers. A typical test first
 * logs in and opens the fan screen through connectToNewBridge or connect. It then chains helpers
 * such as associate, openController, started and confirm to pair the node, drive the controller,
 * manage groups, pick a colour, update firmware, register the fan or reset it. The helpers share
 * the static fields screen, service and bridge, which the @After method closes in a set order.
 * Before each test, reflection resets the mesh library's statics and the app's fan singletons,
 * because Robolectric keeps statics between tests.
 */
package com.lorriro.ui.fan;

import static com.lorriro.ui.AccountTest.row;
import static com.lorriro.ui.fan.BldcFanTest.bluetoothOn;
import static com.lorriro.ui.fan.BldcFanTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calterex.mesh.MeshService;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.constant.Constants;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.models.ProductModel;
import com.lorriro.product.fan.DeviceStore;
import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.SingleDevice;
import com.lorriro.stubs.device.MeshFan;
import com.lorriro.stubs.device.MeshNode;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.MyProductModelsFragment;
import com.lorriro.ui.MyProductsFragment;
import com.lorriro.ui.fan.activity.ChooseFanActivity;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.activity.OtaActivity;
import com.lorriro.ui.fan.activity.TutorialFanActivity;
import com.lorriro.ui.fan.fragments.AssociationFragment;
import com.lorriro.ui.fan.fragments.CreateGroupFragment;
import com.lorriro.ui.fan.fragments.ListOfGroupFragment;
import com.lorriro.ui.fan.fragments.LorriRoControllerFragment;
import com.lorriro.ui.fan.fragments.ManagePasswordFragment;
import com.lorriro.action.FanActions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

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
    private static MeshFan bridge;

    /**
     * What a new process has: the mesh library keeps its bearer, protocols and keys in statics,
     * which Robolectric keeps from one test of this class to the next.
     */
    @Before
    public void freshMeshProcess() throws Exception {
        // The fields are reached by reflection. Every static collection and map is emptied in
        // place and every static AtomicBoolean is set to false. The objects themselves stay, so
        // any code still holding a reference to them sees the reset.
        Class<?> bearer = Class.forName("com.calterex.mesh.LeBearer");
        for (java.lang.reflect.Field f : bearer.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof java.util.Collection) {
                    ((java.util.Collection<?>) value).clear();
                } else if (value instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) value).clear();
                } else if (value instanceof java.util.concurrent.atomic.AtomicBoolean) {
                    ((java.util.concurrent.atomic.AtomicBoolean) value).set(false);
                }
            }
        }
        // setStatic throws NoSuchFieldException if any of these names is absent, which fails the
        // test before it starts.
        for (String flag : new String[]{"initialized", "receiverRegistered", "scanPending", "shuttingDown", "altUuidScheme", "scanning"}) {
            setStatic(bearer, flag, false);
        }
        // These two flags start true and the scan count starts at zero, unlike the flags above.
        setStatic(bearer, "dataEnabled", true);
        setStatic(bearer, "scanAllowed", true);
        setStatic(bearer, "leScanRefCount", 0);
        // Objects tied to an in-flight connection, scan or write are dropped.
        for (String field : new String[]{"connectingGatt", "partialData", "leScanCallback", "currentWrite"}) {
            setStatic(bearer, field, null);
        }
        // Each protocol's INSTANCE is replaced by a new object from its no-argument constructor,
        // so no protocol state carries into the next test.
        for (String protocol : new String[]{"com.calterex.mesh.McpProtocol", "com.calterex.mesh.MaspProtocol"}) {
            java.lang.reflect.Constructor<?> make = Class.forName(protocol).getDeclaredConstructor();
            make.setAccessible(true);
            setStatic(make.getDeclaringClass(), "INSTANCE", make.newInstance());
        }
        // The key map is cleared in place rather than replaced.
        java.lang.reflect.Field keys = Class.forName("com.calterex.mesh.MeshSecurity").getDeclaredField("keys");
        keys.setAccessible(true);
        ((java.util.Map<?, ?>) keys.get(null)).clear();
        // The app's own fan singletons are cleared too. Light intensity and the colour channels go
        // back to 255, so a test starts from full white at full level.
        com.lorriro.product.fan.utils.DefaultDevice.getInstance().clearDevice();
        com.lorriro.product.fan.utils.WindModeState.cleanObject();
        com.lorriro.product.fan.utils.LuminationModeState.clearObject();
        com.lorriro.product.fan.utils.LorriRoLiminationMembers.currentIntensity = 255;
        com.lorriro.product.fan.utils.LorriRoLiminationMembers.currentR = 255;
        com.lorriro.product.fan.utils.LorriRoLiminationMembers.currentG = 255;
        com.lorriro.product.fan.utils.LorriRoLiminationMembers.currentB = 255;
    }

    /**
     * getDeclaredField finds only fields declared on this exact class, not inherited ones. The
     * null receiver works because the fields are static, and setAccessible allows non-public
     * fields to be written.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Leaves the fan screen as the user does, so that it unbinds the mesh service. */
    @After
    public void closeFanScreen() {
        if (bridge != null) {
            // the device goes first, so that no advert reaches a screen being closed
            bridge.stop();
            // Idling the main looper runs whatever the stop posted before the screen is destroyed
            // below.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (screen != null) {
            // Same lifecycle order as a user leaving. Clearing screen means a test that opens no
            // fan screen skips this step.
            screen.pause().stop().destroy();
            screen = null;
        }
        if (service != null) {
            // Destroyed after the screen, so the screen has already unbound from it.
            service.destroy();
            service = null;
        }
        // Cleared so a later test that builds no bridge does not stop this one.
        bridge = null;
    }

    /** A fan screen connected to the bridge, its password set: the association list. */
    static FanActivity connect(MainActivity main, MeshFan bridge) {
        // Order matters: the fan record, Bluetooth, a bindable service and an advertising bridge
        // all exist before the screen opens. Both password fields then get the same 11-character
        // value, which passes the checks the rules test exercises. The wait ends only once the
        // association list replaces the password screen.
        BldcFanTest.addFan(main, "IMAGINA-MESH", SERIAL, "Bedroom fan");
        bluetoothOn(RuntimeEnvironment.getApplication());
        service = BldcFanTest.bindable(MeshService.class);
        bridge.startAdvertising();
        FanActivity fan = openFan(main);
        ((EditText) fan.findViewById(R.id.network_pass)).setText("mesh-secret");
        ((EditText) fan.findViewById(R.id.conform_network_pass)).setText("mesh-secret");
        fan.findViewById(R.id.savePassword).performClick();
        runUntil(() -> shown(fan) instanceof AssociationFragment);
        return fan;
    }

    /** A new bridge at this address, and the fan screen connected to it as connect leaves it. */
    static FanActivity connectToNewBridge(MainActivity main, String bridgeAddress) {
        // Stored in the static field so closeFanScreen stops it.
        bridge = MeshFan.add(bridgeAddress);
        return connect(main, bridge);
    }

    static Fragment shown(FanActivity fan) {
        // Null when the container holds no fragment. Callers that cast the result test instanceof
        // first.
        return fan.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Pairs the bridge's fan from the association list; the stored device once its models are known. */
    static SingleDevice associate(FanActivity fan, MeshNode node) {
        // The same tvPair view is clicked here as in openController. This call waits until the
        // node is associated, the store holds a device for its id, and that device's first
        // model-support word is non-zero. getSingleDevice is repeated inside the condition because
        // the device appears asynchronously.
        runUntil(() -> fan.findViewById(R.id.tvPair) != null);
        fan.findViewById(R.id.tvPair).performClick();
        runUntil(() -> node.isAssociated() && fan.mDeviceStore.getSingleDevice(node.deviceId()) != null
                && fan.mDeviceStore.getSingleDevice(node.deviceId()).getModelSupport(0) != 0);
        return fan.mDeviceStore.getSingleDevice(node.deviceId());
    }

    /** The fan's controller, opened from its row in the association list. */
    static void openController(FanActivity fan) {
        // For a fan that is already paired, tvPair opens its controller. The appearance of
        // speed_plus marks the controller as shown.
        runUntil(() -> fan.findViewById(R.id.tvPair) != null);
        fan.findViewById(R.id.tvPair).performClick();
        runUntil(() -> fan.findViewById(R.id.speed_plus) != null);
    }

    /** The next screen this activity starts of this class (skipping other intents, such as permission requests). */
    static Intent started(android.app.Activity from, Class<?> screen) {
        // A one-element array carries the match out of the lambda. Each poll drains the
        // started-activity queue until it hits the wanted class, and every intent before the match
        // is consumed. For example, a permission request queued ahead of FanActivity is dropped,
        // and a later call will not see it.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static SharedPreferences prefs(Context context) {
        // Tests read fan_password, PasswordSet and the OTA keys from this file.
        return context.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
    }

    /** Clicks the positive button of the shown alert with this message. */
    static void confirm(String message) {
        // The wait needs the latest dialog to be a showing AlertDialog whose message matches
        // exactly. String.valueOf turns a null text into "null", so a missing message never
        // matches.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Connect, password, association and speed in one run. */
    @Test
    public void aFanIsJoinedThroughTheBridgeAssociatedAndDriven() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:03");
        // The stub bridge reports a live link once connect has reached the association list.
        assertTrue(bridge.isConnected());
        // The password typed in connect is persisted under fan_password.
        assertEquals("mesh-secret", fan.getSharedPreferences("lorriro", Context.MODE_PRIVATE).getString("fan_password", null));
        runUntil(() -> fan.findViewById(R.id.tvPair) != null);
        fan.findViewById(R.id.tvPair).performClick();
        // Pairing is complete once the node is associated and the fan's database row carries the
        // node's uuid hash.
        runUntil(() -> bridge.node().isAssociated()
                && new FanActions(new DatabaseHelper(main)).getFan(SERIAL).getHash() == bridge.node().uuidHash());
        runUntil(() -> fan.findViewById(R.id.tvPair) != null);
        // The second tap on tvPair opens the now-paired fan's controller.
        fan.findViewById(R.id.tvPair).performClick();
        runUntil(() -> fan.findViewById(R.id.speed_plus) != null);
        int before = bridge.node().fanSpeed();
        fan.findViewById(R.id.speed_plus).performClick();
        // One tap raises the node's speed by exactly one and switches the fan on.
        runUntil(() -> bridge.node().fanSpeed() == before + 1 && bridge.node().fanOn());

        // Leaving the controller uploads the fan's usage log to the fan cloud, over TLS only, also right after a speed change.
        List<java.net.URI> opened = recordConnections();
        // A speed change made just before going back, so the upload below also follows a change.
        fan.findViewById(R.id.speed_plus).performClick();
        fan.onBackPressed();
        // Advances the main looper 600 ms so that posts delayed up to that time run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        runUntil(() -> !StubServers.records("fan_logs").isEmpty());
        // The first log record carries the serial under dev and the bridge's Bluetooth address
        // under VG901.
        assertEquals(SERIAL, StubServers.records("fan_logs").get(0).get("dev"));
        assertEquals(bridge.device.getAddress(), StubServers.records("fan_logs").get(0).get("VG901"));
        assertEquals(java.util.Set.of("https"), schemesOf(opened, "/gprmc/Data"));
    }

    @Test
    public void theNetworkPasswordIsChangedFromTheDrawer() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:13");
        ((NavigationView) fan.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.nav_manage, 0);
        runUntil(() -> shown(fan) instanceof ManagePasswordFragment);
        EditText password = fan.findViewById(R.id.network_pass);
        EditText again = fan.findViewById(R.id.conform_network_pass);
        // The field is prefilled with the current password.
        assertEquals("mesh-secret", password.getText().toString());

        password.setText("new-secret");
        // The confirmation differs only in its last letter. This sets an error on the confirm
        // layout and leaves the stored password unchanged.
        again.setText("new-secrex");
        fan.findViewById(R.id.savePassword).performClick();
        assertEquals(fan.getString(R.string.error_password_do_not_match),
                String.valueOf(((TextInputLayout) fan.findViewById(R.id.confirmPasswordLayout)).getError()));
        assertEquals("mesh-secret", prefs(fan).getString("fan_password", null));

        again.setText("new-secret");
        // Once the fields match, saving returns to the association list.
        fan.findViewById(R.id.savePassword).performClick();
        runUntil(() -> shown(fan) instanceof AssociationFragment);
        assertEquals("new-secret", prefs(fan).getString("fan_password", null));
        // A new DeviceStore loaded by the setting's id reads what was written to storage, not the
        // activity's in-memory copy. Its network key must match the new password.
        DeviceStore saved = new DeviceStore(fan);
        saved.loadSetting(fan.mDeviceStore.getSetting().getId());
        assertEquals("new-secret", saved.getSetting().getNetworkKey());
    }

    @Test
    public void aGroupIsCreatedAndItsFanDrivenThroughIt() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:23");
        SingleDevice joined = associate(fan, bridge.node());

        ((TabLayout) fan.findViewById(R.id.tabLayout)).getTabAt(1).select();
        groupsTab(fan).requireView().findViewById(R.id.btnAdd).performClick();
        runUntil(() -> shown(fan) instanceof CreateGroupFragment);
        ((EditText) fan.findViewById(R.id.etGroupName)).setText("Bedroom");
        fan.findViewById(R.id.btnCreate).performClick();
        runUntil(() -> shown(fan) instanceof AssociationFragment);
        // The new group is read at index 1 of the activity's group list.
        Device group = fan.getGroups().get(1);
        assertEquals("Bedroom", group.getName());

        RecyclerView groups = groupsTab(fan).requireView().findViewById(R.id.rvListFan);
        // The groups list must show exactly one row, the new group.
        runUntil(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 1);
        // ivAdd on the group row opens the member dialog, and the first fan's checkbox adds it.
        row(groups, 0).findViewById(R.id.ivAdd).performClick();
        Dialog members = ShadowDialog.getLatestDialog();
        row(members.findViewById(R.id.rvListFan), 0).findViewById(R.id.checkbox).performClick();
        // Membership must reach both the node and the stored device before the dialog is closed.
        runUntil(() -> bridge.node().groups().contains(group.getDeviceId())
                && fan.mDeviceStore.getSingleDevice(joined.getDeviceId()).getGroupMembership().contains(group.getDeviceId()));
        members.findViewById(R.id.btDone).performClick();

        ((SwipeLayout) row(groups, 0).findViewById(R.id.swipe)).getSurfaceView().performClick();
        runUntil(() -> fan.findViewById(R.id.speed_plus) != null);
        int before = bridge.node().fanSpeed();
        fan.findViewById(R.id.speed_plus).performClick();
        runUntil(() -> bridge.node().fanSpeed() == before + 1);
    }

    @Test
    public void theFanScreenComesBackWhenTheSystemRecreatesIt() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:B3");
        associate(fan, bridge.node());
        // Waits until the groups page exists with a view, so the recreate below starts from
        // restored list state.
        groupsTab(fan);
        // as on a rotation: the lists are restored from saved state, without newInstance
        screen.recreate();
        FanActivity again = screen.get();
        // After recreation the new activity instance shows the connecting fragment.
        runUntil(() -> shown(again) instanceof com.lorriro.ui.fan.fragments.ConnectingFragmentNewAPI);
    }

    static ListOfGroupFragment groupsTab(FanActivity fan) {
        // The instanceof check comes first and short-circuits, so groupsPage never runs while the
        // container is empty or holds another fragment.
        runUntil(() -> shown(fan) instanceof AssociationFragment && groupsPage(fan) != null && groupsPage(fan).getView() != null);
        return groupsPage(fan);
    }

    private static ListOfGroupFragment groupsPage(FanActivity fan) {
        // Scans the shown fragment's child fragments and returns the first groups page, or null.
        for (Fragment page : shown(fan).getChildFragmentManager().getFragments()) {
            if (page instanceof ListOfGroupFragment) {
                return (ListOfGroupFragment) page;
            }
        }
        return null;
    }

    @Test
    public void theLightTakesAColourPickedOnTheWheel() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:33");
        associate(fan, bridge.node());
        openController(fan);
        ((TabLayout) fan.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView swatches = fan.findViewById(R.id.standard_color_list_view);
        runUntil(() -> {
            // The list is measured and laid out by hand at 1000×200 on each poll so that it
            // creates child views. customSwatch sees only attached children.
            swatches.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            swatches.layout(0, 0, 1000, 200);
            return customSwatch(swatches) != null;
        });
        customSwatch(swatches).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View wheel = picker.findViewById(R.id.color_picker_image);
        // Laid out at 400×400 so the touch at (300, 120) falls inside the wheel.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 400, 400);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart, make the pick.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 300, 120, 0));
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 300, 120, 0));
        // The picked colour is read back from the static channels and packed as 0xRRGGBB. For
        // example, R 255, G 0 and B 128 give 0xFF0080.
        int picked = (com.lorriro.product.fan.utils.LorriRoLiminationMembers.currentR << 16)
                | (com.lorriro.product.fan.utils.LorriRoLiminationMembers.currentG << 8)
                | com.lorriro.product.fan.utils.LorriRoLiminationMembers.currentB;
        // Without this check, the wait below could pass on the node's old colour.
        assertTrue("a colour other than the light's white", picked != bridge.node().color());
        // The node must take the packed colour at full level 255.
        runUntil(() -> bridge.node().color() == picked && bridge.node().level() == 255);
        // the LED is then marked on (posted)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The swatch that opens the colour wheel (the one with its label shown). */
    private static View customSwatch(RecyclerView swatches) {
        // Only attached children are checked. The first one whose fan_text label is visible is
        // returned, or null if none is.
        for (int i = 0; i < swatches.getChildCount(); i++) {
            View swatch = swatches.getChildAt(i);
            if (swatch.findViewById(R.id.fan_text).getVisibility() == View.VISIBLE) {
                return swatch;
            }
        }
        return null;
    }

    @Test
    public void fansAndTheNetworkKeyAreKeptAcrossARestart() throws Exception {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:43");
        SingleDevice joined = associate(fan, bridge.node());
        // ivEdit opens the rename dialog for the paired fan.
        runUntil(() -> fan.findViewById(R.id.ivEdit) != null);
        fan.findViewById(R.id.ivEdit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.tvName)).setText("Ceiling");
        rename.findViewById(R.id.btnSave).performClick();

        // A new process: the mesh library starts empty and the bridge link is gone; the app's files stay.
        screen.pause().stop().destroy();
        screen = null;
        service.destroy();
        // The stub bridge is only disconnected, not stopped, so it can be reached again below.
        bridge.disconnect();
        org.robolectric.shadows.ShadowBluetoothAdapter adapter = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        // Iterates over a copy, so stopping a scan does not change the collection being walked.
        for (android.bluetooth.BluetoothAdapter.LeScanCallback scan : new java.util.ArrayList<>(adapter.getLeScanCallbacks())) {
            android.bluetooth.BluetoothAdapter.getDefaultAdapter().stopLeScan(scan);
        }
        // The same reset that runs before each test.
        freshMeshProcess();
        service = BldcFanTest.bindable(MeshService.class);
        // No password is typed here. The screen reaching the association list shows that the
        // password and key survived.
        FanActivity again = openFan(main);
        runUntil(() -> shown(again) instanceof AssociationFragment);
        // The name given in the rename dialog was kept in storage.
        assertEquals("Ceiling", again.mDeviceStore.getSingleDevice(joined.getDeviceId()).getName());
        openController(again);
        // The controller still drives the same node over the new link.
        int before = bridge.node().fanSpeed();
        again.findViewById(R.id.speed_plus).performClick();
        runUntil(() -> bridge.node().fanSpeed() == before + 1);
    }

    @Test
    public void newerFirmwareFoundByTheControllerIsWrittenToTheFan() {
        MainActivity main = startLoggedIn();
        // The stub server offers firmware for this product.
        StubServers.publishFirmware("FAN_MESH", "F204", "1");
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:53");
        associate(fan, bridge.node());
        List<java.net.URI> opened = recordConnections();
        openController(fan);
        // Opening the controller shows the update offer, which is accepted here.
        confirm(fan.getString(R.string.info_firmware_updation_available));
        // The fan's key and the firmware's location come over TLS only.
        for (String request : new String[]{"/MD5/", "/VG8011/", "/AES/de/"}) {
            assertEquals(request, java.util.Set.of("https"), schemesOf(opened, request));
        }
        Intent update = started(fan, OtaActivity.class);

        // Robolectric only records started activities, so the update screen is built from the
        // recorded intent.
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, update).setup().get();
        // The bridge receives an image, after which its node reports version 1.1.
        runUntil(() -> bridge.firmware() != null);
        assertEquals("1.1", bridge.node().firmwareVersion());
        runUntil(() -> ota.getString(R.string.ota_done).equals(((TextView) ota.findViewById(R.id.tvOtaStatus)).getText().toString()));
        // The default is true, so a missing OTA_STATUS key would fail here. Only a stored false
        // passes.
        assertFalse(prefs(ota).getBoolean(Constants.OTA_STATUS, true));
    }

    @Test
    public void anUnfinishedUpdateIsFinishedFromTheProductList() {
        MainActivity main = startLoggedIn();
        StubServers.publishFirmware("FAN_MESH", "F204", "1");
        BldcFanTest.addFan(main, "IMAGINA-MESH", SERIAL, "Bedroom fan");
        // Registration runs first so that the later tap on the product list reaches the fan.
        register(main);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        bluetoothOn(RuntimeEnvironment.getApplication());
        bridge = MeshFan.add("AA:BB:CC:00:00:63");
        // Left by an update that did not finish (OtaActivity keeps these until it succeeds).
        prefs(main).edit().putBoolean(Constants.OTA_STATUS, true).putString(OtaActivity.EXTRA_NAME, "Bedroom fan")
                .putString(Constants.OTA_FILE_URL, "http://fan-cloud.example:8080/track/SmartProjects/FAN/MESH/SMART_FAN_MESH_V_1.bin").commit();

        // Tapping the fan with the leftover OTA keys offers to continue the update.
        clickFanInProductList(again);
        confirm(main.getString(R.string.info_continue_failed_ota));

        Intent resume = started(again, OtaActivity.class);
        // The resumed update is marked by this action.
        assertEquals(OtaActivity.ACTION_UPDATE_OTA_FAILED, resume.getAction());
        ActivityController<OtaActivity> ota = Robolectric.buildActivity(OtaActivity.class, resume).setup();
        // The update screen asks for a fan through ChooseFanActivity. The bridge advertises once
        // the chooser is up.
        Intent choose = started(ota.get(), ChooseFanActivity.class);
        ChooseFanActivity chooser = Robolectric.buildActivity(ChooseFanActivity.class, choose).setup().get();
        bridge.advertise();
        RecyclerView found = chooser.findViewById(R.id.rvFanDevices);
        runUntil(() -> found.getAdapter().getItemCount() > 0);
        // Choosing the first found fan finishes the chooser.
        row(found, 0).performClick();
        assertTrue(chooser.isFinishing());
        // Robolectric does not route results between activities, so the chooser's result is handed
        // to the update screen here.
        shadowOf(ota.get()).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        runUntil(() -> bridge.firmware() != null);
        assertEquals("1.1", bridge.node().firmwareVersion());
    }

    @Test
    public void theFanIsRegisteredFromTheProductListWithItsTutorialAndThenOpened() {
        MainActivity main = startLoggedIn();
        BldcFanTest.addFan(main, "IMAGINA-MESH", SERIAL, "Bedroom fan");
        CRMRegisterActivity register = register(main);
        // Submitting the registration marks the fan as registered in the database.
        assertTrue(new FanActions(new DatabaseHelper(main)).getFan(SERIAL).isRegistered());
        Intent tutorial = started(register, TutorialFanActivity.class);
        TutorialFanActivity pages = Robolectric.buildActivity(TutorialFanActivity.class, tutorial).setup().get();
        // The tutorial has more than one page, and skip finishes it.
        assertTrue(((androidx.viewpager.widget.ViewPager) pages.findViewById(R.id.viewPager)).getAdapter().getCount() > 1);
        pages.findViewById(R.id.skip).performClick();
        assertTrue(pages.isFinishing());

        // A new main screen, so a second tap on the same fan now opens the fan screen directly.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickFanInProductList(again);
        Intent fan = started(again, FanActivity.class);
        assertEquals(SERIAL, fan.getStringExtra("serial_number"));
    }

    // ---- rules

    @Test
    public void theNetworkPasswordMustBeGivenTwiceAndBeSixCharactersLong() {
        MainActivity main = startLoggedIn();
        BldcFanTest.addFan(main, "IMAGINA-MESH", SERIAL, "Bedroom fan");
        bluetoothOn(RuntimeEnvironment.getApplication());
        // No bridge is created, so the screen stays on password entry.
        service = BldcFanTest.bindable(MeshService.class);
        FanActivity fan = openFan(main);
        EditText password = fan.findViewById(R.id.network_pass);
        EditText again = fan.findViewById(R.id.conform_network_pass);
        TextInputLayout passwordLayout = fan.findViewById(R.id.passwordLayout);
        TextInputLayout againLayout = fan.findViewById(R.id.confirmPasswordLayout);

        // An empty password sets the enter-password error on the first layout.
        password.setText("");
        fan.findViewById(R.id.savePassword).performClick();
        assertEquals(fan.getString(R.string.error_enter_password), String.valueOf(passwordLayout.getError()));
        password.setText("secret");
        // A confirmation of only spaces counts as empty and sets the confirm error.
        again.setText("  ");
        fan.findViewById(R.id.savePassword).performClick();
        assertEquals(fan.getString(R.string.error_confirm_password), String.valueOf(againLayout.getError()));
        // Both fields trim to abc, three characters and fewer than six, so the length error
        // appears. The error is cleared first, so the assertion sees a newly set one.
        password.setText("  abc  ");
        again.setText("  abc  ");
        passwordLayout.setError(null);
        fan.findViewById(R.id.savePassword).performClick();
        assertEquals(fan.getString(R.string.error_length_password), String.valueOf(passwordLayout.getError()));

        runUntil(() -> true);
        // Invalid input leaves the password screen in place and stores neither PasswordSet nor
        // fan_password.
        assertTrue(shown(fan) instanceof com.lorriro.ui.fan.fragments.SecuritySettingsFragment);
        assertFalse(prefs(fan).getBoolean("PasswordSet", false));
        assertFalse(prefs(fan).contains("fan_password"));
    }

    @Test
    public void aFanThatAsksForItsCodeJoinsOnlyWithItsShortCode() {
        MainActivity main = startLoggedIn();
        bridge = MeshFan.add("AA:BB:CC:00:00:73");
        MeshNode node = bridge.node();
        // The node now requires its short code before it joins.
        node.setAuthorizationRequired(true);
        FanActivity fan = connect(main, bridge);
        runUntil(() -> fan.findViewById(R.id.tvPair) != null);

        String code = node.shortCode();
        // Rejected: the code with its first character dropped and an extra A appended. The line
        // below is also rejected, as it is one character short.
        assertFalse(fan.associateDevice(node.uuidHash(), code.substring(1) + "A"));
        assertFalse(fan.associateDevice(node.uuidHash(), code.substring(1)));
        // Read without dashes, spaces or case, as printed under the QR code.
        assertTrue(fan.associateDevice(node.uuidHash(), code.substring(0, 10).toLowerCase() + " - " + code.substring(10)));
        // Same completion check as associate.
        runUntil(() -> node.isAssociated() && fan.mDeviceStore.getSingleDevice(node.deviceId()) != null
                && fan.mDeviceStore.getSingleDevice(node.deviceId()).getModelSupport(0) != 0);
    }

    @Test
    public void aFanToPairDrawsAttentionWhenAsked() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:93");
        runUntil(() -> fan.findViewById(R.id.ivAttention) != null);
        fan.findViewById(R.id.ivAttention).performClick();
        // The attention request reaches the node without pairing it.
        runUntil(() -> bridge.node().attention());
        assertFalse(bridge.node().isAssociated());
    }

    @Test
    public void aFanJoinsNoMoreGroupsThanItHoldsSlotsFor() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:A3");
        SingleDevice joined = associate(fan, bridge.node());
        List<Integer> groups = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Five groups are created through the activity itself.
            groups.add(fan.addLightGroup("Room " + i).getDeviceId());
        }
        String[] outcome = new String[1];
        fan.setSelectedDeviceId(joined.getDeviceId());
        // Asking for all five fails, and the message names the limit of 4 groups. No group reaches
        // the node.
        fan.setDeviceGroups(new java.util.ArrayList<>(groups), (id, success, message) -> outcome[0] = success + " " + message);
        runUntil(() -> outcome[0] != null);
        assertEquals("false " + fan.getString(R.string.group_max_fail) + " 4 " + fan.getString(R.string.groups), outcome[0]);
        assertTrue(bridge.node().groups().isEmpty());

        outcome[0] = null;
        // The first four succeed, and the node holds exactly those ids in the same order.
        fan.setDeviceGroups(new java.util.ArrayList<>(groups.subList(0, 4)), (id, success, message) -> outcome[0] = success + " " + message);
        runUntil(() -> outcome[0] != null);
        assertEquals("true " + fan.getString(R.string.group_update_ok), outcome[0]);
        assertEquals(groups.subList(0, 4), bridge.node().groups());
    }

    @Test
    public void anUnpairedFanIsResetOverTheMeshAndForgotten() {
        MainActivity main = startLoggedIn();
        FanActivity fan = connectToNewBridge(main, "AA:BB:CC:00:00:83");
        SingleDevice joined = associate(fan, bridge.node());
        runUntil(() -> fan.findViewById(R.id.ivDelete) != null);
        fan.findViewById(R.id.ivDelete).performClick();
        // The confirmation text is the unpair alert formatted with the fan's name.
        confirm(String.format(fan.getString(R.string.alert_unpair), joined.getName()));
        // Unpairing resets the node, removes the device from the store and sets the database hash
        // back to 0.
        runUntil(() -> !bridge.node().isAssociated() && fan.mDeviceStore.getSingleDevice(joined.getDeviceId()) == null
                && new FanActions(new DatabaseHelper(main)).getFan(SERIAL).getHash() == 0);
        // A store reloaded from storage holds no devices either.
        DeviceStore saved = new DeviceStore(fan);
        saved.loadSetting(fan.mDeviceStore.getSetting().getId());
        saved.loadAllDevices();
        assertTrue(saved.getAllSingleDevices().isEmpty());
    }

    /** A new mesh fan opened from the product list goes to its registration first, which is submitted. */
    static CRMRegisterActivity register(MainActivity main) {
        // For an unregistered mesh fan, the tap leads to registration. Submitting it finishes that
        // screen.
        clickFanInProductList(main);
        Intent toRegister = started(main, CRMRegisterActivity.class);
        CRMRegisterActivity register = Robolectric.buildActivity(CRMRegisterActivity.class, toRegister).setup().get();
        register.findViewById(R.id.submit).performClick();
        runUntil(register::isFinishing);
        return register;
    }

    /** Opens My products, the fans among them, and taps the fan. */
    static void clickFanInProductList(MainActivity main) {
        runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        // If the fan list is not already shown, My products is opened from the drawer, which first
        // lists product kinds.
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyProductsFragment)) {
            openDrawerItem(main, R.id.nave_my_products);
            runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyProductModelsFragment
                    && main.findViewById(R.id.recyclerView) != null);
            // The row index is the position of SF1 among the product models. If SF1 were absent,
            // kinds.get would throw IndexOutOfBoundsException.
            List<ProductModel> kinds = new ProductModel().initProductModels(main);
            int fans = 0;
            while (!"SF1".equals(kinds.get(fans).getModelId())) {
                fans++;
            }
            row(main.findViewById(R.id.recyclerView), fans).performClick();
        }
        runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyProductsFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        RecyclerView products = main.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.recyclerView);
        // The product list must hold exactly one item, the fan added by the test, before row 0 is
        // tapped.
        runUntil(() -> products.getAdapter() != null && products.getAdapter().getItemCount() == 1);
        row(products, 0).findViewById(R.id.container).performClick();
    }

    /** Picks the first of these items that the drawer shows. */
    static void openDrawerItem(MainActivity main, int... ids) {
        android.view.Menu menu = ((NavigationView) main.findViewById(R.id.navView)).getMenu();
        // Waits until at least one of the ids is in the menu, which guarantees that get() below
        // finds an item.
        runUntil(() -> java.util.Arrays.stream(ids).anyMatch(id -> menu.findItem(id) != null));
        // The first id in the given order that the menu holds is passed straight to the activity's
        // selection handler, not tapped.
        main.onNavigationItemSelected(java.util.Arrays.stream(ids).mapToObj(menu::findItem).filter(java.util.Objects::nonNull).findFirst().get());
    }
}
