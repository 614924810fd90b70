/*
 * Lets the user pick a nearby Wi-Fi network name and returns it to the activity that started this
 * one. onCreate switches Wi-Fi on, then on API 23 and later runs the location-settings check and
 * the permission step before scanning, and a broadcast receiver for scan results rebuilds the list
 * each time results arrive. If startScan fails, the cached results are shown at once. Tapping a
 * row returns the name as "ssid_name" with RESULT_OK, while refusing location settings or
 * permission finishes the screen without setting a result.
 */
package com.lorriro.ui.verano;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SSIDPickerActivity extends BaseActivity {

  private WifiManager wifiManager;
  /**
   * Request code checked in onActivityResult for the location-settings outcome.
   */
  private final int REQUEST_LOCATION = 0;
  /**
   * Request code used for both permission requests and matched in onRequestPermissionsResult.
   */
  private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
  private RecyclerView mRecyclerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ssidpicker);
    wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    // Wi-Fi is switched on before any scan is attempted.
    wifiManager.setWifiEnabled(true);
    initToolBar(null, true);
    initComponents();
    // From API 23, scan results need location services on and ACCESS_FINE_LOCATION granted. Below
    // API 23 a scan is started directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // getPermissionForM is handed over as the follow-up step once the location-settings check
      // has been run.
      Util.displayLocationSettingsRequest(this, this::getPermissionForM);
    } else {
      scanWifiList();
    }
    // Registered after a scan may already have been started, and unregistered in onDestroy.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    registerReceiver(wifiScanReceiver, intentFilter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wifiScanReceiver);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_LOCATION:
        switch (resultCode) {
          case Activity.RESULT_OK: {
            // All required changes were successfully made
            getPermissionForM();
            break;
          }
          case Activity.RESULT_CANCELED: {
            // The user was asked to change settings, but chose not to
            Toast.makeText(this, "Performing network scan required location feature to be enabled",
                Toast.LENGTH_SHORT).show();
            // Finishes without calling setResult, so the caller gets no "ssid_name".
            supportFinishAfterTransition();
            break;
          }
          default: {
            break;
          }
        }
        break;
    }
  }

  private void initComponents() {
    // initHelpers prepares mAlertHelper, which the rationale dialog in getPermissionForM uses.
    initHelpers();
    mRecyclerView = findViewById(R.id.recyclerView);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
  }

  /**
   * Scans at once when fine location is already granted; otherwise it asks, first through an
   * explanatory dialog if the system says a rationale should be shown.
   */
  private void getPermissionForM() {
    if (ContextCompat.checkSelfPermission(SSIDPickerActivity.this,
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(SSIDPickerActivity.this,
          Manifest.permission.ACCESS_FINE_LOCATION)) {
        // OK re-issues the request with the same code; No dismisses the dialog, shows a toast and
        // closes the screen.
        mAlertHelper.showAlert(null, getString(R.string.permission_location),
            getString(R.string.ok), getString(R.string.no), (dialog, which) ->
                ActivityCompat.requestPermissions(SSIDPickerActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION), (dialog, which) -> {
              dialog.dismiss();
              Toast.makeText(this, getString(R.string.permission_location), Toast.LENGTH_SHORT)
                  .show();
              supportFinishAfterTransition();
            }, false);
      } else {
        ActivityCompat.requestPermissions(SSIDPickerActivity.this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
      }
    } else {
      scanWifiList();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Only starts the scan; the list is filled when the scan-results broadcast arrives.
          scanWifiList();
        } else {
          Toast.makeText(this, getString(R.string.permission_location), Toast.LENGTH_SHORT).show();
          supportFinishAfterTransition();
          return;
        }
      }
    }
  }

  private void scanWifiList() {
    // When startScan reports failure, the previous cached results are shown instead of waiting for
    // a broadcast.
    boolean success = wifiManager.startScan();
    if (!success) {
      // scan failure handling
      scanCompleted();
    }
  }

  private void scanCompleted() {
    List<ScanResult> scanResults = wifiManager.getScanResults();
    ArrayList<String> ssidList = new ArrayList<>();
    // Empty and repeated names are dropped, as are names containing the excluded prefix; for scan
    // names "Home", "Home", "" and "Office" the list becomes ["Home", "Office"].
    for (ScanResult scanResult : scanResults) {
      if (!scanResult.SSID.isEmpty()) {
        if (!ssidList.contains(scanResult.SSID) && !scanResult.SSID.contains("VG_EWH_WF_2")
            && !scanResult.SSID.contains("VG_EWH_WF_2_C_")) {
          ssidList.add(scanResult.SSID);
        }
      }
    }
    // A new adapter replaces the old one on every call, so each scan result shows a fresh list.
    mRecyclerView.setAdapter(new SSIDAdapter(ssidList));
  }

  /**
   * Each scan-results broadcast rebuilds the list from wifiManager's current results.
   */
  BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      scanCompleted();
    }
  };

  /**
   * Holds a list that is never changed after construction, so positions captured in click
   * listeners stay valid.
   */
  class SSIDAdapter extends RecyclerView.Adapter<SSIDAdapter.ViewHolder> {

    private ArrayList<String> ssidList;

    SSIDAdapter(ArrayList<String> SSIDList) {
      this.ssidList = SSIDList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_wifi_devices, parent, false);
      return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
      holder.textView.setText(ssidList.get(position));
      holder.itemView.setOnClickListener(view -> {
        // Reuses the launching intent as the result, so the caller's own extras come back
        // alongside "ssid_name".
        Intent intent = getIntent();
        intent.putExtra("ssid_name", ssidList.get(position));
        setResult(Activity.RESULT_OK, intent);
        supportFinishAfterTransition();
      });
    }

    @Override
    public int getItemCount() {
      return ssidList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

      com.lorriro.view.TextView textView;

      ViewHolder(View v) {
        super(v);
        textView = (com.lorriro.view.TextView) v.findViewById(R.id.deviceName);
      }
    }
  }
}
