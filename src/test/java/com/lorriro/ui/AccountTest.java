package com.lorriro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.server.StubServers;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

public class AccountTest extends AppTestBase {

    @Test
    public void logInFromTheLauncherOpensTheMainScreen() {
        MainActivity main = startLoggedIn();
        assertFalse(main.isFinishing());
        UserPreferenceActions prefs = new UserPreferenceActions(new DatabaseHelper(main));
        assertNotNull(prefs.getKeyValue("access_token"));
        assertEquals("user@mail.example", prefs.getKeyValue("email"));
    }

    /**
     * Replies still on their way (a screen's other calls) are delivered before the next test, so
     * that they start no screen there.
     */
    @After
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Picks a drawer item of the main screen, as a tap on it does. */
    static void openDrawerItem(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.navView);
        idleUntil(() -> nav.getMenu().findItem(id) != null);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        idleUntil(() -> true);
    }

    /** Whether the latest dialog shows a message with this text. */
    static boolean dialogSays(String text) {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return false;
        }
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message != null && message.getText().toString().contains(text);
    }

    static void clickDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started (screens started before the action are skipped by the caller's drain). */
    static Intent nextStarted(Activity activity) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Forgets the screens started so far. */
    static void drainStarted(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // skip
        }
    }

    @Test
    public void forgotPasswordMailsTheUser() {
        createAccount("Test User", "user@mail.example", "9876543210", "secret123");
        LoginActivity login = launchToLogin();
        drainStarted(login);
        login.findViewById(R.id.forgotPassword).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, nextStarted(login)).setup().get();
        ((EditText) forgot.findViewById(R.id.email)).setText("user@mail.example");
        forgot.findViewById(R.id.getPassword).performClick();
        idleUntil(() -> dialogSays("new password"));
        List<Map<String, Object>> mails = StubServers.outbox();
        assertEquals(1, mails.size());
        assertEquals("user@mail.example", mails.get(0).get("to"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void logOutRenewsAnExpiredAccessTokenAndReturnsToLogin() {
        MainActivity main = startLoggedIn();
        UserPreferenceActions prefs = new UserPreferenceActions(new DatabaseHelper(main));
        String refresh = prefs.getKeyValue("refresh_token");
        StubServers.expireAccessTokens();
        drainStarted(main);
        openDrawerItem(main, R.id.nav_logout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("SESSION_EXPIRED", false));
        assertTrue(main.isFinishing());
        // The renewed tokens were stored before the resent logout removed the access token.
        assertNotEquals(refresh, prefs.getKeyValue("refresh_token"));
        assertFalse(prefs.checkKey("access_token"));
    }

    @Test
    public void aSessionThatCannotBeRenewedGoesBackToLogin() {
        MainActivity main = startLoggedIn();
        StubServers.reset();
        MobileVerificationActivity verify = Robolectric.buildActivity(MobileVerificationActivity.class).setup().get();
        drainStarted(verify);
        verify.findViewById(R.id.getOtp).performClick();
        Intent next = nextStarted(verify);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SESSION_EXPIRED", false));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void theMobileNumberIsVerifiedByOtp() throws Exception {
        // An account from India (the sign-up screen sends the country's ISO code).
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ACCOUNT_URL + "submitprofilenew").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("name=Asha&email=asha%40mail.example&contact_phone=9876543210&password=secret123"
                + "&country=India&country_code=IND").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        MainActivity main = logIn(launchToLogin(), "asha@mail.example", "secret123");
        // What the drawer's profile item opens.
        main.addFragment(ProfileFragment.newInstance("Profile"));
        idleUntil(() -> main.findViewById(R.id.verifyButton) != null
                && main.findViewById(R.id.verifyButton).getVisibility() == View.VISIBLE);
        drainStarted(main);
        main.findViewById(R.id.verifyButton).performClick();
        MobileVerificationActivity verify = Robolectric.buildActivity(MobileVerificationActivity.class, nextStarted(main)).setup().get();
        assertEquals("9876543210", ((EditText) verify.findViewById(R.id.phone)).getText().toString());
        verify.findViewById(R.id.getOtp).performClick();
        idleUntil(() -> StubServers.lastOtp("9876543210") != null);
        ((EditText) verify.findViewById(R.id.otp)).setText(StubServers.lastOtp("9876543210"));
        verify.findViewById(R.id.submit).performClick();
        UserPreferenceActions prefs = new UserPreferenceActions(new DatabaseHelper(main));
        idleUntil(() -> "Y".equals(prefs.getKeyValue("mobile_verified")));
        assertTrue(main.isMobileVerified());
    }
}
