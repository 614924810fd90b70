/*
 * Scans for Bluetooth LE devices and lists those whose advertised name contains "VG_SMART_BT" in a
 * RecyclerView. Once the view exists, location permission is checked first. When it is granted, or
 * on devices before Marshmallow, the host BaseActivity is asked to make sure Bluetooth is on, and
 * only then is a fresh scan callback built and the legacy LE scan started. Each scan result is
 * posted to the UI thread before it is added to the list adapter. The list adapter, the scan
 * callback and the Bluetooth adapter are shared fields, and the scan is stopped whenever the
 * callback is replaced and when the view is destroyed.
 */
package com.lorriro.ui.demo.inverter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.action.InverterActions;
import com.lorriro.adaptor.LeDeviceListAdapter;
import com.lorriro.ui.demo.DemoMainActivity;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.view.AppCompatButton;

import java.util.ArrayList;

public class DemoConnectBLEFragment extends BaseFragment {

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private LeDeviceListAdapter mLeDeviceListAdapter;

    private RecyclerView mRecyclerView;

    /**
     * Request code matched in onRequestPermissionsResult; only results carrying 5001 are handled
     * there.
     */
    private int LOCATION_REQUEST_CODE = 5001;

    /**
     * Request code for the system Bluetooth-enable dialog, matched in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;

    /**
     * Prompt shown when location permission is refused; its allow button re-runs the permission
     * check.
     */
    private LinearLayout requestPermissionLayout;
    private AppCompatButton allowPermission;

    /**
     * Arguments are an empty Bundle, so the fragment needs no parameters to be recreated.
     */
    public static DemoConnectBLEFragment newInstance() {
        Bundle b = new Bundle();
        DemoConnectBLEFragment fragment = new DemoConnectBLEFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, parent, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        ((DemoMainActivity) getActivity()).getToolbarTitleView().setText(getString(R.string.connect));
        initSharedPreference();
        initHelpers();
        // Views, adapters and the Bluetooth adapter are created here, before bindViewActions and
        // checkLocationPermission use them; a scan started by the permission check writes into
        // mLeDeviceListAdapter.
        initComponents(rootView);
        bindViewActions();
        checkLocationPermission();
    }

    private void startScan() {
        ((BaseActivity) requireActivity()).enableBluetooth(new BaseActivity.BluetoothEnableListener() {
            @Override
            public void onDeny() {
                requireActivity().onBackPressed();
            }

            @Override
            public void onUnavailable() {
                Toast.makeText(getContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                requireActivity().onBackPressed();
            }

            @Override
            public void onEnable() {
                // The callback must exist before scanLeDevice(true), which passes it to
                // startLeScan.
                initBLEScanCallBack();
                scanLeDevice(true);
            }

            @Override
            public void onRationale() {
                requireActivity().onBackPressed();
            }
        });
    }

    private boolean checkBLESupport() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private void initComponents(View rootView) {

        mInverterActions = new InverterActions(mDatabaseHelper);

        // getAdapter returns null on devices without Bluetooth, which is why initBLEScanCallBack
        // and onDestroyView check mBluetoothAdapter for null.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The list starts empty and fills only from scan results.
        mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity(), this, new ArrayList<>());

        mRecyclerView.setAdapter(mLeDeviceListAdapter);

        requestPermissionLayout = rootView.findViewById(R.id.accessLocation);
        allowPermission = rootView.findViewById(R.id.location_allow_btn);
    }

    private void bindViewActions() {

        allowPermission.setOnClickListener(v -> {
            checkLocationPermission();
        });
    }

    private void checkLocationPermission() {

        String permission = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        String permission2 = Manifest.permission.ACCESS_FINE_LOCATION;
        String[] permissionArray = new String[]{permission, permission2};

        // Before API 23 location permissions are granted at install, so scanning starts straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), permission2) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together under LOCATION_REQUEST_CODE; the answer
                // arrives in onRequestPermissionsResult, which then starts the scan or shows the
                // prompt.
                requestPermissions(permissionArray, LOCATION_REQUEST_CODE);
            } else {
                startScan();
            }
        } else {
            startScan();
        }
    }

    private boolean enableBlueTooth() {

        // Returns true only when Bluetooth is already on; otherwise it launches the system enable
        // dialog and returns false, and the outcome arrives in onActivityResult.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepting the enable dialog starts scanning the same way as the onEnable path in
        // startScan.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            initBLEScanCallBack();
            scanLeDevice(true);
        }
    }

    private void initBLEScanCallBack() {

        // Stops any scan still using the previous callback, because stopLeScan only stops the scan
        // tied to the callback instance passed in.
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        mLeScanCallback = (BluetoothDevice device, int rssi, byte[] scanRecord) ->

                {
                    // Results can arrive after the fragment detaches; then getActivity is null and
                    // the result is dropped. Otherwise it is handed to the UI thread, where the
                    // list adapter must be changed.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {

                            // Only devices whose name contains this marker are listed; unnamed
                            // devices are skipped.
                            if (device.getName() != null && device.getName().contains("VG_SMART_BT")) {
                                mLeDeviceListAdapter.addDevice(device);
                            }

                        });
                }

        ;
    }

    /**
     * Starts or stops the BLE scan.
     */
    public void scanLeDevice(final boolean enable) {

        if (enable) {

            // Requires initBLEScanCallBack to have run so that mLeScanCallback is set.
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {

            // commit writes synchronously, so the value is stored before the scan stops.
            getSharedPreferencesEditor().putLong("preference_troubleshoot_interval", 5).commit();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

        }
    }

    @Override
    public void onDestroyView() {
        // Stopping the scan and dropping the callback keeps results from reaching views that no
        // longer exist; the next enable builds a new callback.
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mLeScanCallback = null;
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_REQUEST_CODE) {

            // Only the first result decides, which is coarse location as ordered in
            // checkLocationPermission. Granted hides the prompt and continues to startScan;
            // anything else, including an empty array from a cancelled request, shows the prompt.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                requestPermissionLayout.setVisibility(View.GONE);

                startScan();

            } else {
                requestPermissionLayout.setVisibility(View.VISIBLE);
            }
        }

    }
}
