/*
 * Builds the demo inverter dashboard: a pager of six demo tabs, each created with a reference to
 * this fragment, backed by a status bundle of fixed readings in place of device data. The smart
 * settings tab is filled from that bundle through a child lifecycle callback once its view exists,
 * the solar tab is asked to redraw its forecast through getWeatherForeCastData, and
 * sendCommandThroughMQTT only logs. The callback is registered in onViewCreated and removed in
 * onDestroyView, and queued posts are dropped in onDestroy.
 */
package com.lorriro.ui.demo.inverter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.product.inverter.InverterConstants;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.view.TabLayout;

/**
 * Demo inverter home: the six demo tabs of a solar DUPS with no device behind them. The status
 * bundle holds fixed demo readings, and commands are only logged.
 */
public class DemoInverterHomeFragment extends BaseFragment {
    private static final String TAG = "DemoInverterHome";

    /**
     * Filled by initDemoStatus on every onViewCreated; each put overwrites its key, so a rebuilt
     * view leaves the same readings rather than extra entries.
     */
    public Bundle mInverterStatus = new Bundle();
    public int batteryCapacity = 150;
    public boolean batteryCharged;
    public boolean fuseBlown;
    public boolean lowBattery;
    public int mStatusReadingCount;

    private DemoSolarStatusFragment mSolarStatusFragment;
    private DemoSmartSettingsFragment mSmartSettingsFragment;
    /**
     * Bound to the main looper, so posted work runs on the UI thread; onDestroy clears everything
     * still queued.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FragmentManager.FragmentLifecycleCallbacks mChildCallbacks;

    public static Fragment newInstance() {
        DemoInverterHomeFragment fragment = new DemoInverterHomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inverter_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the demo readings are set and before any tab is created.
        initSharedPreference();
        initDemoStatus();
        ((BaseActivity) requireActivity()).getToolbarTitleView().setText("SOLSMART4750");
        ImageView connectionMode = view.findViewById(R.id.inverterConnectionMode);
        connectionMode.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bluetooth_glow));

        // Product details handed to the status tab alone.
        Bundle productInfo = new Bundle();
        productInfo.putString("name", "SOLSMART4750");
        productInfo.putString("model_name", "SOLSMART 4750");
        productInfo.putString("serial_number", "9952138531953097");
        productInfo.putString("battery_type", "");

        // The demo device refuses changes and server calls, as an unregistered product does.
        mSolarStatusFragment = DemoSolarStatusFragment.newInstance(this, true);
        mSmartSettingsFragment = DemoSmartSettingsFragment.newInstance(this, true);
        // Tabs appear in the order added: status, solar, smart settings, switch, load and trends.
        TabViewPagerAdapter adapter = new TabViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(DemoStatusFragment.newInstance(this, true, productInfo, isDupsSolarModel()), getString(R.string.inv_home_tab_status));
        adapter.addFragment(mSolarStatusFragment, getString(R.string.inv_home_tab_solar));
        adapter.addFragment(mSmartSettingsFragment, getString(R.string.inv_home_tab_smart));
        adapter.addFragment(DemoSwitchSettingsFragment.newInstance(this, true), getString(R.string.inv_home_tab_switch));
        adapter.addFragment(DemoLoadManagementFragment.newInstance(this, true), getString(R.string.inv_home_tab_load));
        adapter.addFragment(DemoPowerTrendsFragment.newInstance(this), getString(R.string.inv_home_tab_trends));
        // The smart settings tab takes its state from the home's bundle once its view exists.
        mChildCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                // Views created by any other child fragment are ignored.
                if (f == mSmartSettingsFragment) {
                    // Posting defers the push until onFragmentViewCreated has returned; the check
                    // inside skips it if the fragment was removed or its view destroyed in the
                    // meantime.
                    mHandler.post(() -> {
                        if (mSmartSettingsFragment.isAdded() && mSmartSettingsFragment.getView() != null) {
                            mSmartSettingsFragment.setData(mInverterStatus);
                            mSmartSettingsFragment.setMainForceCutTimeData(mInverterStatus);
                        }
                    });
                }
            }
        };
        // false limits the callbacks to direct children, not fragments nested inside the tabs.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(mChildCallbacks, false);
        ViewPager viewPager = view.findViewById(R.id.inverterPager);
        TabLayout tabLayout = view.findViewById(R.id.inverterTabs);
        viewPager.setAdapter(adapter);
        // A limit equal to the tab count, here six, makes the pager build every tab's view up
        // front and keep it, instead of rebuilding views as tabs scroll back into range.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.changeTabsFont();
    }

    /**
     * Readings of the demo unit, matching what the demo status tab shows: mains failed, the
     * inverter switched on and in UPS mode, every smart option off.
     */
    private void initDemoStatus() {
        mInverterStatus.putString("model_name", "SOLSMART 4750");
        mInverterStatus.putInt(InverterConstants.BACK_UP_MODE_STATUS, 0);
        mInverterStatus.putBoolean(InverterConstants.POWER_BUTTON_STATUS, true);
        mInverterStatus.putBoolean(InverterConstants.POWER_MODE, true);
        mInverterStatus.putInt(InverterConstants.POWER_MODE_STATUS, 1);
        mInverterStatus.putInt(InverterConstants.HIGH_BIT_COMMAND, 1);
        mInverterStatus.putInt(InverterConstants.VOLTAGE_REGULATOR_VALUE, 0);
        mInverterStatus.putBoolean(InverterConstants.MAIN_FORCE_CUT, false);
        mInverterStatus.putInt(InverterConstants.MAIN_FORCE_CUT_TIME, 0);
        mInverterStatus.putBoolean(InverterConstants.TURBO_CHARGING, false);
        mInverterStatus.putBoolean(InverterConstants.IRON_BOX_MODE, false);
        mInverterStatus.putBoolean(InverterConstants.EXTRA_BACK_UP_MODE, false);
        mInverterStatus.putBoolean(InverterConstants.HOLIDAY_MODE, false);
        mInverterStatus.putInt(InverterConstants.LOAD_ALARM, 100);
        mInverterStatus.putInt(InverterConstants.BATTERY_ALARM, 1100);
        mInverterStatus.putInt(InverterConstants.BUZZER_SETTINGS, 0);
        mInverterStatus.putInt(InverterConstants.NO_OF_BATTERIES, 2);
        mInverterStatus.putFloat(InverterConstants.BATTERY_VOLTAGE, 25.2f);
    }

    /**
     * The demo unit is the solar SOLSMART 4750.
     */
    public boolean isDupsSolarModel() {
        return true;
    }

    /**
     * There is no location lookup in the demo: the solar tab redraws its demo forecast.
     */
    public void getWeatherForeCastData(boolean forceUpdate) {
        // Skipped while the solar tab is detached or has no view; the forceUpdate argument has no
        // effect here.
        if (mSolarStatusFragment != null && mSolarStatusFragment.isAdded() && mSolarStatusFragment.getView() != null) {
            mSolarStatusFragment.createSolarForecastDynamicTableRow();
        }
    }

    /**
     * No device listens in the demo, so the command is only logged.
     */
    public void sendCommandThroughMQTT(String command) {
        Log.d(TAG, "Demo command not sent: " + command);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so a recreated view never adds a second
        // callback to the child manager, which outlives the view.
        if (mChildCallbacks != null) {
            getChildFragmentManager().unregisterFragmentLifecycleCallbacks(mChildCallbacks);
            mChildCallbacks = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A null token removes every queued callback, so a pending smart settings update cannot
        // run after the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
