/*
 * Drives the solar calculator from the login screen under Robolectric. openFromLogin taps the
 * login screen's calculator link and picks the first choice of the list dialog that follows. It
 * then builds the calculator from the intent the login screen started, lets the main looper's
 * clock run until the calculator's dialog closes, and opens the state picker, so each test starts
 * with a state list showing. The first test sizes a plant from monthly units and sends an enquiry
 * that the stub server records. The second checks that zero units is refused before any result is
 * shown.
 */
package com.lorriro.ui;

import static com.lorriro.ui.AccountTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.SolarCalculatorActivity;
import com.lorriro.stubs.server.StubServers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The on-grid solar calculator, opened from the login screen, and its enquiry. */
public class SolarTest extends AppTestBase {

    /**
     * Clicks a row of the newest dialog's list, passing the position as both position and id; the
     * cast means the latest dialog must be an androidx AlertDialog.
     */
    static void pickItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
    }

    private static SolarCalculatorActivity openFromLogin() {
        LoginActivity login = launchToLogin();
        AccountTest.drainStarted(login);
        login.findViewById(R.id.tvSolarCalc).performClick();
        // The tap on the calculator link shows a list dialog, and its first entry leads to the
        // calculator built on the next line.
        pickItem(0);
        // setup() runs create, start and resume on the activity that the login screen asked to
        // start.
        SolarCalculatorActivity calc = Robolectric.buildActivity(SolarCalculatorActivity.class, nextStarted(login)).setup().get();
        // The states come with the configuration details; the wait ends 200 ms after them.
        idleUntil(() -> {
            // Each poll moves the main looper's clock 250 ms, more than the 200 ms delay, so the
            // delayed close comes due within one or two polls; a plain idle() would not move the
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        calc.findViewById(R.id.etState).performClick();
        // The picker counts as ready only when the newest dialog is a showing AlertDialog whose
        // list holds more than one row, so pickItem(0) in the tests has something to pick.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > 1);
        return calc;
    }

    @Test
    public void theCalculatorSizesAPlantAndSendsAnEnquiry() {
        SolarCalculatorActivity calc = openFromLogin();
        pickItem(0); // Andhra Pradesh: 1550 kWh per kWp a year
        // The monthly-units option makes etUnit read as units per month, which the capacity
        // example below relies on.
        calc.findViewById(R.id.rbMonthlyUnits).performClick();
        ((EditText) calc.findViewById(R.id.etUnit)).setText("300");
        calc.findViewById(R.id.btnSubmit).performClick();
        // 300 units a month * 12 / 1550 = 2.3 kW
        assertEquals("2.3 kW", ((TextView) calc.findViewById(R.id.tvRecomCapacityValue)).getText().toString());

        // The enquiry opens a contact dialog, taken as the newest dialog; its fields are found
        // inside that dialog, not the activity.
        calc.findViewById(R.id.tvEnquire).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        ((EditText) contact.findViewById(R.id.etName)).setText("Asha");
        ((EditText) contact.findViewById(R.id.etContactNo)).setText("9876543210");
        ((EditText) contact.findViewById(R.id.etEmail)).setText("asha@mail.example");
        ((EditText) contact.findViewById(R.id.etQuery)).setText("Roof of 30 m2");
        contact.findViewById(R.id.btnSubmit).performClick();
        // Sending is asynchronous, so the test polls until the stub server's solar_enquiries
        // collection holds a record before reading the first one.
        idleUntil(() -> !StubServers.records("solar_enquiries").isEmpty());
        List<Map<String, Object>> enquiries = StubServers.records("solar_enquiries");
        assertEquals("Andhra Pradesh", enquiries.get(0).get("state"));
        // The usage goes to the server as the typed number followed by " Units", and the state as
        // the name picked in the list.
        assertEquals("300 Units", enquiries.get(0).get("power_usage"));
    }

    @Test
    public void anAmountOutsideTheLimitsIsRefused() {
        SolarCalculatorActivity calc = openFromLogin();
        pickItem(0);
        calc.findViewById(R.id.rbMonthlyUnits).performClick();
        ((EditText) calc.findViewById(R.id.etUnit)).setText("0");
        calc.findViewById(R.id.btnSubmit).performClick();
        // A zero amount puts an error on the tilUnit layout, and the result cards stay INVISIBLE
        // because no result is computed.
        assertTrue(((com.google.android.material.textfield.TextInputLayout) calc.findViewById(R.id.tilUnit)).getError() != null);
        assertEquals(android.view.View.INVISIBLE, calc.findViewById(R.id.cvCards).getVisibility());
    }
}
