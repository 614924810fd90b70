/*
 * Fragment with a single toggle button that connects to, or disconnects from, the water heater
 * module's Wi-Fi. A Wi-Fi state receiver sets the shared flags. A connect opens the module socket
 * and sets IS_WIFI_CONNECTED, a switch to another network clears it and may offer to reconnect,
 * and a disconnect clears it. onClick reads those flags to choose between disconnecting,
 * reconnecting from another network and a fresh connect. Location-permission denials are recorded
 * in shared preferences under locPer.
 */
package com.lorriro.ui.verano;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorriro.R;
import com.lorriro.controller.WiFiController;
import com.lorriro.product.verano.TransferData;
import com.lorriro.ui.MainActivity;

public class ConnectWithWiFiFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static, so its value outlives the fragment instance; initComponents resets it to false each
     * time the view is created, and the receiver callbacks update it afterwards.
     */
    private static boolean IS_WIFI_CONNECTED = false;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final String TITLE = "title";

    private Button mConnect;
    private CoordinatorLayout rootView;
    /**
     * mIsDisconnecting marks a disconnect this fragment started, so the resulting other-network
     * event does not prompt again. mIsConnectedToOtherNetwork lets the next click offer
     * reconnection.
     */
    private boolean mIsDisconnecting = false, mIsConnectedToOtherNetwork = false;

    public static ConnectWithWiFiFragment newInstance(String title) {
        ConnectWithWiFiFragment fragment = new ConnectWithWiFiFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_with_wifi, container, false);
        setHasOptionsMenu(true);
        initSharedPreference();
        initHelpers();
        initActions();
        initVerano();
        initComponents(view);
        initWifiReceiver();
        return view;
    }

    private void initComponents(View view) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        IS_WIFI_CONNECTED = false;
        super.initComponents();
        mConnect = view.findViewById(R.id.button);
        rootView = view.findViewById(R.id.rootView);
        updateButtonText(false);
        mConnect.setOnClickListener(this);
    }

    private void initWifiReceiver() {
        // The receiver is set up only when no handler exists yet, so recreating the view does not
        // register a second one.
        if (mWifiReceiverHandler == null) {
            initWiFiStateReceiver(new NetworkStateChanged() {
                @Override
                public void onConnected(Context context, NetworkInfo networkInfo) {
                    Log.e("onReceive", " -- Wifi connected --- ");
                    updateButtonText(true);
                    if (mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
                        mAlertHelper.getAlertDialog().dismiss();
                    // The module socket opens as soon as the connection is reported, and any open
                    // alert is dismissed first.
                    new TransferData().initSocket(getActivity(), null);
                    IS_WIFI_CONNECTED = true;
                }

                @Override
                public void onConnectedToDifferentNetwork() {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                    updateButtonText(false);
                    // During a disconnect this fragment started, the other-network event is
                    // swallowed and the flag clears two seconds later. Otherwise the user is asked
                    // to reconnect. For example, tapping OK in the reconnect dialog causes no
                    // second dialog.
                    if (mIsDisconnecting) {
                        new Handler().postDelayed(() -> mIsDisconnecting = false, 2000);
                    } else
                        disConnectFromOtherWifiModuleAndReconnect();
                    IS_WIFI_CONNECTED = false;
                    mIsConnectedToOtherNetwork = true;
                }

                @Override
                public void onConnectionError() {
                    Log.e("onReceive", " ----- Wifi  Disconnected ----- ");
                    updateButtonText(false);
                    IS_WIFI_CONNECTED = false;
                }
            });
            registerWifiReceiver();
        }
    }

    public void updateButtonText(boolean connected) {
        if (connected)
            mConnect.setText(getString(R.string.dis_connect));
        else
            mConnect.setText(getString(R.string.connect));
    }

    private void connectToWifiModule() {
        connectToWaterHeaterPrompt(true);
    }

    private void disConnectFromOtherWifiModuleAndReconnect() {
        // Confirming drops the current Wi-Fi and sets mIsDisconnecting, so the resulting
        // other-network event shows no second prompt, then starts connecting to the module. Cancel
        // only dismisses the dialog.
        mAlertHelper.showAlert(null, String.format(getString(R.string.info_reconnect_to), mVerano.getSSID()),
                getString(R.string.ok), getString(R.string.cancel), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    mIsDisconnecting = true;
                    WiFiController.disconnectWiFi(getActivity());
                    IS_WIFI_CONNECTED = false;
                    // initiate requested wifi connection
                    connectToWifiModule();
                }, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }, false);
    }

    private void disConnectFromWifiModule() {
        // Unlike the reconnect path, this closes the module socket before the Wi-Fi call and
        // resets the button itself instead of waiting for a receiver event.
        mAlertHelper.showAlert(null, String.format(getString(R.string.info_disconnect_from_), mVerano.getSSID()),
                getString(R.string.ok), getString(R.string.cancel), (dialogInterface, i) -> {
                    mIsDisconnecting = true;
                    dialogInterface.dismiss();
                    new TransferData().closeSocket(getActivity(), null);
                    WiFiController.forgetAndDisconnectWiFi(getActivity());
                    IS_WIFI_CONNECTED = false;
                    updateButtonText(false);
                }, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }, false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button) {
            // Priority order: an active module connection wins, then a recorded other-network
            // state, then a fresh connect. The 1000 ms disable stops a quick double tap from
            // starting two connects.
            if (IS_WIFI_CONNECTED)
                disConnectFromWifiModule();
            else if (mIsConnectedToOtherNetwork) {
                disConnectFromOtherWifiModuleAndReconnect();
                // The flag is cleared even if the user cancels the dialog, so the next tap goes
                // straight to a fresh connect.
                mIsConnectedToOtherNetwork = false;
            } else {
                connectToWifiModule();
                disableView(mConnect, 1000);
            }
        }
    }

    /**
     * Skips the request when locPer records an earlier denial. If a rationale is due, an
     * explanatory dialog runs before the request; if permission is already granted, locPer is
     * reset and the connect starts at once.
     */
    private void getPermissionForM() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (getSharedPreferences().getBoolean("locPer", false)) {
                // permission was denied before; don't ask again
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    mAlertHelper.showAlert(null, getString(R.string.permission_location),
                            getString(R.string.ok), getString(R.string.no), (dialogInterface, i) -> {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            }, false);
                } else
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            getSharedPreferencesEditor().putBoolean("locPer", false);
            // Permission has already been granted
            connectToWifiModule();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    connectToWifiModule();
                } else {
                    // Storing the denial under locPer makes getPermissionForM stop asking on later
                    // calls; a grant connects straight away.
                    getSharedPreferencesEditor().putBoolean("locPer", true);
                }
                return;
            }
        }
    }
}
