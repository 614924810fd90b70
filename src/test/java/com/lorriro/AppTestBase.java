package com.lorriro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.LoginActivity;
import com.lorriro.ui.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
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
        // PumpPref keeps the connection mode in a singleton; the pump-part and heater screens share their last status
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lorriro.product.pump.PumpPref.class, "pumpPref", null);
        com.lorriro.ui.pump.BaseFragment.subscriberResponse = null;
        com.lorriro.ui.pump.BaseFragment.subscriberData = null;
        com.lorriro.ui.verano.BaseFragment.subscriberResponse = null;
        com.lorriro.ui.verano.BaseFragment.subscriberData = null;
        com.lorriro.ui.pump.PumpHomeFragment.TO_SCHEDULE = false;
        com.lorriro.ui.pump.ScheduleListActivity.isAdd = false;
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.BLUETOOTH_CONNECTION = false;
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.WRITE_SN_TO_FAN = false;
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.TO_SCHEDULE = false;
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.WRITE_FLAG = false;
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.mqttHelper = null;
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.nextInput = "";
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.nextHolidayInput = "";
        com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment.statusInput = "";
        com.lorriro.ui.fan.activity.ScheduleFanListActivity.BLOCK_UI = false;
        com.lorriro.ui.fan.activity.ScheduleFanListActivity.isAdd = false;
        com.lorriro.ui.fan.activity.ScheduleFanListActivity.IS_DELETE = false;
        com.lorriro.ui.fan.activity.ScheduleFanListActivity.REFRESH_UI = false;
        com.lorriro.ui.verano.iris.IrisHomeFragment.mqttHelper = null;
        com.lorriro.ui.verano.iris.IrisHomeFragment.IS_WRITE = false;
        com.lorriro.ui.verano.iris.IrisHomeFragment.IS_MQTT_WRITE = false;
        com.lorriro.ui.verano.iris.IrisHomeFragment.GEO_FENCING_INSIDE = false;
        com.lorriro.ui.verano.iris.IrisHomeFragment.GEO_FENCING_STATUS = false;
        com.lorriro.ui.verano.iris.IrisSettingsFragment.BACK_TO_SETTINGS = false;
        com.lorriro.ui.verano.iris.IrisScheduleListActivity.REFRESH_UI = false;
        com.lorriro.ui.verano.iris.IrisScheduleListActivity.WRITE_STATUS = false;
        com.lorriro.ui.verano.iris.IrisScheduleListActivity.IS_DELETE = false;
        com.lorriro.product.verano.VeranoConstants.CURRENT_TEMPERATURE_VALUE = 0;
        com.lorriro.product.verano.VeranoConstants.isRelay = false;
        com.lorriro.product.verano.VeranoConstants.COMPLAINT_SUBJECT = "";
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lorriro.ui.verano.InternetSettingsActivity.class, "IS_WIFI_CONNECTED", false);
    }

    @Before
    public void resetHosts() {
        StubServers.reset();
        StubServers.setSingleSession(false);
    }

    /**
     * The devices online stop reporting when a test ends: the screens of an ended test stay in
     * memory, and a report reaching them in the next test would let their own timers run there.
     */
    @org.junit.After
    public void stopDeviceReports() throws InterruptedException {
        if (com.lorriro.stubs.device.MqttDevice.stopRunning()) {
            // reports already under way land before the main looper is reset
            Thread.sleep(200);
        }
    }

    private static ProxySelector selectorBefore;

    /**
     * The address (scheme, host, port, path and query) of each connection opened from here to the
     * end of the test: the JVM asks its proxy selector for each one.
     */
    public static List<URI> recordConnections() {
        List<URI> opened = new CopyOnWriteArrayList<>();
        ProxySelector before = ProxySelector.getDefault();
        selectorBefore = before;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                opened.add(uri);
                return before.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                before.connectFailed(uri, address, e);
            }
        });
        return opened;
    }

    /** The schemes of the recorded connections whose address contains the text. */
    public static Set<String> schemesOf(List<URI> opened, String text) {
        Set<String> schemes = new TreeSet<>();
        for (URI uri : opened) {
            if (uri.toString().contains(text)) {
                schemes.add(uri.getScheme());
            }
        }
        return schemes;
    }

    @org.junit.After
    public void stopRecordingConnections() {
        if (selectorBefore != null) {
            ProxySelector.setDefault(selectorBefore);
            selectorBefore = null;
        }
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

    /** Taps the entry with this text in the newest list dialog, as the user picks it. */
    public static void pickListed(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                pos = i;
            }
        }
        assertTrue(text + " listed", pos >= 0);
        list.performItemClick(list.getChildAt(pos), pos, pos);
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
        // The login screen's permission request is a started activity too (skipped): wait for the main
        // screen, which the login starts once the tokens and profile are stored.
        Intent[] toMain = new Intent[1];
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(login).getNextStartedActivity()) != null) {
                if (new android.content.ComponentName(login, MainActivity.class).equals(next.getComponent())) {
                    toMain[0] = next;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(MainActivity.class, toMain[0]).setup().get();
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
