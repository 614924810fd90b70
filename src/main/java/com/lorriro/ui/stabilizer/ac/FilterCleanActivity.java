/*
 * Shows and resets a filter-cleaning reminder for the selected stabilizer over MQTT. On create it
 * makes sure an OAuth access token is stored in shared preferences, fetching one by password grant
 * if it is empty. It then fetches two keys into PumpConstants.KEY1/KEY2 and opens an MQTTHelper
 * with an encrypted "start" payload. Incoming messages are Base64-decoded and decrypted with those
 * keys, and a VG029 reply supplies the VG261 packet that drives the progress bar, the reset label
 * and the interval field. Picking an interval or confirming a clean sends a new VG261 command, and
 * publishCmd records the last command so the message callback knows which path to take.
 */
package com.lorriro.ui.stabilizer.ac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.VolleyHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterCleanActivity extends BaseActivity implements View.OnClickListener, MQTTHelper.MQTTListener {

    /**
     * Serial number of the selected product, read from preferences ("NONE" if absent); used in
     * every cloud URL, the MQTT helper and the publish topic.
     */
    private String SN_NO = "";
    private MQTTHelper mqttHelper;

    private final int shutdown = 0x00;
    private Timer timerSubscribe;
    /**
     * Last VG261 packet received; setValueStatus sends nothing while this is null, so no command
     * goes out before the first VG029 reply.
     */
    private String pkt;
    private TextView tvReset;
    private EditText etRemind;
    private ProgressBar progressBar;
    private TextView tvProgressValue;
    /**
     * Last reset date re-formatted as yyMMdd, reused when only the interval is changed so the
     * device keeps its reset date.
     */
    private String initialDateUpdate;
    private String selectedValue;
    private Gson gson;
    /**
     * Last command sent, checked in onMQTTMessageArrived to decide whether an incoming message is
     * the reply to a clean confirmation.
     */
    private String publishCmd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_clean);
        // Helpers must be initialised before getSerialNo and initViews, because both read
        // preferences or views through them.
        initDataBaseHelper();
        initProductActions();
        initSharedPreference();
        getSerialNo();
        initHelpers();
        initViews();
        initToolBar(getString(R.string.ac_filter_clean), true);
        showLoadingProgress(getString(R.string.info_wait), false);
        // Seeds selectedValue from the field's current text so a cancelled picker still leaves a
        // value to send.
        selectedValue = etRemind.getText().toString();
        String access_token = getSharedPreferences().getString("access_token", "");
        // An empty stored token means no login has happened yet, so a token is fetched first;
        // either way the flow continues in getKeyList.
        if (access_token.equals("")) {
            getPumpAccessToken();
        } else {
            getKeyList();
        }
    }

    /**
     * Posts a form-encoded password-grant request; the stored email and password come from
     * preferences and the Basic header from resource strings.
     */
    private void getPumpAccessToken() {
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, "https://www.devicecloud.example/authorizationserver/oauth/token", response -> {
            gson = new Gson();
            AccessToken accessToken = gson.fromJson(response, AccessToken.class);
            // commit() writes synchronously, so getKeyList, which reads the token back from
            // preferences, sees the new value.
            getSharedPreferencesEditor().putString("access_token", accessToken.getAccessToken()).commit();
            getKeyList();
        }, error -> {
            hideLoadingProgress();
            handleError(error);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(PumpConstants.USERNAME, getSharedPreferences().getString("email", ""));
                params.put("password", getSharedPreferences().getString("password", ""));
                params.put(PumpConstants.GRANT_TYPE, "password");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-type", "application/x-www-form-urlencoded");
                // Basic credentials are "username:password" Base64-encoded, preceded by the scheme
                // word from resources.
                headers.put("Authorization", getString(R.string.basic) + " " + Base64.encode(getString(R.string.basic_auth_username) + ":" + getString(R.string.basic_auth_pwd)));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        VolleyHelper.getInstance(this).addToRequestQueue(mStringRequest);
    }

    /**
     * Fetches the two encryption keys for this serial number; on success the MQTT connection is
     * opened, on failure an alert closes the screen.
     */
    private void getKeyList() {
        mRequestHelper.simpleStringRequest(Request.Method.GET,
                "https://devicecloud.example:8443/resourceserver/DeviceCloud/webapi/generatekey/" + SN_NO + "?email=" + Uri.encode(getSharedPreferences().getString("email", "")) + "&access_token=" + getSharedPreferences().getString("access_token", ""), new RequestHelper.SimpleListener() {
                    @Override
                    public void onResponse(String jsonObject) {
                        // Strips braces and quotes, then splits on commas; a body like {"a","b"}
                        // becomes a,b and yields KEY1 "a", KEY2 "b", so the body must hold at
                        // least two values.
                        String keys = jsonObject.replace("{", "");
                        keys = keys.replace("}", "");
                        keys = keys.trim().replace("\"", "");
                        keys = keys.replace("\"", "");
                        String[] key = keys.split(",");
                        // The keys are kept in static fields shared with every Crypto call in this
                        // class, so they must be set before any publish or decrypt.
                        PumpConstants.KEY1 = key[0];
                        PumpConstants.KEY2 = key[1];
                        onUserSelectInternetMode();
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hideLoadingProgress();
                        handleError(volleyError);
                    }
                });
    }

    /**
     * Marks the pending command as "start" so arriving messages take the decrypt path, then
     * connects with the encrypted start payload; the product for SN_NO must exist locally.
     */
    public void onUserSelectInternetMode() {
        publishCmd = "start";
        showLoadingProgress(getString(R.string.info_wait), false);
        Product product = mProductActions.getProductBySerialNumber(SN_NO);
        mqttHelper = new MQTTHelper(this, SN_NO, product.getDeviceCode(), "STBR", android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT));
        mqttHelper.setMQTTCallback(this);
    }

    private void initViews() {
        tvReset = findViewById(R.id.tvReset);

        etRemind = findViewById(R.id.etRemind);
        progressBar = findViewById(R.id.progressBar);
        tvProgressValue = findViewById(R.id.tvProgressValue);
        TextView tvYes = findViewById(R.id.tvYes);

        etRemind.setOnClickListener(this);
        tvYes.setOnClickListener(this);

    }

    /**
     * Opens a picker of six interval labels; these strings must match the cases in setValueStatus
     * exactly or no interval code is sent.
     */
    private void loadSpinnerData() {

        String[] data = new String[]{"15 days", "1 month", "2 months", "3 months", "6 months", "1 year"};

        View view = getLayoutInflater().inflate(R.layout.dialog_reset, null);
        RecyclerView rvList = view.findViewById(R.id.rvList);
        TextView tvHeading = view.findViewById(R.id.tvHeading);
        tvHeading.setText(getString(R.string.remind));
        rvList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter callback updates selectedValue as soon as an item is tapped, before OK is
        // pressed.
        ValuePickerAdapter valuePickerAdapter = new ValuePickerAdapter(data, value -> selectedValue = value, "", this);
        rvList.setAdapter(valuePickerAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> dialog.dismiss());
        // OK re-sends the packet with the stored reset date, so only the interval changes on the
        // device.
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            showLoadingProgress(getString(R.string.info_wait), false);
            generateCurrentDate();
            etRemind.setText(selectedValue);
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton only returns the buttons after show(), so the recolouring has to come after
        // it.
        Button btnYes = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnYes.setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
        Button btnNo = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnNo.setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
    }

    private void getSerialNo() {

        SN_NO = getSharedPreferences().getString("selectedProductSN", "NONE");


    }

    /**
     * Publishes an encrypted command through the cloud REST endpoint instead of the MQTT
     * connection, with retain off and QoS 0, then passes the same command to handleCommands on
     * success.
     */
    private void publish(String string) {
        JSONObject jsonObject = new JSONObject();
        try {
            Product product = mProductActions.getProductBySerialNumber(getSharedPreferences().getString("selectedProductSN", ""));
            // Topic is apps/stabilizer/<device code>/<serial>, built from the product looked up by
            // the stored serial.
            String topic = "apps/stabilizer/" + product.getDeviceCode() + "/" + SN_NO;
            jsonObject.put(PumpConstants.TOPIC, topic);
            jsonObject.put("message", android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, string.getBytes()), android.util.Base64.DEFAULT));
            jsonObject.put(PumpConstants.RETAINED, false);
            jsonObject.put(PumpConstants.QOS, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        String requestString = "https://devicecloud.example:8443/resourceserver/DeviceCloud/webapi/smarthome/mqtt/publish?email=" + Uri.encode(getSharedPreferences().getString("email", "")) + "&access_token=" + getSharedPreferences().getString("access_token", "");
        mRequestHelper.simpleJsonRequest(Request.Method.POST, requestString, headers, jsonObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                handleCommands(string);
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoadingProgress();
                handleError(volleyError);
            }
        });

    }

    /**
     * Only "VG255:0" leads to a follow-up; any other command string is ignored here.
     */
    private void handleCommands(String string) {
        switch (string) {
            case "VG255:0" -> generate261();
        }

    }

    /**
     * Resends the current interval with today's date, which is how a confirmed clean resets the
     * reminder.
     */
    private void generate261() {
        // Locale.US keeps the digits ASCII so the yyMMdd date parses the same way on the device
        // and in diffDates.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.US);
        long millis = Calendar.getInstance().getTimeInMillis();
        String currentTime = formatter.format(millis);
        String value = etRemind.getText().toString();
        selectedValue = etRemind.getText().toString();
        setValueStatus(value, currentTime);
    }

    private void generateCurrentDate() {
        String currentTime = initialDateUpdate;

        setValueStatus(selectedValue, currentTime);
    }

    /**
     * Builds "VG261:" + 4-digit interval code + 6-digit yyMMdd date + "1"; for example "3 months"
     * gives VG261:0003, then the date, then 1. That is 11 characters after the prefix, the layout
     * handle029 reads back.
     */
    private void setValueStatus(String value, String currentTime) {

        String cmd;
        String remind = "";

        if (pkt != null) {

            // A value not in the list leaves remind empty, so the packet is sent without an
            // interval code.
            switch (value) {
                case "15 days" -> remind = "1015";
                case "1 month" -> remind = "0001";
                case "2 months" -> remind = "0002";
                case "3 months" -> remind = "0003";
                case "6 months" -> remind = "0006";
                case "1 year" -> remind = "0012";
            }

            cmd = "VG261:" + remind + currentTime + "1";
            publishCmd = cmd;
            sendCommandThroughMQTT(cmd);

        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the command and detaching the callback stops late MQTT messages from driving a
        // destroyed screen.
        publishCmd = "";
        if (mqttHelper != null) {
            mqttHelper.setMQTTCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Extracts the "VG029" object, maps it to VG029 and takes its vG261 string: characters 0–3
     * hold the interval code, 4–9 the reset date, 10 the on/off flag.
     */
    private void handle029(String vg029) {
        Gson gson = new Gson();

        JsonObject jsonObjectVG029 = JsonParser.parseString(vg029).getAsJsonObject().getAsJsonObject("VG029");
        String data = gson.fromJson(jsonObjectVG029, VG029.class).getvG261();
        // A one-character or empty packet is skipped, but charAt(10) below still needs at least 11
        // characters.
        if (data.length() > 1) {
            setCurrentPkt(data);
            updateValues(data);
            updateSpinner(data);
            // Progress is only recomputed when the flag is 1; otherwise the bar keeps its previous
            // value.
            boolean filterOnOff = (Integer.parseInt("" + data.charAt(10)) == 1);
            if (filterOnOff) {
                updateFilterCleaningDays(data);
            }

        }

    }

    private void setCurrentPkt(String pkt) {
        this.pkt = pkt;

    }

    /**
     * Maps the interval code to an index, then to nominal days (months count as 30, a year as
     * 360), and shows elapsed days as a percentage capped at 100.
     */
    private void updateFilterCleaningDays(String data) {
        try {

            int percentage = 0;

            int diffDays = diffDates(data);
            int days = -1;
            String value = data.substring(0, 4);
            switch (value) {
                case "0001" -> days = 1;//1month
                case "0002" -> days = 2;//2month
                case "0003" -> days = 3;//3month
                case "0006" -> days = 4;//6month
                case "0012" -> days = 5; //12month
                case "1015" -> days = 0;//15day
            }

            float totalDays = 0;

            switch (days) {
                case 0 -> totalDays = 15;
                case 1 -> totalDays = 30;
                case 2 -> totalDays = 60;
                case 3 -> totalDays = 90;
                case 4 -> totalDays = 180;
                case 5 -> totalDays = 360;
            }

            // Example: code "0003" gives 90 days; 45 days since reset gives 45 * 100 / 90 = 50.0,
            // shown as "50 %". A negative elapsed count shows "0 %".
            if (totalDays >= 0 && diffDays >= 0) {
                double percentVal = diffDays * 100 / totalDays;
                if (percentVal > 100) {
                    percentage = 100;
                } else {
                    percentage = Math.round((float) percentVal);
                }
                progressBar.setProgress(percentage);
                tvProgressValue.setText(percentage + " %");
            } else {
                tvProgressValue.setText("0 %");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses characters 4–9 as yyMMdd and returns whole days from that midnight to now, truncated;
     * a parse failure returns 0, and a future date gives a negative count.
     */
    private int diffDates(String data) {
        if (data.length() > 1) {
            String date = data.substring(4, 10);
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
            Date reset;
            try {
                reset = formatter.parse(date);
                long diff = Calendar.getInstance().getTime().getTime() - reset.getTime();
                return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            } catch (ParseException e) {
                e.printStackTrace();
            }


        }
        return 0;
    }

    /**
     * Reverse of the setValueStatus mapping, so the field shows the same label the picker uses; an
     * unknown code leaves the text unchanged.
     */
    private void updateSpinner(String data) {


        if (data.length() > 1) {
            int spinnerVal = -1;
            String value = data.substring(0, 4);
            switch (value) {
                case "0001" -> spinnerVal = 0;//1month
                case "0002" -> spinnerVal = 1;//2month
                case "0003" -> spinnerVal = 2;//3month
                case "0006" -> spinnerVal = 3;//6month
                case "0012" -> spinnerVal = 4; //12month
                case "1015" -> spinnerVal = 5;//15day
            }

            switch (spinnerVal) {
                case 0 -> etRemind.setText("1 month");
                case 1 -> etRemind.setText("2 months");
                case 2 -> etRemind.setText("3 months");
                case 3 -> etRemind.setText("6 months");
                case 4 -> etRemind.setText("1 year");
                case 5 -> etRemind.setText("15 days");
            }
        }

    }

    /**
     * Stores the reset date as yyMMdd for later resends and shows it as dd MMM yyyy in the reset
     * label.
     */
    private void updateValues(String data) {


        if (data.length() > 1) {
            try {
                String date = data.substring(4, 10);
                SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.US);
                Date reset = formatter.parse(date);
                initialDateUpdate = formatter.format(reset);
                formatter = new SimpleDateFormat("dd MMM yyyy");
                tvReset.setText(getString(R.string.last_reset_on) + " " + formatter.format(reset));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.etRemind) {
            loadSpinnerData();
        } else if (id == R.id.tvYes) {
            mAlertHelper.showAlert("", getString(R.string.cleaned_air), getString(R.string.yes), getString(R.string.no), (dialog, which) -> {
                showLoadingProgress(getString(R.string.info_wait), false);
                publishCmd = "VG255:0";
                sendCommandThroughMQTT("VG255:0");
            }, (dialogInterface, i) -> dialogInterface.dismiss(), false);
        }
    }

    /**
     * OK just closes the screen; the second button opens InternetSettingsActivity for the
     * stabilizer configuration, then closes this screen.
     */
    private void showErrorInitially() {
        mAlertHelper.showAlert(null, getString(R.string.error_stabilizer_connection), getString(R.string.ok), getString(R.string.wifi_settings), (dialog, which) -> {
            dialog.dismiss();
            supportFinishAfterTransition();

        }, (dialog, which) -> {
            Intent intent = new Intent(this, InternetSettingsActivity.class);
            intent.putExtra("product_config_code", "STABILIZER");
            startActivity(intent);
            supportFinishAfterTransition();
        }, false);
    }

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        // While VG255:0 is pending, any message, without decrypting it, triggers generate261.
        // publishCmd changes only if setValueStatus actually sends a VG261 command, which needs
        // pkt.
        if (publishCmd.equals("VG255:0")) {
            generate261();
        } else {
            // The shutdown check runs on the raw, still-encrypted text before any decryption is
            // attempted.
            if (message.toString().contains("shutdown")) {
                hideLoadingProgress();
                showErrorInitially();
            } else {
                // Payloads are Base64 text of the encrypted bytes; only decrypted replies that
                // contain VG029 are handled, and others leave the loading spinner up.
                String decryptedData = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));

                if (decryptedData.contains("VG029")) {
                    hideLoadingProgress();
                    handle029(decryptedData);
                }
            }

        }
    }

    @Override
    public void onMQTTFailure(Throwable throwable, int errorType) {
        // Errors are reported only when preferences say Wi-Fi mode; otherwise the spinner is
        // hidden with no dialog. Type 2 shows a connection error, 4 a stabilizer error with a
        // settings button, and any other type a server error.
        if (!isFinishing()) {
            hideLoadingProgress();
            if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                if (errorType == 2) {
                    showErrorAndExitToHome(false, getString(R.string.error_connection));
                } else if (errorType == 4) {
                    showErrorAndExitToHome(true, getString(R.string.error_stabilizer_connection));
                } else {
                    showErrorAndExitToHome(false, getString(R.string.error_server_connection));
                }

            }
        }
    }

    /**
     * Both variants close the screen on OK; only the settings variant offers the Wi-Fi settings
     * route.
     */
    private void showErrorAndExitToHome(boolean showSettings, String msg) {
        if (showSettings) {
            mAlertHelper.showAlert(null, msg, getString(R.string.ok), getString(R.string.wifi_settings), (dialog, which) -> {
                dialog.dismiss();
                supportFinishAfterTransition();

            }, (dialog, which) -> {
                Intent intent = new Intent(this, InternetSettingsActivity.class);
                intent.putExtra("product_config_code", "STABILIZER");
                startActivity(intent);
                supportFinishAfterTransition();
            }, false);

        } else {
            mAlertHelper.showAlert(msg, getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                supportFinishAfterTransition();
            }, false);
        }
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
    }

    @Override
    public void onMQTTReconnecting() {
        // The connecting spinner is left up until a VG029 reply or a failure hides it.
        if (!isFinishing()) {
            showLoadingProgress(getString(R.string.info_connecting), false);
        }
    }

    @Override
    public void onBackPressed() {
        // Same cleanup as onDestroy, done before the back navigation finishes the screen.
        publishCmd = "";
        if (mqttHelper != null) {
            mqttHelper.setMQTTCallback(null);
        }
        super.onBackPressed();
    }

    /**
     * Encrypts with the shared keys and publishes on STBR; does nothing while finishing or before
     * the helper exists, that is before the keys have arrived.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (!isFinishing()) {
            if (mqttHelper != null) {
                mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, command.getBytes()), android.util.Base64.DEFAULT), "STBR");
            }

        }
    }

    private void handleError(final VolleyError volleyError) {
        // NoConnectionError is a subclass of Volley's NetworkError, so it is tested first; every
        // branch closes the screen when OK is pressed.
        if (volleyError instanceof NoConnectionError) {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> supportFinishAfterTransition(), false);
        } else if (volleyError instanceof TimeoutError) {
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, which) -> supportFinishAfterTransition(), false);
        } else if (volleyError instanceof ServerError) {
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, which) -> supportFinishAfterTransition(), false);
        } else if (volleyError instanceof NetworkError) {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> supportFinishAfterTransition(), false);
        } else {
            mAlertHelper.showAlert(getString(R.string.something_went_wrong), getString(R.string.ok), (dialog, which) -> supportFinishAfterTransition(), false);
        }
    }

}
