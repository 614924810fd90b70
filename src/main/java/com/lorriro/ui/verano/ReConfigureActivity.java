/*
 * Drives a re-configuration of a Verano unit from a phone that must first join the unit's own
 * access point. onCreate reads the "title" and "serial_number" extras, loads mVerano, prepares the
 * screen and Wi-Fi helpers, sets a static flag on MainActivity and registers a Wi-Fi receiver, and
 * onDestroy undoes the flag and receiver. Pressing the button checks the current network name and
 * then chains two TransferData calls: the device token first and, only if that succeeds, the
 * stored Wi-Fi credentials, after which the unit is marked configured and the screen closes.
 * Either failure unregisters the receiver, hides the spinner and shows an error alert.
 */
package com.lorriro.ui.verano;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.verano.TransferData;
import com.lorriro.ui.MainActivity;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

public class ReConfigureActivity extends BaseActivity implements BaseActivity.NetworkStateChanged {

  private String title;
  private String serialNumber;
  private TextView mInfoText;
  private WifiManager wifiManager;
  private AppCompatButton reConfigure;
  private ConnectivityManager connectivityManager;
  /**
   * Substring the current network name must contain before configuring can start; it is also
   * handed with keyToConnect to the join prompt.
   */
  private String ssidToConnect = "VERANO";
  private String keyToConnect = "12341234";
  /**
   * Set by onConnected and cleared by onConnectionError; the button handler checks getSSIDName()
   * itself rather than reading this flag.
   */
  private boolean isUserConnected = false;
  /**
   * Once set, onResume stops asking for fine location for the rest of this activity's life.
   */
  private boolean isLocationPermissionDenied = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_configure);
    // The same title is shown in the toolbar and used as the button label in initComponents.
    title = getIntent().getStringExtra("title");
    initHelpers();
    initActions();
    serialNumber = getIntent().getStringExtra("serial_number");
    // Loads mVerano for this serial number; the click handler and both TransferData steps later
    // read its token, SSID, key and name.
    initVerano(serialNumber);

    initToolBar(title, true);
    initComponents();
    initSharedPreference();
    initializeWifiManager();
    // Static flag held true for this activity's lifetime and cleared again in onDestroy.
    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
    // The receiver reports through onConnected and onConnectionError below.
    initWiFiStateReceiver(this);
    registerWifiReceiver();
  }

  private void initComponents() {
    // The shared configure layout has two views that are not used in this flow, so both are
    // hidden.
    findViewById(R.id.installRequest).setVisibility(View.GONE);
    findViewById(R.id.alreadyConfigured).setVisibility(View.GONE);
    reConfigure = findViewById(R.id.configure);
    mInfoText = findViewById(R.id.infoText);
    mInfoText.setText(getString(R.string.info_verano_reconfigure));
    reConfigure.setText(title);
    reConfigure.setOnClickListener(view -> {
      String ssid = getSSIDName();
      // contains rather than equals, so any network name that includes the substring passes,
      // whatever quoting or suffix surrounds it.
      if (ssid.contains(ssidToConnect)) {
        // Not cancellable; the spinner stays up until one of the TransferData callbacks dismisses
        // it.
        progressHUD = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setCustomView(new SpinView(this))
            .setLabel(getString(R.string.info_configuring))
            .setDimAmount(0.5f)
            .show();
        setDeviceToken();
      } else {
        configureWaterHeaterPrompt(ssidToConnect, keyToConnect, false);
      }
    });
    // The join prompt appears as soon as the screen opens, and again whenever the button is
    // pressed on another network.
    configureWaterHeaterPrompt(ssidToConnect, keyToConnect, false);
  }

  /**
   * Second step, reached only after setDeviceToken succeeds; it sends mVerano's stored SSID and
   * the first four characters of its key, so a key "abcdefgh" is sent as "abcd", and a key shorter
   * than four characters throws.
   */
  private void setNewWiFiCredentials() {
    TransferData transferData = new TransferData();
    transferData.resetWiFiCredentials(this, mVerano.getSSID(), mVerano.getKey().substring(0, 4),
        new TransferData.OnResponseListener() {
          @Override
          public void onSuccessResponse(String response) {
            if (progressHUD != null && progressHUD.isShowing()) {
              progressHUD.dismiss();
            }
            // Only the OK press marks the unit configured, persists it and closes the screen.
            mAlertHelper.showAlert(getString(R.string.info_configured, mVerano.getName()),
                getString(R.string.ok), (dialog, which) -> {
                  ReConfigureActivity activity = ReConfigureActivity.this;
                  if (activity != null) {
                    mVerano.setConfigured(true);
                    mVeranoActions.updateVerano(mVerano);
                    finish();
                  }
                }, false);
          }

          @Override
          public void onErrorResponse(String response) {
            // The receiver is unregistered before the alert, so no further Wi-Fi callbacks reach
            // this screen after a failure.
            unRegisterWifiReceiver();
            ReConfigureActivity activity = ReConfigureActivity.this;
            if (activity != null) {
              if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
              }
              mAlertHelper.showAlert(getString(R.string.error_configuration_failed),
                  getString(R.string.ok), true);
            }
          }
        });
  }

  /**
   * First step of the exchange; on success it leaves the spinner showing and hands straight on to
   * setNewWiFiCredentials.
   */
  private void setDeviceToken() {
    TransferData transferData = new TransferData();
    transferData.setDeviceToken(this, mVerano.getDeviceToken(),
        new TransferData.OnResponseListener() {
          @Override
          public void onSuccessResponse(String response) {
            ReConfigureActivity activity = ReConfigureActivity.this;
            if (activity != null) {
              setNewWiFiCredentials();
            }
          }

          @Override
          public void onErrorResponse(String response) {
            unRegisterWifiReceiver();
            ReConfigureActivity activity = ReConfigureActivity.this;
            if (activity != null) {
              if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
              }
              mAlertHelper.showAlert(getString(R.string.error_configuration_failed),
                  getString(R.string.ok), true);
            }
          }
        });
  }

  @Override
  protected void onDestroy() {
    unRegisterWifiReceiver();
    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
    super.onDestroy();
  }

  @Override
  public void onConnected(Context context, WifiInfo wifiInfo) {
    if (wifiInfo != null) {
      String ssidName = wifiInfo.getSSID();
      if (ssidName.contains(ssidToConnect)) {
        isUserConnected = true;
      }
    }
  }

  @Override
  public void onConnectionError() {
    isUserConnected = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // While fine location is not granted and has not been denied here, every resume asks again.
    // Both branches send the same request with code 1, which onRequestPermissionsResult matches.
    if (!isLocationPermissionDenied && ContextCompat.checkSelfPermission(ReConfigureActivity.this,
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Both branches make the same request, so whether a rationale would be shown does not change
      // the behaviour.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.ACCESS_FINE_LOCATION)) {
        ActivityCompat.requestPermissions(ReConfigureActivity.this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            1);
      } else {
        ActivityCompat.requestPermissions(ReConfigureActivity.this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            1);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // An empty result array, as when the prompt is interrupted, is treated as a denial.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          ContextCompat.checkSelfPermission(ReConfigureActivity.this,
              Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
          // Recorded so the next onResume does not ask again.
          isLocationPermissionDenied = true;
          Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
        }
        return;
      }
    }
  }

}
