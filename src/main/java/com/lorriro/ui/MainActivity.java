/*
 * Hosts the signed-in app shell: a navigation drawer whose menu is swapped for the selected
 * product, and one container whose fragment is replaced for each drawer choice. The selected
 * product lives in shared preferences under selectedProductCode, selectedProductSN and
 * selectedModelName, and setSelectedMenu and updateMenu re-read it into fields, so callers must
 * write preferences before they navigate. setSelectedMenu drives onNavigationItemSelected, which
 * maps each menu id to a fragment. Fragments are swapped without a back stack, so manageBackStack
 * maps the current id back to a parent screen. Alongside navigation the activity registers the
 * Firebase messaging token, asks the server whether a store update is forced or recommended, loads
 * the user profile into preferences, handles logout and schedules a reminder notification on each
 * create.
 */
package com.lorriro.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.SolarCalculatorFragment;
import com.lorriro.constant.Constants;
import com.lorriro.controller.ProductController;
import com.lorriro.entity.Product;
import com.lorriro.entity.UserPreference;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.demo.DemoMainActivity;
import com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment;
import com.lorriro.ui.fan.fragments.bldc.SettingsFragment;
import com.lorriro.ui.inverter.ConnectBLEFragment;
import com.lorriro.ui.inverter.InverterHomeFragment;
import com.lorriro.ui.inverter.NotificationPublisher;
import com.lorriro.ui.plug.fragment.PlugSettingsFragment;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;
import com.lorriro.ui.pump.PumpHomeFragment;
import com.lorriro.ui.pump.UserSettingsFragment;
import com.lorriro.ui.stabilizer.home.StabilizerHomeFragment;
import com.lorriro.ui.verano.ConnectWithWiFiFragment;
import com.lorriro.ui.verano.EnergyConsumptionFragment;
import com.lorriro.ui.verano.ManualTemperatureFragment;
import com.lorriro.ui.verano.SetScheduleFragmentContainer;
import com.lorriro.ui.verano.TimeConfigurationFragment;
import com.lorriro.ui.verano.VeranoHomeFragment;
import com.lorriro.ui.verano.iris.IrisHomeFragment;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Other screens set this flag; onResume reads it once, clears it and opens the stabilizer home
     * without the busy spinner.
     */
    public static boolean FROM_SETTINGS = false;
    /**
     * Consumed once in onResume, which clears it and reopens the heater home screen with the
     * spinner shown.
     */
    public static boolean FROM_IRIS_RECONFIGURE_SETTINGS = false;
    /**
     * Consumed once in onResume. The plug home is opened only if the current menu has it, or if
     * the stored serial number belongs to a known plug, in which case the plug menu is inflated
     * first.
     */
    public static boolean NAVIGATE_TO_PLUG_HOME_ON_RESUME = false;
    public LinearLayout assistantLayout;
    public ImageView ivLogo;
    SharedPreferences sharedpreferences;
    private AlertDialog calculatorDialog;
    private NavigationView navigationView;
    /**
     * While true, onResume skips the Play Store update check.
     */
    public static boolean IS_IRIS_OR_PEBBLE_CONNECTED = false;
    private String selectedProductCode, selectedProductSN, selectedProductModelIris;
    private Verano verano;
    private DrawerLayout drawer;
    /**
     * Wall-clock time of the last back press on the home screen, used by onBackPressed for the
     * press-twice-to-exit window.
     */
    private long mBackPressed;
    /**
     * Request codes checked in onActivityResult: REQUEST_RESET leads to the inverter home and
     * REQUEST_RESET_IRIS to the product list.
     */
    private final int REQUEST_RESET = 100, REQUEST_RESET_IRIS = 101;
    /**
     * Used to close the drawer shortly after a navigation choice, so the fragment swap starts
     * before the drawer animates away.
     */
    private final Handler mHandler = new Handler();
    /**
     * Id of the last menu item that was actually handled. onNavigationItemSelected compares
     * against it so that tapping the current screen again only closes the drawer.
     */
    private int prevSelectedNav = -1;
    /**
     * Set by setSelectedMenu so that a programmatic selection of the current item still reloads
     * its fragment; onNavigationItemSelected clears it on every pass that gets past the calculator
     * check.
     */
    private boolean isUpdating = false;
    /**
     * The screen currently shown, as a drawer id. onBackPressed and manageBackStack branch on it
     * to decide where back leads.
     */
    private int selectedMenuId = R.id.nave_my_home;
    String mLatestVersionName = null;

    /**
     * Only delegates to super and does not call setIntent, so getIntent() keeps returning the
     * launch intent. initData runs only from onCreate, so reset extras in a later intent are not
     * handled here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initComponents may start LoginActivity and call finish() when no access token is stored;
        // the calls after it in this method still run in that case.
        initToolBar(null, false);
        initSharedPreference();
        initHelpers();
        initActions();
        initComponents();
        initPlugActions();
        Util.cancelAllNotification(this);
        getFirebaseToken();
        initData();
        // The reminder is built and scheduled on every create. scheduleNotification reuses the
        // same PendingIntent identity, so each call replaces the pending alarm and it does not
        // stack.
        Notification notification = getNotification(getString(R.string.info_connect_dups));
        // Remind the user after one day
        scheduleNotification(notification, 86400000L);
    }

    /**
     * Fetches the current messaging token asynchronously, stores it under "fcm_instance" and marks
     * a refresh as pending before handing it to initUpdateToken. A failed task only logs, so the
     * server keeps whatever token it had before.
     */
    private void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e("Firebase token Error", "!task.isSuccessful()");
                return;
            }
            String token = task.getResult();
            // Stored token and flag are written with two separate editors; apply() persists them
            // asynchronously, while the in-memory values are visible to later reads at once.
            getSharedPreferences("lorriro", MODE_PRIVATE).edit().putString("fcm_instance", token).apply();
            getSharedPreferences("lorriro", MODE_PRIVATE).edit().putBoolean("fcm_token_refresh_status", true).apply();
            initUpdateToken(token);
        }).addOnFailureListener(e -> {
            Log.e("Firebase token Error", e.getMessage());
        });
    }

    @Override
    protected void onResume() {
        // Each return to the activity re-checks the store version and consumes any one-shot
        // navigation flag set by other screens.
        super.onResume();
        if(!IS_IRIS_OR_PEBBLE_CONNECTED) {
            checkPlayStoreVersion();
        }
        if (FROM_SETTINGS) {
            FROM_SETTINGS = false;
            setSelectedMenu(R.id.nav_stabilizer_home, false);
        }
        if (FROM_IRIS_RECONFIGURE_SETTINGS) {
            FROM_IRIS_RECONFIGURE_SETTINGS = false;
            setSelectedMenu(R.id.nave_verano_home, true);
        }
        if (NAVIGATE_TO_PLUG_HOME_ON_RESUME) {
            NAVIGATE_TO_PLUG_HOME_ON_RESUME = false;
            // A missing plug home item means a different product's menu is inflated. The stored
            // serial number is looked up as a plug; if it is a plug, the plug menu replaces the
            // current one so that the item exists for setSelectedMenu.
            if(navigationView.getMenu().findItem(R.id.nave_plug_home) == null) {
                if(mPlugActions.getPlug(getSharedPreferences().getString("selectedProductSN", "")) != null) {
                    updateMenu(R.menu.menu_plug_drawer);
                    setSelectedMenu(R.id.nave_plug_home, true);
                }
            } else {
                setSelectedMenu(R.id.nave_plug_home, true);
            }
        }
    }

    /**
     * Asks Play Core for update info and, only when the store reports UPDATE_AVAILABLE, asks the
     * app server whether that update is forced or only recommended. Failures of the Play Core task
     * are not listened for, and exceptions while creating it are caught and printed, so a failed
     * check shows nothing.
     */
    private void checkPlayStoreVersion() {
        try {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
            if (appUpdateManager != null) {
                Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                if (appUpdateInfoTask != null) {
                    appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                        @Override
                        public void onSuccess(AppUpdateInfo appUpdateInfo) {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                                initiateForceUpdate();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the platform, this build's version name and code, and the user id to the
     * version-validity endpoint with the stored access token. The response is handled only while
     * the activity is not finishing, so no dialog is shown on a closing window; errors are
     * ignored.
     */
    private void initiateForceUpdate() {
        try {
            JSONObject request = new JSONObject();
            request.put("platform", "Android");
            request.put("play_store_version_name", "1.7.7");
            request.put("new_version_code", String.valueOf(776));
            request.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            // The refresh token is passed alongside the access token header, so RequestHelper can
            // use it for an authenticated retry.
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://app-server.example/mobileapps/verano/index.php?v1/checkVersionValidity", refreshToken, header, request, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(!isFinishing()) handleVersionCheckSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a one-shot broadcast to NotificationPublisher that carries the notification and id
     * 1. PendingIntent.getBroadcast with request code 0 and FLAG_UPDATE_CURRENT matches any
     * earlier identical intent, so the extras are replaced and AlarmManager.set replaces the
     * earlier alarm for it.
     */
    private void scheduleNotification(Notification notification, long delay) {
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23; older releases receive only FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The time is measured on the elapsed-realtime clock, so changes to the wall clock do not
        // move it, and the WAKEUP type wakes the device when it fires. On API 19 and above, set()
        // lets the system deliver the alarm inexactly.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Builds an auto-cancelling notification with the app name as title, the given text, the
     * accent colour and the default notification sound.
     */
    private Notification getNotification(String content) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return new NotificationCompat.Builder(this)
                .setSmallIcon(Util.getNotificationIcon())
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentText(content)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .build();
    }

    /**
     * Handles a launch that asks for a device reset: the "device_token" extra is looked up among
     * stored products, and only a match is made the current selection and opened. An unknown token
     * is logged and leaves the screen as initComponents set it.
     */
    private void initData() {
        if (getIntent().hasExtra("is_for_reset")) {
            Log.e("need to reset ", "token " + getIntent().getStringExtra("device_token"));
            Product product = mProductActions.getProductByDeviceToken(getIntent().getStringExtra("device_token"));
            if (product != null) {
                Log.e("serial ", "serial " + product.getSerialNumber());
                resetSelected(product);
            } else {
                Log.e("product ", "product null ");
            }
        }
    }

    /**
     * Writes the product into the selection preferences first, because updateMenu and
     * setSelectedMenu both re-read the selection from preferences. After that it rebuilds the
     * drawer without opening it, clears the cached heater temperature and relay state, and opens
     * the product's home screen with the spinner.
     */
    private void resetSelected(Product product) {
        getSharedPreferencesEditor().putString("selectedProductCode", product.getProductCode()).apply();
        getSharedPreferencesEditor().putString("selectedProductName", product.getProductName()).apply();
        getSharedPreferencesEditor().putString("selectedProductSN", product.getSerialNumber()).apply();
        getSharedPreferencesEditor().putString("selectedModelName", product.getModelName()).apply();
        getSharedPreferencesEditor().putBoolean("is_for_reset", true).apply();
        // Passes the product name as the drawer title argument, so the menu header shows the
        // product name.
        updateMenu(product.getProductCode(), product.getProductName(), product.getSerialNumber(), false);
        VeranoConstants.CURRENT_TEMPERATURE_VALUE = 0;
        VeranoConstants.isRelay = false;
        setSelectedMenu(ProductController.getProductHomeMenuID(product.getProductCode()), true);
    }

    /**
     * Registers the token with the server only while the refresh flag read here is true. A
     * successful response clears the flag, and an error leaves it set, so a later call sends the
     * token again.
     */
    private void initUpdateToken(String token) {
        if (getSharedPreferences().getBoolean("fcm_token_refresh_status", false)) {
            String fcmInstance = getSharedPreferences().getString("fcm_instance", "");
            String user_id = mUserPreferenceActions.getKeyValue("user_id");
            String refresh_token = mUserPreferenceActions.getKeyValue("refresh_token");
            try {
                JSONObject request = new JSONObject();
                request.put("user_id", user_id);
                request.put("device_token", token);
                request.put("device_type", 2);
                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                // The stored instance defaults to an empty string when it is absent, so this check
                // passes unless a null was stored explicitly.
                if (fcmInstance != null) {
                    Log.d("request ", request.toString());
                    Log.d("token ", fcmInstance);
                    Log.d("userId", user_id);
                    String url = "https://app-server.example/mobileapps/verano/index.php?registerDevice";
                    mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                            url, refresh_token, header, request, new RequestHelper.Listener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e("response ", response.toString());
                                    getSharedPreferencesEditor().putBoolean("fcm_token_refresh_status", false).apply();
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("error ", "Token submit error");
                                }
                            });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a stored access token, this builds the drawer and chooses the first screen from the
     * "product_page" value in the Product_Type preferences. Any of the six listed product codes
     * opens that product's list; any other value, including the empty default, opens the home
     * screen. The profile is then fetched. Without a token, the user is sent to LoginActivity and
     * this activity finishes.
     */
    private void initComponents() {
        findViewById(R.id.incExitDemoMode).setVisibility(View.GONE);
        // Marking the title selected lets a marquee-style title scroll when it is too long for the
        // toolbar.
        TextView tvTitle = getToolbarTitleView();    tvTitle.setSelected(true);
        assistantLayout = getToolbar().findViewById(R.id.assistantLayout);
        ivLogo = getToolbar().findViewById(R.id.logo);
        if (mUserPreferenceActions.checkKey("access_token")) {
            initDrawer();
            sharedpreferences = getSharedPreferences("Product_Type", Context.MODE_PRIVATE);
            String productType = sharedpreferences.getString("product_page", "");
            switch (productType) {
                case "INV":
                case "PLG":
                case "PMP":
                case "SF1":
                case "VR1":
                case "STBR":
                    addFragment(MyProductsFragment.newInstance(productType));
                    showHideLogo(View.GONE);
                    break;
                default:
                    addFragment(HomeFragment.newInstance(getString(R.string.home)));
                    showHideLogo(View.GONE);
                    break;
            }
            getUserProfile();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        // Runs on both paths, including after finish(), so the dialog field is never null when the
        // calculator item is tapped.
        initCalculatorDialog();
    }

    /**
     * Builds the calculator chooser once. Only the first entry, the on-grid solar calculator,
     * opens anything; the other four show a "coming soon" toast. The solar option needs a network
     * connection and otherwise shows the network error alert.
     */
    private void initCalculatorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{getString(R.string.on_grid_solar_calculator),
                        getString(R.string.fan_c), getString(R.string.label_model_pump),
                        getString(R.string.water_heater), getString(R.string.stabilizer)},
                (di, i) -> {
                    if (i == 0) {
                        if (Util.isNetworkConnected(MainActivity.this)) {
                                getToolbar().findViewById(R.id.edit).setVisibility(View.GONE);
                                // Both fields are set by hand because onNavigationItemSelected
                                // returns before recording the calculator id; this makes back from
                                // the calculator fall to the default branch of manageBackStack.
                                prevSelectedNav = selectedMenuId = R.id.nav_calculator;
                                navigationView.setCheckedItem(prevSelectedNav);
                                // Avoids replacing the calculator with a fresh copy when it is
                                // already showing; the drawer is still closed either way.
                                if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof SolarCalculatorFragment)) {
                                    addFragment(
                                            SolarCalculatorFragment.newInstance(true)
                                    );
                                    showHideLogo(View.GONE);
                                    getToolbarTitleView().setText(
                                            getString(R.string.on_grid_solar_calculator)
                                    );
                                }
                                if (drawer.isDrawerOpen(GravityCompat.START)) {
                                    drawer.closeDrawer(GravityCompat.START);
                                }
                        } else {
                            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), false);
                        }
                    } else Toast.makeText(getApplicationContext(), getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                });
        calculatorDialog = builder.create();
    }

    /**
     * Returns to the home screen without the spinner. When the current menu has no home item the
     * id falls back to -1; setSelectedMenu then finds no item and loads nothing, and both tracking
     * fields hold -1.
     */
    public void selectHomeMenu() {
        prevSelectedNav = navigationView.getMenu().findItem(R.id.nave_my_home) != null ? R.id.nave_my_home : -1;
        setSelectedMenu(prevSelectedNav, false);
        selectedMenuId = prevSelectedNav;
        navigationView.setCheckedItem(selectedMenuId);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Attaches the hamburger toggle to the toolbar and hides the keyboard each time the drawer
     * opens. It then picks the drawer menu: the generic menu when no serial number is stored,
     * otherwise the product's menu from ProductController, with its header item titled by the
     * stored product name.
     */
    private void initDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyBoard(getWindow().getCurrentFocus());
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.navView);
        navigationView.setItemBackground(ContextCompat.getDrawable(this, R.drawable.drawer_background_selector));
        navigationView.setNavigationItemSelectedListener(this);
        // These cached fields are refreshed again by updateMenu and setSelectedMenu, so they can
        // lag behind preferences only between those calls.
        selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
        selectedProductModelIris = getSharedPreferences().getString("selectedModelName", "NONE");
        selectedProductSN = getSharedPreferences().getString("selectedProductSN", "NONE");

        if (selectedProductSN.equals("NONE")) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_drawer);
        } else {
            navigationView.getMenu().clear();
            String selectedProductName = getSharedPreferences().getString("selectedProductName", "NONE");
            navigationView.inflateMenu(ProductController.getProductMenu(selectedProductCode, selectedProductSN, mDatabaseHelper));
            if (selectedProductName != null) {
                MenuItem item = navigationView.getMenu().findItem(R.id.title);
                if (item != null) item.setTitle(selectedProductName);
            }
        }
        // Visibility is applied after inflating, because inflating a menu resets items to their
        // XML visibility.
        setMenusForIndiaVisibility();
        setUserAssistanceMenuVisibility();

        // A logo tap reads the cached serial number at tap time: with a product selected it opens
        // the heater home, otherwise the product list. setSelectedMenu ignores ids missing from
        // the current menu, so a tap with an unrelated menu does nothing.
        getToolbar().findViewById(R.id.logo).setOnClickListener(view -> {
            if(!selectedProductSN.equals("NONE")) setSelectedMenu(R.id.nave_verano_home, true);
            else setSelectedMenu(R.id.nave_my_products, true);
        });
        overrideNavigationViewFont();
    }

    public void overrideNavigationViewFont() {
        Util.overrideNavigationViewFont(MainActivity.this, navigationView);
    }

    /**
     * Re-reads the selection into fields, then inflates a menu chosen by the passed code. "PLG" is
     * tested first so a plug never reaches the BLDC-fan test. A model stored in preferences that
     * counts as a BLDC fan gets the "SF1" menu whatever the code; any other code gets its own
     * menu. The passed model name becomes the header title, and the drawer opens only when
     * isShowDrawer is true. A null code skips all of this except the visibility updates.
     */
    public void updateMenu(String selectedProductCode, String selectedModelName, String selectedProductSN, boolean isShowDrawer) {
        MainActivity.this.selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
        MainActivity.this.selectedProductSN = getSharedPreferences().getString("selectedProductSN", "NONE");
        MainActivity.this.selectedProductModelIris = getSharedPreferences().getString("selectedModelName", "NONE");
        if (selectedProductCode != null) {
            if(selectedProductCode.equals("PLG")) {
                updateMenu(ProductController.getProductMenu(selectedProductCode, selectedProductSN, mDatabaseHelper));
            } else if (Util.isBldcFan(selectedProductModelIris)) {
                updateMenu(ProductController.getProductMenu("SF1", selectedProductSN, mDatabaseHelper));
            } else {
                updateMenu(ProductController.getProductMenu(selectedProductCode, selectedProductSN, mDatabaseHelper));
            }

            String selectedName = selectedModelName;
            if (selectedName != null) {
                MenuItem item = navigationView.getMenu().findItem(R.id.title);
                if (item != null) item.setTitle(selectedName);
            }
            overrideNavigationViewFont();
            if (isShowDrawer) drawer.openDrawer(Gravity.LEFT);
        }
        setMenusForIndiaVisibility();
        setUserAssistanceMenuVisibility();
    }

    /**
     * Shows the complaint, complaint status, contact and calculator items only when
     * isCountryIndia() is true and hides them otherwise. It is called again after the profile
     * loads, because the stored country may change then.
     */
    public void setMenusForIndiaVisibility() {
        boolean isCountryIndia = isCountryIndia();
        setMenuVisibility(R.id.nav_complaint, isCountryIndia);
        setMenuVisibility(R.id.nav_complaint_status, isCountryIndia);
        setMenuVisibility(R.id.nav_contact, isCountryIndia);
        setMenuVisibility(R.id.nav_calculator, isCountryIndia);
    }

    /**
     * Menus differ by product, so an id missing from the current menu is skipped rather than
     * failing.
     */
    private void setMenuVisibility(int menuItemId, boolean visible) {
        MenuItem menuItem = navigationView.getMenu().findItem(menuItemId);
        if (menuItem != null) menuItem.setVisible(visible);
    }

    /**
     * Shows the user assistance item in every case except one: for an "SF1" selection whose stored
     * product is found, it is shown only when that product's model is a BLDC fan. An "SF1" serial
     * number with no stored product keeps the item visible.
     */
    private void setUserAssistanceMenuVisibility() {
        boolean isVisible = true;
        if(selectedProductCode.equals("SF1")) {
            Product product = mProductActions.getProductBySerialNumber(selectedProductSN);
            if(product != null) {
                isVisible = Util.isBldcFan(product.getModelName());
            }
        }

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_user_assistance);
        if(menuItem != null) menuItem.setVisible(isVisible);
    }

    /**
     * Replaces the whole drawer menu with the given resource and then reapplies both visibility
     * rules, which the fresh inflation resets.
     */
    public void updateMenu(int drawerMenuID) {
        navigationView.getMenu().clear();
        navigationView.inflateMenu(drawerMenuID);
        setMenusForIndiaVisibility();
        setUserAssistanceMenuVisibility();
    }

    /**
     * Replaces whatever fragment sits in the container without adding to the back stack, which is
     * why back navigation is mapped by hand in manageBackStack.
     */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.container, fragment).
                commit();
    }

    /**
     * Asks for confirmation first; only "yes" contacts the server, and "no" just dismisses the
     * dialog.
     */
    private void doLogout() {
        mAlertHelper.showAlert(
                null,
                getString(R.string.confirm_logout),
                getString(R.string.yes), getString(R.string.no),
                (di, i) -> {
                    logoutRequestResponse();
                }, (di, i) -> {
                    di.dismiss();
                }, false);
    }

    /**
     * Posts the user id to the logout endpoint behind a non-cancellable spinner. Local credentials
     * and selection are cleared only when the server responds successfully; on an error the
     * spinner is dismissed, Util.handleResponse reports the error and the user stays signed in.
     */
    private void logoutRequestResponse() {
        try {
            JSONObject request = new JSONObject();
            request.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            progressHUD = KProgressHUD.create(MainActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(MainActivity.this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f);
            progressHUD.show();

            Log.i("logoutRequest", request.toString());
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://app-server.example/mobileapps/verano/index.php?logout", refreshToken, header, request,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }

                            try {
                                // Tokens, the selected product, the cached product list flag, the
                                // mandatory verification and update flags, subscriber data and
                                // compatibility status are all removed, so the next sign-in starts
                                // with no selection. The login screen is opened only after these
                                // removals.
                                getSharedPreferencesEditor().putBoolean("forced_internet_mode", false).apply();
                                // Delete Auth User Detail
                                mUserPreferenceActions.deleteKey("access_token");
                                mUserPreferenceActions.deleteKey("refresh_token");
                                getSharedPreferencesEditor().remove("callProducts").apply();
                                getSharedPreferencesEditor().remove("selectedProductCode").apply();
                                getSharedPreferencesEditor().remove("selectedProductName").apply();
                                getSharedPreferencesEditor().remove("selectedProductSN").apply();
                                getSharedPreferencesEditor().remove("selectedModelName").apply();

                                getSharedPreferencesEditor().remove("mandatory_mobile_verification_server").apply();
                                getSharedPreferencesEditor().remove("mandatory_mobile_verification_app").apply();
                                getSharedPreferencesEditor().remove("mandatory_app_update_server").apply();
                                getSharedPreferencesEditor().remove("mandatory_app_update_app").apply();
                                getSharedPreferencesEditor().remove("mandatory_app_update_cancelable").apply();
                                getSharedPreferencesEditor().remove("subscriber_data").apply();
                                getSharedPreferencesEditor().remove("compatibility_status").apply();
                                getSharedPreferencesEditor().remove("access_token").apply();

                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            Util.handleResponse(MainActivity.this, error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back first closes an open drawer. On a help screen that shows a model list, back returns to
     * the full help list. On home, two presses within 2000 ms exit: a press at time 10000 stores
     * 10000 and shows a toast, and a second press at 11500 exits because 12000 > 11500, while one
     * at 12500 shows the toast again. Every other screen is routed through manageBackStack.
     */
    @Override
    public void onBackPressed() {
        // This local lookup shadows the drawer field and refers to the same layout view.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if((selectedMenuId == R.id.nav_help || selectedMenuId == R.id.nav_help_common
                || selectedMenuId == R.id.nav_pump_help || selectedMenuId == R.id.nav_stabilizer_help)
                && HelpSelectionFragment.isModelList()) {
                gotoHelpSelectionFragment(HelpSelectionFragment.ListType.All);
            } else if (selectedMenuId == R.id.nave_my_home) {
                if (mBackPressed + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                    return;
                }
                Toast.makeText(this, getString(R.string.info_exit), Toast.LENGTH_SHORT).show();
            } else {
                manageBackStack();
                return;
            }
            // Reached from the help branch as well as the home toast, so a help back press also
            // restarts the exit window.
            mBackPressed = System.currentTimeMillis();
        }
    }

    /**
     * Chooses the parent screen for the current id, since there is no fragment back stack. Device
     * home screens drop their fragment and return to the selected product's list; list screens
     * return to the product models; heater sub-screens return to the heater home or, for Iris
     * models, to the product list; anything else returns home with the spinner. When no product
     * code is stored the target is the product models screen.
     */
    private void manageBackStack() {
        switch (selectedMenuId) {
            case R.id.nav_pump_home:
            case R.id.nav_fan_enviro_home: {
                removeProductFragment();
                String selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
                if (!selectedProductCode.equalsIgnoreCase("NONE")) {
                    // Selecting the model id first updates selectedMenuId so that the next back
                    // press is routed correctly; that menu case loads no fragment, so the list is
                    // added just below. When the id is absent from the menu, setSelectedMenu does
                    // nothing and the list is still added.
                    setSelectedMenu(R.id.nav_my_products_model, false);
                    // A pump in Wi-Fi mode sets the shared BaseFragment.STOP_FLAG before the pump
                    // screen is replaced.
                    if(PumpPref.getInstance(this).isPumpInWiFiMode()) {
                        BaseFragment.STOP_FLAG = true;
                    }
                    addFragment(
                            MyProductsFragment.newInstance(selectedProductCode)
                    );
                } else {
                    setSelectedMenu(R.id.nave_my_products, false);
                }
            }
            break;
            case R.id.nav_my_products_model:
            case R.id.nave_my_products_model:
                setSelectedMenu(R.id.nave_my_products, false);
                break;
            case R.id.nave_inverter_home: {
                removeProductFragment();
                String selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
                if (!selectedProductCode.equalsIgnoreCase("NONE")) {
                    setSelectedMenu(R.id.nave_my_products_model, false);
                    addFragment(
                            MyProductsFragment.newInstance(selectedProductCode)
                    );
                } else {
                    setSelectedMenu(R.id.nave_my_products, false);
                }
            }
            break;
            // This case has no break, so after selecting the model id it continues into the
            // stabilizer case and runs the same fragment removal and product-list load.
            case R.id.nave_plug_home:
                setSelectedMenu(R.id.nave_my_products_model, false);
            case R.id.nav_stabilizer_home:
            { removeProductFragment();
                String selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
                if (!selectedProductCode.equalsIgnoreCase("NONE")) {
                    setSelectedMenu(R.id.nav_my_products_model, false);
                    addFragment(
                            MyProductsFragment.newInstance(selectedProductCode)
                    );
                } else {
                    setSelectedMenu(R.id.nave_my_products, false);
                }
            }
                break;
            case R.id.nave_verano_home:
                // Only models whose name contains TYPE_IRIS have their home fragment removed
                // first. The product code checked next is the cached field, not a fresh preference
                // read as in the other cases.
                if(this.selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS)) removeProductFragment();
                if (!selectedProductCode.equalsIgnoreCase("NONE")) {
                    setSelectedMenu(R.id.nave_my_products_model, false);
                    addFragment(
                            MyProductsFragment.newInstance(selectedProductCode)
                    );
                } else {
                    setSelectedMenu(R.id.nave_my_products, false);
                }
                break;
            case R.id.nav_verano_time_configuration:
            case R.id.nav_verano_settings:
            case R.id.nav_verano_consumption:
            case R.id.nav_verano_temperature:
            case R.id.nav_verano_schedule:
                if(this.selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS))
                    setSelectedMenu(R.id.nave_my_products, false);
                else
                    setSelectedMenu(R.id.nave_verano_home, true);
                break;
            default:
                setSelectedMenu(R.id.nave_my_home, true);
                break;
        }
    }

    /**
     * Drops the Iris home fragment when it is current; commitAllowingStateLoss lets the removal go
     * through even after the activity state has been saved.
     */
    private void removeIrisFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null && fragment instanceof IrisHomeFragment) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Removes the container's fragment only when it is one of the six device home screens, leaving
     * every other screen in place, before a product list is shown.
     */
    private void removeProductFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null && (fragment instanceof PumpHomeFragment||
                fragment instanceof StabilizerHomeFragment || fragment instanceof IrisHomeFragment ||
                fragment instanceof SmartPlugHomeFragment || fragment instanceof InverterHomeFragment || fragment instanceof BldcFanHomeFragment)) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // selectedMenuId is updated after the calculator check. When the solar option is chosen,
        // the calculator id is recorded in selectedMenuId and prevSelectedNav, and back from
        // that screen takes the default branch to home.
        // Returning false leaves the calculator item unchecked.
        if (item.getItemId() == R.id.nav_calculator) { calculatorDialog.show(); return false; }
        // Records the screen before the same-item check, so even a skipped reselection updates
        // what back will do.
        selectedMenuId = item.getItemId();
        // A repeat tap on the current item only closes the drawer. The exception is a programmatic
        // selection (isUpdating) or one of the listed ids — logout, help, pump and stabilizer
        // help, heater home and user assistance — which always run again.
        if (!isUpdating && prevSelectedNav == item.getItemId()
                && selectedMenuId != R.id.nav_logout && selectedMenuId != R.id.nav_help
                && selectedMenuId != R.id.nav_pump_help && selectedMenuId != R.id.nav_stabilizer_help
                && selectedMenuId != R.id.nave_verano_home && selectedMenuId != R.id.nav_user_assistance) {
            drawer.closeDrawer(GravityCompat.START); isUpdating = false;
            return true;
        }
        isUpdating = false;
        prevSelectedNav = item.getItemId();
        // Toolbar action icons are hidden and the logo shown for every screen; home-type screens
        // hide the logo again, and the fragments may show their own icons.
        getToolbar().findViewById(R.id.home).setVisibility(View.GONE);
        getToolbar().findViewById(R.id.refresh).setVisibility(View.GONE);
        getToolbar().findViewById(R.id.edit).setVisibility(View.GONE);
        getToolbar().findViewById(R.id.status).setVisibility(View.GONE);
        showHideLogo(View.VISIBLE);
        switch (item.getItemId()) {
            case R.id.nave_my_home:
                addFragment(HomeFragment.newInstance(getString(R.string.home)));
                showHideLogo(View.GONE);
                break;
            case R.id.nave_my_products:
                addFragment(MyProductModelsFragment.newInstance(getString(R.string.my_products)));
                showHideLogo(View.GONE);
                break;
            // Both product-model ids only mark the screen and hide the logo; callers add
            // MyProductsFragment themselves.
            case R.id.nave_my_products_model:
                showHideLogo(View.GONE);
                break;
            case R.id.nav_my_products_model:
                showHideLogo(View.GONE);
                break;
            case R.id.nav_complaint:
                addFragment(ComplaintFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_complaint_status:
                addFragment(ComplaintStatusFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_profile:
                addFragment(ProfileFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_contact:
                addFragment(ContactUsFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_about:
                addFragment(AboutFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_pump_help:
                gotoHelpSelectionFragment(HelpSelectionFragment.ListType.All);
                break;
            case R.id.nav_privacy:
                addFragment(WebViewFragment.newInstance(item.getTitle().toString(),
                        "http://app-server.example/mobileapps/smart/privacy_policy.html"));
                break;
            case R.id.nav_logout:
                doLogout();
                break;
            case R.id.nav_help:
                // Returns before the delayed drawer close at the end, relying on
                // gotoHelpSelectionFragment closing the drawer itself.
                showHelpScreen();
                return true;
            case R.id.nav_help_common:
                gotoHelpSelectionFragment(HelpSelectionFragment.ListType.All);
                break;
            case R.id.nav_stabilizer_help:
                gotoHelpSelectionFragment(HelpSelectionFragment.ListType.All);
                break;
            case R.id.nave_inverter_home:
                addFragment(InverterHomeFragment.newInstance());
                break;
            case R.id.nav_pump_home:
                addFragment(PumpHomeFragment.newInstance());
                break;
            case R.id.nav_stabilizer_home:
                addFragment(new StabilizerHomeFragment());
                break;
            case R.id.nav_fan_enviro_home:
                addFragment(BldcFanHomeFragment.newInstance());
                break;
            case R.id.nave_plug_home:
                // Skips re-creating the plug home when it is already showing, so a forced
                // reselection keeps its state.
                if(!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof SmartPlugHomeFragment))
                    addFragment(SmartPlugHomeFragment.newInstance());
                break;
            case R.id.nav_pump_settings:
                addFragment(UserSettingsFragment.newInstance(item.getTitle().toString(), "PUMP"));
                break;
            case R.id.nav_plug_settings:
                addFragment(PlugSettingsFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_fan_enviro_settings:
                addFragment(SettingsFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_stabilizer_settings:
                addFragment(UserSettingsFragment.newInstance(item.getTitle().toString(), "STABILIZER"));
                break;
            case R.id.nave_stabilizer_connect:
            case R.id.nave_pump_connect:
                addFragment(ConnectBLEFragment.newInstance());
                break;
            // Demo mode replaces this activity only after the user confirms; the dialog offers no
            // cancel button here.
            case R.id.nav_demo:
                mAlertHelper.showAlert(getString(R.string.demo_mode_caps),
                        getString(R.string.demo_mode_confirm_msg),
                        getString(R.string.ok), (di, i) -> {
                            startActivity(new Intent(MainActivity.this, DemoMainActivity.class));
                            finish();
                        }, false);
                break;
            case R.id.nave_verano_home:
                // The stored model name chooses the Iris/Pebble home or the standard heater home
                // for the same menu id.
                if (Util.isIrisOrPebble(selectedProductModelIris)) {
                    addFragment(IrisHomeFragment.newInstance(item.getTitle().toString()));
                } else {
                    addFragment(VeranoHomeFragment.newInstance(item.getTitle().toString()));
                }
                break;
            case R.id.nav_verano_connect:
                addFragment(ConnectWithWiFiFragment.newInstance(getString(R.string.connect_with_wifi)));
                break;
            case R.id.nav_verano_consumption:
                addFragment(EnergyConsumptionFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_verano_schedule:
                addFragment(SetScheduleFragmentContainer.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_verano_settings:
                // For Iris or Pebble models, the Iris home is removed and the shared
                // UserSettingsFragment opens with the heater model type; other heaters use their
                // own settings fragment.
                if (Util.isIrisOrPebble(selectedProductModelIris)) {
                    String productModelType = Util.getHeaterModelType(selectedProductModelIris);
                    removeIrisFragment();
                    addFragment(UserSettingsFragment.newInstance(item.getTitle().toString(), productModelType));
                } else {
                    addFragment(com.lorriro.ui.verano.SettingsFragment.newInstance(item.getTitle().toString()));
                }
                break;
            case R.id.nav_verano_temperature:
                addFragment(ManualTemperatureFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_verano_time_configuration:
                addFragment(TimeConfigurationFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nave_inverter_connect:
                addFragment(ConnectBLEFragment.newInstance());
                break;
            case R.id.nav_inverter_settings:
                addFragment(com.lorriro.ui.inverter.SettingsFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_user_assistance: {
                // The manual document is chosen in priority order: the pump code, then a model
                // containing TYPE_IRIS, then TYPE_PEBBLE, then the stabilizer code, then "SF1",
                // then the plug code, and finally a general manual. For "SF1", only a model that
                // is a Husher fan and not a Romanza fan changes the document; any other fan keeps
                // the default set on this line.
                String url = "http://app-server.example/mobileapps/verano/assets/images/ROMANZA_SMART_V02_27102023.pdf";
                if(selectedProductCode.equals("PMP")) url = "http://app-server.example/mobileapps/verano/assets/images/Aquasmart+Usermanual_JAN.pdf";
                else if(selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS))
                    url = "http://app-server.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_IRIS_SMART_V04.pdf";
                else if (selectedProductModelIris.contains(VeranoConstants.TYPE_PEBBLE))
                    url = "http://app-server.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_PEBBLE_SMART_V0230052023.pdf";
                else if (selectedProductCode.equals("STBR"))
                    url = "http://app-server.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_VI_4170_GENI_US_V01.pdf";
                else if (selectedProductCode.equals("SF1")) {
                    if (!Util.isRomanzaFan(selectedProductModelIris) && Util.isHusherFan(selectedProductModelIris)) {
                        url = "http://app-server.example/mobileapps/verano/assets/images/HUSHER_SMART_V02_27102023.pdf";
                    }
                } else if (selectedProductCode.equals("PLG"))
                    url = "http://app-server.example/mobileapps/verano/assets/images/USER_ASSISTANCE_SMART_PLUG_V01_21022024.pdf";
                else
                    url = "http://app-server.example/mobileapps/verano/assets/images/User_Assistance.pdf";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // Opens the document only when some installed app can handle ACTION_VIEW for it;
                // otherwise a toast explains that none was found.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "No application found to open this PDF.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        // The drawer closes 250 ms after the fragment swap is committed, not at once.
        mHandler.postDelayed(() -> drawer.closeDrawer(GravityCompat.START), 250);
        return true;
    }

    /**
     * Closes the drawer if it is open and shows a new HelpSelectionFragment for the given list
     * type in the container.
     */
    void gotoHelpSelectionFragment(HelpSelectionFragment.ListType listType) {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        addFragment(new HelpSelectionFragment(listType));
    }

    /**
     * Programmatic navigation. It refreshes the cached selection from preferences, marks the call
     * as an update so the same-item short cut is bypassed, checks the item and runs
     * onNavigationItemSelected. Ids not in the current menu are ignored. With showBusy the spinner
     * is shown, then dismissed inside runOnUiThread before navigating; when called on the main
     * thread runOnUiThread runs that block at once.
     */
    public void setSelectedMenu(final int id, boolean showBusy) {

        isUpdating = true;
        selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
        selectedProductSN = getSharedPreferences().getString("selectedProductSN", "NONE");
        selectedProductModelIris = getSharedPreferences().getString("selectedModelName", "NONE");
        MenuItem item = navigationView.getMenu().findItem(id);
        if (item != null) {
            // The spinner is assigned to the shared progressHUD field even when showBusy is false,
            // replacing any earlier reference.
            progressHUD = KProgressHUD.create(MainActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(MainActivity.this))
                    .setDimAmount(0.5f);
            if (showBusy) {
                progressHUD.show();
                runOnUiThread(() -> {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    navigationView.setCheckedItem(id);
                    onNavigationItemSelected(item);
                });
            } else {
                navigationView.setCheckedItem(id);
                onNavigationItemSelected(item);
            }
        }
    }

    /**
     * Selects the product models screen without the spinner.
     */
    public void test() {
        setSelectedMenu(R.id.nave_my_products, false);
    }

    /**
     * True only when the id belongs to the drawer menu currently inflated, which changes with the
     * selected product.
     */
    public boolean isMenuItemInflated(int id) {
        return navigationView.getMenu().findItem(id) != null;
    }

    /**
     * Posts the user id to the profile endpoint. The response is parsed on an AsyncTask background
     * thread, and saveUserPreference writes the fields there. The drawer visibility is then
     * refreshed on the main thread, since the stored country can change which items show. Errors
     * from the request are ignored.
     */
    private void getUserProfile() {
        try {
            JSONObject request = new JSONObject();
            request.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://app-server.example/mobileapps/verano/index.php?/Users/me", refreshToken, header, request, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            new AsyncTask<JSONObject, Void, Void>() {
                                @Override
                                protected Void doInBackground(JSONObject... jsonResponses) {
                                    try {
                                        JSONObject jsonResponse = jsonResponses[0];
                                        // A response without "userDetails" throws here; the
                                        // exception is caught and printed, nothing is saved and
                                        // the menu is not refreshed.
                                        JSONObject userObject = jsonResponse.getJSONObject("userDetails");
                                        saveUserPreference(userObject);
                                        runOnUiThread(()-> setMenusForIndiaVisibility());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies profile fields into user preferences, each under a fixed numeric id from 3 to 20. The
     * getString calls throw when a key is missing, which stops the remaining writes while keeping
     * the earlier ones; for example, a missing "landmark" leaves name through district saved and
     * nothing from landmark onward.
     */
    private void saveUserPreference(JSONObject userObject) {

        try {
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(3, "name", userObject.getString("name")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(4, "email", userObject.getString("email")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(5, "address", userObject.getString("address")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(6, "contact_phone", userObject.getString("contact_phone")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(7, "state", userObject.getString("state")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(8, "district", userObject.getString("district")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(9, "landmark", userObject.getString("landmark")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(10, "zip", userObject.getString("zip")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(11, "last_updated_date", userObject.getString("last_updated_date")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(12, "city", userObject.getString("city")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(13, "title", userObject.getString("title")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(14, "alternative_number", userObject.getString("alternative_number")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(15, "language", userObject.getString("language")));

            // optString turns a JSON null into the text "null", which is replaced here by English.
            if (userObject.optString("preferred_language") != null && !userObject.optString("preferred_language").equals("null"))
                mUserPreferenceActions.insertOrUpdateKey(setKeyValue(20, "preferred_language", userObject.getString("preferred_language")));
            else
                mUserPreferenceActions.insertOrUpdateKey(setKeyValue(20, "preferred_language", "English"));
            // Country and time zone fields are optional in the response; when absent, the defaults
            // written here are stored in their place.
            String countryCode = "IND";
            if (userObject.has("country_code")) countryCode = userObject.getString("country_code");
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(16, "country_code", countryCode));

            String countryName = "India";
            if (userObject.has("country_name")) countryName = userObject.getString("country_name");
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(17, "country_name", countryName));

            String timeZoneID = "India Standard Time";
            if (userObject.has("time_zone_id")) timeZoneID = userObject.getString("time_zone_id");
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(18, "time_zone_id", timeZoneID));

            String timeZoneName = "time_zone_name";
            if (userObject.has("time_zone_name"))
                timeZoneName = userObject.getString("time_zone_name");
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(19, "time_zone_name", timeZoneName));

            // Status flags arrive as integers, and only the value 1 counts as true in the shared
            // preferences.
            int notification_status = userObject.getInt("notification_status");
            int vibration_status = userObject.getInt("vibration_status");
            int voice_alarm_status = userObject.getInt("voice_alarm_status");

            getSharedPreferencesEditor().putBoolean("notification_status", notification_status == 1).commit();
            getSharedPreferencesEditor().putBoolean("vibration_status", vibration_status == 1).commit();
            getSharedPreferencesEditor().putBoolean("voice_alarm_status", voice_alarm_status == 1).commit();
            getSharedPreferencesEditor().putString("language", mUserPreferenceActions.getKeyValue("language")).commit();

            // The language setting is binary: "English" maps to "en" and any other stored
            // language, including an empty one, maps to "hi".
            if (getSharedPreferences().getString("language", "").equals("English"))
                getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
            else
                getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps an id, key and value into a UserPreference for insertOrUpdateKey.
     */
    private UserPreference setKeyValue(int id, String key, String value) {
        UserPreference userPreference = new UserPreference();
        userPreference.setId(id);
        userPreference.setKey(key);
        userPreference.setValue(value);
        return userPreference;
    }

    /**
     * Every help entry leads to the full help selection list.
     */
    private void showHelpScreen() {
        gotoHelpSelectionFragment(HelpSelectionFragment.ListType.All);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads the two status flags and the message. A force status of "1" wins and shows an alert
     * with only an update button; otherwise a recommended status of "1" shows update and cancel
     * buttons. Any other values show nothing, and a missing key throws, which is caught, so no
     * dialog appears.
     */
    private void handleVersionCheckSuccess(JSONObject response) {
        try {
            String force_update_status= response.getString("force_update_status");
            String recommended_update_status= response.getString("recommended_update_status");
            String statusMessage= response.getString("statusMessage");
            if(force_update_status.equals("1")) {
                mAlertHelper.showAlert(getString(R.string.info_new_version_available), statusMessage, getString(R.string.update), new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        try {
                            // The market: scheme opens the store app; when no app handles it,
                            // ActivityNotFoundException switches to the store's web page for the
                            // same package.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                            startActivity(intent);
                        }
                    }
                }, false);
            } else if (recommended_update_status.equals("1")) {
                mAlertHelper.showAlert(getString(R.string.info_new_version_available), statusMessage, getString(R.string.update), getString(R.string.cancel_btn_label), new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                            startActivity(intent);
                        }
                    }
                }, (di, i) -> {
                    di.dismiss();
                }, false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on RESULT_OK. A reset result opens the inverter home, an Iris reset result opens
     * the product list, and a GPS result is forwarded to the container fragment only when that
     * fragment is the Iris home, since it is the one that asked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_RESET) {
                setSelectedMenu(R.id.nave_inverter_home, false);
            } else if (requestCode == REQUEST_RESET_IRIS) {
                setSelectedMenu(R.id.nave_my_products, false);
            } else if (requestCode == Constants.REQUEST_GPS) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null && fragment instanceof IrisHomeFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
