/*
 * Runs demo mode as a navigation drawer whose menu is swapped for each product, plus a single
 * container whose fragment is replaced as drawer items are picked. Drawer taps and programmatic
 * jumps both go through onNavigationItemSelected, which maps a menu id to a fragment, a tutorial
 * screen or the exit dialog. setSelectedMenu is the programmatic entry point, and it re-reads the
 * selected demo product from shared preferences first. Fragments are replaced without a back
 * stack, so manageBackStack maps the current menu id to a parent screen on back. The cached
 * product code, serial, model name and selectedMenuId are the state these methods share.
 */
package com.lorriro.ui.demo;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weldavik.tookit.AlertHelper;
import com.google.android.material.navigation.NavigationView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.controller.demo.DemoProductController;
import com.lorriro.entity.UserPreference;
import com.lorriro.entity.Verano;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.LoginActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.demo.inverter.DemoConnectBLEFragment;
import com.lorriro.ui.demo.inverter.DemoInverterHomeFragment;
import com.lorriro.ui.fan.activity.TutorialFanActivity;
import com.lorriro.ui.inverter.InverterHomeFragment;
import com.lorriro.ui.inverter.SettingsFragment;
import com.lorriro.ui.pump.PumpHomeFragment;
import com.lorriro.ui.pump.TutorialActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DemoMainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Time in milliseconds of the last back press on the home screen. It starts at 0, so the first
     * press there only shows the exit hint.
     */
    private long mBackPressed;
    /**
     * onActivityResult compares request codes against this field and REQUEST_RESET_IRIS. An OK
     * result for either code routes the drawer to a different screen.
     */
    private int REQUEST_RESET = 100;
    private int REQUEST_RESET_IRIS = 101;
    /**
     * Posts the delayed drawer close at the end of onNavigationItemSelected.
     */
    private Handler mHandler = new Handler();
    /**
     * Id of the last handled menu item. Starting at -1 means the first selection never counts as a
     * repeat.
     */
    private int prevSelectedNav = -1;
    /**
     * Set by setSelectedMenu so that the programmatic call to onNavigationItemSelected skips the
     * "same item picked again" shortcut. It is cleared on every pass through that method.
     */
    private boolean isUpdating = false;

    /**
     * These three are cached copies of shared preference values, defaulting to "NONE". They are
     * refreshed in updateMenu and setSelectedMenu. The Verano and help branches call contains or
     * switch on them, so one of those methods must run before those branches are reached.
     */
    private String selectedProductCode;
    private String selectedProductSN;
    private String selectedProductModelIris;

    public static boolean FROM_SETTINGS = false, FROM_IRIS_RECONFIGURE_SETTINGS = false;

    private Verano verano;
    /**
     * Current screen's menu id, which drives onBackPressed and manageBackStack. It starts at home,
     * so back press on a fresh launch goes straight to the double-press exit logic.
     */
    private int selectedMenuId = R.id.nave_my_home;

    private NavigationView navigationView;
    private DrawerLayout drawer;
    public ImageView ivLogo;

    public LinearLayout assistantLayout;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The toolbar must exist before initDrawer, because the drawer toggle is built from
        // getToolbar().
        initToolBar(null, false);
        initSharedPreference();
        initHelpers();
        initActions();
        initDrawer();
        setListeners();
    }

    /**
     * Wires the hamburger toggle, inflates the demo drawer menu, checks its first item and loads
     * the product models list as the initial screen. The keyboard is hidden whenever the drawer
     * opens so it does not cover the menu.
     */
    private void initDrawer() {

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyBoard(getWindow().getCurrentFocus());
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawer.addDrawerListener(toggle);
        // Syncs the toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.navView);
        navigationView.setItemBackground(ContextCompat.getDrawable(this, R.drawable.drawer_background_selector));
        navigationView.setNavigationItemSelectedListener(this);


        // The menu is inflated in code rather than in the layout, so later updateMenu calls can
        // clear it and inflate a product-specific menu.
        navigationView.inflateMenu(R.menu.menu_demo_drawer);

        navigationView.getMenu().getItem(0).setChecked(true);

        addFragment(DemoMyProductModelsFragment.newInstance(getString(R.string.my_products)));

        // Inflating resets item visibility to the menu resource, so the country-dependent items
        // are re-applied after every inflate.
        setMultipleCountrySupportMenusVisibility();

    }

    private void setListeners() {

        // The exit-demo control reuses the same confirmation flow as the logout menu item.
        findViewById(R.id.clExitDemoMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        });
    }

    /**
     * Refreshes the cached product code, serial and model name from preferences. When productCode
     * is non-null, it swaps in the menu resource that DemoProductController chooses for that
     * product and serial. It then retitles the item with id title to productName, applies the
     * custom font and optionally opens the drawer. With a null productCode the menu stays as it is
     * and only the country-dependent visibility is refreshed.
     */
    public void updateMenu(String productCode, String productName, String productSerialNumber, boolean showDrawer) {
        selectedProductCode = getSharedPreferences().getString("selectedDemoProductCode", "NONE");
        selectedProductSN = getSharedPreferences().getString("selectedDemoProductSN", "NONE");
        selectedProductModelIris = getSharedPreferences().getString("selectedDemoModelName", "NONE");

        if (productCode != null) {
            updateMenu(DemoProductController.getProductMenu(productCode, productSerialNumber, mDatabaseHelper));
            if (productName != null) {
                MenuItem nav_home = navigationView.getMenu().findItem(R.id.title);
                if (nav_home != null) {
                    nav_home.setTitle(productName);
                }
            }
            Util.overrideNavigationViewFont(this, navigationView);
            if (showDrawer) {
                drawer.openDrawer(Gravity.LEFT);
            }
        }
        setMultipleCountrySupportMenusVisibility();
    }


    /**
     * Clears before inflating, because inflateMenu appends to the existing menu rather than
     * replacing it.
     */
    public void updateMenu(int menuId) {
        navigationView.getMenu().clear();
        navigationView.inflateMenu(menuId);
        setMultipleCountrySupportMenusVisibility();
    }

    /**
     * Shows the complaint and complaint-status items only when isCountryIndia reports true, and
     * hides them otherwise.
     */
    public void setMultipleCountrySupportMenusVisibility() {
        boolean isIndia = isCountryIndia();
        setMenuVisibility(R.id.nav_complaint, isIndia);
        setMenuVisibility(R.id.nav_complaint_status, isIndia);
    }

    /**
     * Does nothing when the current menu lacks the item, since product menus differ in which ids
     * they contain.
     */
    private void setMenuVisibility(int itemId, boolean visible) {
        MenuItem nav_home = navigationView.getMenu().findItem(itemId);
        if (nav_home != null) {
            nav_home.setVisible(visible);
        }
    }

    /**
     * replace with no addToBackStack discards the previous screen. This is why back navigation is
     * rebuilt by hand in manageBackStack. A plain commit throws if it is called after the activity
     * state has been saved.
     */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Asks for confirmation before leaving demo mode. On yes, it returns to LoginActivity if demo
     * was entered from login, clearing that flag so the next exit goes to MainActivity. Otherwise
     * it returns to MainActivity. In both cases this activity finishes.
     */
    private void doLogout() {

        mAlertHelper.showAlert(null, getString(R.string.confirm_exit_demo),
                getString(R.string.yes),
                getString(R.string.no),
                new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (getSharedPreferences().getBoolean("is_demo_from_login", false)) {
                            getSharedPreferencesEditor().putBoolean("is_demo_from_login", false).commit();
                            startActivity(new Intent(DemoMainActivity.this, LoginActivity.class));
                        } else {
                            startActivity(new Intent(DemoMainActivity.this, MainActivity.class));
                        }
                        finish();
                    }
                }, new AlertHelper.NegativeCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, false);
    }

    @Override
    public void onBackPressed() {

        // Back is handled in three tiers. An open drawer is closed first. A non-home screen steps
        // to its parent. On home, two presses within 2000 ms exit: with a press at 10000 and
        // another at 11500, 12000 > 11500 exits; a press at 12500 only shows the hint again and
        // restarts the window.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (selectedMenuId != R.id.nave_my_home) {
            manageBackStack();
        } else {
            if (mBackPressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
                return;
            } else {
                Toast.makeText(this, getString(R.string.info_exit), Toast.LENGTH_SHORT).show();
            }

            mBackPressed = System.currentTimeMillis();
        }
    }

    /**
     * Maps the current screen to the screen back should show. Both products-model ids have no case
     * in onNavigationItemSelected, so selecting them only updates the drawer state. The explicit
     * addFragment that follows is what loads the product list for the cached code. If no product
     * is selected ("NONE"), back goes to the top-level products list instead.
     */
    private void manageBackStack() {

        switch (selectedMenuId) {
            case R.id.nav_my_products_model:
            case R.id.nave_my_products_model:
                setSelectedMenu(R.id.nave_my_products, false);
                break;
            case R.id.nave_verano_home:
                // For an Iris model, the Iris home fragment is removed from the container before
                // the product list replaces it.
                if (selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS))
                    removeProductFragment();

                if (!selectedProductCode.equalsIgnoreCase("NONE")) {
                    setSelectedMenu(R.id.nave_my_products_model, false);
                    addFragment(DemoMyProductsFragment.newInstance(selectedProductCode));
                } else {
                    setSelectedMenu(R.id.nave_my_products, false);
                }
                break;
            case R.id.nav_verano_schedule:
            case R.id.nav_verano_temperature:
            case R.id.nav_verano_consumption:
            case R.id.nav_verano_time_configuration:
            case R.id.nav_verano_settings:
                // Iris sub-screens skip back to the products list. Other Verano sub-screens return
                // to Verano home, using the progress overlay path.
                if (selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS))
                    setSelectedMenu(R.id.nave_my_products, false);
                else
                    setSelectedMenu(R.id.nave_verano_home, true);
                break;
            case R.id.nave_inverter_home:
                removeProductFragment();
                // This declares a local that shadows the field, and reads the code fresh from
                // preferences. Switch cases share one scope, so the pump case below assigns this
                // same local and leaves the field unchanged.
                String selectedProductCode = getSharedPreferences().getString("selectedDemoProductCode", "NONE");
                if (!selectedProductCode.equalsIgnoreCase("NONE")) {
                    setSelectedMenu(R.id.nave_my_products_model, false);
                    addFragment(DemoMyProductsFragment.newInstance(selectedProductCode));
                } else {
                    setSelectedMenu(R.id.nave_my_products, false);
                }
                break;

            case R.id.nav_pump_home:
                removeProductFragment();
                selectedProductCode = getSharedPreferences().getString("selectedDemoProductCode", "NONE");
                if (!selectedProductCode.equalsIgnoreCase("NONE")) {
                    setSelectedMenu(R.id.nav_my_products_model, false);
                    // When the pump is in WiFi mode, the shared static BaseFragment.STOP_FLAG is
                    // raised before the product list is shown.
                    if (PumpPref.getInstance(this).isPumpInWiFiMode())
                        BaseFragment.STOP_FLAG = true;
                    addFragment(DemoMyProductsFragment.newInstance(selectedProductCode));
                } else {
                    setSelectedMenu(R.id.nave_my_products, false);
                }
                break;

            default:
                // Any other screen, such as profile, complaint or a settings page, returns to
                // home.
                setSelectedMenu(R.id.nave_my_home, true);
                break;

        }

    }

    /**
     * Removes the container's fragment only if it is an IrisHomeFragment. commitAllowingStateLoss
     * lets this run even after state has been saved.
     */
    private void removeIrisFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof IrisHomeFragment) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Same as removeIrisFragment, but it accepts any of the four product home fragment types. A
     * fragment of another type is left in place.
     */
    private void removeProductFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof PumpHomeFragment || fragment instanceof StabilizerHomeFragment || fragment instanceof IrisHomeFragment || fragment instanceof InverterHomeFragment) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // selectedMenuId is updated before the repeat check, so re-tapping the current item still
        // leaves it correct.
        selectedMenuId = item.getItemId();
        // Handle navigation view item clicks here.

        if (!isUpdating && (prevSelectedNav == item.getItemId()) && (selectedMenuId != R.id.nav_logout) && (selectedMenuId != R.id.nav_help) && (selectedMenuId != R.id.nav_pump_help) && (selectedMenuId != R.id.nave_verano_home) && (selectedMenuId != R.id.nav_user_assistance)) {
            drawer.closeDrawer(GravityCompat.START);
            isUpdating = false;
            return true;
        }
        isUpdating = false;
        prevSelectedNav = item.getItemId();

        // All toolbar action buttons start hidden, and the logo starts shown, for each new screen.
        // The fragment being shown may turn them back on.
        getToolbar().findViewById(R.id.home).setVisibility(View.GONE);
        getToolbar().findViewById(R.id.refresh).setVisibility(View.GONE);
        getToolbar().findViewById(R.id.edit).setVisibility(View.GONE);
        getToolbar().findViewById(R.id.status).setVisibility(View.GONE);

        showHideLogo(View.VISIBLE);

        switch (item.getItemId()) {

            case R.id.nav_inverter_settings:
                addFragment(SettingsFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_profile:
                addFragment(DemoProfileFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_complaint:
                addFragment(DemoComplaintFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_complaint_status:
                addFragment(DemoComplaintStatusFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_verano_connect:
                addFragment(ConnectWithWiFiFragment.newInstance(getString(R.string.connect_with_wifi)));
                break;

            case R.id.nav_logout:
                doLogout();
                break;

            case R.id.nav_stabilizer_home:
                addFragment(new StabilizerHomeFragment());
                break;

            case R.id.nav_stabilizer_settings:
                addFragment(UserSettingsFragment.newInstance(item.getTitle().toString(), "STABILIZER"));
                break;

            case R.id.nave_verano_home:
                // Iris and non-Iris Verano models share this menu id but get different home
                // fragments, depending on whether the cached model name contains TYPE_IRIS.
                if (selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS))
                    addFragment(IrisHomeFragment.newInstance(item.getTitle().toString()));
                else
                    addFragment(VeranoHomeFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_verano_schedule:
                addFragment(SetScheduleFragmentContainer.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_verano_consumption:
                addFragment(EnergyConsumptionFragment.newInstance(item.getTitle().toString()));
                break;
            case R.id.nav_verano_time_configuration:
                addFragment(TimeConfigurationFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_verano_settings:
                if (selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS)) {
                    // For Iris, the home fragment is removed before the user settings fragment is
                    // added with the Iris type.
                    removeIrisFragment();
                    addFragment(UserSettingsFragment.newInstance(item.getTitle().toString(), VeranoConstants.TYPE_IRIS));
                } else
                    addFragment(com.lorriro.ui.verano.SettingsFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_verano_temperature:
                addFragment(ManualTemperatureFragment.newInstance(item.getTitle().toString()));
                break;

            case R.id.nav_help:
            case R.id.nav_help_common:
                // The tutorial opened depends on the cached product code. See showHelpScreen.
                showHelpScreen();
                break;

            case R.id.nav_pump_help:
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_pump_home:
                addFragment(PumpHomeFragment.newInstance());
                break;
            case R.id.nav_pump_settings:
                addFragment(UserSettingsFragment.newInstance(item.getTitle().toString(), "PUMP"));
                break;

            case R.id.nave_my_products:
            case R.id.nave_my_home:
                addFragment(DemoMyProductModelsFragment.newInstance(getString(R.string.my_products)));
                // The product list is the only screen that hides the logo.
                showHideLogo(View.GONE);
                break;

            case R.id.nave_inverter_home:
                addFragment(DemoInverterHomeFragment.newInstance());
                break;

            case R.id.nave_inverter_connect:
            case R.id.nave_pump_connect:
            case R.id.nave_stabilizer_connect:
                addFragment(DemoConnectBLEFragment.newInstance());
                break;

        }


        // The drawer closes 250 ms later rather than at once, after the fragment transaction has
        // been committed.
        Runnable runnable = () -> drawer.closeDrawer(GravityCompat.START);
        mHandler.postDelayed(runnable, 250);

        return true;
    }

    /**
     * Programmatic navigation. It refreshes the cached product values, then checks and handles
     * menuId as if it had been tapped, with isUpdating forcing the handler past its repeat
     * shortcut. If menuId is not in the current menu, nothing happens and selectedMenuId keeps its
     * old value.
     */
    public void setSelectedMenu(int menuId, boolean isWaitNeed) {

        isUpdating = true;
        selectedProductCode = getSharedPreferences().getString("selectedDemoProductCode", "NONE");
        // This reads the key "selectedProductSN", while updateMenu reads "selectedDemoProductSN".
        selectedProductSN = getSharedPreferences().getString("selectedProductSN", "NONE");
        selectedProductModelIris = getSharedPreferences().getString("selectedDemoModelName", "NONE");

        MenuItem item = navigationView.getMenu().findItem(menuId);
        if (item != null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setDimAmount(0.5f);
            // Activity.runOnUiThread runs its block immediately when called on the main thread.
            // From the main thread, the overlay is therefore shown and dismissed in the same pass
            // before the item is handled. From another thread, the block is posted to the main
            // thread.
            if (isWaitNeed) {
                progressHUD.show();
                runOnUiThread(() -> {
                    if (progressHUD != null) {
                        if (progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }
                    navigationView.setCheckedItem(menuId);
                    onNavigationItemSelected(item);
                });
            } else {
                navigationView.setCheckedItem(menuId);
                onNavigationItemSelected(item);

            }
        }
    }

    /**
     * Shortcut that jumps straight to the products list without the progress overlay.
     */
    public void test() {
        setSelectedMenu(R.id.nave_my_products, false);
    }

    /**
     * Reports whether the current drawer menu contains menuId. Callers can use it to check which
     * product menu is loaded.
     */
    public boolean isMenuItemInflated(int menuId) {

        return navigationView.getMenu().findItem(menuId) != null;

    }

    String mLatestVersionName = "";

    /**
     * Copies profile fields from a JSON response into user preferences, under fixed ids 3 to 15.
     * It also stores the three status ints as booleans: 1 becomes true and any other value becomes
     * false. The language is copied into shared preferences, and the language code is set to "en"
     * only for exactly "English", and to "hi" for anything else. A missing key throws
     * JSONException partway through, so fields written before it stay saved and the rest are
     * skipped.
     */
    private void saveUserPreference(JSONObject json) {
        try {
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(3, "name", json.getString("name")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(4, "email", json.getString("email")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(5, "address", json.getString("address")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(6, "contact_phone", json.getString("contact_phone")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(7, "state", json.getString("state")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(8, "district", json.getString("district")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(9, "landmark", json.getString("landmark")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(10, "zip", json.getString("zip")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(11, "last_updated_date", json.getString("last_updated_date")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(12, "city", json.getString("city")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(13, "title", json.getString("title")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(14, "alternative_number", json.getString("alternative_number")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(15, "language", json.getString("language")));
            int notificationStatus = json.getInt("notification_status");
            int vibrationStatus = json.getInt("vibration_status");
            int voiceAlarmStatus = json.getInt("voice_alarm_status");

            getSharedPreferencesEditor().putBoolean("notification_status", notificationStatus == 1).commit();
            getSharedPreferencesEditor().putBoolean("vibration_status", vibrationStatus == 1).commit();
            getSharedPreferencesEditor().putBoolean("voice_alarm_status", voiceAlarmStatus == 1).commit();

            // The language is read back from the preference store, not from the JSON, so the value
            // just written is what gets copied.
            getSharedPreferencesEditor().putString("language", mUserPreferenceActions.getKeyValue("language")).commit();

            if (getSharedPreferences().getString("language", "").equals("English")) {
                getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
            } else {
                getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one id/key/value record for insertOrUpdateKey.
     */
    private UserPreference setKeyValue(int id, String key, String value) {
        UserPreference pref = new UserPreference();
        pref.setId(id);
        pref.setKey(key);
        pref.setValue(value);
        return pref;
    }

    /**
     * Opens the tutorial screen that matches the cached product code. Only "SF1", "VR1" and "INV"
     * open a screen; any other code does nothing. Switching on a null String throws, so the code
     * must have been loaded from preferences first.
     */
    private void showHelpScreen() {

        switch (selectedProductCode) {

            case "SF1":
                Intent intent = new Intent(this, TutorialFanActivity.class);
                startActivity(intent);
                break;
            case "VR1":
                if (selectedProductModelIris.contains(VeranoConstants.TYPE_IRIS)) {
                    intent = new Intent(this, com.lorriro.ui.verano.iris.TutorialActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, com.lorriro.ui.verano.TutorialActivity.class);
                    startActivity(intent);
                }
                break;
            case "INV":
                intent = new Intent(this, com.lorriro.ui.inverter.TutorialActivity.class);
                startActivity(intent);
                break;

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads the version check result. A force update of "1" shows a single-button alert.
     * Otherwise, a recommended update of "1" shows an alert that can be cancelled. Any other
     * values show nothing. Force takes precedence when both flags are "1". Any exception,
     * including a missing key, is caught and logged.
     */
    private void handleVersionCheckSuccess(JSONObject response) {
        try {

            String forceUpdate = response.getString("force_update_status");
            String recommendedUpdate = response.getString("recommended_update_status");
            String statusMessage = response.getString("statusMessage");
            if (forceUpdate.equals("1")) {
                mAlertHelper.showAlert(getString(R.string.info_new_version_available), statusMessage,
                        getString(R.string.update),
                        new AlertHelper.PositiveCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The store app's market scheme is tried first. If no activity
                                    // handles it, the same package page is opened in the web store
                                    // instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException ex) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                            }
                        }, false);
            } else if (recommendedUpdate.equals("1")) {
                mAlertHelper.showAlert(getString(R.string.info_new_version_available), statusMessage,
                        getString(R.string.update),
                        getString(R.string.cancel_btn_label),
                        new AlertHelper.PositiveCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException ex) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                }

                            }
                        }, new AlertHelper.NegativeCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * An OK result for REQUEST_RESET returns to inverter home, and an OK result for
     * REQUEST_RESET_IRIS returns to the products list. Other request codes and non-OK results
     * leave the current screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESET) {
            if (resultCode == RESULT_OK) {
                setSelectedMenu(R.id.nave_inverter_home, false);
            }
        } else if (requestCode == REQUEST_RESET_IRIS) {
            if (resultCode == RESULT_OK) {
                setSelectedMenu(R.id.nave_my_products, false);
            }
        }

    }


}
