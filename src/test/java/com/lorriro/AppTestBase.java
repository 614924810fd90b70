package com.lorriro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.LoginActivity;
import com.lorriro.ui.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: the stand-in hosts run, and the app is started from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ACCOUNT_URL = "http://app.example/mobileapps/verano/index.php?/";

    private static java.nio.channels.FileLock hostsLock;

    /**
     * The stand-in hosts listen on the fixed ports the app's URLs name, so one test JVM at a time on
     * a machine may use them: the lock is held until this JVM ends. A run in its own network namespace
     * (unshare -n) has its own ports and may take a lock of its own (LORRIRO_LOCK_DIR).
     */
    @BeforeClass
    public static synchronized void startHosts() throws java.io.IOException {
        if (hostsLock == null) {
            try {
                hostsLock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get(
                        System.getenv().getOrDefault("LORRIRO_LOCK_DIR", System.getProperty("java.io.tmpdir")), "lorriro-hosts.lock"),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
            } catch (java.nio.channels.OverlappingFileLockException heldByThisJvm) {
                // another Robolectric sandbox of this JVM holds it already
            }
            // servers left by an earlier test JVM end with it: start this JVM's own
            StubServers.stop();
            long end = System.currentTimeMillis() + 10000;
            while (StubServers.isRunning() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
        StubServers.start();
    }

    /** Static state of the app set back to what a new process has (Robolectric keeps statics between tests). */
    @Before
    public void freshProcessState() {
        MainActivity.FROM_SETTINGS = false;
        MainActivity.FROM_IRIS_RECONFIGURE_SETTINGS = false;
        MainActivity.NAVIGATE_TO_PLUG_HOME_ON_RESUME = false;
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
        com.lorriro.ui.pump.constants.PumpConstants.KEY1 = "key1";
        com.lorriro.ui.pump.constants.PumpConstants.KEY2 = "key2";
        com.lorriro.product.fan.FanConstants.KEY1 = "key1";
        com.lorriro.product.fan.FanConstants.KEY2 = "key2";
        com.lorriro.product.plug.PlugConstants.KEY1 = "";
        com.lorriro.product.plug.PlugConstants.KEY2 = "";
        BaseFragment.STOP_FLAG = false;
        LorriRo.sendData = true;
    }

    @Before
    public void resetHosts() {
        StubServers.reset();
        StubServers.setSingleSession(false);
    }

    /** Runs the main looper until the condition holds; replies arrive from Volley's threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers an account with the stand-in account server, as the app's sign-up posts it. */
    public static void createAccount(String name, String email, String mobile, String password) {
        String body = "name=" + enc(name) + "&email=" + enc(email) + "&contact_phone=" + enc(mobile)
                + "&password=" + enc(password) + "&country=India&country_code=IND";
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ACCOUNT_URL + "submitprofilenew").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                throw new AssertionError("sign-up refused: " + c.getResponseCode());
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher, which opens the login screen when nobody is logged in. */
    public static LoginActivity launchToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Logs in through the login screen and opens the main screen it starts. */
    public static MainActivity logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signIn).performClick();
        // The login screen's permission request is a started activity too: wait for the main screen,
        // which the login starts once the tokens and profile are stored.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null && new android.content.ComponentName(login, MainActivity.class)
                .equals(shadowOf(login).peekNextStartedActivity().getComponent()));
        Intent toMain = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    }

    /** A new account, logged in from the app's start: the main screen. */
    public static MainActivity startLoggedIn() {
        createAccount("Test User", "user@mail.example", "9876543210", "secret123");
        return logIn(launchToLogin(), "user@mail.example", "secret123");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
