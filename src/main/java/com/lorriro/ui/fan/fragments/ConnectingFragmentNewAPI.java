/*
 * Searches for Bluetooth LE devices and keeps those whose advertised name contains a filter key
 * from the fragment arguments, choosing the API by SDK level. Below 21 it uses the legacy
 * startLeScan callback; from 21 it uses a BluetoothLeScanner with low-latency settings and an
 * empty filter list. onCreateView sets the page title and calls initView, which gets the adapter
 * and asks the host BaseActivity to enable Bluetooth. onEnable prepares the scanner, shows a
 * progress HUD and posts the scan start 1000 ms later on mHandler. mScanRunner, posted SCAN_PERIOD
 * after the start, stops the scan and passes mDevices to the Communicator or offers a retry
 * dialog, while onDestroy clears mHandler's posts and stops a running scan.
 */
package com.lorriro.ui.fan.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import com.lorriro.ui.inverter.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ConnectingFragmentNewAPI extends BaseFragment {

    public BluetoothAdapter mBluetoothAdapter;
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code whose result onActivityResult treats as a location-settings answer; its value 0
     * keeps it apart from REQUEST_ENABLE_BT.
     */
    private static final int REQUEST_CHECK_LOCATION = 0;
    private BluetoothManager bluetoothManager;
    /**
     * True from scanLeDevice(true) until the scan is stopped. onDestroy and mScanRunner both test
     * it, so only a running scan is stopped.
     */
    private boolean mScanning;
    private Handler mHandler;

    // Stops scanning after 7 seconds.
    private static final long SCAN_PERIOD = 7000;
    private Communicator communicator;
    /**
     * Created once and not cleared in this class, so a retry appends to the same list later handed
     * to the Communicator.
     */
    private List<BluetoothDevice> mDevices;

    private int LOCATION_REQUEST_CODE = 100;
    private String mDeviceFilterKey;

    public ConnectingFragmentNewAPI() {
        mDevices = new ArrayList<BluetoothDevice>();
    }

    /**
     * The filter goes in the "data" argument that onCreate reads. onCreate calls getArguments()
     * unchecked, so the fragment must be created here.
     */
    public static ConnectingFragmentNewAPI newInstance(String deviceFilterKey) {
        ConnectingFragmentNewAPI fragment = new ConnectingFragmentNewAPI();
        Bundle args = new Bundle();
        args.putString("data", deviceFilterKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // The host must implement Communicator, since onCreateView uses communicator without a
            // null check.
            communicator = (Communicator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString returns this default when the key is missing or holds null.
        mDeviceFilterKey = getArguments().getString("data", "V-GUARD SMART");
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Removing every callback drops both the pending delayed scan start and mScanRunner,
            // so neither runs after destroy.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mScanning) {
            mScanning = false;
            // Stops with the same SDK-level choice scanLeDevice used to start, so the callback
            // passed is the one scanning.
            if (Build.VERSION.SDK_INT < 21) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        communicator.setPageTitle(getString(R.string.connected_appl));

        // Set up before the scan chain begins, because mScanRunner's empty-result dialog goes
        // through mAlertHelper.
        initAlertHelper();

        initView();
        return view;
    }

    private void initView(){
        mHandler = new Handler();
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        startScan("initView");
    }

    /**
     * The message is only logged, to show which caller started the scan. Initial start, dialog
     * retry, permission and activity results all come through here.
     */
    private void startScan(String message) {
        Log.i("startScan", message);
        ((BaseActivity) requireActivity()).enableBluetooth(new BaseActivity.BluetoothEnableListener() {

            @Override
            public void onDeny() {
                // Refusal, rationale and missing Bluetooth each finish the host activity; only
                // onEnable begins scanning.
                requireActivity().finish();
            }

            @Override
            public void onUnavailable() {
                Toast.makeText(getContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                requireActivity().finish();
            }

            @Override
            public void onEnable() {
                // Prepared before the delayed start so mLEScanner is set when scanLeDevice(true)
                // runs on API 21 and up.
                prepareBluetoothLEScanner();
                getProgressHUD().setLabel(getString(R.string.info_searching));
                getProgressHUD().show();
                // Posting on mHandler rather than a new Handler lets onDestroy cancel this start.
                mHandler.postDelayed(() -> scanLeDevice(true), 1000);
            }

            @Override
            public void onRationale() {
                requireActivity().finish();
            }
        });
    }

    /**
     * The null check means the scanner, settings and filters are created once and reused by
     * retries. With an empty filter list the platform reports every device, so name matching is
     * left to mScanCallback. Below API 21 nothing is prepared.
     */
    private void prepareBluetoothLEScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mLEScanner == null) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList<>();
            }
        }
    }

    private boolean checkBLESupport() {
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For REQUEST_CHECK_LOCATION, OK rescans, cancel shows a toast and finishes the host, and
        // other result codes do nothing. For REQUEST_ENABLE_BT only OK rescans; otherwise, and for
        // any unknown request code, the host goes back.
        switch (requestCode){
            case REQUEST_CHECK_LOCATION:
                switch (resultCode){
                    case Activity.RESULT_OK:
                        startScan("Location request OK");
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), "Performing scan required location feature to be enabled", Toast.LENGTH_SHORT).show();
                        getActivity().supportFinishAfterTransition();
                        break;
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    startScan("Bluetooth OK");
                }else {
                    getActivity().onBackPressed();
                }
                break;
            default:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * True only when an adapter exists and is enabled. Otherwise the system enable request is
     * launched with REQUEST_ENABLE_BT and false is returned.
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
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    /**
     * Receives results of the API 21 and up scan, and onScanResult applies the name filter. Batch
     * results are only logged and added nowhere. A failed scan is only logged, so mScanRunner
     * still ends the search after SCAN_PERIOD.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice btDevice = result.getDevice();

            Log.e("onScanResult===", btDevice.getAddress() + " : " + btDevice.getName());

            // This uses the same case-sensitive substring match as the legacy path. Repeated
            // reports of one device are added only once.
            if (btDevice.getName() != null && btDevice.getName().contains(mDeviceFilterKey)
                    && !mDevices.contains(btDevice)){
                Log.e("mScanCallback===", "Accepted Device===" + btDevice.getAddress() + " : " + btDevice.getName());
                mDevices.add(btDevice);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed===", "Error Code: " + errorCode);
        }
    };

    /**
     * Used only on the legacy path. An existing callback is kept, so start and stop get the same
     * instance.
     */
    private void initBLEScanCallBack(){
        if (this.mLeScanCallback != null){
            return;
        }

        this.mLeScanCallback = (device, rssi, scanRecord) -> {

            if (getActivity() == null)
                return;

            // Moves the update to the UI thread so mDevices is changed on the thread where
            // mScanRunner reads it.
            getActivity().runOnUiThread(() -> {
                Log.e("LeScanCallback===", device.getAddress() + " : " + device.getName());

                if (device.getName() != null && device.getName().contains(mDeviceFilterKey)
                        && !mDevices.contains(device)){
                    mDevices.add(device);
                }
            });
        };
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The runner is scheduled first, to fire 7000 ms after the start.
            mHandler.postDelayed(mScanRunner, SCAN_PERIOD);

            mScanning = true;
            if(Build.VERSION.SDK_INT < 21) {
                // Called in both branches so the legacy callback exists before startLeScan or
                // stopLeScan is given it.
                initBLEScanCallBack();
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                // Relies on prepareBluetoothLEScanner having set mLEScanner, filters and settings.
                mLEScanner.startScan(filters, settings, mScanCallback);
            }

        } else {
            // Stopping here also hides the progress HUD, so mScanRunner needs no separate call.
            hideProgressHead();
            mScanning = false;
            if(Build.VERSION.SDK_INT < 21) {
                initBLEScanCallBack();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    private Runnable mScanRunner = new Runnable() {
        @Override
        public void run() {
            // If the fragment is not added, the runner does nothing, not even stop the scan; the
            // only other stop in this class is in onDestroy.
            if (mScanning && isAdded()) {
                scanLeDevice(false);
                Log.e("Scanning Done===", "Device List Size===" + mDevices.size());
                // With no matches, one filter key (compared ignoring case) still passes the empty
                // list on. Any other key gets a dialog: retry shows the HUD and calls startScan,
                // which posts a new runner, and exit sends the host back.
                if (mDevices.size() == 0) {

                    if (mDeviceFilterKey.equalsIgnoreCase("Imagina_OTA")){
                        communicator.setDeviceList(mDevices);
                        return;
                    }

                    mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found), getString(R.string.retry), getString(R.string.exit),
                            (dialog, which) -> {
                                dialog.dismiss();
                                getProgressHUD().show();
                                startScan("mScanRunner");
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
     * Below API 23 this returns true without asking. From 23 it returns true only if coarse and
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
                startScan("OnPermission");
            }else {
                getActivity().supportFinishAfterTransition();
            }
            return;
        }
    }
}
