/*
 * Exercises the app's demo mode, which a visitor reaches without an account. openDemoFromLogin is
 * the usual entry: it taps the login screen's demo link, accepts the alert, checks that the login
 * screen finishes and builds DemoMainActivity from the intent it started. The helpers then move
 * through screens the way a user would. shown reads the fragment in R.id.container, clickRow lays
 * a list out so its rows exist and taps one, tapDrawer runs a drawer item's action, and
 * openDemoInverter reaches the demo inverter's home, whose tab fragments tab() looks up. The tests
 * check what the demo lists and shows, that changes are refused with the registered-only toast,
 * where each exit path leads, and that back navigation, recreation, edit and delete behave as
 * expected. Clicks post their work, so idle() drains the main looper after each step.
 */
package com.lorriro.ui.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.stubs.device.BleDevice;
import com.lorriro.ui.LoginActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.demo.inverter.DemoConnectBLEFragment;
import com.lorriro.ui.demo.inverter.DemoInverterHomeFragment;
import com.lorriro.ui.demo.inverter.DemoLoadManagementFragment;
import com.lorriro.ui.demo.inverter.DemoPowerTrendsFragment;
import com.lorriro.ui.demo.inverter.DemoSmartSettingsFragment;
import com.lorriro.ui.demo.inverter.DemoSolarStatusFragment;
import com.lorriro.ui.demo.inverter.DemoStatusFragment;
import com.lorriro.ui.demo.inverter.DemoSwitchSettingsFragment;
import com.lorriro.ui.inverter.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DemoModeTest extends AppTestBase {

    // ---------------------------------------------------------------- helpers

    /** Opens demo mode from the login screen's demo link, as a visitor without an account. */
    static DemoMainActivity openDemoFromLogin() {
        LoginActivity login = launchToLogin();
        login.findViewById(R.id.demo).performClick();
        // The demo link first asks for confirmation; only the positive button leads on to the demo
        // screen.
        clickPositive();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DemoMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        DemoMainActivity demo = Robolectric.buildActivity(DemoMainActivity.class, next).setup().get();
        // Fragment transactions posted during setup run here, so shown() finds the first demo
        // fragment.
        idle();
        return demo;
    }

    static void idle() {
        // Runs every main-looper task due now without moving the clock, so delayed posts stay
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Of all dialogs shown so far, the last AlertDialog still showing is kept, so alerts dismissed
     * earlier are skipped; with none showing, the assertion fails before any click.
     */
    static void clickPositive() {
        AlertDialog dialog = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                dialog = (AlertDialog) d;
            }
        }
        assertNotNull("an alert is showing", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the button's handler and anything it posts run before the
        // caller checks the result.
        idle();
    }

    static Fragment shown(DemoMainActivity demo) {
        // Returns null when nothing has been placed in the container yet.
        return demo.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void clickRow(RecyclerView list, int position) {
        // An unlaid-out RecyclerView has no view holders, so findViewHolderForAdapterPosition
        // would return null; the width is fixed at 1080 and the height is capped at 1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The tap goes to the row's inner container view when the row has one, and to the row
        // itself otherwise.
        View container = row.findViewById(R.id.container);
        (container != null ? container : row).performClick();
        idle();
    }

    /** Taps a drawer item, as the navigation view hands it to the activity. */
    static void tapDrawer(DemoMainActivity demo, int itemId) {
        NavigationView nav = demo.findViewById(R.id.navView);
        // findItem returns null for an item the current drawer menu does not hold, so a missing
        // item fails here with a message instead of being skipped silently.
        assertNotNull("drawer item shown", nav.getMenu().findItem(itemId));
        // performIdentifierAction with flags 0 runs the item's selection handling as a tap in the
        // drawer would.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Demo kinds → inverter kind → the demo inverter → its home. */
    static DemoInverterHomeFragment openDemoInverter(DemoMainActivity demo) {
        // The first tap on row 0 picks the inverter kind from the product kinds; the second picks
        // the single demo product on the next list.
        clickRow(shown(demo).getView().findViewById(R.id.recyclerView), 0);
        clickRow(shown(demo).getView().findViewById(R.id.recyclerView), 0);
        assertTrue(shown(demo) instanceof DemoInverterHomeFragment);
        return (DemoInverterHomeFragment) shown(demo);
    }

    static <T extends Fragment> T tab(DemoInverterHomeFragment home, Class<T> type) {
        // Searches the home fragment's child fragment manager, where the tab fragments live, and
        // returns the first fragment of the requested class; an AssertionError names the class
        // when none is present.
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    // ---------------------------------------------------------------- main paths

    @Test
    public void demoListsProductKindsAndTheDemoInverter() {
        DemoMainActivity demo = openDemoFromLogin();
        assertTrue(shown(demo) instanceof DemoMyProductModelsFragment);
        RecyclerView kinds = shown(demo).getView().findViewById(R.id.recyclerView);
        // The kinds list holds six entries; only row 0 (inverters) leads further in the demo.
        assertEquals(6, kinds.getAdapter().getItemCount());

        clickRow(kinds, 1);   // fans are not in the demo yet
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        // A kind that is not ready only shows a toast and leaves the kinds list in place.
        assertTrue(shown(demo) instanceof DemoMyProductModelsFragment);

        clickRow(kinds, 0);
        assertTrue(shown(demo) instanceof DemoMyProductsFragment);
        assertEquals(demo.getString(R.string.label_my_inverters), demo.getToolbarTitleView().getText().toString());
        RecyclerView products = shown(demo).getView().findViewById(R.id.recyclerView);
        assertEquals(1, products.getAdapter().getItemCount());
        // measure(0, 0) passes UNSPECIFIED specs, so the list measures to its content; the layout
        // that follows creates the holder for row 0.
        products.measure(0, 0);
        products.layout(0, 0, 1080, 1920);
        TextView name = products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.productName);
        assertEquals("SOLSMART4750", name.getText().toString());
    }

    @Test
    public void demoInverterOpensItsHomeWithTheSixTabs() {
        DemoMainActivity demo = openDemoFromLogin();
        DemoInverterHomeFragment home = openDemoInverter(demo);
        assertEquals("SOLSMART4750", demo.getToolbarTitleView().getText().toString());
        // Opening the inverter switches the drawer to the inverter's menu, which the check on
        // nave_inverter_home confirms.
        assertTrue(demo.isMenuItemInflated(R.id.nave_inverter_home));
        ViewPager pager = home.getView().findViewById(R.id.inverterPager);
        // The home's pager holds six tabs, each a demo fragment that tab() can find.
        assertEquals(6, pager.getAdapter().getCount());

        DemoStatusFragment status = tab(home, DemoStatusFragment.class);
        // The status tab shows fixed demo readings: the mains mode and an 80 % battery.
        assertEquals("MAINS FAIL", ((TextView) status.getView().findViewById(R.id.mainMode)).getText().toString());
        assertEquals("BATTERY: 80 %", ((TextView) status.getView().findViewById(R.id.battery_percentage)).getText().toString());
        status.getView().findViewById(R.id.powerButton).performClick();
        // Control actions in the demo are refused with the registered-only toast instead of being
        // sent to a device.
        assertEquals(demo.getString(R.string.info_available_only_registered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoInverterSolarAndTrendTabsShowTheDemoReadings() {
        DemoInverterHomeFragment home = openDemoInverter(openDemoFromLogin());
        View solar = tab(home, DemoSolarStatusFragment.class).getView();
        // Both tables on the solar tab are filled with rows from the demo data.
        assertTrue(((TableLayout) solar.findViewById(R.id.layoutPowerConsumption)).getChildCount() > 0);
        assertTrue(((TableLayout) solar.findViewById(R.id.layoutWeatherForeCast)).getChildCount() > 0);

        View trends = tab(home, DemoPowerTrendsFragment.class).getView();
        com.github.mikephil.charting.charts.BarChart cuts = trends.findViewById(R.id.graph);
        assertNotNull(cuts.getData());
        // The trends chart is given data with at least one entry.
        assertTrue(cuts.getData().getEntryCount() > 0);
    }

    @Test
    public void demoInverterSettingTabsShowTheDemoStateAndRefuseChanges() {
        DemoMainActivity demo = openDemoFromLogin();
        DemoInverterHomeFragment home = openDemoInverter(demo);
        String refused = demo.getString(R.string.info_available_only_registered);

        View smart = tab(home, DemoSmartSettingsFragment.class).getView();
        // The holiday setting reads off in the demo state.
        assertEquals(demo.getString(R.string.off), ((TextView) smart.findViewById(R.id.holiday_switch)).getText().toString());
        smart.findViewById(R.id.main_forced_cut_icon).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        View load = tab(home, DemoLoadManagementFragment.class).getView();
        assertEquals("100%", ((TextView) load.findViewById(R.id.seekArcProgress)).getText().toString());
        // The toast is reset because the earlier refusal left the same text; without the reset,
        // the next assertion would pass even if the alarm tap showed nothing.
        ShadowToast.reset();
        View alarm = load.findViewById(R.id.rbAlarm);
        // The button is marked pressed before the click, matching the state a real touch leaves it
        // in.
        alarm.setPressed(true);
        alarm.performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        View switches = tab(home, DemoSwitchSettingsFragment.class).getView();
        ShadowToast.reset();
        switches.findViewById(R.id.mode_switch).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoConnectScreenListsNearbyInverters() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter enabled before the demo opens, so the connect
        // screen can scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Two devices advertise, one with an inverter-style name and one with a pump-style name.
        BleDevice inverter = BleDevice.add("VG_SMART_BT", "00:11:22:33:44:66", null);
        BleDevice pump = BleDevice.add("VG_PUMP_BT_01", "00:11:22:33:44:77", null);

        DemoMainActivity demo = openDemoFromLogin();
        openDemoInverter(demo);
        tapDrawer(demo, R.id.nave_inverter_connect);
        assertTrue(shown(demo) instanceof DemoConnectBLEFragment);
        inverter.advertise();
        pump.advertise();
        idle();
        RecyclerView found = shown(demo).getView().findViewById(R.id.recyclerView);
        // Only one of the two advertising devices is listed.
        assertEquals(1, found.getAdapter().getItemCount());
    }

    @Test
    public void demoInverterSettingsOpenTheInverterSettingsScreen() {
        DemoMainActivity demo = openDemoFromLogin();
        openDemoInverter(demo);
        tapDrawer(demo, R.id.nav_inverter_settings);
        // The demo's inverter settings item opens the app's regular inverter SettingsFragment, not
        // a demo copy.
        assertTrue(shown(demo) instanceof SettingsFragment);
    }

    @Test
    public void demoProfileEditsAndChecksTheFormWithoutAnAccount() {
        DemoMainActivity demo = openDemoFromLogin();
        tapDrawer(demo, R.id.nav_profile);
        assertTrue(shown(demo) instanceof DemoProfileFragment);
        View form = shown(demo).getView();
        // The profile form starts read-only; the edit action enables the name field but leaves
        // email disabled.
        assertFalse(form.findViewById(R.id.name).isEnabled());
        demo.findViewById(R.id.edit).performClick();
        idle();
        assertTrue(form.findViewById(R.id.name).isEnabled());
        assertFalse(form.findViewById(R.id.email).isEnabled());
        ((TextView) form.findViewById(R.id.name)).setText("");
        // The save action lies outside the fragment's view, so it is looked up from the window's
        // decor view.
        demo.getWindow().getDecorView().findViewById(R.id.action_save).performClick();
        idle();
        com.google.android.material.textfield.TextInputLayout name = form.findViewById(R.id.nameLayout);
        // Saving an empty name puts the enter-name error on the name's TextInputLayout.
        assertEquals(demo.getString(R.string.error_enter_name), String.valueOf(name.getError()));
    }

    @Test
    public void demoComplaintScreensOpenFromTheDrawer() {
        DemoMainActivity demo = openDemoFromLogin();
        tapDrawer(demo, R.id.nav_complaint);
        assertTrue(shown(demo) instanceof DemoComplaintFragment);
        assertEquals(demo.getString(R.string.menu_complaint), demo.getToolbarTitleView().getText().toString());
        tapDrawer(demo, R.id.nav_complaint_status);
        assertTrue(shown(demo) instanceof DemoComplaintStatusFragment);
        RecyclerView complaints = shown(demo).getView().findViewById(R.id.recyclerView);
        // The complaint status list is empty for a visitor without an account.
        assertEquals(0, complaints.getAdapter().getItemCount());
    }

    @Test
    public void exitingADemoOpenedFromLoginReturnsToLogin() {
        DemoMainActivity demo = openDemoFromLogin();
        demo.findViewById(R.id.clExitDemoMode).performClick();
        clickPositive();
        // A demo opened from the login screen returns to LoginActivity on exit and finishes
        // itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(demo.isFinishing());
    }

    @Test
    public void exitingADemoOpenedFromTheDrawerReturnsToTheMainScreen() {
        // This path starts logged in, so the demo is entered from the main screen's drawer instead
        // of the login link.
        MainActivity main = startLoggedIn();
        // the main screen's start-up replies (product list, version check) may show an alert
        // first; the user closes it before opening the drawer
        long settle = System.currentTimeMillis() + 1500;
        // The condition checks real time, so the main screen gets 1.5 s of idling for its start-up
        // replies to arrive before dialogs are closed.
        idleUntil(() -> System.currentTimeMillis() > settle);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        NavigationView nav = main.findViewById(R.id.navView);
        // The drawer's demo item is run directly on the menu, as tapDrawer does for the demo
        // activity.
        nav.getMenu().performIdentifierAction(R.id.nav_demo, 0);
        idle();
        clickPositive();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DemoMainActivity.class.getName(), next.getComponent().getClassName());
        DemoMainActivity demo = Robolectric.buildActivity(DemoMainActivity.class, next).setup().get();
        idle();
        // In the demo opened from the main screen, the drawer's logout item is the exit, and after
        // confirming it the next started screen is MainActivity.
        tapDrawer(demo, R.id.nav_logout);
        clickPositive();
        assertEquals(MainActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void backFromTheDemoInverterReturnsToTheDemoProductList() {
        DemoMainActivity demo = openDemoFromLogin();
        openDemoInverter(demo);
        // Back from the inverter home pops it and shows the demo product list again.
        demo.onBackPressed();
        idle();
        assertTrue(shown(demo) instanceof DemoMyProductsFragment);
    }

    @Test
    public void theDemoSurvivesTheScreenTurningWhileTheDemoInverterIsOpen() {
        LoginActivity login = launchToLogin();
        login.findViewById(R.id.demo).performClick();
        clickPositive();
        // The controller is kept, unlike in openDemoFromLogin, because recreate() needs it.
        org.robolectric.android.controller.ActivityController<DemoMainActivity> screen =
                Robolectric.buildActivity(DemoMainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        idle();
        openDemoInverter(screen.get());
        // The tabs are restored by the system, without the home fragment their factory gave them.
        screen.recreate();
        idle();
        assertFalse(screen.get().isFinishing());
        // The recreated activity must still be running and must show a fragment in its container.
        assertNotNull(shown(screen.get()));
    }

    @Test
    public void theDemoInverterCannotBeEdited() {
        DemoMainActivity demo = openDemoFromLogin();
        // A single tap on the inverter kind opens the product list, whose first row is the demo
        // inverter.
        clickRow(shown(demo).getView().findViewById(R.id.recyclerView), 0);
        RecyclerView products = shown(demo).getView().findViewById(R.id.recyclerView);
        products.measure(0, 0);
        products.layout(0, 0, 1080, 1920);
        // The edit icon on the demo product only shows a toast.
        products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgEdit).performClick();
        assertEquals("You can't edit a dummy product.", ShadowToast.getTextOfLatestToast());
        // Every intent started so far is drained; none may target the edit screen, and the loop
        // ends when getNextStartedActivity returns null.
        for (Intent i = shadowOf(demo).getNextStartedActivity(); i != null; i = shadowOf(demo).getNextStartedActivity()) {
            assertFalse(String.valueOf(i.getComponent()).contains("EditProductActivity"));
        }
    }

    @Test
    public void deletingTheDemoInverterWithoutAnAccountIsRefusedAndKeepsIt() {
        DemoMainActivity demo = openDemoFromLogin();
        clickRow(shown(demo).getView().findViewById(R.id.recyclerView), 0);
        RecyclerView products = shown(demo).getView().findViewById(R.id.recyclerView);
        products.measure(0, 0);
        products.layout(0, 0, 1080, 1920);
        // A long press on the row is expected to offer a delete action in the toolbar, which is
        // looked up from the decor view below.
        products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performLongClick();
        idle();
        View delete = demo.getWindow().getDecorView().findViewById(R.id.action_delete);
        assertNotNull("delete offered", delete);
        delete.performClick();
        idle();
        // Confirming the delete alert still must not remove the demo product.
        clickPositive();
        // The wait ends on any toast, after which the list must still hold its one product.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(1, products.getAdapter().getItemCount());
    }
}
