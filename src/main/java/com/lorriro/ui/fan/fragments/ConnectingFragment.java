/*
 * Searches for Bluetooth LE devices with the legacy BluetoothAdapter.startLeScan API and keeps
 * those whose advertised name contains a filter key taken from the fragment arguments.
 * onCreateView sets the page title and calls initView, which fetches the adapter and asks the host
 * MainActivity to enable Bluetooth. Once Bluetooth is enabled, a progress HUD is shown, the scan
 * callback is built and the scan starts 600 ms later. The callback adds matches to mDevices on the
 * UI thread. mScanRunner, posted for SCAN_PERIOD after the scan starts, stops it and either passes
 * mDevices to the Communicator or offers a retry dialog.
 */
package com.lorriro.ui.fan.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.inverter.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ConnectingFragment extends BaseFragment {

    /**
     * Filled in initView from the system BluetoothManager, which returns null when the device has
     * no Bluetooth adapter.
     */
    public BluetoothAdapter mBluetoothAdapter;
    private final int REQUEST_ENABLE_BT = 1;
    private BluetoothManager bluetoothManager;
    /**
     * Set when scanLeDevice(true) starts a scan and cleared when it stops, so mScanRunner only
     * stops a scan that is still running.
     */
    private boolean mScanning;
    private Handler mHandler;

    // Stops scanning after 7 seconds.
    private static final long SCAN_PERIOD = 6000 + 1000;
    private Communicator communicator;
    /**
     * Matched devices. The list is created once and never cleared in this class, so a retry after
     * an empty scan adds to the same instance that is later handed to the Communicator.
     */
    private List<BluetoothDevice> mDevices;

    private int LOCATION_REQUEST_CODE = 100;
    private String mDeviceFilterKey;

    public ConnectingFragment() {
        mDevices = new ArrayList<BluetoothDevice>();
    }

    /**
     * Stores the name filter under the "data" key that onCreate reads back. onCreate calls
     * getArguments() without a null check, so the fragment must be created here.
     */
    public static ConnectingFragment newInstance(String deviceFilterKey) {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle args = new Bundle();
        args.putString("data", deviceFilterKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host Activity is cast straight to Communicator, so it must implement it. A
        // non-Activity context leaves communicator null, and onCreateView uses it without a check.
        if (context instanceof Activity){
            communicator = (Communicator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString returns the given default when the key is missing or holds null, so the
        // filter is never null.
        mDeviceFilterKey = getArguments().getString("data", "V-GUARD SMART");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        communicator.setPageTitle(getString(R.string.connected_appl));

        // Runs before initView starts the scan chain, because the empty-result path of mScanRunner
        // shows its dialog through mAlertHelper.
        initAlertHelper();

        initView();
        return view;
    }

    private void initView(){
        mHandler = new Handler();
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        startScan();
    }

    /**
     * The host must be a MainActivity. Refusal, rationale or missing Bluetooth switch the host's
     * menu selection, with a toast first when Bluetooth is unavailable. Only onEnable begins
     * scanning, and dialog retries come back through here.
     */
    private void startScan() {
        ((MainActivity) requireActivity()).enableBluetooth(new BaseActivity.BluetoothEnableListener() {
            @Override
            public void onDeny() {
                ((MainActivity)getActivity()).setSelectedMenu(R.id.nave_my_products, true);
            }

            @Override
            public void onUnavailable() {
                Toast.makeText(getContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                ((MainActivity)getActivity()).setSelectedMenu(R.id.nave_my_products, true);
            }

            @Override
            public void onEnable() {
                getProgressHUD().setLabel(getString(R.string.info_searching));
                getProgressHUD().show();
                // Built before the delayed start so startLeScan never gets null. Because an
                // existing callback is kept, retries reuse one instance, the same one stopLeScan
                // receives.
                initBLEScanCallBack();
                new Handler().postDelayed(() -> scanLeDevice(true), 600);
            }

            @Override
            public void onRationale() {
                ((MainActivity)getActivity()).setSelectedMenu(R.id.nave_my_products, true);
            }
        });
    }

    private boolean checkBLESupport() {
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for REQUEST_ENABLE_BT restarts the scan. Any other request code or result
        // sends the host back.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            startScan();
        }else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Returns true only when an adapter exists and is on. Otherwise it launches the system enable
     * request and returns false, leaving the outcome to onActivityResult.
     */
    private boolean enableBlueTooth(){
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    private android.bluetooth.BluetoothAdapter.LeScanCallback mLeScanCallback;

    private void initBLEScanCallBack(){
        if (this.mLeScanCallback != null){
            return;
        }

        this.mLeScanCallback = (device, rssi, scanRecord) -> {

            // With no activity attached, the report is dropped.
            if (getActivity() == null)
                return;

            // Moving the work to the UI thread means mDevices is only changed on the thread where
            // mScanRunner reads it.
            getActivity().runOnUiThread(() -> {
                Log.e("onLeScan===", device.getAddress() + " : " + device.getName());

                // The match is a case-sensitive substring test on the advertised name, and unnamed
                // devices are skipped. A device reported several times is added once.
                if (device.getName() != null && device.getName().contains(mDeviceFilterKey)
                        && !mDevices.contains(device)){
                    mDevices.add(device);
                }
            });
        };
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The runner is scheduled before the scan starts, to fire SCAN_PERIOD (7000 ms) later.
            mHandler.postDelayed(mScanRunner, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            hideProgressHead();
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * A scan still running is stopped in either branch. If the fragment is no longer added,
     * nothing else happens; otherwise the HUD is hidden and the result is reported.
     */
    private Runnable mScanRunner = new Runnable() {
        @Override
        public void run() {
            if (mScanning && !isAdded()) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (mScanning && isAdded()) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                hideProgressHead();
                Log.e("mHandler", "mHandler " + mDevices.size());
                // With no matches, one particular filter key (compared ignoring case) still passes
                // the empty list on. Any other key gets a dialog: retry shows the HUD and calls
                // startScan, which posts a new runner, and exit sends the host back.
                if (mDevices.size() == 0) {

                    if (mDeviceFilterKey.equalsIgnoreCase("Imagina_OTA")){
                        communicator.setDeviceList(mDevices);
                        return;
                    }

                    mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found), getString(R.string.retry), getString(R.string.exit),
                            (dialog, which) -> {
                                dialog.dismiss();
                                getProgressHUD().show();
                                startScan();
                            }, (dialog, which) -> {
                                dialog.dismiss();
                                getActivity().onBackPressed();
                            }, false);
                }else{
                    communicator.setDeviceList(mDevices);
                }
            }
        }
    };

    /**
     * Below API 23 this returns true without asking. From 23 it returns true only when coarse and
     * fine location are both granted; otherwise it requests both and returns false, with the
     * answer arriving in onRequestPermissionsResult.
     */
    private boolean checkLocationPermission(){
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;

            if (!permissionGranted) {
                requestPermissions(PERMISSIONS_STORAGE, LOCATION_REQUEST_CODE);
            }
            return permissionGranted;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE){
            // Only the first entry, coarse location, is tested. An empty result array counts as
            // denial and finishes the host.
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startScan();
            }else {
                getActivity().supportFinishAfterTransition();
            }
            return;
        }
    }
}
