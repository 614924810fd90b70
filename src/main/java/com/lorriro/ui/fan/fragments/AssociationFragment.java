/*
 * Hosts the device discovery and association screen: a non-swipeable pager with a fan list tab and
 * a group list tab, fed from the hosting activity, which must implement Communicator and
 * DeviceController. While visible, it keeps discovery on with itself as the listener and reposts a
 * scan-info check every 10 s that calls remove() on the fan list. It also arms a single 15 s
 * timeout that hides the progress HUD and, if still no device is known, shows a not-found alert.
 * Discovery callbacks are forwarded to the fan list tab, and association callbacks drive a
 * determinate progress layout.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.tabs.TabLayout;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.product.fan.interfaces.AssociationListener;
import com.lorriro.product.fan.interfaces.AssociationStartedListener;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.adapters.FanViewPagerAdapter;
import com.lorriro.ui.fan.views.NonSwipeViewPager;

import java.util.UUID;

public class AssociationFragment extends BaseFragment implements
        AssociationListener, AssociationStartedListener, View.OnTouchListener {

    /**
     * Delay between repeated runs of checkScanInfoRunnable, 10 s.
     */
    private static final int CHECKING_SCANIFO_TIME_MS = 10000;
    private ProgressBar mProgressAssociation;
    private TextView mProgressTxt;
    private View mProgressLayout;
    private AssociationFragment mFragment;

    private Communicator communicator;
    private TabLayout tabLayout;
    private NonSwipeViewPager mViewPager;
    private FanViewPagerAdapter pagerAdapter;
    private DeviceController mController;
    private int mRemovePosition;
    private boolean mPositionKnown;
    private Handler timeoutHandler;

    /**
     * previousItem is stored under "data" and read by setupViewPager to choose the tab shown
     * first.
     */
    public static AssociationFragment newInstance(int previousItem) {
        AssociationFragment fragment = new AssociationFragment();
        Bundle args = new Bundle();
        args.putInt("data", previousItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts run only for an Activity context; a non-Communicator activity throws a plain
        // ClassCastException on the first cast, while a missing DeviceController is rethrown with
        // a message.
        if (context instanceof Activity) {
            communicator = (Communicator) context;
            try {
                mController = (DeviceController) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement DeviceController callback interface.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getProgressHUD().setLabel(getString(R.string.Scanning));
        getProgressHUD().setCancellable(true);
        mFragment = this;
        timeoutHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_conected_devices,
                container, false);

        // initData must run first, because setupWithViewPager there creates the tabs that
        // setupTabIcons looks up.
        initData(rootView);

        setupTabIcons();

        return rootView;
    }

    private void initData(View rootView) {

        //Avoid ViewPager swipe for different tabs
        mViewPager = rootView.findViewById(R.id.viewpager);
        mViewPager.setSwipeEnabled(false);

        tabLayout = rootView.findViewById(R.id.tabLayout);

        mProgressLayout = rootView.findViewById(R.id.progressLayout);

        mProgressAssociation = rootView.findViewById(R.id.progressBar);

        mProgressTxt = rootView.findViewById(R.id.timer);

        setupViewPager();

        tabLayout.setupWithViewPager(mViewPager);

        // Start Device discovery
        getActivity().setProgressBarIndeterminateVisibility(true);
        // Discovery, the periodic check and the timeout all start when the view is built; onResume
        // starts discovery and the check again.
        mController.discoverDevices(true, this);

        startCheckingScanInfo();

        scanTimeOut();

        // Touches on the root view let the user cancel a showing HUD; see onTouch.
        rootView.setOnTouchListener(this);

    }

    private void setupTabIcons() {

        // Indexes 0 and 1 exist because setupViewPager adds exactly two fragments.
        tabLayout.getTabAt(0).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.list_fan_icon, null));
        tabLayout.getTabAt(1).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_tab_group, null));

        @ColorInt int colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorPrimary);

        // Only the initially selected tab is tinted here; the others keep their default colour
        // until a later unselect tints them white.
        tabLayout.getTabAt(mViewPager.getCurrentItem()).getIcon().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                tab.getIcon().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });

    }

    private void setupViewPager() {
        pagerAdapter = new FanViewPagerAdapter(getChildFragmentManager());
        // The HUD appears only when the controller holds no devices yet; later discovery callbacks
        // or the timeout hide it.
        if (mController.getDevices(20).size() == 0)
            getProgressHUD().show();
        pagerAdapter.addFragment(ListOfFanFragment.newInstance(mController.getDevices(20)), getString(R.string.ListFan));
        pagerAdapter.addFragment(ListOfGroupFragment.newInstance(mController.getGroups()), getString(R.string.GroupFan));
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(getArguments().getInt("data"));
    }

    /**
     * Calls remove() on the fan list, then reposts itself on the activity's mesh handler, so it
     * repeats every 10 s until stopCheckingScanInfo removes it through the controller.
     */
    private Runnable checkScanInfoRunnable = new Runnable() {
        @Override
        public void run() {
            ((ListOfFanFragment) (pagerAdapter).getItem(0)).remove();
            ((FanActivity) getActivity()).getMeshHandler().postDelayed(checkScanInfoRunnable, CHECKING_SCANIFO_TIME_MS);
        }
    };

    /**
     * Fires 15 s after scanTimeOut arms it, unless onTouch or onDetach removes it first.
     */
    private Runnable timeoutRunnable = () -> {
        hideProgressHead();
        showTimeoutAlert();
    };

    private void startCheckingScanInfo() {
        mController.postRunnable(checkScanInfoRunnable);
    }

    private void stopCheckingScanInfo() {
        mController.removeRunnable(checkScanInfoRunnable);
    }

    @Override
    public void onResume() {
        // Hides the done view, sets the title and disables the drawer before the base resume runs.
        communicator.getDoneView().setVisibility(View.GONE);
        communicator.setPageTitle(getString(R.string.connected_appl));
        communicator.toggleDrawer(false);
        super.onResume();

        // Restarts the discovery and periodic check that onStop removed.
        mController.discoverDevices(true, this);
        startCheckingScanInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Turns discovery off and stops the periodic check while the fragment is not visible.
        mController.discoverDevices(false, null);
        stopCheckingScanInfo();
    }

    @Override
    public void onDetach() {
        // Drops a pending timeout and scan-info check so they cannot run against a detached
        // fragment.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        stopCheckingScanInfo();
        super.onDetach();
    }

    /**
     * Refreshes both tabs and hides the HUD; the timeout alert calls this when it is dismissed.
     */
    public void refreshList() {
        ((ListOfFanFragment) pagerAdapter.getItem(0)).refresh();
        ((ListOfGroupFragment) pagerAdapter.getItem(1)).refresh();
        hideProgressHead();
    }

    @Override
    public void associationStarted() {
        Log.e("associationStarted", "associationStarted");
        showProgress();
    }

    /**
     * Each newly seen device and appearance is forwarded to the fan list tab, and the first one
     * hides the scanning HUD.
     */
    @Override
    public void newUuid(UUID uuid, int uuidHash, int rssi, int ttl) {
        Log.e("newUuid", "newUuid " + uuid + " " + uuidHash);
        ((ListOfFanFragment) pagerAdapter.getItem(0)).newUuid(uuid, uuidHash, rssi, ttl);
        hideProgressHead();
    }

    @Override
    public void newAppearance(int uuidHash, byte[] appearance, String shortName) {
        Log.e("newAppearance", "newAppearance uuidHash " + uuidHash);
        ((ListOfFanFragment) pagerAdapter.getItem(0)).newAppearance(uuidHash, appearance, shortName);
        hideProgressHead();
    }

    /**
     * On failure only a toast is shown; on success the fan list tab is refreshed.
     */
    @Override
    public void deviceAssociated(boolean status) {
        Log.e("deviceAssociated", "deviceAssociated  " + status);
        hideProgress();
        if (!status) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.association_fail), Toast.LENGTH_SHORT).show();
        } else {
            ((ListOfFanFragment) pagerAdapter.getItem(0)).refresh();
        }
    }

    @Override
    public void associationProgress(final int progress, String message) {
        // Values outside 0..100, and calls before initData has found the bar, are ignored; a valid
        // 42 sets the bar to 42 and formats 42 into the label on the UI thread.
        if (progress < 0 || progress > 100 || mProgressAssociation == null) {
            return; // return silently
        }
        Log.d("TAG_PROGRESS", message);
        getActivity().runOnUiThread(() -> {
            mProgressAssociation.setProgress(progress);
            mProgressTxt.setText(String.format(getString(R.string.progress_str),progress));
        });

    }

    /**
     * Show association progress layout
     */
    public void showProgress() {
        // Swaps the activity's indeterminate indicator for the determinate progress layout;
        // hideProgress swaps them back.
        getActivity().setProgressBarIndeterminateVisibility(false);
        mProgressLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Reset animation progress bar
     */
    private void hideProgress() {
        // Resets bar and label to 0 so the next association starts from empty.
        mProgressLayout.setVisibility(View.GONE);
        mProgressAssociation.setProgress(0);
        mProgressTxt.setText(String.format(getString(R.string.progress_str),0));
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    /**
     * Restarts discovery and the periodic check; the timeout is armed again only if none is
     * pending.
     */
    public void refreshScanning(boolean showProgress) {
        if (showProgress)
            getProgressHUD().show();
        mController.discoverDevices(true, this);
        startCheckingScanInfo();
        scanTimeOut();
    }

    /**
     * True while a timeout is pending or its alert is open, so at most one is queued; it is
     * cleared on a touch cancel, on alert dismissal, or when the timeout finds devices.
     */
    private boolean timeoutStarted = false;

    /**
     * Example: refreshScanning called twice within 15 s arms one timeout, since the second call
     * sees the flag set and returns.
     */
    private void scanTimeOut() {
        if (timeoutStarted)
            return;
        timeoutStarted = true;
        timeoutHandler.postDelayed(timeoutRunnable, 15000);
    }

    private void showTimeoutAlert() {
        // The alert needs both the controller and the fan list to be empty; otherwise the flag is
        // just cleared.
        if (mController.getDevices(20).size() == 0) {
            if (((ListOfFanFragment) pagerAdapter.getItem(0)).getListCount() == 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.fan_not_found))
                        .setNegativeButton(getString(R.string.ok), null).create();
                // The flag stays set while the alert is open and is cleared only on dismissal,
                // which also refreshes the tabs.
                alertDialog.setOnDismissListener(dialogInterface -> {
                    timeoutStarted = false;
                    refreshList();
                });
                alertDialog.show();
            } else {
                timeoutStarted = false;
            }
        } else {
            timeoutStarted = false;
        }
    }

    /**
     * Acts only while the HUD shows: cancels the pending timeout, clears the flag and hides the
     * HUD; returning false leaves the touch unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (getProgressHUD().isShowing()) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutStarted = false;
            hideProgressHead();
        }
        return false;
    }
}
