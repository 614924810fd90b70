/*
 * Runs the Verano heater's flows under Robolectric against a TCP device that is started before
 * each test and closed after it. The tests cover adding and configuring a heater over its access
 * point, a configuration that gets no answer, the home's stand-by switch, the first schedule, and
 * the configure screen's location request. HeaterTestSupport supplies the steps, and
 * idleWithServices waits on a condition while services run. Results are checked in the local
 * Verano record and in the device's status string, whose characters are read as their code less
 * 35, with a bit mask for single flags.
 */
package com.lorriro.ui.verano;

import static com.lorriro.ui.verano.HeaterTestSupport.addHeater;
import static com.lorriro.ui.verano.HeaterTestSupport.announceWifiConnected;
import static com.lorriro.ui.verano.HeaterTestSupport.idleWithServices;
import static com.lorriro.ui.verano.HeaterTestSupport.joinWifi;
import static com.lorriro.ui.verano.HeaterTestSupport.openHome;
import static com.lorriro.ui.verano.HeaterTestSupport.pickTime;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.device.TcpDevice;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.view.SwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ClassicHeaterTest extends AppTestBase {

    /**
     * Fresh for each test; the stop-heater method closes it if it was created.
     */
    private TcpDevice device;

    @Before
    public void startHeater() throws Exception {
        device = HeaterTestSupport.startHeaterDevice();
    }

    @After
    public void stopHeater() {
        // null when startHeaterDevice threw before assigning, so there is nothing to close.
        if (device != null) {
            device.close();
        }
    }

    @Test
    public void addingAHeaterThenConfiguringItSendsTokenAndWifiOverTheHeatersAccessPoint() {
        MainActivity main = startLoggedIn();
        // Model, serial, the heater's Wi-Fi name and a password, in the order the helper takes
        // them.
        AddProductActivity add = addHeater(main, "VERANO-15L", "MC3010000001", "VERANO_HALL", "abcd");
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), next.getComponent().getClassName());

        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class, next).setup().get();
        // The phone joins the heater's network before Configure is pressed, so the configuration
        // reaches the device.
        joinWifi("VERANO_HALL");
        configure.findViewById(R.id.configure).performClick();
        // Waits while services run until an AndroidX alert is showing, then confirms it.
        idleWithServices(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Success leads on to the CRM registration screen, and the heater is marked configured.
        Intent crm = shadowOf(configure).getNextStartedActivity();
        assertEquals(CRMRegisterActivity.class.getName(), crm.getComponent().getClassName());
        Verano verano = new VeranoActions(new DatabaseHelper(main)).getVerano("MC3010000001");
        assertTrue(verano.isConfigured());
    }

    @Test
    public void configuringAHeaterThatDoesNotAnswerReportsTheFailureAndLeavesItUnconfigured() {
        MainActivity main = startLoggedIn();
        AddProductActivity add = addHeater(main, "VERANO-15L", "MC3010000004", "VERANO_HALL", "abcd");
        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        // The device is closed before the click, so nothing answers on the heater's network.
        device.close();
        joinWifi("VERANO_HALL");
        configure.findViewById(R.id.configure).performClick();
        idleWithServices(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The alert shown carries the configuration-failed message.
        assertEquals(configure.getString(R.string.error_configuration_failed), message.getText().toString());
        // Drains every started intent; none may be the CRM registration screen.
        for (Intent started; (started = shadowOf(configure).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent() != null
                    && CRMRegisterActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertFalse(new VeranoActions(new DatabaseHelper(main)).getVerano("MC3010000004").isConfigured());
    }

    @Test
    public void homeReadsTheHeatersStatusAndSwitchesItToStandByAndBack() {
        MainActivity main = startLoggedIn();
        addHeater(main, "VERANO-15L", "MC3010000002", "VERANO_KITCHEN", "abcd");
        joinWifi("VERANO_KITCHEN");
        openHome(main, "MC3010000002", "VERANO_KITCHEN", "VERANO-15L");
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        // The home has read the heater once the stored current schedule equals the device's status
        // string.
        idleWithServices(() -> device.heaterStatus().equals(actions.getVerano("MC3010000002").getCurrentSchedule()));
        SwitchView standBy = main.findViewById(R.id.standBy);
        assertFalse(standBy.isChecked());

        // Turning stand-by on raises a confirmation alert, confirmed on the next line.
        standBy.setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleWithServices(() -> actions.getVerano("MC3010000002").isStandByStatus());
        // Character 12 less 35 carries the stand-by flag as value 8; the mask leaves 8 when it is
        // set.
        assertEquals(8, (device.heaterStatus().charAt(12) - 35) & 8);

        // Turning it off needs no confirmation: the wait follows setChecked(false) directly.
        standBy.setChecked(false);
        idleWithServices(() -> !actions.getVerano("MC3010000002").isStandByStatus());
        assertEquals(0, (device.heaterStatus().charAt(12) - 35) & 8);
    }

    @Test
    public void schedule1IsSwitchedOnAndSetOnTheHeaterWithItsAlarm() {
        MainActivity main = startLoggedIn();
        addHeater(main, "VERANO-15L", "MC3010000003", "VERANO_BATH", "abcd");
        joinWifi("VERANO_BATH");
        openHome(main, "MC3010000003", "VERANO_BATH", "VERANO-15L");
        VeranoActions actions = new VeranoActions(new DatabaseHelper(main));
        idleWithServices(() -> actions.getVerano("MC3010000003").getCurrentSchedule() != null);

        // The schedule screen opens through the main menu; the idle commits its container
        // fragment.
        main.setSelectedMenu(R.id.nav_verano_schedule, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The first schedule's page is a child of the container fragment, so it is looked up in
        // the child fragment manager.
        SetScheduleFragmentContainer container = (SetScheduleFragmentContainer) main.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof SetScheduleFragmentContainer).findFirst().get();
        Fragment schedule1 = container.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SetSchedule1Fragment).findFirst().get();
        View page = schedule1.requireView();
        // After the Wi-Fi announcement, two seconds of real time are idled with services, and the
        // stored schedule must still match the device.
        announceWifiConnected();
        long until = System.currentTimeMillis() + 2000;
        idleWithServices(() -> System.currentTimeMillis() > until);
        assertEquals(device.heaterStatus(), actions.getVerano("MC3010000003").getCurrentSchedule());

        SwitchView on = page.findViewById(R.id.switchView);
        // The switch is pressed before it is checked, as a touch would do.
        on.setPressed(true);
        on.setChecked(true);
        idleWithServices(() -> actions.getVerano("MC3010000003").isSchedule1Status());
        // The schedule-1 flag sits in the same character as stand-by, as value 2.
        assertEquals(2, (device.heaterStatus().charAt(12) - 35) & 2);

        // Ready time and end time are picked as 0,0 and 0,30 through the helper.
        pickTime(main, page.findViewById(R.id.readyTime), 0, 0);
        pickTime(main, page.findViewById(R.id.endTime), 0, 30);
        page.findViewById(R.id.temperature).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.findViewById(R.id.set).performClick();
        // Waits for character 6 less 35 to read 30; characters 1 and 5 must then read 0.
        idleWithServices(() -> device.heaterStatus().charAt(6) - 35 == 30);
        assertEquals(0, device.heaterStatus().charAt(1) - 35);
        assertEquals(0, device.heaterStatus().charAt(5) - 35);
        idleWithServices(() -> ShadowDialog.getLatestDialog().isShowing());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Setting the schedule also leaves an alarm scheduled with the AlarmManager.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void aDeniedLocationRequestIsNotRepeatedWhenTheConfigureScreenResumes() {
        MainActivity main = startLoggedIn();
        AddProductActivity add = addHeater(main, "VERANO-15L", "MC3010000005", "VERANO_HALL", "abcd");
        org.robolectric.android.controller.ActivityController<ConfigureActivity> screen =
                Robolectric.buildActivity(ConfigureActivity.class, shadowOf(add).getNextStartedActivity()).setup();
        // setup() has already asked for the location permission once; that request is kept to
        // compare against later.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        // Denies the request by handing back its own code and permissions.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // the permission dialog closing resumes the screen
        screen.pause().resume();
        // The same request object still comes back, so resuming asked for nothing new.
        assertTrue(asked == shadowOf(screen.get()).getLastRequestedPermission());
    }
}
