/*
 * Scans for Bluetooth LE devices whose advertised name contains "VG_SMART_BT" and lists them
 * through LeDeviceListAdapter. onViewCreated sets the toolbar title, initialises helpers and
 * views, then checks location permission; once coarse and fine are both granted, or on releases
 * before runtime permissions, startScan asks the host BaseActivity to enable Bluetooth and starts
 * the scan once it is enabled. If permission is refused, a layout with an allow button is shown
 * that repeats the check. The scan callback is kept in mLeScanCallback so that a restart or the
 * view's destruction can stop the earlier scan.
 */
package com.lorriro.ui.inverter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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
import com.lorriro.ui.MainActivity;
import com.lorriro.view.AppCompatButton;

import java.util.ArrayList;

public class ConnectBLEFragment extends BaseFragment {

    private LinearLayout requestPermissionLayout;
    private AppCompatButton allowPermission;

    private RecyclerView mRecyclerView;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * stopLeScan only stops a scan when handed the same callback instance that started it, so the
     * instance is kept here.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Request codes that tie permission and enable-Bluetooth results back to the calls that made
     * them.
     */
    private int LOCATION_REQUEST_CODE = 5001;
    private int REQUEST_ENABLE_BT = 1;


    public ConnectBLEFragment() {
    }

    public static ConnectBLEFragment newInstance() {
        Bundle args = new Bundle();
        ConnectBLEFragment fragment = new ConnectBLEFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity)getActivity()).getToolbarTitleView().setText(getString(R.string.connect));
        initSharedPreference();
        // initHelpers runs before initComponents, which passes mDatabaseHelper to InverterActions.
        initHelpers();
        initComponents(view);
        bindViewActions();
        // Runs last so the permission layout and adapter already exist when the permission result
        // or scan results arrive.
        checkLocationPermission();
    }

    private void startScan(){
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
                // A fresh callback is built before scanning because startLeScan uses whatever
                // mLeScanCallback holds.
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

    private void initComponents(View view) {
        mInverterActions = new InverterActions(mDatabaseHelper);
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty and is filled only by the scan callback.
        mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity(), this, new ArrayList<>());
        mRecyclerView.setAdapter(mLeDeviceListAdapter);
        requestPermissionLayout = view.findViewById(R.id.accessLocation);
        allowPermission = view.findViewById(R.id.location_allow_btn);
    }

    private void bindViewActions() {
        allowPermission.setOnClickListener(view -> checkLocationPermission());
    }

    private void checkLocationPermission() {
        String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Runtime permissions exist from API 23 (M); on older releases the manifest grants them,
        // so scanning starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                // Fragment.requestPermissions routes the answer to this fragment's
                // onRequestPermissionsResult with LOCATION_REQUEST_CODE.
                requestPermissions(permission, LOCATION_REQUEST_CODE);
            }
        } else {
            startScan();
        }
    }

    private boolean enableBlueTooth() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to the enable-Bluetooth request starts scanning, the same way
        // onEnable does.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                initBLEScanCallBack();
                scanLeDevice(true);
            }
        }
    }

    private void initBLEScanCallBack() {
        // The running scan is stopped with the old callback before the field is replaced;
        // afterwards that old instance could no longer be used to stop it.
        if (mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mLeScanCallback = (device, rssi, scanRecord) -> {
            // Scan results can arrive after the fragment is detached, when getActivity() is null;
            // the adapter is changed on the UI thread because RecyclerView adapters must be
            // modified there.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // Devices that advertise no name report null; the match is by substring, so
                    // "VG_SMART_BT_01" is listed and "PHONE" is not.
                    if (device.getName() != null && device.getName().contains("VG_SMART_BT")) {
                        mLeDeviceListAdapter.addDevice(device);
                    }
                });
            }
        };
    }

    public void scanLeDevice(final boolean enable) {
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            // commit() writes the value 5 synchronously before the scan is stopped.
            getSharedPreferencesEditor().putLong("preference_troubleshoot_interval", 5).commit();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onDestroyView() {
        // Both are checked because the view can be destroyed before any scan callback was created;
        // stopping here keeps results from reaching a destroyed view.
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted; the length check then counts
        // it as a denial and shows the allow layout.
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Both results are checked, coarse then fine location given the array order above.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionLayout.setVisibility(View.GONE);
                startScan();
            } else {
                requestPermissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
