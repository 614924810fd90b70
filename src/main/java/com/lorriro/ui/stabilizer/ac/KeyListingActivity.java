/*
 * Shows a three-column grid of AC remote keys (temperatures 18 to 30, OFF and RESET) for a
 * stabilizer, and sends, learns and deletes those keys through the MQTT helper held statically in
 * AcConfigurationActivity. Each command is encrypted with Crypto, Base64-encoded and published
 * with the tag "STBR". The text kept in publishCommands tells onMQTTMessageArrived how to read the
 * next reply. VG029 replies go through handle029, which takes the learned-key list and a
 * three-character VG007 suffix from them and refreshes the adapter in a chosen mode. Learning a
 * key hands off to LearnOrClearActivity under request code 2, and its VG029 reply comes back
 * through onActivityResult.
 */
package com.lorriro.ui.stabilizer.ac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.ui.stabilizer.adapters.LearnKeyAdapter;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class KeyListingActivity extends BaseActivity implements View.OnClickListener, MQTTHelper.MQTTListener {

    private RecyclerView recyclerView;
    private JsonObject rootObj;
    private Gson gson;
    /**
     * Created in onCreate only after onUserSelectInternetMode, so handle029 and loadData need it
     * to be non-null before any VG029 reply is handled.
     */
    LearnKeyAdapter customAdapter;

    /**
     * The order here is the grid order. "OFF" and "RESET" are also matched as plain strings in
     * learnOrClearKey, so renaming them changes behaviour.
     */
    ArrayList keyList = new ArrayList<>(Arrays.asList("18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "OFF", "RESET"));

    private TextView tvGoToHome;
    private TextView vPickerTitle;
    private AppCompatTextView tvCool;
    private RecyclerView rvList;
    /**
     * vg007 holds the last three characters of the latest VG029 VG007 value and is appended to
     * every VG007 command. Until the first VG029 arrives it is "", so those commands go out
     * without a suffix.
     */
    private String vg007 = "", selectedKey = "";
    /**
     * Forwarded to LearnOrClearActivity as the "color" extra.
     */
    private int keyColor = 0;

    /**
     * The VG991 text after its first five characters. "" means nothing is learned, and while it is
     * "" the RESET key does nothing.
     */
    private String learnList = "";
    private final String[] resetTypes = new String[]{"Reset All", "Reset Single"};
    private AlertDialog alertDialogReset;
    private String resetType, rSelectedValue, modelCode;

    public Date currentTime = null;
    /**
     * Set by Apply in the reset dialog so handle029 keeps the adapter's current mode. It is
     * cleared in onMQTTMessageArrived when a delete reply leaves learnList empty.
     */
    private boolean reset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_listing);
        initViews();
        initSharedPreference();
        initHelpers();
        initProductActions();
        // initModel depends on mProductActions and the preferences set up by the calls above. It
        // must also run before onUserSelectInternetMode, because modelCode is passed to the
        // MQTTHelper constructor.
        initModel();
        initToolBar(getString(R.string.ac_remote_learning), true);

        onUserSelectInternetMode();
        // No VG029 has arrived yet, so the grid starts with an empty learned list in mode 0.
        customAdapter = new LearnKeyAdapter(this, keyList, learnList, 0);
        recyclerView.setAdapter(customAdapter);

    }

    private void initModel() {
        // Looks up the product by the serial stored under "selectedProductSN" ("" if absent) and
        // keeps its device code.
        modelCode = mProductActions.getProductBySerialNumber(getSharedPreferences().getString("selectedProductSN", "")).getDeviceCode();
    }

    /**
     * Holds the last command published. onMQTTMessageArrived clears it after every message, so
     * only the first reply after a publish is read against it.
     */
    private String publishCommands = "";

    /**
     * Builds the shared helper, with an encrypted "start" payload, only when none exists; in every
     * case it registers this screen as the callback. The wait dialog stays up until a reply
     * handler hides it.
     */
    private void onUserSelectInternetMode() {
        showLoadingProgress(getString(R.string.info_wait), false);
        publishCommands = "start";

        if (AcConfigurationActivity.mqttHelper == null) {
            AcConfigurationActivity.mqttHelper = new MQTTHelper(this, getSharedPreferences().getString("selectedProductSN", "NONE"),
                    modelCode, "STBR", Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()),
                            Base64.DEFAULT));
        }
        AcConfigurationActivity.mqttHelper.setMQTTCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers because moveToListing clears the callback and LearnOrClearActivity installs
        // its own while it is open.
        AcConfigurationActivity.mqttHelper.setMQTTCallback(this);
    }

    private void moveToListing() {
        // Clearing the callback first means replies during learning reach only the learning
        // screen.
        AcConfigurationActivity.mqttHelper.setMQTTCallback(null);
        Intent intent = new Intent(this, LearnOrClearActivity.class);
        intent.putExtra("learn", selectedKey);
        intent.putExtra("color", keyColor);
        startActivityForResult(intent, 2);
    }

    /**
     * For example, a VG991 of "cust" reloads mode 0, and "ABCDE123" makes learnList "123". Values
     * that are empty or no longer than five characters leave learnList unchanged.
     */
    private void handle029(String data) {
        if (data.contains("VG029")) {
            gson = new Gson();
            rootObj = JsonParser.parseString(data).getAsJsonObject();
            VG029 vg = gson.fromJson(rootObj.getAsJsonObject("VG029"), VG029.class);
            String listValue = vg.getvG991();
            String vg007Value = vg.getvG007();
            // VG007 must hold at least three characters, or substring throws.
            vg007 = vg007Value.substring(vg007Value.length() - 3);

            if (!listValue.equals("")) {
                if (listValue.equals("cust")) {
                    loadData(0);
                } else {
                    if (listValue.length() > 5) {
                        learnList = listValue.substring(5);
                        if (learnList.equals(""))
                            loadData(1);
                        else {
                            // While a reset is in progress the grid is refreshed only when the
                            // list changed, and it is given the adapter's own current mode back so
                            // delete mode is not lost.
                            if (reset) {
                                if (!learnList.equals(customAdapter.getLearnList())) {
                                    loadData(customAdapter.getLoadData());
                                }
                            } else {
                                loadData(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The shown code passes 0, 1 or the adapter's own mode back; 1 is the delete mode used by
     * "Reset Single".
     */
    private void loadData(int which) {
        customAdapter.changeData(learnList, which);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.rvKeys);
        tvGoToHome = findViewById(R.id.tvGoToHome);
        tvCool = findViewById(R.id.tvCool);
        // Focus goes to tvCool rather than to the grid.
        recyclerView.setFocusable(false);
        tvCool.requestFocus();
        tvGoToHome.setOnClickListener(this);
        tvCool.setOnClickListener(this);
        // Three columns lay the fifteen keys out in five rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    private void moveToProducts() {
        AcConfigurationActivity.mqttHelper.setMQTTCallback(null);
        MainActivity.FROM_SETTINGS = true;
        Intent intentInstance = new Intent(this, MainActivity.class);
        intentInstance.putExtra("from_stabilizer_settings", true);
        startActivity(intentInstance);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvGoToHome) {
            // The button's label doubles as state. "Done" appears only while Reset Single is
            // active, and tapping it returns the grid to mode 0 and the label to "Go to home". Any
            // other label just closes the screen.
            if (tvGoToHome.getText().toString().equalsIgnoreCase(getString(R.string.done))) {
                tvGoToHome.setText(getString(R.string.go_to_home));
                loadData(0);
            } else if (tvGoToHome.getText().toString().equalsIgnoreCase(getString(R.string.go_to_home))) {
                AcConfigurationActivity.mqttHelper.setMQTTCallback(null);
                finish();
                moveToProducts();
            } else
                supportFinishAfterTransition();
        } else if (id == R.id.tvCool) {
            mAlertHelper.showAlert(getString(R.string.instruction_learn), getString(R.string.ok), false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The body runs on the UI thread, so it can be called from any thread. Type "1" learns, "0"
     * sends the key and "2" deletes it. For example, key "22" with type "0" and vg007 "ABC"
     * publishes "VG007:000221000ABC".
     */
    public void learnOrClearKey(String keyValue, String type, int color) {
        runOnUiThread(() -> {
            keyColor = color;
            if (keyValue.equals("RESET")) {
                // RESET opens the dialog only when at least one key is learned.
                if (!learnList.equals(""))
                    chooseResetType();
            } else {
                if (type.equals("1")) {
                    // With "VG173:learn" stored, onMQTTMessageArrived ignores the reply, because
                    // the learning screen takes over from here.
                    publishCommands = "VG173:learn";
                    sendCommandThroughMQTT("VG173:learn");
                    selectedKey = keyValue;
                    moveToListing();
                } else if (type.equals("0")) {
                    if (keyValue.equals("OFF")) {
                        // OFF sends the fixed value 18 with a 0 in place of the 1 and shows no
                        // wait dialog.
                        cancelAPIRequests();
                        publishCommands = "";
                        sendCommandThroughMQTT("VG007:000180000" + vg007);
                    } else {
                        showLoadingProgress(getString(R.string.info_wait), false);
                        publishCommands = "";
                        sendCommandThroughMQTT("VG007:000" + keyValue + "1000" + vg007);
                    }
                } else if (type.equals("2")) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    // For example, key "24" gives "VG173:D1024000" and OFF gives "VG173:D0018000".
                    // Because the value starts with "VG173:D", the reply is handled as a delete
                    // reply.
                    publishCommands = "VG173:D" + (keyValue.equals("OFF") ? "0018" : "10" + keyValue) + "000";
                    sendCommandThroughMQTT(publishCommands);
                    if (learnList.contains(keyValue)) {
                        // replace removes every occurrence of the key text from the local list
                        // before any reply arrives.
                        learnList = learnList.replace(keyValue, "");
                    }
                } else if (type.equals("0")) {
                    cancelAPIRequests();
                    publishCommands = "";
                    sendCommandThroughMQTT("VG007:000" + keyValue + "1000" + vg007);
                }
            }
        });

    }

    private void chooseResetType() {

        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_reset, null);
        rvList = viewInflated.findViewById(R.id.rvList);
        vPickerTitle = viewInflated.findViewById(R.id.tvHeading);
        vPickerTitle.setText(getString(R.string.reset_q));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rvList.setLayoutManager(mLayoutManager);

        // Nothing is chosen until a row is tapped, as the list shows, whatever an earlier opening held.
        rSelectedValue = null;
        rvList.setAdapter(new ValuePickerAdapter(resetTypes, rSelectedValue -> this.rSelectedValue = rSelectedValue, "", this));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(viewInflated);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> dialog.dismiss());

        // Setting reset makes handle029 keep the adapter's mode. "Reset Single" switches the grid
        // to delete mode 1, while any other choice wipes every learned key with VG173:delete. With
        // no option tapped, Apply only closes the dialog.
        alertDialog.setPositiveButton(getString(R.string.apply), (dialog, which) -> {
            if (rSelectedValue == null) return;
            reset = true;
            resetType = rSelectedValue;
            if (resetType.equals("Reset Single")) {
                loadData(1);
                tvGoToHome.setText(getString(R.string.done));
            } else {
                // Delete-all empties learnList locally and clears publishCommands, so the reply
                // takes the decrypting path, where a VG173 or VG029 answer hides the wait dialog.
                cancelAPIRequests();
                showLoadingProgress(getString(R.string.info_wait), false);
                learnList = "";
                publishCommands = "";
                sendCommandThroughMQTT("VG173:delete");
            }
        });
        alertDialogReset = alertDialog.create();
        alertDialogReset.show();
        // The dialog buttons exist only after show(), so they are coloured after it.
        alertDialogReset.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
        alertDialogReset.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2 is handled; the result code is not checked. If the learning screen
        // closed without a "responseString" extra (timeout or back), only the wait dialog is
        // hidden.
        if (requestCode == 2) {
            hideLoadingProgress();
            if (data != null && data.hasExtra("responseString")) {
                handle029(data.getStringExtra("responseString"));
            }
        }
    }

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));

        // While a learn command is pending, every reply is skipped here. The other checks run in
        // order: a pending delete first, then the raw text for "shutdown" or "online", and only
        // then decryption.
        if (!publishCommands.equals("VG173:learn")) {
            // Delete replies are not inspected. The grid stays in delete mode 1, and the reset
            // flag ends once nothing is left learned.
            if (publishCommands.contains("VG173:D1") || publishCommands.contains("VG173:D0")) {
                hideLoadingProgress();
                if (learnList.equals("")) {
                    reset = false;
                }
                loadData(1);
            } else if (message.toString().contains("shutdown")) {
                hideLoadingProgress();
                showErrorInitially();
            } else if (message.toString().contains("online")) {
                hideLoadingProgress();
            } else {
                String decrypted = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));
                if (decrypted.contains("VG029")) {
                    hideLoadingProgress();
                    handle029(decrypted);
                } else if (decrypted.contains("VG173:")) {
                    hideLoadingProgress();
                }
            }
        }
        // Whatever the message was, the pending command is forgotten.
        publishCommands = "";
    }

    /**
     * With showInternetSettings, the alert gains a Wi-Fi settings button that opens
     * InternetSettingsActivity for "STABILIZER". Either button closes this screen.
     */
    private void showErrorAndExitToHome(boolean showInternetSettings, String errorMessage) {
        if (showInternetSettings) {
            mAlertHelper.showAlert(null, errorMessage, getString(R.string.ok), getString(R.string.wifi_settings), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                supportFinishAfterTransition();
            }, (dialogInterface, i) -> {
                Intent intent = new Intent(this, InternetSettingsActivity.class);
                intent.putExtra("product_config_code", "STABILIZER");
                startActivity(intent);
                supportFinishAfterTransition();
            }, false);
        } else {
            mAlertHelper.showAlert(errorMessage, getString(R.string.ok), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                supportFinishAfterTransition();
            }, false);
        }
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void onMQTTFailure(Throwable exception, int statuscode) {
        // Errors are shown only when PumpPref reports Wi-Fi mode. Code 2 shows the connection
        // error, code 4 the stabilizer error with a settings button, and any other code the server
        // error.
        if (!isFinishing()) {
            hideLoadingProgress();
            PumpPref pumpPref = PumpPref.getInstance(this);
            if (pumpPref.isPumpInWiFiMode()) {
                if (statuscode == 2)
                    showErrorAndExitToHome(false, getString(R.string.error_connection));
                else if (statuscode == 4)
                    showErrorAndExitToHome(true, getString(R.string.error_stabilizer_connection));
                else
                    showErrorAndExitToHome(false, getString(R.string.error_server_connection));
            }
        }
    }

    @Override
    public void onMQTTReconnecting() {
        // The wait dialog stays up until a later reply or failure hides it.
        if (!isFinishing()) showLoadingProgress(getString(R.string.info_connecting), false);
    }

    /**
     * Both buttons close this screen; the second also opens InternetSettingsActivity with
     * "STABILIZER".
     */
    private void showErrorInitially() {
        mAlertHelper.showAlert(null, getString(R.string.error_stabilizer_connection), getString(R.string.ok), getString(R.string.wifi_settings), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            supportFinishAfterTransition();
        }, (dialogInterface, i) -> {
            Intent intent = new Intent(this, InternetSettingsActivity.class);
            intent.putExtra("product_config_code", "STABILIZER");
            startActivity(intent);
            supportFinishAfterTransition();
        }, false);
    }

    /**
     * When the helper is null this only recreates it and registers the callback; the given command
     * is not published. Exceptions are printed and swallowed.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        try {
            if (AcConfigurationActivity.mqttHelper != null) {
                AcConfigurationActivity.mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, command.getBytes()), Base64.DEFAULT),
                        "STBR");
            } else
                onUserSelectInternetMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        supportFinishAfterTransition();
    }
}
