package com.lorriro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        // The login stores its tokens and the fetched profile in the preference table, so both are
        // read back from the database.
        assertNotNull(prefs.getKeyValue("access_token"));
        assertEquals("user@mail.example", prefs.getKeyValue("email"));
    }

    /**
     * Replies still on their way (a screen's other calls) are delivered before the next test, so
     * that they start no screen there.
     */
    @After
    public void settle() throws InterruptedException {
        // The wait lasts a fixed 1.5 seconds because nothing says how many replies are still
        // outstanding. Each pass runs what has been posted, and the 20 ms sleep gives Volley's
        // threads time to post more.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Picks a drawer item of the main screen, as a tap on it does. */
    static void openDrawerItem(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.navView);
        // The drawer's menu may be filled in later, so the wait lasts until the item exists.
        idleUntil(() -> nav.getMenu().findItem(id) != null);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        // A condition that is already true makes idleUntil idle the looper exactly once, which
        // runs the work the selection posted.
        idleUntil(() -> true);
    }

    /** Whether the latest dialog shows a message with this text. */
    static boolean dialogSays(String text) {
        // A dialog that is dismissed or is not an AlertDialog counts as no message, so an old
        // dialog's text is never matched.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return false;
        }
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message != null && message.getText().toString().contains(text);
    }

    static void clickDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // which is one of DialogInterface's BUTTON_ constants, and the looper is idled so the
        // listener's starts and finishes are visible to the caller.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started (screens started before the action are skipped by the caller's drain). */
    static Intent nextStarted(Activity activity) {
        // Peeking leaves the intent in place while waiting, and getNextStartedActivity then takes
        // it. Any screen started earlier would be returned first, which is why callers drain
        // beforehand.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A row of the list, laid out as on a phone's screen. */
    public static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        // Measuring with 0, 0 (unspecified) and laying out at 1000 by 4000 gives the list a size,
        // so it binds view holders. Without this, findViewHolderForAdapterPosition gives null and
        // .itemView throws.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Forgets the screens started so far. */
    static void drainStarted(Activity activity) {
        // Starts that are already posted are run first, so they are recorded and then taken until
        // none remain.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // skip
        }
    }

    @Test
    public void forgotPasswordMailsTheUser() {
        createAccount("Test User", "user@mail.example", "9876543210", "secret123");
        LoginActivity login = launchToLogin();
        // The launch has started screens of its own, and they are forgotten so nextStarted returns
        // the forgot-password screen.
        drainStarted(login);
        login.findViewById(R.id.forgotPassword).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, nextStarted(login)).setup().get();
        ((EditText) forgot.findViewById(R.id.email)).setText("user@mail.example");
        forgot.findViewById(R.id.getPassword).performClick();
        idleUntil(() -> dialogSays("new password"));
        List<Map<String, Object>> mails = StubServers.outbox();
        // The outbox must hold exactly one mail, sent to the address typed into the form.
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
        // The access token handed out at login is made unacceptable, so the logout has to renew
        // the session with the refresh token read above before it can go through.
        StubServers.expireAccessTokens();
        drainStarted(main);
        openDrawerItem(main, R.id.nav_logout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A renewed session is not an expired one, so the login screen opens without the
        // SESSION_EXPIRED flag.
        assertFalse(next.getBooleanExtra("SESSION_EXPIRED", false));
        assertTrue(main.isFinishing());
        // The renewed tokens were stored before the resent logout removed the access token.
        assertNotEquals(refresh, prefs.getKeyValue("refresh_token"));
        assertFalse(prefs.checkKey("access_token"));
    }

    @Test
    public void aSessionThatCannotBeRenewedGoesBackToLogin() {
        MainActivity main = startLoggedIn();
        // Resetting the servers after login leaves the app holding tokens the servers no longer
        // accept, so neither the request nor its renewal succeeds.
        StubServers.reset();
        MobileVerificationActivity verify = Robolectric.buildActivity(MobileVerificationActivity.class).setup().get();
        drainStarted(verify);
        verify.findViewById(R.id.getOtp).performClick();
        Intent next = nextStarted(verify);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Unlike the logout case, the failed renewal sends the user to login with SESSION_EXPIRED
        // set.
        assertTrue(next.getBooleanExtra("SESSION_EXPIRED", false));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void theMobileNumberIsVerifiedByOtp() throws Exception {
        // An account from India (the sign-up screen sends the country's ISO code).
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ACCOUNT_URL + "submitprofilenew").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The form body is URL-encoded by hand, with %40 standing for the email's at sign.
        c.getOutputStream().write(("name=Asha&email=asha%40mail.example&contact_phone=9876543210&password=secret123"
                + "&country=India&country_code=IND").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        MainActivity main = logIn(launchToLogin(), "asha@mail.example", "secret123");
        // What the drawer's profile item opens.
        main.addFragment(ProfileFragment.newInstance("Profile"));
        // The verify button is waited for until it is visible, because the fragment shows it only
        // after its profile data has arrived.
        idleUntil(() -> main.findViewById(R.id.verifyButton) != null
                && main.findViewById(R.id.verifyButton).getVisibility() == View.VISIBLE);
        drainStarted(main);
        main.findViewById(R.id.verifyButton).performClick();
        MobileVerificationActivity verify = Robolectric.buildActivity(MobileVerificationActivity.class, nextStarted(main)).setup().get();
        assertEquals("9876543210", ((EditText) verify.findViewById(R.id.phone)).getText().toString());
        verify.findViewById(R.id.getOtp).performClick();
        // The OTP field becomes enabled once the request for a code has been answered.
        idleUntil(() -> verify.findViewById(R.id.otp).isEnabled());
        // The code as the SMS carries it.
        Map<String, Object> sms = StubServers.outbox().get(0);
        assertEquals("9876543210", sms.get("to"));
        // The digits after "code is" in the SMS body are the code. find() failing means the
        // message had no such phrase.
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("code is (\\d+)").matcher((String) sms.get("body"));
        assertTrue(code.find());
        ((EditText) verify.findViewById(R.id.otp)).setText(code.group(1));
        assertTrue(verify.findViewById(R.id.submit).isEnabled());
        verify.findViewById(R.id.submit).performClick();
        UserPreferenceActions prefs = new UserPreferenceActions(new DatabaseHelper(main));
        // Verification ends when the reply stores "Y" under mobile_verified, and isMobileVerified
        // is checked against that.
        idleUntil(() -> "Y".equals(prefs.getKeyValue("mobile_verified")));
        assertTrue(main.isMobileVerified());
    }

    /** Opens the list that a tap on the field shows once its items have arrived, and picks the item. */
    static void choose(View field, String item) {
        idleUntil(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // The wait ends as soon as an AlertDialog is showing.
            if (d instanceof AlertDialog && d.isShowing()) {
                return true;
            }
            // The field is tapped again only while no dialog is showing. This retries until the
            // items have arrived, and it never taps over some other dialog, such as a progress
            // dialog.
            if (d == null || !d.isShowing()) {
                field.performClick();
            }
            // This advances the simulated clock by 100 ms, so delayed work on the main looper also
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return false;
        });
        android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared by their string form, and the first match is clicked with no row
            // view. If no item matches, the test fails with the missing item's name.
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** The app's background tasks run one after another: this one's end follows theirs. */
    static void waitForBackgroundTasks() {
        boolean[] done = {false};
        // execute() uses AsyncTask's serial executor, so this empty task runs after every task
        // queued before it. Its onPostExecute then runs on the main looper, which idleUntil is
        // turning.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        idleUntil(() -> done[0]);
    }

    /** Waits until every request the app queued is answered, then for the background tasks the answers started. */
    static void waitForRequestsAndBackgroundTasks() {
        idleUntil(() -> {
            try {
                // The reflection reads the toolkit helper's private Volley queue and then the
                // queue's mCurrentRequests set. If either field name changes, the test fails with
                // an AssertionError.
                java.lang.reflect.Field queueField = com.weldavik.tookit.VolleyHelper.class.getDeclaredField("mRequestQueue");
                queueField.setAccessible(true);
                Object queue = queueField.get(com.weldavik.tookit.VolleyHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()));
                java.lang.reflect.Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
                current.setAccessible(true);
                java.util.Set<?> requests = (java.util.Set<?>) current.get(queue);
                // The set is read under its own lock, because Volley's threads add requests to it
                // and remove them from it.
                synchronized (requests) {
                    return requests.isEmpty();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Answers handled on the main looper may queue background tasks, so those tasks are waited
        // for after the queue is empty.
        waitForBackgroundTasks();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The address fields that the sign-up form and the profile share. */
    static void fillAddress(Activity a, String address, String state, String district, String city, String landmark,
                            String zip) {
        // Text fields are typed directly. The state and district go through choose, which taps the
        // field until its list is showing.
        type(a, R.id.address, address);
        choose(a.findViewById(R.id.state), state);
        choose(a.findViewById(R.id.district), district);
        type(a, R.id.city, city);
        type(a, R.id.landmark, landmark);
        type(a, R.id.zip, zip);
    }

    /** The profile the account server keeps for the logged-in user. */
    static org.json.JSONObject serverProfile(Activity a) throws Exception {
        String token = new UserPreferenceActions(new DatabaseHelper(a)).getKeyValue("access_token");
        // The body is an empty JSON object, and the reply's userDetails object holds the profile
        // the server stored.
        return ProductsTest.post("Users/me", token, "{}").getJSONObject("userDetails");
    }

    @Test
    public void aNewUserRegistersWithStateAndDistrictThenLogsIn() {
        LoginActivity login = launchToLogin();
        drainStarted(login);
        // From Android 8 the sign-up link offers the store's newer app; before, it opened this form.
        login.findViewById(R.id.signUp).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.name, "Asha Rao");
        type(register, R.id.email, "asha@mail.example");
        type(register, R.id.phone, "9876543210");
        fillAddress(register, "12 Race Course Road", "Tamil Nadu", "Coimbatore", "Coimbatore", "Near the park", "641018");
        choose(register.findViewById(R.id.preferredLanguage), "English");
        register.findViewById(R.id.next).performClick();
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, nextStarted(register)).setup().get();
        type(password, R.id.password, "secret123");
        type(password, R.id.confirmPassword, "secret123");
        password.findViewById(R.id.signUp).performClick();
        // The success dialog's positive button leads to the main screen. The test then logs in
        // from a fresh login screen to check what the server stored.
        idleUntil(() -> dialogSays("Registration successful"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(password).getComponent().getClassName());

        MainActivity main = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "asha@mail.example", "secret123");
        UserPreferenceActions prefs = new UserPreferenceActions(new DatabaseHelper(main));
        // State and district come back in the preferences stored at login, showing that the
        // registration sent them to the server.
        assertEquals("Tamil Nadu", prefs.getKeyValue("state"));
        assertEquals("Coimbatore", prefs.getKeyValue("district"));
    }

    @Test
    public void signUpRefusesAShortOrUnmatchedPasswordAndATakenEmail() {
        createAccount("Test User", "user@mail.example", "9876543210", "secret123");
        android.os.Bundle data = new android.os.Bundle();
        data.putString("name", "Other");
        data.putString("email", "user@mail.example");
        // The bundle under "data" takes the place of what the registration form passes on, with an
        // email that createAccount has already taken.
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("data", data)).setup().get();
        com.google.android.material.textfield.TextInputLayout first = password.findViewById(R.id.passwordLayout);
        type(password, R.id.password, "short");
        password.findViewById(R.id.signUp).performClick();
        // The length message is formatted with 8, and "short" has 5 characters, so it falls under
        // that minimum. The error appears on the layout without any request being sent.
        assertEquals(String.format(password.getString(R.string.error_password_length), 8), first.getError());
        type(password, R.id.password, "secret123");
        type(password, R.id.confirmPassword, "secret124");
        password.findViewById(R.id.signUp).performClick();
        assertEquals(password.getString(R.string.error_password_do_not_match),
                ((com.google.android.material.textfield.TextInputLayout) password.findViewById(R.id.confirmPasswordLayout)).getError());
        type(password, R.id.confirmPassword, "secret123");
        password.findViewById(R.id.signUp).performClick();
        // With both password checks passed, the request reaches the server, which refuses the
        // taken email. The dialog's positive button then leads to login.
        idleUntil(() -> dialogSays("already registered"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(password).getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldGetsTheAppsMessage() {
        createAccount("Test User", "user@mail.example", "9876543210", "secret123");
        LoginActivity login = launchToLogin();
        type(login, R.id.email, "user@mail.example");
        login.findViewById(R.id.signIn).performClick();
        // An empty password is caught on the screen itself, so no request is made.
        assertEquals(login.getString(R.string.error_enter_password),
                ((com.google.android.material.textfield.TextInputLayout) login.findViewById(R.id.passwordLayout)).getError());
        type(login, R.id.password, "wrong-one");
        // Screens started earlier are drained, so the null below shows that the wrong password
        // started nothing.
        drainStarted(login);
        login.findViewById(R.id.signIn).performClick();
        idleUntil(() -> "Invalid email or password".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theProfileIsEditedAndSaved() throws Exception {
        // Recording starts before login, so the login and profile requests are among the addresses
        // checked at the end.
        List<java.net.URI> opened = recordConnections();
        MainActivity main = startLoggedIn();
        openDrawerItem(main, R.id.nav_profile);
        View edit = main.findViewById(R.id.edit);
        idleUntil(() -> {
            // Simulated time is advanced on each pass, so delayed UI work runs until the edit
            // button appears.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return edit.getVisibility() == View.VISIBLE;
        });
        // The fetched profile is stored and shown by a background task: it is let finish first.
        waitForBackgroundTasks();
        edit.performClick();
        type(main, R.id.name, "Test User Two");
        fillAddress(main, "4 Hill Road", "Karnataka", "Mysuru", "Mysuru", "Palace gate", "570001");
        main.findViewById(R.id.action_save).performClick();
        idleUntil(() -> dialogSays("Profile updated"));
        org.json.JSONObject saved = serverProfile(main);
        assertEquals("Test User Two", saved.getString("name"));
        assertEquals("Mysuru", saved.getString("district"));
        // The password, the tokens and the profile go over TLS only.
        for (String request : new String[]{"/Users/login", "/Users/me", "updateProfilenew"}) {
            // schemesOf collects the schemes of every recorded address containing the request
            // text, so a single plain http connection would add "http" and fail the comparison.
            assertEquals(request, java.util.Set.of("https"), schemesOf(opened, request));
        }
    }

    @Test
    public void hindiIsChosenFromTheHomeMenu() throws Exception {
        // Switching the language can change the JVM's default Locale, which later tests in the
        // same JVM would inherit. The finally block puts it back.
        java.util.Locale before = java.util.Locale.getDefault();
        try {
            MainActivity main = startLoggedIn();
            // The main screen's own profile fetch stores the language it was given: it is let finish first.
            waitForRequestsAndBackgroundTasks();
            drainStarted(main);
            shadowOf(main).clickMenuItem(R.id.hindi);
            Intent restart = nextStarted(main);
            // Choosing the language finishes this screen and starts a new one, and the server's
            // profile must already record Hindi.
            assertTrue(main.isFinishing());
            assertEquals("Hindi", serverProfile(main).getString("language"));
            MainActivity hindi = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            NavigationView nav = hindi.findViewById(R.id.navView);
            // The new screen built from the restart intent must show the home item's title in the
            // language's text, given here as escapes.
            assertEquals("\u0939\u094b\u092e", nav.getMenu().findItem(R.id.nave_my_home).getTitle().toString());
        } finally {
            java.util.Locale.setDefault(before);
        }
    }
}
