/*
 * Shows a smart plug's live readings and a per-day energy bar chart. Data arrives either as
 * Bluetooth broadcasts or as encrypted MQTT messages, depending on the mode stored in PumpPref.
 * Both paths end in handleData, which reads the shared static BaseFragment.subscriberResponse,
 * fills the four text views, rebuilds the chart series and calls refreshBarChart. onResume
 * registers the Bluetooth receivers or attaches this activity as callback on the shared
 * SmartPlugHomeFragment.mqttHelper, and raises SmartPlugHomeFragment.BROADCAST_EVENTS, which
 * onPause lowers again. Tapping the energy icon asks for confirmation, posts a reset to the
 * server, saves the returned sync time and then sends a reset command over the active link.
 */
package com.lorriro.ui.plug.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;
import com.lorriro.ui.plug.utils.SmartPlugUtils;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.util.Util;
import com.lorriro.view.RoundedBarChartRenderer;
import com.lorriro.view.TextView;
import com.lorriro.view.XaxisRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class PlugEnergyMonitoringActivity extends BaseActivity implements MQTTHelper.MQTTListener {
    /**
     * Day labels for the x axis, rebuilt from numDays by getXValues on every chart refresh.
     */
    private ArrayList<String> mXValues = new ArrayList<>();
    private BarChart barChart;
    /**
     * One bar per day at x index 0 to numDays-1, each value being the raw reading divided by 100.
     */
    private ArrayList<BarEntry> mYValues = new ArrayList<>();
    private ArrayList<BarEntry> mBarACYValues = new ArrayList<>();
    private TextView tvPower;
    private TextView tvVoltage;
    private TextView tvToday;
    private TextView tvMonthly;
    /**
     * Count of values in the last valid VG251 list; it sets how many x labels are made, so 0 gives
     * none.
     */
    private int numDays;
    private TextView tvNoData;
    /**
     * Counts consecutive "shutdown" or "online" MQTT messages; any other message sets it back to
     * 0.
     */
    private int shutdownCount = 0;
    /**
     * Taken from vG197 in handleData and shown in the reset popup when the plug has no last energy
     * sync time.
     */
    private String installationDate=null;
    public final static String INTENT_EXTRA_SERIAL_NUMBER = "serial_number";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_energy_monitoring);
        // initViews must run before initBarChart, which configures the barChart field that
        // initViews assigns.
        initHelpers();
        initActions();
        initViews();
        setUpToolbar();
        initListeners();
        initBarChart();
        String serialNumber = getIntent().getStringExtra(INTENT_EXTRA_SERIAL_NUMBER);
        // Without a non-empty serial number extra, initPlug is skipped.
        if (!TextUtils.isEmpty(serialNumber))
            initPlug(serialNumber);
    }

    @Override
    protected void onPause() {
        // The receivers are registered in onResume only in Bluetooth mode, so unregistering is
        // gated by the same mode check.
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (mRefreshUiReceiver != null) {
                unregisterReceiver(mRefreshUiReceiver);
            }
            if (mBleDisconnectedReceiver != null) {
                unregisterReceiver(mBleDisconnectedReceiver);
            }
            if (mDeviceNotFoundReceiver != null) {
                unregisterReceiver(mDeviceNotFoundReceiver);
            }
        }
        SmartPlugHomeFragment.BROADCAST_EVENTS = false;
        super.onPause();
    }

    private void initListeners() {
        findViewById(R.id.ivEnergy).setOnClickListener(view -> {
            if (mPlug != null) {
                String netEnergyTime;
                // A missing sync time, whether null or the literal text "null", falls back to the
                // converted installation date, or to an empty string when that date is empty too.
                if(mPlug.getLastSyncEnergyTime()==null||mPlug.getLastSyncEnergyTime().equals("null"))
                    netEnergyTime=!TextUtils.isEmpty(installationDate)? DateConversion.getConvertedDate(installationDate.trim(), DateConversion.FORMAT_INSTALLATION_DATE, DateConversion.FORMAT_HOLIDAY_NEW):"";
                else
                    netEnergyTime = DateConversion.getConvertedDate(mPlug.getLastSyncEnergyTime(), DateConversion.FORMAT_TRENDS_STABILIZER, DateConversion.FORMAT_HOLIDAY_NEW);
                showResetPopup(netEnergyTime);
            }
        });
    }

    private void showResetPopup(String netEnergyTime) {
        // Yes dismisses the dialog and starts the server reset; cancel only dismisses it.
        mAlertHelper.showAlert("", getString(R.string.you_have_last) + " " + netEnergyTime + getString(R.string.do_you_want_reset), getString(R.string.yes), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitToServer();
            }
        }, (di, i) -> {
            di.dismiss();
        }, false);
    }

    /**
     * Sends the user id with access and device token headers; on success the server's sync time is
     * saved on the plug before the device itself is told to reset.
     */
    private void submitToServer() {
        getProgressHUD();
        String userId = mUserPreferenceActions.getKeyValue("user_id");
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure returns before any request is sent.
            return;
        }
        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        // The device token header comes from the stored product that has the plug's serial number.
        Product product = mProductActions.getProductBySerialNumber(mPlug.getSerialNumber());
        headers.put("Access-Token",mUserPreferenceActions.getKeyValue("access_token"));
        headers.put("Device-Token",product.getDeviceToken());
        mRequestHelper.simpleJsonRequest(Request.Method.POST,"https://backend.example/mobileapps/api/index.php?energyReset", headers, object, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    hideProgressHead();
                    // getString throws when the key is absent; the catch below wraps that in a
                    // VolleyError so it takes the same path as network errors.
                    String lastSyncTime=response.getString("last_energy_sync_time");


                    mPlug.setLastSyncEnergyTime(lastSyncTime);
                    mPlugActions.updatePlug(mPlug);

                    // The device reset is only sent after the server answered and the local plug
                    // record was updated.
                    passToKpi();

                } catch (Exception e) {
                    e.printStackTrace();
                    handleVolleyError(new VolleyError(e));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressHead();
                handleVolleyError(error);
            }


        });
    }

    /**
     * In WiFi mode the command is encrypted and published over MQTT; in Bluetooth mode it is
     * broadcast as SEND_SET_COMMAND with id 4004; in any other mode nothing is sent.
     */
    private void passToKpi() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            sendCommandThroughMQTT("VG045:0");
        }
        else if (PumpPref.getInstance(this).isPumpInBleMode()) {
            Intent resetKwh = new Intent("SEND_SET_COMMAND");
            resetKwh.putExtra("SET_COMMAND_ID", 4004);
            resetKwh.putExtra("SET_COMMAND",  "VG045:0");
            sendBroadcast(resetKwh);

        }
    }


    void initViews() {
        barChart = findViewById(R.id.barChart);
        tvPower = findViewById(R.id.tvPower);
        tvVoltage = findViewById(R.id.tvVoltage);
        tvToday = findViewById(R.id.tvToday);
        tvMonthly = findViewById(R.id.tvMonthly);
        tvNoData = findViewById(R.id.tvNoData);
    }

    private void setUpToolbar() {
        findViewById(R.id.clBack).setOnClickListener((View v) -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            // These three registrations are undone in onPause under the same Bluetooth-mode check.
            registerReceiver(mRefreshUiReceiver, new IntentFilter("BROADCAST_REFRESH_UI"));
            registerReceiver(mBleDisconnectedReceiver, new IntentFilter("BROADCAST_BLE_DISCONNECTED"));
            registerReceiver(mDeviceNotFoundReceiver, new IntentFilter("BROADCAST_DEVICE_NOT_FOUND"));
            handleData();
        } else if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            // With no shared MQTT helper, the connection alert is shown instead of any data.
            if (SmartPlugHomeFragment.mqttHelper == null){
                shutDownAlert();
            }
            else{
                SmartPlugHomeFragment.mqttHelper.setMQTTCallback(this);
                handleData();

            }
        }
        // Set on every resume; onPause sets it back to false.
        SmartPlugHomeFragment.BROADCAST_EVENTS = true;
    }


    /**
     * One-time chart setup. The left axis starts at 0 with 8 labels, the right axis, legend and
     * description are off, and scaling is disabled so the chart stays fitted.
     */
    void initBarChart() {
        mBarACYValues = new ArrayList<>();
        mXValues = new ArrayList<>();
        mYValues = new ArrayList<>();
        Typeface customTypeface = Typeface.createFromAsset(
                getAssets(), getString(R.string.fontName_regular));

        // Bars are drawn by the rounded renderer with a 20 radius in place of the default
        // renderer.
        RoundedBarChartRenderer roundedBarChartRenderer = new RoundedBarChartRenderer(barChart, barChart.getAnimator(), barChart
                .getViewPortHandler());
        roundedBarChartRenderer.setmRadius(20f);
        // The empty no-data text hides the chart's own message, and tvNoData is shown in its place
        // by refreshBarChart.
        barChart.setNoDataText("");
        barChart.setRenderer(roundedBarChartRenderer);
        barChart.setDrawValueAboveBar(true);
        barChart.resetViewPortOffsets();
        YAxis leftAxis = barChart.getAxisLeft();
        XAxis xAxis = barChart.getXAxis();
        xAxis.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_text_grey_0));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTypeface(customTypeface);
        xAxis.setTextSize(8f);
        xAxis.enableAxisLineDashedLine(10f, 18f, 0);
        barChart.getAxisLeft().setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_text_grey_0));
        barChart.getLegend().setEnabled(false);
        barChart.getDescription().setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 18f, 0);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(8);
        leftAxis.setTypeface(customTypeface);
        barChart.getAxisRight().setEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setFitBars(true);
        barChart.fitScreen();
    }


    private void refreshBarChart() {
        // A new x-axis renderer is built each refresh because the labels depend on numDays, which
        // handleData sets before calling here.
        barChart.setXAxisRenderer(new XaxisRenderer(barChart.getViewPortHandler(), barChart.getXAxis(), barChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(getXValues())));
        List<IBarDataSet> iBarDataSets = new ArrayList<>();
        iBarDataSets.add(new BarDataSet(mYValues, ""));

        // Both gradient colours are the same resource, so every bar is painted in one colour.
        SweepGradient sweepGradient = new SweepGradient(350, 120, ContextCompat.getColor(getApplicationContext(), R.color.chart_gradient_one), ContextCompat.getColor(getApplicationContext(), R.color.chart_gradient_one));

        barChart.getRenderer().getPaintRender().setShader(sweepGradient);
        BarData barData = new BarData(iBarDataSets);
        barData.setBarWidth(0.3f);

        barData.setValueTextSize(12f);
        barData.setValueTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_text_grey_0));

        barData.setDrawValues(true);
        // Value labels show two decimals, for example 1.234 becomes "1.23".
        barData.setValueFormatter((float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) -> String.format("%.2f", value));
        barChart.setData(barData);
        barChart.notifyDataSetChanged();
        barChart.invalidate();
        // The no-data text appears exactly when there are no bar entries.
        tvNoData.setVisibility(mYValues.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps in fresh series lists and empties any data the chart still holds before the next fill.
     */
    public void clearLineChart() {
        mYValues = new ArrayList<>();
        mBarACYValues = new ArrayList<>();
        mXValues = new ArrayList<>();
        if (barChart.getData() != null) {
            BarData barData = barChart.getData();
            barData.clearValues();
        }
        barChart.clear();
    }

    /**
     * Builds labels ending with today. For example, numDays 3 on 10 March moves the calendar back
     * to 7 March, then each step adds a day, giving 8-Mar, 9-Mar, 10-Mar. Month names follow the
     * default locale.
     */
    private ArrayList<String> getXValues() {
        SimpleDateFormat formatter = new SimpleDateFormat("d-MMM");
        mXValues=new ArrayList<>();
        java.util.Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -numDays);
        for (int i = 0; i < numDays; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            String date = formatter.format(calendar.getTime());
            mXValues.add(date);
        }
        return mXValues;
    }


    /**
     * Every view is first reset to "-" and numDays to 0, so a reading that fails validation stays
     * "-" and a toast names the field instead.
     */
    void handleData() {
        VG029 pumpRecord = BaseFragment.subscriberResponse.getVG029();
        tvPower.setText("-");
        tvVoltage.setText("-");
        tvToday.setText("-");
        tvMonthly.setText("-");
        numDays=0;
        clearLineChart();
        if (pumpRecord != null) {
            if(SmartPlugUtils.isValidVG191(pumpRecord.getVg191())) {
                // "%.0f" rounds to a whole number, for example "230.6" is shown as "231".
                tvPower.setText((String.format("%.0f", Float.parseFloat(pumpRecord.getVg191())) + " w"));
            }
            else
                SmartPlugUtils.showInvalidToast("VG191",pumpRecord.getVg191());
            if(SmartPlugUtils.isValidVG014(pumpRecord.getVG014())) {
                tvVoltage.setText((String.format("%.0f", Float.parseFloat(pumpRecord.getVG014())) + " v"));
            }
            else
                SmartPlugUtils.showInvalidToast("VG014",pumpRecord.getVG014());
            if(SmartPlugUtils.isValidVG045(pumpRecord.getVg045())) {
                // The raw value is divided by 100, for example "1234" is shown as "12.34 kWh".
                tvToday.setText(String.format("%.2f", (Float.parseFloat(pumpRecord.getVg045()) / 100)) + " kWh");
            }
            else
                SmartPlugUtils.showInvalidToast("VG045",pumpRecord.getVg045());
            // VG251 is a comma-separated list, one value per day. For example, "120,250" gives
            // bars 1.20 and 2.50 at x 0 and 1, and numDays 2.
            String VG251 = pumpRecord.getVG251().trim();
            if (!TextUtils.isEmpty(VG251)) {
                if(SmartPlugUtils.isValidVG251(VG251)) {
                    List<String> yValues = Arrays.asList(VG251.split(","));
                    numDays = yValues.size();
                    for (int i = 0; i < yValues.size(); i++) {
                        mYValues.add(new BarEntry(i, Float.parseFloat(yValues.get(i)) / 100));
                    }
                }
                else
                    SmartPlugUtils.showInvalidToast("VG251",VG251);

            }
            installationDate=pumpRecord.getvG197();
            // The loading spinner is hidden only when a record exists.
            hideLoadingProgress();
        }
        // The chart is refreshed even with no record, which leaves it empty with the no-data text
        // shown.
        refreshBarChart();
    }


    /**
     * The Bluetooth refresh broadcast redraws the screen from the shared response.
     */
    private BroadcastReceiver mRefreshUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            handleData();
        }
    };



    /**
     * On a Bluetooth disconnect, retry broadcasts SCHEDULE_CONNECT and shows a wait spinner, while
     * exit goes through onBackPressed to MainActivity.
     */
    private final BroadcastReceiver mBleDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ble_connection), getString(R.string.retry), getString(R.string.exit), (dialog, which) -> {
                dialog.dismiss();
                Intent scheduleConnect = new Intent("SCHEDULE_CONNECT");
                sendBroadcast(scheduleConnect);
                showLoadingProgress(getString(R.string.info_wait), false);
            }, (dialog, which) -> {
                dialog.dismiss();
                onBackPressed();
            }, false);
        }
    };


    /**
     * Same choice as on disconnect, except that retry shows no wait spinner.
     */
    private final BroadcastReceiver mDeviceNotFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found), getString(R.string.retry), getString(R.string.exit), (dialog, which) -> {
                dialog.dismiss();
                Intent scheduleConnect = new Intent("SCHEDULE_CONNECT");
                sendBroadcast(scheduleConnect);
            }, (dialog, which) -> {
                dialog.dismiss();
                onBackPressed();
            }, false);
        }
    };

    /**
     * Any message other than "shutdown" or "online" is Base64-decoded and decrypted with the plug
     * keys. When the result starts with "{", it replaces the shared subscriberResponse, is
     * serialised back into subscriberData and is redrawn.
     */
    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        if (!message.toString().equals("shutdown") && !message.toString().equals("online")) {
            shutdownCount = 0;
            hideLoadingProgress();
            String decrypted = Crypto.decrypt(PlugConstants.KEY1, PlugConstants.KEY2, Base64.decodeBase64(message.toString().getBytes()));
            // A payload that does not decrypt to JSON is ignored, but shutdownCount has already
            // been reset.
            if (!TextUtils.isEmpty(decrypted) && decrypted.startsWith("{")) {
                Gson gson = new Gson();
                BaseFragment.subscriberResponse = gson.fromJson(decrypted, SubscriberResponse.class);
                BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
                handleData();
            }

        } else {
            shutdownCount++;
            // The alert appears on the ninth consecutive shutdown or online message, after which
            // counting restarts from 0.
            if (shutdownCount > 8) {
                hideLoadingProgress();
                shutDownAlert();
                shutdownCount = 0;
            }


        }

    }

    @Override
    public void onMQTTFailure(Throwable exception, int errorCode) {
        shutDownAlert();
    }


    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void onMQTTReconnecting() {
        // The connecting spinner is shown only when no dialog is already up.
        if (mAlertHelper == null || !mAlertHelper.isDialogShowing())
            showLoadingProgress(getString(R.string.info_connecting), false);
        // The encrypted "start" message is published only when a client exists and no alert dialog
        // is showing.
        if (SmartPlugHomeFragment.mqttHelper != null && !SmartPlugHomeFragment.mqttHelper.isMqttClientNull() && (mAlertHelper == null || mAlertHelper.getAlertDialog() == null || !mAlertHelper.getAlertDialog().isShowing()))
            SmartPlugHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT), "PLG");
    }

    /**
     * OK closes this screen. The settings button opens InternetSettingsActivity with
     * product_config_code "PLG" and finishes this screen.
     */
    private void shutDownAlert() {
        hideLoadingProgress();
        mAlertHelper.showAlert(null, getString(R.string.error_plug_connection), getString(R.string.ok), getString(R.string.wifi_settings), (dialog, which) -> {
            dialog.dismiss();
            supportFinishAfterTransition();
        }, (dialog, which) -> {
            Intent intent = new Intent(this, InternetSettingsActivity.class);
            intent.putExtra("product_config_code", "PLG");
            startActivity(intent);
            finish();
        }, false);
    }


    /**
     * Encrypts the command bytes, Base64-encodes them with DEFAULT flags and publishes them with
     * the same "PLG" argument used elsewhere. It does nothing when the shared helper is null, and
     * it is synchronized on this activity.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (SmartPlugHomeFragment.mqttHelper != null) {
            SmartPlugHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, command.getBytes()), android.util.Base64.DEFAULT), "PLG");
        }
    }

    /**
     * MainActivity is started before the default back handling, so every exit path that calls
     * this, including the alert buttons, lands there.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }
}
