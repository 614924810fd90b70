/*
 * Base for this package's fragments: it loads the selected device record from stored preferences,
 * shows a blocking prompt that leads the user onto the heater's own Wi-Fi, reports Wi-Fi
 * broadcasts through the NetworkStateChanged callback, drives one progress overlay, and turns
 * Volley errors into alerts. The Wi-Fi receiver must be built by initWiFiStateReceiver before
 * registerWifiReceiver runs. Both the prompt and the receiver read mVerano, so it must be set
 * first, for example by initVerano. The static timer, subscriber data, parsed response and Gson
 * are shared by every instance of every subclass, not held per fragment.
 */
package com.lorriro.ui.verano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.entity.Verano;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.util.ActionListener;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.Objects;
import java.util.Timer;

public class BaseFragment extends com.lorriro.BaseFragment {
 /**
  * Device record for the selected serial; it is null until initVerano or a subclass assigns it,
  * and the prompt and the receiver dereference it.
  */
 public Verano mVerano;
    protected AlertHelper mConnectionAlert;
    /**
     * These statics hold one value across all instances; each call to getModel replaces gson and
     * subscriberData.
     */
    public static Timer scheduleTimer;
    public static String subscriberData;
    public static SubscriberResponse subscriberResponse;
    public static Gson gson;
    @Override
    public void initActions() {
        initHelpers();
        initProductActions();
        initUserPreferenceActions();
        initVeranoActions();
    }

    public void initVerano() {
        // While mVeranoActions is null this does nothing and mVerano keeps its old value; with no
        // stored selection the lookup key is the empty string.
        if(mVeranoActions != null) {
            mVerano = mVeranoActions.getVerano(getSharedPreferences().getString("selectedProductSN", ""));
        }
    }

    /**
     * Short form: no internet-mode button (the third button reads Cancel), no listener for it, and
     * the back key is left to the dialog.
     */
    protected void connectToWaterHeaterPrompt(final boolean dismiss) {
        connectToWaterHeaterPrompt(dismiss, false, false, null);
    }

    protected void connectToWaterHeaterPrompt(final boolean dismiss, final boolean doShowConnectToInternet,
                                              final boolean doPassOnBackPressed,
                                              final ActionListener doConnectToInternetActionListener) {
        // One AlertHelper is created lazily and reused by later calls.
        if (mConnectionAlert == null) {
            mConnectionAlert = new AlertHelper(getActivity());
        }
        // The first two click lambdas do nothing. The positive and negative buttons get their real
        // listeners below, set directly on the shown buttons, which stops the dialog from closing
        // by itself, so the dismiss flag decides whether it closes.
        final AlertDialog dialog = mConnectionAlert.showAlert(null,
                getString(R.string.info_connect_heater_wifi,
                        mVerano.getSSID().toUpperCase(), Util.getVeranoFullLengthKey(mVerano.getKey())),
                getString(R.string.direct_mode),
                getString(R.string.troubleshot),
                getString(doShowConnectToInternet ? R.string.label_internet_mode : R.string.cancel),
                (dialog1, which) -> {

                },
                (dialog12, which) -> {

                },
                (dialog1, which) -> {
                    if (isAdded()) {
                        // isAdded guards against the fragment having left its activity. Without
                        // the internet option the third button jumps to the home menu item; with
                        // it, the caller's listener runs if one was given.
                        if (!doShowConnectToInternet) {
                            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_verano_home,
                                    true);
                        } else {
                            if (doConnectToInternetActionListener != null) {
                                doConnectToInternetActionListener.onAction();
                            }
                        }
                    }
                },
                false);
        // Neither the back key's cancel nor a touch outside closes the prompt, so the user has to
        // pick a button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (dismiss) {
                dialog.dismiss();
            }
            // Opens the system Wi-Fi settings with request code 0, so the result returns through
            // this fragment's onActivityResult.
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            if (dismiss) {
                dialog.dismiss();
            } else {
                // When dismiss is false the prompt is only hidden, so Cancel in the troubleshoot
                // alert can show it again.
                dialog.hide();
            }
            AlertHelper alertHelper = new AlertHelper(getActivity());
            alertHelper.showAlert(getString(R.string.troubleshot),
                    getString(R.string.info_heater_troubleshot, mVerano.getSSID()),
                    getString(R.string.settings), getString(R.string.cancel),
                    (dialog13, which) -> {
                        // Settings closes the original prompt and switches to the settings menu
                        // item.
                        dialog.dismiss();
                        ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_settings,
                                true);
                    },
                    (dialog14, which) -> dialog.show(), false);
        });

        if (doPassOnBackPressed) {
            dialog.setOnKeyListener((dialog15, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // A back press delivers a DOWN and then an UP event. Only DOWN acts; UP is
                    // consumed so the press is not handled twice.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }

                    if (isAdded()) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            // Closes the prompt and forwards the back press to the activity, so
                            // one press leaves both.
                            getActivity().onBackPressed();
                        }
                    }
                    return true;
                }
                return false;
            });
        }
    }




    /**
     * Callbacks for the Wi-Fi changes sorted out by the receiver built in initWiFiStateReceiver.
     */
    public interface NetworkStateChanged {
        void onConnected(Context context, NetworkInfo networkInfo);
        void onConnectedToDifferentNetwork();
        void onConnectionError();
    }
    /**
     * Pairs registerReceiver with unregisterReceiver so neither runs twice for the same receiver.
     */
    private boolean mWifiReceiverRegistered = false;
    protected NetworkStateChanged mWifiReceiverHandler;
    private BroadcastReceiver mWiFiReceiver;
    /**
     * Builds the receiver but does not register it. The listener is kept in mWifiReceiverHandler,
     * which unRegisterWifiReceiver clears, so this must run again before a re-register can deliver
     * callbacks.
     */
    protected void initWiFiStateReceiver(final NetworkStateChanged networkStateChangeListener) {
        mWifiReceiverHandler = networkStateChangeListener;
        mWiFiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can arrive after the fragment has detached, when getActivity would
                // return null.
                if (!isAdded()) {
                    return;
                }
                final String action = intent.getAction();
                if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                    WifiManager mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();


                    // Wi-Fi switched off, or no connected or connecting network, counts as a
                    // connection error; nothing is reported when both checks pass.
                    if(!mWifiManager.isWifiEnabled() || !isConnected){
                        mWifiReceiverHandler.onConnectionError();
                    }

                } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    final NetworkInfo mNetworkInfo = intent.getParcelableExtra(
                            WifiManager.EXTRA_NETWORK_INFO);
                    // Only a fully CONNECTED state is compared with the heater SSID; CONNECTING
                    // and other in-between states give no callback.
                    if (mNetworkInfo != null && mNetworkInfo.isConnected() &&
                            (mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)){
                        WifiManager m = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo mWifiInfo = m.getConnectionInfo();
                        // contains rather than equals, so an SSID reported in quotes, such as
                        // "ABC" with its quote marks, still matches ABC.
                        if (mWifiInfo != null && mWifiInfo.getSSID() != null &&
                                mWifiInfo.getSSID().contains(mVerano.getSSID())) {
                            mWifiReceiverHandler.onConnected(context, mNetworkInfo);
                        } else {
                            mWifiReceiverHandler.onConnectedToDifferentNetwork();
                        }
                    } else if (mNetworkInfo != null &&
                            (mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)) {
                        // DISCONNECTED reports an error; other states such as DISCONNECTING are
                        // ignored.
                        mWifiReceiverHandler.onConnectionError();
                    }
                }
            }
        };
    }
    protected void registerWifiReceiver() {
        if (!mWifiReceiverRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The receiver is registered on the activity, so it has to be unregistered before the
            // fragment goes away.
            getActivity().registerReceiver(mWiFiReceiver, filter);
            mWifiReceiverRegistered = true;
        }
    }

    protected void unRegisterWifiReceiver() {
        if (mWiFiReceiver != null && mWifiReceiverRegistered) {
            // The flag is cleared first, and the handler is dropped along with the registration.
            mWifiReceiverRegistered = false;
            getActivity().unregisterReceiver(mWiFiReceiver);
            mWifiReceiverHandler = null;
        }
    }
    protected void initComponents() {
        // Resets only the flag; a receiver that is already registered stays registered.
        mWifiReceiverRegistered = false;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both onDestroyView and onDestroy unregister; the flag turns the second call into a
        // no-op.
        unRegisterWifiReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterWifiReceiver();
    }

    public void showLoadingProgress(String message, boolean isCancellable){
        // One HUD per fragment is created lazily and reused. Later calls only update the label and
        // cancel setting, and show it again if it was hidden.
        if (progressHUD == null) {

            progressHUD = KProgressHUD.create(requireActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setDimAmount(0.5f);
            progressHUD.setLabel(message);
            // Replaces the setCancellable(true) from the builder chain with the caller's choice.
            progressHUD.setCancellable(isCancellable);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(isCancellable);
            progressHUD.setLabel(message);
            if (!progressHUD.isShowing()) {
                progressHUD.show();
            }
        }
    }

    public void hideDataLoadingProgress() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }
    /**
     * Same as the no-argument form, plus a log line tagged with the caller's number.
     */
    public void hideDataLoadingProgress(int from) {
        Log.i("dirConn","hideDataLoadingProgress from:"+from);
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }
    public void getModel() {
        gson = new Gson();
        subscriberData = getSharedPreferences().getString("subscriber_data", "");
        // An empty string means nothing is saved, and subscriberResponse then keeps its previous
        // value.
        if (!Objects.equals(subscriberData, "")) {
            subscriberResponse = gson.fromJson(subscriberData, SubscriberResponse.class);
        }
    }
    /**
     * Returns the character at charIndex, or a space when the string is too short: "AB" with 1
     * gives 'B', and with 5 gives ' '. charIndex must not be negative.
     */
    public char charAt(String propertyId,int charIndex){
        if (propertyId.length() <= charIndex)
            return ' ';
        return propertyId.charAt(charIndex);
    }
    public void cancelRequests(){
        // Pending Volley requests are cancelled only while the pump preference reports Wi-Fi mode.
        if(PumpPref.getInstance(getContext()).isPumpInWiFiMode()){
            VolleyHelper.getInstance(getActivity()).cancelAll();

        }
    }

    /**
     * Keeps the text after the first colon, trimmed: "Error: timeout" gives "timeout". With no
     * colon, indexOf returns -1, so the substring starts at 0 and the whole string comes back
     * trimmed.
     */
    public String removeColon(String errString){
       return errString.substring(errString.indexOf(":")+1).trim();
    }
    /**
     * In Volley, NoConnectionError extends NetworkError, so the order of these checks decides
     * which branch runs. Each network, timeout and server alert goes back one screen on OK; any
     * other error gets a generic alert with no navigation.
     */
    public void handleError(VolleyError error){
        if(error instanceof NoConnectionError){
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> {
                // requireActivity throws once the fragment has detached; the try keeps a late OK
                // click from crashing.
                try { requireActivity().onBackPressed(); } catch (Exception e) { e.printStackTrace(); } }, false);
        }
        else if(error instanceof TimeoutError){
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, which) -> {
                try { requireActivity().onBackPressed(); } catch (Exception e) { e.printStackTrace(); } }, false);
        }
        else if(error instanceof ServerError){
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, which) -> {
                try { requireActivity().onBackPressed(); } catch (Exception e) { e.printStackTrace(); } }, false);
        }
        else if(error instanceof NetworkError){
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> {
                try { requireActivity().onBackPressed(); } catch (Exception e) { e.printStackTrace(); } }, false);
        }else{
            mAlertHelper.showAlert(getString(R.string.something_went_wrong), getString(R.string.ok), true);
        }


    }

}
