/*
 * Drives the help, contact, about, privacy, user assistance and rating screens under Robolectric.
 * It checks the intents each tap starts, what each screen shows and what the stub server records.
 * Each test starts the app through the base class, opens a screen from the drawer or the login
 * screen, and runs the main looper so posted work lands before the assertions. Started intents are
 * read in order, so the tests clear earlier ones before the tap under test.
 */
package com.lorriro.ui;

import static com.lorriro.ui.AccountTest.nextStarted;
import static com.lorriro.ui.AccountTest.openDrawerItem;
import static com.lorriro.ui.AccountTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.stubs.server.StubServers;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** Help, contact, about, privacy, user assistance and rating, reached from the app's start. */
public class HelpTest extends AppTestBase {

    @Test
    public void helpListsTheKindsAndOpensAModelsTutorial() {
        MainActivity main = startLoggedIn();
        openDrawerItem(main, R.id.nav_help);
        // Six product kinds fill the help list at first; a tap on a kind refills the same
        // RecyclerView with that kind's models, as the next count on the same id shows.
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.rvHelpProducts)).getAdapter().getItemCount());
        row(main.findViewById(R.id.rvHelpProducts), 0).performClick(); // water heaters: their three models
        // The list change from the tap is posted to the main looper; idling runs it so the count
        // below sees models, not kinds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.rvHelpProducts)).getAdapter().getItemCount());
        // Cleared before the tap so nextStarted below reads the intent the model row starts, not
        // one left from opening the screen.
        AccountTest.drainStarted(main);
        row(main.findViewById(R.id.rvHelpProducts), 2).performClick(); // Pebble
        Intent tutorial = nextStarted(main);
        assertEquals(com.lorriro.ui.verano.iris.TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The default of false makes a missing extra fail the check, so the third model row must
        // set it.
        assertTrue(tutorial.getBooleanExtra("is_pebble", false));
    }

    @Test
    public void theHelpScreenSurvivesTheScreenTurning() {
        startLoggedIn();
        // A second MainActivity is built through a controller so the test can recreate it; the one
        // from startLoggedIn has no controller here.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        openDrawerItem(screen.get(), R.id.nav_help);
        // the system restores the help list through its constructor without arguments
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Any exception during the restore would already have failed the test, so all that is left
        // to check is that the restored screen stays open.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void contactAboutAndPrivacyPages() {
        MainActivity main = startLoggedIn();
        openDrawerItem(main, R.id.nav_contact);
        AccountTest.drainStarted(main);
        main.findViewById(R.id.callFree).performClick();
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number as its data URI, and its scheme-specific part must
        // equal the string resource exactly.
        assertEquals(main.getString(R.string.cs_numbers_free), dial.getData().getSchemeSpecificPart());

        openDrawerItem(main, R.id.nav_about);
        // Only a substring is checked, so any label around the version name still passes.
        assertTrue(((TextView) main.findViewById(R.id.aboutVersion)).getText().toString().contains("1.0"));

        openDrawerItem(main, R.id.nav_privacy);
        // The shadow WebView records the last URL it was asked to load without fetching it.
        assertEquals("http://app-server.example/mobileapps/smart/privacy_policy.html",
                shadowOf((WebView) main.findViewById(R.id.webPage)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.menu_privacy), main.getToolbarTitleView().getText().toString());
    }

    @Test
    public void userAssistanceOpensTheProductsManual() {
        // A PDF viewer is installed.
        ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.ViewActivity");
        // Registers a fake activity with a VIEW filter for http data, so an http view intent
        // resolves to an activity in this test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // User assistance is reached from the login screen, so this test never logs in.
        LoginActivity login = launchToLogin();
        AccountTest.drainStarted(login);
        login.findViewById(R.id.userAssistance).performClick();
        SolarTest.pickItem(7); // smart plug
        Intent manual = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        // Only the file name at the end of the link is checked, so the server part can change
        // without breaking the test.
        assertTrue(manual.getDataString().endsWith("USER_ASSISTANCE_SMART_PLUG_V01_21022024.pdf"));
    }

    @Test
    public void theAppIsRatedAfterACalculation() {
        MainActivity main = startLoggedIn();
        openDrawerItem(main, R.id.nav_calculator);
        SolarTest.pickItem(0); // on-grid solar calculator
        // The loop advances the clock in 250 ms steps until the state field exists and the latest
        // dialog has closed; taps before then would find no field to press.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return main.findViewById(R.id.etState) != null && !ShadowDialog.getLatestDialog().isShowing();
        });
        // State 0, monthly units and 300 units are the inputs for the calculation that leads to
        // the rating dialog.
        main.findViewById(R.id.etState).performClick();
        SolarTest.pickItem(0);
        main.findViewById(R.id.rbMonthlyUnits).performClick();
        ((EditText) main.findViewById(R.id.etUnit)).setText("300");
        main.findViewById(R.id.btnSubmit).performClick();

        // Submitting the calculation shows the rating dialog, which is now the latest dialog.
        android.app.Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        ((ScaleRatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        ((EditText) rating.findViewById(R.id.etComments)).setText("Clear numbers");
        AccountTest.drainStarted(main);
        rating.findViewById(R.id.btnSubmit).performClick();
        Intent store = nextStarted(main);
        // With five stars, submitting starts a market intent for this app's own package and closes
        // the dialog.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertFalse(rating.isShowing());
        // The stub server files the rating under the calculator kind; String.valueOf lets an
        // integer, long or string 5 all pass.
        Map<String, Object> saved = StubServers.records("ratings").get(0);
        assertEquals("solar", saved.get("kind"));
        assertEquals("5", String.valueOf(saved.get("rating")));
    }
}
