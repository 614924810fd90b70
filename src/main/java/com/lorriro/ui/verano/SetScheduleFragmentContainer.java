/*
 * Hosts two schedule tabs and applies the manual-mode switch for a Verano unit, either through the
 * backend when the unit is on the internet or over the local link otherwise. onViewCreated sets
 * the toolbar title, builds the tabs and, for a unit that is not online, registers a Wi-Fi
 * receiver whose callbacks are passed on to listeners added through addNetworkStateChanged.
 * setManualModeStatus builds a schedule command, sometimes raising the manual temperature, shows a
 * spinner and sends it. Success ends in handleModeUpdateStatus, which stores the schedule and mode
 * and sets or cancels the manual-temperature reminder, and failure ends in handleModeStatusError,
 * with the optional ManualModeStatus told of either outcome.
 */
package com.lorriro.ui.verano;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.constant.Constants;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.CommandProcessor;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoAction;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.product.verano.VeranoNotificationAction;
import com.lorriro.product.verano.VeranoUtil;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SetScheduleFragmentContainer extends BaseFragment implements BaseFragment.NetworkStateChanged {
  private static final String TITLE = "title";
  private ViewPager mViewPager;
  private TabLayout mTabLayout;
  private TabViewPagerAdapter adapter;
  /**
   * Threshold for raising the manual temperature; stays 35 unless mVerano has a manual temperature
   * stored.
   */
  private float selectedTemp = 35f;
  /**
   * Time of the last forwarded onConnected, used to drop repeats within 2000 ms; starting at 0
   * lets the first one through.
   */
  private long mOnConnectedTriggeredAt;
  /**
   * Listeners that receive the Wi-Fi callbacks; created in initComponents and null before that,
   * hence the null checks.
   */
  private List<NetworkStateChanged> networkStateChanged;


  public SetScheduleFragmentContainer() {
    // Required empty public constructor
  }

  public static SetScheduleFragmentContainer newInstance(String title) {
    SetScheduleFragmentContainer fragment = new SetScheduleFragmentContainer();
    Bundle args = new Bundle();
    args.putString(TITLE, title);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_set_schedule, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
    initComponents(view);
    // Only a unit that is not on the internet is reached over local Wi-Fi, so only then are
    // network changes watched.
    if (!mVerano.isConnectInternet()) {
      initWiFiStateReceiver(this);
      registerWifiReceiver();
    }
  }

  private void initComponents(View v) {

    initSharedPreference();
    initActions();
    initVerano();
    mViewPager = v.findViewById(R.id.container);
    setupViewPager(mViewPager);

    mTabLayout = v.findViewById(R.id.tabs);
    mTabLayout.setupWithViewPager(mViewPager);
    // Constants.SET_SCHEDULE selects the opening tab and is reset to 0 right after, so a later
    // opening starts on the first tab unless it is set again.
    mViewPager.setCurrentItem(Constants.SET_SCHEDULE);
    Constants.SET_SCHEDULE = 0;
    networkStateChanged = new ArrayList<>();
    if (mVerano.getManualTemperature() != null) {
      // The stored value must parse as a float, or parseFloat throws NumberFormatException.
      selectedTemp = Float.parseFloat(mVerano.getManualTemperature());
    }
  }


  private void setupViewPager(ViewPager viewPager) {
    adapter = new TabViewPagerAdapter(getChildFragmentManager());
    // Tab index 0 is schedule 1 and index 1 is schedule 2, matching the values used for
    // Constants.SET_SCHEDULE.
    adapter.addFragment(SetSchedule1Fragment.newInstance(), getString(R.string.schedule_1));
    adapter.addFragment(SetSchedule2Fragment.newInstance(), getString(R.string.schedule_2));
    viewPager.setAdapter(adapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unRegisterWifiReceiver();
  }

  public void addNetworkStateChanged(NetworkStateChanged networkStateChanged){
    this.networkStateChanged.add(networkStateChanged);
  }

  @Override
  public void onConnected(Context context, NetworkInfo info) {
    // Debounce: with a forward at t=10000, a call at 11500 returns because 12000 > 11500, while
    // one at 12100 is forwarded and becomes the new mark.
    if (mOnConnectedTriggeredAt + 2000 > System.currentTimeMillis()) {
      return;
    }
    mOnConnectedTriggeredAt = System.currentTimeMillis();
    if (networkStateChanged != null) {
      for (NetworkStateChanged networkState : networkStateChanged) {
        networkState.onConnected(context, info);
      }
    }
  }

  @Override
  public void onConnectedToDifferentNetwork() {
    if (networkStateChanged != null) {
      for (NetworkStateChanged networkState : networkStateChanged) {
        networkState.onConnectedToDifferentNetwork();
      }
    }
  }

  @Override
  public void onConnectionError() {
    if (networkStateChanged != null) {
      for (NetworkStateChanged networkState : networkStateChanged) {
        networkState.onConnectionError();
      }
    }
  }

  public void setManualModeStatus(boolean manualMode, ManualModeStatus manualModeStatus) {
    if (mVerano.isConnectInternet()) {
      updateScheduleFromServer(manualMode, VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS, manualModeStatus);
    } else {
      String schedule = mVerano.getCurrentSchedule();
      // The schedule is raised only when switching manual mode on and the current temperature is
      // above the threshold; with a threshold of 35 and a current reading of 40, turning on
      // rewrites the command with 40, while turning off sends the stored schedule unchanged.
      if (VeranoConstants.CURRENT_TEMPERATURE_VALUE > selectedTemp && manualMode) {
        schedule = CommandProcessor.generateManualTempCommand(VeranoConstants.CURRENT_TEMPERATURE_VALUE, schedule);
      }
      // This spinner can be cancelled, unlike the one on the server path.
      progressHUD = KProgressHUD.create(getActivity())
          .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
          .setCancellable(true)
          .setAnimationSpeed(2)
          .setCustomView(new SpinView(getActivity()))
          .setLabel(getString(R.string.info_loading))
          .setDimAmount(0.5f)
          .show();
      TransferData transferData = new TransferData();
      transferData.setManualModeStatusUpdate(getActivity(), schedule, new TransferData.OnResponseListener() {
        @Override
        public void onSuccessResponse(String response) {
          // On the local path, the device's response string is what gets stored as the new
          // schedule.
          handleModeUpdateStatus(response, manualMode, VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS);
          if (manualModeStatus != null) {
            manualModeStatus.onUpdated();
          }
        }

        @Override
        public void onErrorResponse(String response) {
          handleModeStatusError();
          if (manualModeStatus != null) {
            manualModeStatus.onUpdateFailed();
          }
        }
      });
    }
  }

  private void updateScheduleFromServer(final boolean manualMode, final VeranoAction action, final ManualModeStatus manualModeStatus) {
    try {
      JSONObject params = new JSONObject();
      String command;
      switch (action) {
        case ACTION_UPDATE_MANUAL_MODE_STATUS: {
          // Same temperature rule as the local path, after which the result is wrapped by
          // generateManualModeStatusCommand.
          command = mVerano.getCurrentSchedule();
          if (VeranoConstants.CURRENT_TEMPERATURE_VALUE > selectedTemp && manualMode) {
            command = CommandProcessor.generateManualTempCommand(VeranoConstants.CURRENT_TEMPERATURE_VALUE, command);
          }
          command = CommandProcessor.generateManualModeStatusCommand(command);
          break;
        }
        default: {
          command = mVerano.getCurrentSchedule();
          break;
        }
      }
      params.put("schedule_setting", String.valueOf(command));
      params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
      Map<String, String> headers = Util.getSimpleJsonRequestHeader();
      // Requests are authorised with the user's access token and identify the unit by its device
      // token.
      headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
      headers.put("Device-Token", mVerano.getDeviceToken());
      String url = "https://heater.example/mobileapps/verano/index.php?updateSettingsFromMobile";
      // The refresh token is passed to the request helper as the request tag.
      String tag = mUserPreferenceActions.getKeyValue("refresh_token");
      final String newCommand = command;
      progressHUD = KProgressHUD.create(getActivity())
          .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
          .setCancellable(false)
          .setAnimationSpeed(2)
          .setCustomView(new SpinView(getActivity()))
          .setLabel(getString(R.string.info_updating))
          .setDimAmount(0.5f)
          .show();
      mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, tag, headers, params, new RequestHelper.Listener() {
        @Override
        public void onResponse(JSONObject response) {
          // On the server path the command that was sent, not the response body, is stored, and
          // lastUpdatedTime records when it happened.
          handleModeUpdateStatus(newCommand, manualMode, action);
          getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
          if (manualModeStatus != null) {
            manualModeStatus.onUpdated();
          }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
          handleModeStatusError();
          if (manualModeStatus != null) {
            manualModeStatus.onUpdateFailed();
          }
        }
      });
    } catch (Exception e) {
      // An exception here skips the request entirely, so manualModeStatus receives neither
      // onUpdated nor onUpdateFailed.
      e.printStackTrace();
    }
  }

  private void handleModeUpdateStatus(String newCommand, boolean manualMode, VeranoAction action) {
    // Callbacks can arrive after the fragment has been detached. The new state is stored either
    // way, but getActivity() would be null for the dialog, alarm and notification calls.
    boolean attached = isAdded() && getActivity() != null;
    if (attached && progressHUD != null) {
      if (progressHUD.isShowing()) {
        progressHUD.dismiss();
      }
    }
    // The schedule is stored even when the fragment is detached, so a late callback still persists
    // the result.
    mVerano.setCurrentSchedule(newCommand);
    mVeranoActions.updateVerano(mVerano);
    switch (action) {
      case ACTION_UPDATE_MANUAL_MODE_STATUS: {
        mVerano.setManualModeStatus(manualMode);
        // Saved a second time so the manual-mode flag is persisted together with the schedule.
        mVeranoActions.updateVerano(mVerano);
        if (!attached) {
          break;
        }
        if (manualMode) {
          // The reminder is keyed to the current local time; at 14:05 the alarm is registered with
          // hour 14 and minute 5.
          SimpleDateFormat s = new SimpleDateFormat("HH");
          int hour = Integer.parseInt(s.format(new Date()));
          SimpleDateFormat m = new SimpleDateFormat("mm");
          int minute = Integer.parseInt(m.format(new Date()));
          VeranoUtil.registerAlarmForManualTemp(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.MANUAL_TEMPERATURE, 2, hour, minute);
        } else {
          // Turning manual mode off cancels notification 102 instead of scheduling a reminder.
          Util.cancelNotification(getActivity(), 102);
        }
        break;
      }
    }
  }

  private void handleModeStatusError() {
    // When detached there is no activity whose spinner could be dismissed, so nothing is done.
    if (!isAdded() || getActivity() == null) return;
    if (progressHUD != null) {
      if (progressHUD.isShowing()) {
        progressHUD.dismiss();
      }
    }
  }

  /**
   * Optional outcome callback for setManualModeStatus; null is allowed and is checked before each
   * call.
   */
  public interface ManualModeStatus {
    void onUpdated();

    void onUpdateFailed();
  }

}
