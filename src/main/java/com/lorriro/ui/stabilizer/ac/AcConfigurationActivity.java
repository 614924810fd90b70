/*
 * Guides the user through choosing an air-conditioner remote profile for the selected stabilizer
 * and downloading it to the device over MQTT. On start it loads the manufacturer list. It then
 * gets an access token, either cached in preferences or fetched with an OAuth password grant, and
 * uses it to fetch a key pair that it stores in PumpConstants. With those keys it opens an
 * MQTTHelper on the "STBR" channel. Every command is encrypted with KEY1/KEY2, Base64-encoded and
 * published. Replies go to onMQTTMessageArrived, which reads the publishingCommand field to decide
 * how to handle them. A 30-second CountDownTimer watches each profile download and offers a retry
 * when no final progress value arrives.
 */
package com.lorriro.ui.stabilizer.ac;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.ac.ACManufacture;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.adapter.ManufacturerPickerAdapter;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.EditText;
import com.lorriro.view.TextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;

public class AcConfigurationActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, MQTTHelper.MQTTListener {

    /**
     * Serial number of the selected product, read from the "selectedProductSN" preference with
     * "NONE" as fallback; it goes into the key-list URL and the MQTTHelper.
     */
    private String SN_NO = "";
    //Views
    private EditText etManufacturer;
    private TextView tvCount, tvLongPress, tvPress, tvAnd, tvRespond, tvAndOff, tvPressOff, tvRemoteNotAvailable, tvCustom, tvSendAcDetails;
    private TextView vPickerTitle;
    private ImageView ivArrowLeft, ivArrowRight, ivLargeOn, ivOff, ivOn, ivOffSmall;
    private TextView tvOn;
    private RecyclerView rvList;
    private LinearLayout llModel;
    private AlertDialog alertDialogManufacturer;
    private Timer timerPublish, timerSubscribe;
    //Lists
    private final List<ACManufacture> listManufacture = new ArrayList<>();
    /**
     * Manufacturer chosen in the picker; the adapter callback sets it as the user taps a row, and
     * it stays null until then.
     */
    private ACManufacture selectedValue = null;
    /**
     * Device code of the selected product, passed to the MQTTHelper when it is created.
     */
    private String modelCode;
    private CountDownTimer downloadTimer = null;
    private Gson gson;
    private JsonParser parser;
    /**
     * Set true when a manufacturer is confirmed or a retry starts; the timer's onFinish only shows
     * the retry alert while it is still true, and cancelDownloadTimer clears it.
     */
    private boolean isDownloadStarted = false;
    private JsonObject rootObj;
    /**
     * One-based position of the model within the selected manufacturer, shown as "x/N"; -1 before
     * any pick, reset to 1 on each pick, then stepped by the arrow buttons.
     */
    private int selectedModelID = -1;
    private String acManuName;
    /**
     * Static, so a single helper is shared; it is created in onUserSelectInternetMode and
     * destroyed in onDestroy.
     */
    public static MQTTHelper mqttHelper;
    /**
     * Manufacturer id parsed from the firmware path in a VG029 reply; -1 when it is missing or not
     * numeric.
     */
    private int acManufactureId = -1;
    private final int shutdown = 0, retry = 0;
    private final Handler handler = new Handler();
    private final String firstTs = "", realTs = "";
    /**
     * Tag for the command whose reply is awaited: "ON", "OFF", "SECOND", "VG991:cust" or "".
     * onMQTTMessageArrived checks it before looking at the payload, so it must be set before the
     * matching publish.
     */
    private String publishingCommand = "";
    private String[] manNames = new String[100];
    /**
     * Ensures the "file downloaded" toast, and the callback detach that goes with it, happen once
     * per opening of the picker; onClick resets it when the picker opens.
     */
    private boolean fileDownloaded = false;

    /**
     * The serial number and model code are read before any request, because the key URL and the
     * MQTTHelper need them. The views are bound and hidden before the network chain starts. The
     * chain begins with the manufacturer list; each of its steps then starts the next: list,
     * token, keys, MQTT.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_configuration);
        initSharedPreference();
        getSerialNo();
        initViews();
        initHelpers();
        initProductActions();
        initModel();
        initToolBar(getString(R.string.ac_remote_config), true);
        if (!isFinishing()) {
            getManufacturersList();
        }
    }

    /**
     * Looks up the product by the same preference as getSerialNo, but with "" as fallback; its
     * device code becomes modelCode.
     */
    private void initModel() {
        String productSN = getSharedPreferences().getString("selectedProductSN", "");
        modelCode = mProductActions.getProductBySerialNumber(productSN).getDeviceCode();
    }

    /**
     * Shows a wait indicator and starts the chain when a network is present; offline, it shows an
     * alert whose OK closes the screen.
     */
    private void getManufacturersList() {
        if (Util.isNetworkConnected(this)) {
            showLoadingProgress(getString(R.string.info_wait), false);
            getManufactureList();
        } else {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, i) -> {
                supportFinishAfterTransition();
            }, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //Get selected product serial number
    private void getSerialNo() {
        SN_NO = getSharedPreferences().getString("selectedProductSN", "NONE");
    }

    /**
     * After binding, the selection controls start hidden and the model row starts disabled at half
     * opacity; they become usable once a profile download completes.
     */
    private void initViews() {
        etManufacturer = findViewById(R.id.etSelectManu);
        tvCount = findViewById(R.id.tvCount);
        ivArrowLeft = findViewById(R.id.ivArrowLeft);
        ivArrowRight = findViewById(R.id.ivArrowRight);
        ivLargeOn = findViewById(R.id.ivOnLarge);
        tvOn = findViewById(R.id.tvOn);
        tvLongPress = findViewById(R.id.tvLongPress);
        ivOn = findViewById(R.id.ivOn);
        ivOff = findViewById(R.id.ivOffLarge);
        tvAnd = findViewById(R.id.tvAnd);
        tvRespond = findViewById(R.id.tvRespond);
        llModel = findViewById(R.id.llModel);
        tvPress = findViewById(R.id.tvPress);
        tvPressOff = findViewById(R.id.tvPressOff);
        ivOffSmall = findViewById(R.id.ivOff);
        tvAndOff = findViewById(R.id.tvAndOff);
        tvCustom = findViewById(R.id.tvCustom);
        tvRemoteNotAvailable = findViewById(R.id.tvRemoteNotAvailable);
        tvSendAcDetails = findViewById(R.id.tvSendAcDetails);
        hideControls();
        initClicks();
        workingModel(false, (float) 0.5);
        setOnOff();
    }

    /**
     * Enables or disables the "remote not available" action together with its opacity; callers
     * pass 1f to show it as active.
     */
    private void handleRemoteNotAvailable(boolean enable, float alpha) {
        tvRemoteNotAvailable.setEnabled(enable);
        tvRemoteNotAvailable.setClickable(enable);
        tvRemoteNotAvailable.setAlpha(alpha);
    }

    /**
     * Makes the large label follow whichever large icon is visible; if neither is visible, the
     * text stays unchanged.
     */
    private void setOnOff() {
        if (ivLargeOn.getVisibility() == View.VISIBLE) {
            tvOn.setText(getString(R.string.caps_on));
        } else if (ivOff.getVisibility() == View.VISIBLE) {
            tvOn.setText(getString(R.string.caps_off));
        }
    }

    private void initClicks() {
        etManufacturer.setOnClickListener(this);
        ivLargeOn.setOnClickListener(this);
        ivOff.setOnClickListener(this);
        llModel.setOnClickListener(this);
        ivArrowRight.setOnClickListener(this);
        ivArrowLeft.setOnClickListener(this);
        ivLargeOn.setOnLongClickListener(this);
        tvRemoteNotAvailable.setOnClickListener(this);
        tvSendAcDetails.setOnClickListener(this);
    }

    /**
     * Reuses the token cached in preferences and fetches a new one only when that entry is empty;
     * both paths end in getKeyList.
     */
    private void getAccessToken() {
        showLoadingProgress(getString(R.string.info_wait), false);
        if (getSharedPreferences().getString("access_token", "").equals("")) {
            getPumpAccessToken();
        } else {
            getKeyList();
        }
    }

    /**
     * Each Volley error type is mapped to a message, and every branch closes the screen when OK is
     * tapped. In Volley, NoConnectionError is a subclass of NetworkError, so it is tested first;
     * both map to the network message.
     */
    private void handleError(final VolleyError error) {
        if (error instanceof NoConnectionError) {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, i) -> {
                supportFinishAfterTransition();
            }, false);
        } else if (error instanceof TimeoutError) {
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, i) ->
                    supportFinishAfterTransition(), false);
        } else if (error instanceof ServerError) {
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, i) ->
                    supportFinishAfterTransition(), false);
        } else if (error instanceof NetworkError) {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, i) ->
                    supportFinishAfterTransition(), false);
        } else {
            mAlertHelper.showAlert(getString(R.string.something_went_wrong), getString(R.string.ok), (dialog, i) ->
                    supportFinishAfterTransition(), false);
        }
    }

    /**
     * OAuth2 password grant. The form-encoded body carries the stored email and password with
     * grant_type "password", and a Basic header is built from the client credentials in string
     * resources as Base64 of "user:password". A failure hides the progress indicator and goes
     * through handleError.
     */
    private void getPumpAccessToken() {
        StringRequest postReq = new StringRequest(Request.Method.POST, "https://www.cloud.example/authorizationserver/oauth/token", response -> {
            gson = new Gson();
            AccessToken accessToken = gson.fromJson(response, AccessToken.class);
            // commit() writes synchronously, so getKeyList on the next line reads the new token
            // back from preferences.
            getSharedPreferencesEditor().putString("access_token", accessToken.getAccessToken()).commit();
            getKeyList();
        }, error -> {
            hideLoadingProgress();
            handleError(error);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(PumpConstants.USERNAME, Objects.requireNonNull(getSharedPreferences().getString("email", "")));
                params.put("password", Objects.requireNonNull(getSharedPreferences().getString("password", "")));
                params.put(PumpConstants.GRANT_TYPE, "password");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-type", "application/x-www-form-urlencoded");
                String authToken = getString(R.string.basic_auth_username) + ":" + getString(R.string.basic_auth_pwd);
                // Encodes the "user:password" pair for the Basic scheme, using the Base64 helper
                // from the Paho client library.
                String base64EncodedCredentials = Base64.encode(authToken);
                params.put("Authorization", getString(R.string.basic) + " " + base64EncodedCredentials);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        VolleyHelper.getInstance(this).addToRequestQueue(postReq);
    }

    /**
     * Fetches the manufacturer list; only after it has been parsed does the token/key/MQTT chain
     * start, so the picker has data before the device connection exists.
     */
    private void getManufactureList() {
        mRequestHelper.simpleStringRequest(Request.Method.GET, "https://cloud.example:8443/track/SmartProjects/Stabilizer/Remotes/list.tx", new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String response) {
                getList(response);
                getAccessToken();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingProgress();
                handleError(error);
            }
        });
    }

    /**
     * Both the email and the token are Uri-encoded as query values, and the serial number is a
     * path segment.
     */
    private void getKeyList() {
        final String URL_KEY_LIST = "https://cloud.example:8443/resourceserver/NousCloud/webapi/generatekey/" + SN_NO + "?email=" + Uri.encode(getSharedPreferences().getString("email", "")) + "&access_token=" + Uri.encode(getSharedPreferences().getString("access_token", ""));
        mRequestHelper.simpleStringRequest(Request.Method.GET, URL_KEY_LIST, new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String response) {
                // Strips the braces and quotes and splits on commas, so a body like {"abc","xyz"}
                // gives ["abc","xyz"]; the first two parts become the key pair.
                String[] keys = response.replace("{", "").replace("}", "").trim().replace("\"", "").split(",");
                // The keys are static in PumpConstants, and every encrypt and decrypt call in this
                // class reads them from there.
                PumpConstants.KEY1 = keys[0];
                PumpConstants.KEY2 = keys[1];
                onUserSelectInternetMode();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingProgress();
                if (!isFinishing()) {
                    handleError(error);
                }
            }
        });
    }

    /**
     * Opens the MQTT session with an encrypted "start" as its initial payload and registers this
     * activity as the listener, so device replies reach onMQTTMessageArrived.
     */
    public void onUserSelectInternetMode() {
        showLoadingProgress(getString(R.string.info_wait), false);
        mqttHelper = new MQTTHelper(this, SN_NO, modelCode, "STBR", android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT));
        mqttHelper.setMQTTCallback(this);
    }

    /**
     * Parses a JSON object keyed by manufacturer name; each value gets its key as its name and is
     * appended to the field list (the local map shadows the field, hence the this. prefix).
     * Entries are appended, not replaced.
     */
    private void getList(String response) {
        Type listType = new TypeToken<Map<String, ACManufacture>>() {
        }.getType();
        Map<String, ACManufacture> listManufacture = new Gson().fromJson(response, listType);
        for (String name : listManufacture.keySet()) {
            ACManufacture value = listManufacture.get(name);
            value.setName(name);
            this.listManufacture.add(value);
        }
    }

    /**
     * The model row and its "press" prompt are always shown or hidden together.
     */
    private void showModel(int visibility) {
        handleVisibility(llModel, visibility);
        handleVisibility(tvPress, visibility);
    }

    /**
     * Reads the device's current profile from the vG991 field of the VG029 record. A path such as
     * "12/3.tx" gives manufacturer 12 and model 3; the screen then shows "<name>_3", fills the
     * manufacturer field, hides the controls and sends "stop". Paths ending in "all.tx" or
     * containing "cust" skip this branch. Numbers that do not parse leave -1, so nothing is shown.
     */
    private void handle029(String message) {
        int modelPosition = -1;
        if (message.contains("VG029")) {
            gson = new Gson();
            rootObj = JsonParser.parseString(message).getAsJsonObject();
            VG029 record = gson.fromJson(rootObj.getAsJsonObject("VG029"), VG029.class);
            String firmware = record.getvG991();
            if (firmware != null && firmware.contains("/") && firmware.split("/").length == 2 && !firmware.split("/")[1].equalsIgnoreCase("all.tx") && !firmware.contains("cust")) {
                String[] parts = firmware.split("/");
                acManufactureId = -1;
                try {
                    acManufactureId = Integer.parseInt(parts[0]);
                } catch (NumberFormatException ignored) {
                }
                // Splits on a literal dot, so "3.tx" yields "3".
                String[] textBeforeDot = parts[1].split("\\.");
                try {
                    modelPosition = Integer.parseInt(textBeforeDot[0]);
                } catch (NumberFormatException ignored) {
                }
                // The id is checked against the list size, not against the stored ids;
                // getManufactureName returns "" when no id matches.
                if (acManufactureId >= 0 && acManufactureId <= listManufacture.size()) {
                    acManuName = getManufactureName(acManufactureId);
                    if (modelPosition >= 0) {
                        handleVisibility(tvCustom, View.VISIBLE);
                        tvCustom.setText(getString(R.string.current_selected_model) + acManuName + "_" + modelPosition);
                        etManufacturer.setText(acManuName);
                        hideLoadingProgress();
                        hideControls();
                        // Clearing the tag first makes any reply to "stop" go through
                        // checkingUsualCommands rather than the ON/OFF branches.
                        publishingCommand = "";
                        sendCommandThroughMQTT("stop");
                    }
                }
            } else {
                //Check if custom...
                if (firmware != null && firmware.contains("cust")) {
                    // A custom profile is active. The action is relabeled "configure custom
                    // remote", and onClick compares against that label to go straight to key
                    // listing.
                    hideLoadingProgress();
                    tvCustom.setVisibility(View.VISIBLE);
                    tvSendAcDetails.setVisibility(View.GONE);
                    tvCustom.setText(getString(R.string.custom_select));
                    tvRemoteNotAvailable.setText(getString(R.string.config_custom_remote));
                    hideControls();
                    showModel(View.INVISIBLE);
                    handleRemoteNotAvailable(true, 1f);
                } else {
                    hideLoadingProgress();

                }
            }
        }
    }

    /**
     * Linear search by id; returns "" when no manufacturer matches.
     */
    private String getManufactureName(int id) {
        for (int index = 0; index < listManufacture.size(); index++) {
            if (id == listManufacture.get(index).getId()) {
                return listManufacture.get(index).getName();
            }
        }
        return "";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etSelectManu:
                // Lets the next completed full-list download show its toast again.
                fileDownloaded = false;
                pickManufacturer(listManufacture);
                break;
            case R.id.ivArrowLeft:
                workingModel(false, (float) 0.5);
                handleRemoteNotAvailable(true, 1f);
                // Steps down only while above model 1; for example, 3/5 becomes 2/5, and at 1/5
                // nothing changes.
                if (selectedModelID > 0 && selectedModelID != 1) {
                    selectedModelID -= 1;
                    String countText = selectedModelID + "/" + getLargestModelNumber(selectedValue);
                    createSpannable(countText);
                    showControls();
                    setOnOff();
                }
                break;

            case R.id.ivArrowRight:
                workingModel(false, (float) 0.5);
                handleRemoteNotAvailable(true, 1f);
                // Steps up only while below the largest model number; for example, 4/5 becomes
                // 5/5, and at 5/5 nothing changes.
                if (selectedModelID <= getLargestModelNumber(selectedValue) && selectedModelID != getLargestModelNumber(selectedValue)) {
                    selectedModelID += 1;
                    String countText = selectedModelID + "/" + getLargestModelNumber(selectedValue);
                    createSpannable(countText);
                    showControls();
                    setOnOff();
                }
                break;

            case R.id.ivOnLarge:
                // Re-registers the listener, since it may have been detached after a download.
                // switchOnAC tags the command "ON", so the next reply switches the screen to the
                // OFF prompt.
                mqttHelper.setMQTTCallback(this);
                handleRemoteNotAvailable(true, 1f);
                vibrateDevice();
                setOnOff();
                switchOnAC("ON");
                break;

            case R.id.ivOffLarge:
                mqttHelper.setMQTTCallback(this);
                vibrateDevice();
                setOnOff();
                publishingCommand = "OFF";
                // Power-off code: the two-digit model followed by "00", so model 7 gives
                // "VG173:0700". The "OFF" tag makes the next reply restore the ON controls.
                sendCommandThroughMQTT("VG173:" + getSM(selectedModelID) + "00");
                break;

            case R.id.llModel:
                showLoadingProgress(getString(R.string.downloading), false);
                publishingCommand = "SECOND";
                // Requests the single-model file, for example "VG991:12/3.tx" for manufacturer 12,
                // model 3. The "SECOND" tag makes a progress value of 100 show the success dialog
                // instead of the model controls.
                String command = "VG991:" + selectedValue.getId() + "/" + selectedModelID + ".tx";
                sendCommandThroughMQTT(command);
                break;

            case R.id.tvRemoteNotAvailable:
                // The label set in handle029 marks a custom profile that is already configured; in
                // that case, no command is sent before opening key listing.
                if (tvRemoteNotAvailable.getText().toString().equals(getString(R.string.config_custom_remote))) {
                    mqttHelper.setMQTTCallback(null);
                    startActivity(new Intent(this, KeyListingActivity.class));
                    break;
                }
                if (!isFinishing()) {
                    publishingCommand = "VG991:cust";
                    sendCommandThroughMQTT("VG991:cust");
                    // The callback is detached before leaving, so replies to "VG991:cust" no
                    // longer update this screen.
                    mqttHelper.setMQTTCallback(null);
                    startActivity(new Intent(this, KeyListingActivity.class));
                    break;
                }
                // While finishing, falls through to the custom remote screen
            case R.id.tvSendAcDetails:
                // FLAG_ACTIVITY_NO_HISTORY keeps the custom-remote screen out of the back stack
                // once the user leaves it.
                Intent i = new Intent(this, AddCustomRemoteActivity.class);
                i.putExtra("has_custom", false);
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                break;
        }
    }

    /**
     * Colors the part of "x/N" before the slash; for "3/5" that is the span 0..1, the "3". The
     * arrows are then tinted so that gray marks the direction that cannot move: both dark in the
     * middle, the right arrow gray at the last model, the left arrow gray at model 1 of several.
     */
    private void createSpannable(String input) {
        String[] parts = input.split("/");
        int startOfFirstPart = 0;
        int endOfFirstPart = parts[0].length();
        Spannable spannable = new SpannableString(input);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_solar_status_indicator_active)), startOfFirstPart, endOfFirstPart,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCount.setText(spannable);
        if (selectedModelID > 1 && selectedModelID != getLargestModelNumber(selectedValue)) {
            ivArrowRight.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            ivArrowLeft.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        } else if (selectedModelID == getLargestModelNumber(selectedValue)) {
            ivArrowLeft.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            ivArrowRight.setColorFilter(getResources().getColor(R.color.color_gray_text), PorterDuff.Mode.SRC_IN);
        } else if (selectedModelID == 1 && getLargestModelNumber(selectedValue) == 1) {
            ivArrowLeft.setColorFilter(getResources().getColor(R.color.color_gray_text), PorterDuff.Mode.SRC_IN);
            ivArrowRight.setColorFilter(getResources().getColor(R.color.color_gray_text), PorterDuff.Mode.SRC_IN);
        } else if (selectedModelID == 1) {
            ivArrowLeft.setColorFilter(getResources().getColor(R.color.color_gray_text), PorterDuff.Mode.SRC_IN);
            ivArrowRight.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Power-on code: the two-digit model followed by "10", so model 3 gives "VG173:0310". The tag
     * is set only when the model is within range.
     */
    private void switchOnAC(String value) {
        if (selectedModelID <= getLargestModelNumber(selectedValue)) {
            String command = "VG173:" + getSM(selectedModelID) + "10";
            publishingCommand = value;
            sendCommandThroughMQTT(command);
        }
    }

    /**
     * Zero-pads 1 to 9 to two digits ("5" becomes "05"); 12 stays "12"; zero or negative values
     * give "".
     */
    private String getSM(int number) {
        String newNumber = "";
        if (number > 0) {
            newNumber = String.valueOf(number);
            if (newNumber.length() == 1) {
                newNumber = "0" + newNumber;
            }
        }
        return newNumber;
    }

    /**
     * The OK handler acts only when a manufacturer has been tapped. It then marks the download as
     * started, requests the full profile list and starts the 30-second watch timer. The button
     * colors are set after show() because AlertDialog.getButton returns null before the dialog is
     * shown.
     */
    private void pickManufacturer(List<ACManufacture> models) {
        manNames = new String[models.size()];
        for (int index = 0; index < models.size(); index++) {
            manNames[index] = models.get(index).getName();
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_settings_picker, null);
        rvList = view.findViewById(R.id.rvList);
        vPickerTitle = view.findViewById(R.id.tvHeading);
        vPickerTitle.setText(getString(R.string.select_manufacturer));
        rvList.setLayoutManager(new LinearLayoutManager(this));
        ManufacturerPickerAdapter adapter = new ManufacturerPickerAdapter(models, selectedValue -> this.selectedValue = selectedValue,
                "f", this);

        rvList.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            if (selectedValue != null) {
                etManufacturer.setText(selectedValue.getName());
                isDownloadStarted = true;
                onSelectManufacturer();
                if (!etManufacturer.getText().equals(getString(R.string.select_manufacturer))) {
                    startDownloadCountDownTimer();
                }
            }
        });
        alertDialogManufacturer = builder.create();
        alertDialogManufacturer.show();
        alertDialogManufacturer.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
        alertDialogManufacturer.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
    }

    /**
     * Shared by the picker's OK and the timer's Retry. It resets to model 1, shows "1/N", hides
     * every control and OFF prompt, makes the model row invisible and sends the full-list request.
     */
    private void onSelectManufacturer() {
        mqttHelper.setMQTTCallback(this);
        selectedModelID = 1;
        createSpannable(selectedModelID + "/" + getLargestModelNumber(selectedValue));
        hideControls();
        handleVisibility(tvCustom, View.GONE);
        handleVisibility(tvSendAcDetails, View.GONE);
        handleVisibility(ivOff, View.GONE);
        handleVisibility(tvPressOff, View.GONE);
        handleVisibility(ivOffSmall, View.GONE);
        handleVisibility(tvAndOff, View.GONE);
        handleVisibility(llModel, View.INVISIBLE);
        handleVisibility(tvPress, View.INVISIBLE);
        showLoadingProgress(getString(R.string.info_wait), false);
        send991();
    }

    /**
     * Requests "<id>/all.tx" for the selected manufacturer with the tag cleared, so progress
     * replies go through checkingUsualCommands. It is sent again when the device reports a value
     * above 100 or below 0.
     */
    private void send991() {
        String command = "VG991:" + selectedValue.getId() + "/all.tx";
        publishingCommand = "";
        sendCommandThroughMQTT(command);
    }

    /**
     * Encrypts with the shared key pair, Base64-encodes with DEFAULT flags and publishes on
     * "STBR". It does nothing while the activity is finishing or before the helper exists.
     */
    public synchronized void sendCommandThroughMQTT(String message) {
        if (!isFinishing()) {
            if (mqttHelper != null) {
                mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, message.getBytes()), android.util.Base64.DEFAULT),
                        "STBR");
            }
        }
    }

    /**
     * Maximum of the manufacturer's model numbers, or 0 for an empty list; for [1, 4, 2] it
     * returns 4. This is the N in "x/N" and the upper bound for the arrows.
     */
    private int getLargestModelNumber(ACManufacture model) {
        int largestModel = 0;
        for (int index = 0; index < model.getModel().size(); index++) {
            if (model.getModel().get(index) > largestModel) {
                largestModel = model.getModel().get(index);
            }
        }
        return largestModel;
    }

    /**
     * The OFF prompts are made INVISIBLE rather than GONE, so they keep their layout space.
     */
    private void showControls() {
        handleVisibility(tvCount, View.VISIBLE);
        handleVisibility(ivArrowLeft, View.VISIBLE);
        handleVisibility(ivArrowRight, View.VISIBLE);
        handleVisibility(ivLargeOn, View.VISIBLE);
        handleVisibility(tvOn, View.VISIBLE);
        handleVisibility(tvLongPress, View.VISIBLE);
        handleVisibility(ivOn, View.VISIBLE);
        handleVisibility(tvAnd, View.VISIBLE);
        handleVisibility(tvRespond, View.VISIBLE);
        handleVisibility(ivOff, View.INVISIBLE);
        handleVisibility(tvPressOff, View.INVISIBLE);
        handleVisibility(ivOffSmall, View.INVISIBLE);
        handleVisibility(tvAndOff, View.INVISIBLE);
        setOnOff();
    }

    /**
     * Hides only the ON-path controls; the OFF prompts keep their current visibility.
     */
    private void hideControls() {
        handleVisibility(tvCount, View.INVISIBLE);
        handleVisibility(ivArrowLeft, View.INVISIBLE);
        handleVisibility(ivArrowRight, View.INVISIBLE);
        handleVisibility(ivLargeOn, View.INVISIBLE);
        handleVisibility(tvOn, View.INVISIBLE);
        handleVisibility(tvLongPress, View.INVISIBLE);
        handleVisibility(ivOn, View.INVISIBLE);
        handleVisibility(tvAnd, View.INVISIBLE);
        handleVisibility(tvRespond, View.INVISIBLE);
    }

    /**
     * Non-cancelable dialog; Home sends "stop" before finishing and opening the main screen. It is
     * shown only if the activity is not finishing.
     */
    private void showSuccess() {
        hideLoadingProgress();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_success_config);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        AppCompatButton btnHome = dialog.findViewById(R.id.btnHome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommandThroughMQTT("stop");
                dialog.dismiss();
                finish();
                moveToProducts();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Cancels the watch timer and sets the static flag and intent extra before opening the main
     * screen.
     */
    private void moveToProducts() {
        cancelDownloadTimer();
        MainActivity.FROM_SETTINGS = true;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from_stabilizer_settings", true);
        startActivity(intent);
    }

    /**
     * Runs when the reply to OFF arrives. It re-enables the model row and swaps the OFF prompts
     * back to the ON ones; the "remote not available" action is re-enabled here only at the last
     * model.
     */
    private void enableModel() {
        workingModel(true, 100);
        if (selectedModelID == getLargestModelNumber(selectedValue)) {
            handleRemoteNotAvailable(true, 1f);
        }
        handleVisibility(ivOff, View.GONE);
        handleVisibility(tvPressOff, View.GONE);
        handleVisibility(ivOffSmall, View.GONE);
        handleVisibility(tvAndOff, View.GONE);
        handleVisibility(ivLargeOn, View.VISIBLE);
        handleVisibility(tvLongPress, View.VISIBLE);
        handleVisibility(tvAnd, View.VISIBLE);
        handleVisibility(tvRespond, View.VISIBLE);
        handleVisibility(ivOn, View.VISIBLE);
        setOnOff();
    }

    /**
     * Enabled, clickable and opacity of the model row always change together.
     */
    private void workingModel(boolean value, float alpha) {
        llModel.setAlpha(alpha);
        llModel.setEnabled(value);
        llModel.setClickable(value);
    }

    /**
     * Runs when the reply to ON arrives. It swaps the large ON icon for OFF, dims the model row so
     * no download can start meanwhile, and shows the OFF prompts.
     */
    private void enableOff() {
        handleVisibility(ivLargeOn, View.INVISIBLE);
        handleVisibility(ivOff, View.VISIBLE);
        workingModel(false, (float) 0.5);
        handleVisibility(tvPressOff, View.VISIBLE);
        handleVisibility(ivOffSmall, View.VISIBLE);
        handleVisibility(tvAndOff, View.VISIBLE);
        handleVisibility(tvLongPress, View.GONE);
        handleVisibility(tvAnd, View.GONE);
        handleVisibility(tvRespond, View.GONE);
        handleVisibility(ivOn, View.GONE);
        setOnOff();
    }

    /**
     * Publishes "stop" directly instead of through sendCommandThroughMQTT, whose isFinishing check
     * would skip it when the activity is finishing; the helper is then destroyed.
     */
    @Override
    protected void onDestroy() {
        publishingCommand = "";
        cancelDownloadTimer();
        if (mqttHelper != null) {
            mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "stop".getBytes()), android.util.Base64.DEFAULT),
                    "STBR");
            mqttHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed.
        view.getId();
        return false;
    }

    /**
     * Any earlier timer is cancelled, so only one runs. Ticks are only logged. A timer still
     * marked as started after 30 seconds means no final progress value arrived in time; Retry
     * restarts the timer and re-sends the full-list request, and Cancel only dismisses the alert.
     */
    private void startDownloadCountDownTimer() {
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        downloadTimer = new CountDownTimer(30000, 1000) {
            /**
             * Callback fired on regular interval.
             *
             * @param l The amount of time until finished.
             */
            @Override
            public void onTick(long l) {
                Log.e("Subscriber", "Tick " + l);
            }

            /**
             * Callback fired when the time is up.
             */
            @Override
            public void onFinish() {
                if (isDownloadStarted) {
                    hideLoadingProgress();
                    mAlertHelper.showAlert("", getString(R.string.ac_remote_download),
                            getString(R.string.retry), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {

                                @Override
                                public void onClick(DialogInterface alert, int button) {
                                    isDownloadStarted = true;
                                    startDownloadCountDownTimer();
                                    onSelectManufacturer();
                                }
                            },
                            (alertDialog, i) -> alertDialog.dismiss(), false);
                }
            }
        };
        downloadTimer.start();
    }

    /**
     * isDownloadStarted is cleared only when a timer exists, so the flag can stay set if no timer
     * was ever started.
     */
    private void cancelDownloadTimer() {
        if (downloadTimer != null) {
            downloadTimer.cancel();
            isDownloadStarted = false;
        }
    }

    /**
     * Detaches the listener so replies arriving during the exit do not update the screen.
     */
    @Override
    public void onBackPressed() {
        publishingCommand = "";
        if (mqttHelper != null) {
            mqttHelper.setMQTTCallback(null);
        }
        super.onBackPressed();
    }

    /*MQTT*/
    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        if (publishingCommand.equals("ON")) {
            enableOff();
        } else if (publishingCommand.equals("OFF")) {
            enableModel();
        } else {
            checkingUsualCommands(message);
        }
    }

    /**
     * A plain "shutdown" is checked before decryption; every other payload is Base64-decoded with
     * commons-codec and decrypted with the shared key pair.
     */
    private void checkingUsualCommands(MqttMessage message) {
        if (message.toString().equals("shutdown")) {
            hideLoadingProgress();
            showErrorInitially();
        } else {
            String msg = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));
            if (msg.contains("VG029")) {
                try {
                    handle029(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.startsWith("VG991") && msg.length() > 6) {
                String[] parts = msg.split("VG991:");
                int value = Integer.parseInt(parts[1].trim());
                if (value > 100) {
                    send991();
                } else if (value == 100) {
                    if (publishingCommand.equals("SECOND")) {
                        cancelDownloadTimer();
                        showSuccess();
                    } else {
                        cancelDownloadTimer();
                        // Completion of the full list: when a manufacturer is shown, the model
                        // controls appear and "add custom" becomes available. On the first
                        // completion since the picker opened, the callback is also detached.
                        if (!etManufacturer.getText().toString().equals("")) {
                            tvRemoteNotAvailable.setText(getString(R.string.add_custom));
                            handleRemoteNotAvailable(true, 1f);
                            showModel(View.VISIBLE);
                            handleVisibility(tvCustom, View.GONE);
                            handleVisibility(tvSendAcDetails, View.GONE);
                            etManufacturer.setText(selectedValue.getName());
                            if (!fileDownloaded) {
                                Toast.makeText(AcConfigurationActivity.this, getString(R.string.file_downloaded), Toast.LENGTH_SHORT).show();
                                mqttHelper.setMQTTCallback(null);
                                fileDownloaded = true;
                            }
                            showControls();
                            hideLoadingProgress();
                            publishingCommand = "";
                            // Ends and reopens the device session with "stop" then "start", the
                            // same pair onMQTTReconnecting sends.
                            sendCommandThroughMQTT("stop");
                            sendCommandThroughMQTT("start");
                        } else {
                            publishingCommand = "";
                            sendCommandThroughMQTT("stop");
                            sendCommandThroughMQTT("start");
                            showModel(View.INVISIBLE);
                        }
                    }

                } else if (value < 0) {
                    // On failure the timer is cancelled and the same file is requested again: the
                    // single-model file under the "SECOND" tag, otherwise the full list.
                    cancelDownloadTimer();
                    if (publishingCommand.equals("SECOND")) {
                        publishingCommand = "SECOND";
                        String command = "VG991:" + selectedValue.getId() + "/" + selectedModelID + ".tx";
                        sendCommandThroughMQTT(command);
                    } else {
                        send991();
                    }
                }
            }
        }
    }

    /**
     * OK closes the screen; the Wi-Fi button opens InternetSettingsActivity with the "STABILIZER"
     * config code, then closes this screen.
     */
    private void showErrorInitially() {
        mAlertHelper.showAlert(null, getString(R.string.error_stabilizer_connection), getString(R.string.ok),
                getString(R.string.wifi_settings), (dialog, which) -> {
                    dialog.dismiss();
                    supportFinishAfterTransition();
                }, (dialog, which) -> {
                    Intent mIntent = new Intent(AcConfigurationActivity.this, InternetSettingsActivity.class);
                    mIntent.putExtra("product_config_code", "STABILIZER");
                    startActivity(mIntent);
                    supportFinishAfterTransition();
                }, false);

    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    /**
     * The progress indicator is hidden only while the activity is not finishing; the error dialog
     * makes its own finishing check.
     */
    @Override
    public void onMQTTFailure(Throwable throwable, int errorCode) {
        if (!isFinishing()) {
            hideLoadingProgress();
        }
        showErrorAndExitToHome(errorCode);
    }

    /**
     * Code 2 gives a connection error, code 4 the stabilizer-connection error with a Wi-Fi
     * settings button, and any other code a server-connection error.
     */
    private void showErrorAndExitToHome(int statusCode) {
        if (statusCode == 2) {
            showErrorAndExitToHome(false, getString(R.string.error_connection));
        } else if (statusCode == 4) {
            showErrorAndExitToHome(true, getString(R.string.error_stabilizer_connection));
        } else {
            showErrorAndExitToHome(false, getString(R.string.error_server_connection));
        }
    }

    /**
     * Alerts are shown only while the activity is not finishing. Both variants close the screen
     * from OK; the two-button variant can first open internet settings.
     */
    private void showErrorAndExitToHome(boolean isInternetSettingVisible, String errorMessage) {
        if (!isFinishing()) {
            if (isInternetSettingVisible) {
                mAlertHelper.showAlert(null, errorMessage, getString(R.string.ok),
                        getString(R.string.wifi_settings), (dialog, which) -> {
                            dialog.dismiss();
                            supportFinishAfterTransition();
                        }, (dialog, which) -> {
                            Intent mIntent = new Intent(this, InternetSettingsActivity.class);
                            mIntent.putExtra("product_config_code", "STABILIZER");
                            startActivity(mIntent);
                            supportFinishAfterTransition();
                        }, false);
            } else {
                mAlertHelper.showAlert(errorMessage, getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    supportFinishAfterTransition();
                }, false);
            }
        }
    }

    /**
     * With the wait indicator shown, the tag is cleared and "stop" then "start" are resent, so the
     * replies after reconnecting go through checkingUsualCommands.
     */
    @Override
    public void onMQTTReconnecting() {
        if (!isFinishing()) {
            showLoadingProgress(getString(R.string.info_connecting), false);
            if (mqttHelper != null) {
                publishingCommand = "";
                sendCommandThroughMQTT("stop");
                sendCommandThroughMQTT("start");
            }
        }
    }
}
