/*
 * Lets the user add or edit one solar panel entry and returns it to the calling screen as a
 * result. On creation it reads an optional panel_item and position from the intent, wires the
 * form, fills it from the item, and fetches the brand list from the server for the brand picker
 * dialog. Each brand change runs a text listener that switches between two layouts. The scan
 * layout takes its serial from a barcode scan and locks capacity; the manual layout takes a typed
 * model name. A scan goes through BarcodeScannerActivity to a product lookup, which checks the
 * model against names stored in shared preferences and then fills serial, capacity, material code
 * and model name. Submit packs the form into a new SolarPanelItem and returns it with RESULT_OK.
 */
package com.lorriro.ui.inverter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.inverter.SolarPanelItem;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.ui.fan.views.RadioButton;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.util.TextChangeListener;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSolarPanelActivity extends BaseActivity implements View.OnClickListener {
    TextView submitBtn;
    EditText etSerialNumber, etBrand, etPanelCapacity, etSolarPanelModelName;
    AppCompatImageView ivScan;
    /**
     * Two of these are request codes: CAMERA_PERMISSION for the runtime camera prompt and
     * SCAN_SERIAL_NUMBER_REQUEST for the scanner result. SCAN_SOLAR_PANEL_SERIAL is only compared
     * against scanOption.
     */
    private final int CAMERA_PERMISSION = 6010,
            SCAN_SOLAR_PANEL_SERIAL = 0,
            SCAN_SERIAL_NUMBER_REQUEST = 5010;
    /**
     * Assigned only here, so onActivityResult sends every successful scan to getPanelInfo.
     */
    private int scanOption = SCAN_SOLAR_PANEL_SERIAL;
    /**
     * Last brand tapped in the picker list. It is a field rather than a dialog local, so it keeps
     * its value when the picker is opened again.
     */
    private String selectedValue = "";
    private String[] solarPanelBrands;
    SolarPanelItem panelItem = null;
    /**
     * -1 means add mode. Any other value is the caller's list index; it selects the edit texts and
     * is echoed back in the result.
     */
    int position = -1;
    RelativeLayout rlLorriRo,rlOthers;
    /**
     * Kept in step with the brand text by the etBrand listener. It decides which layout is shown
     * and whether submit uses the scanned modelName or the typed model.
     */
    boolean isLorriro=false;
    /**
     * Written only by getPanelCapacityFromPanelName.
     */
    int selectedPanelCapacity=0;
    /**
     * Holds one empty entry until the brand list response arrives, so a picker opened earlier
     * shows a single blank row.
     */
    String[] panelBrands= {""};
    String id="",modelName="";
    boolean isCustomBrand=false;
    /**
     * Filled from the edited item or from the last accepted scan, and passed through unchanged on
     * submit.
     */
    String materialCode="";
    /**
     * Scratch result for the comma-separated match loop in isPanelsValid.
     */
    private int panelFlag = 0;
    private SharedPreferences sharedpreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_solar_panel);
        // initExtras must run before initComponents and initValues, because both read position and
        // panelItem.
        initExtras();
        initHelpers();
        initUserPreferenceActions();
        initComponents();
        initHelpers();
        initUserPreferenceActions();
        // Runs after initComponents has attached the listeners, so the brand and capacity text it
        // sets fires them.
        initValues();
        initValidation();
        getPanelBrandList();

    }
    /**
     * Replaces the toolbar title set in initComponents with the add or edit title, chosen by
     * position.
     */
    private void initValidation() {
        if (position != -1) {
            submitBtn.setText(getResources().getString(R.string.edit));
            initToolBar(getString(R.string.edit_solar_panel), true);
        } else {
            initToolBar(getString(R.string.add_solar_panel), true);
            submitBtn.setText(getResources().getString(R.string.add));
        }
    }

    /**
     * Requests the brand list. The body carries user_id, the headers carry the access token, and
     * the refresh token goes to RequestHelper. A non-cancellable progress HUD blocks input until
     * one of the callbacks dismisses it.
     */
    private void getPanelBrandList(){
        try {
            String userId = mUserPreferenceActions.getKeyValue("user_id");
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("user_id", userId);

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(AddSolarPanelActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(AddSolarPanelActivity.this))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,"https://inverter-api.example/mobileapps/verano/index.php?getSolarPanelBrands",refreshToken,headers, bodyJson, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("JSON_RESPONSE_MODEL", response.toString());
                    try {
                        if (progressHUD != null && progressHUD.isShowing())
                            progressHUD.dismiss();

                        // JSON errors are caught inside generatePanelBrandList, so the toast below
                        // appears only for other exceptions.
                        generatePanelBrandList(response);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AddSolarPanelActivity.this, "Panel brand names fetch failed. Please try again", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                    Toast.makeText(AddSolarPanelActivity.this, "Panel brand names fetch failed. Please try again", Toast.LENGTH_SHORT).show();
                    Util.handleResponse(AddSolarPanelActivity.this, error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds panelBrands from each listing entry's brand_name, in server order. A missing listing
     * key leaves the old array in place. The new array is assigned before the loop, so a
     * JSONException part way through leaves the later slots null.
     */
    private void generatePanelBrandList(JSONObject response) {
        try {
            JSONArray mArray = response.getJSONArray("listing");
            panelBrands = new String[mArray.length()];
            for (int i = 0; i < mArray.length(); i++) {
                JSONObject json = mArray.getJSONObject(i);
                String item = json.getString("brand_name");
                panelBrands[i] = item;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initValues() {
        if(panelItem != null) {
            // A stored brand of "_" is shown as the brand string resource instead.
            if(panelItem.getPanelBrand().equals("_")){
                etBrand.setText(getString(R.string.v_guard));
            } else {
                etBrand.setText(panelItem.getPanelBrand());
            }
            // Setting capacity fires its listener, which re-checks the 500 W limit for the submit
            // button.
            etPanelCapacity.setText(panelItem.getPanelCapacity());
            // Visibility here follows the item's own flag and overrides whatever the brand
            // listener chose from the text. The isLorriro field still comes from that listener.
            if(panelItem.isLorriro()){
                rlLorriRo.setVisibility(View.VISIBLE);
                rlOthers.setVisibility(View.GONE);
                // Serial becomes read-only for scanned panels. A later scan's setText still
                // updates it.
                etSerialNumber.setText(panelItem.getPanelSerialNumber());
                etSerialNumber.setEnabled(false);
            } else {
                rlLorriRo.setVisibility(View.GONE);
                rlOthers.setVisibility(View.VISIBLE);
                etSolarPanelModelName.setText(panelItem.getPanelModel());
            }
        }
    }

    private void initExtras() {
        if (getIntent().hasExtra("panel_item")) {
            // id, materialCode, modelName and isCustomBrand are copied so that an edited item
            // returns with them unchanged.
            panelItem = (SolarPanelItem) getIntent().getSerializableExtra("panel_item");
            id = panelItem.getId();
            materialCode = panelItem.getMaterialCode();
            modelName = panelItem.getPanelModel();
            isCustomBrand = panelItem.isCustomBrand();
        }
        if (getIntent().hasExtra("position")) {
            position = getIntent().getIntExtra("position", -1);
        }
    }

    private void initComponents() {
        // Scan preferences file; isPanelsValid reads the allowed model names from its solarValue
        // key.
        sharedpreferences = getSharedPreferences(getString(R.string.scan), MODE_PRIVATE);

        initToolBar(getString(R.string.add_solar_panel), true);
        etSerialNumber = findViewById(R.id.etSerialNo);
        etBrand = findViewById(R.id.etBrand);
        etPanelCapacity = findViewById(R.id.etPanelCapacity);
        etSolarPanelModelName = findViewById(R.id.etSolarPanelModelName);
        rlLorriRo = findViewById(R.id.rlLorriRo);
        rlOthers = findViewById(R.id.rlOthers);
        ivScan = findViewById(R.id.ivScan);
        submitBtn = findViewById(R.id.submitBtn);
        if (position != -1) {
            submitBtn.setText(getResources().getString(R.string.edit));
        }
        ivScan.setOnClickListener(this);
        etBrand.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        etBrand.addTextChangedListener(new TextChangeListener() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                super.beforeTextChanged(charSequence, i, i1, i2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                super.onTextChanged(charSequence, i, i1, i2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                // Any brand text containing "V-Guard" switches to the scan layout and locks
                // capacity, since the scan fills it in. This listener is attached before
                // initValues runs, so text set there also updates isLorriro.
                if (editable.toString().contains("V-Guard") ) {
                    rlLorriRo.setVisibility(View.VISIBLE);
                    rlOthers.setVisibility(View.GONE);
                    etPanelCapacity.setEnabled(false);
                    isLorriro = true;
                } else {
                    rlOthers.setVisibility(View.VISIBLE);
                    rlLorriRo.setVisibility(View.GONE);
                    isLorriro=false;
                    etPanelCapacity.setEnabled(true);
                }
            }
        });

        // Accepts digits with an optional decimal part. For example, "450" enables submit, while
        // "500.5" disables it and shows a toast. Empty text, "330W" or "12a" fail the pattern and
        // leave the button as it was.
        etPanelCapacity.addTextChangedListener(new TextChangeListener() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                super.beforeTextChanged(charSequence, i, i1, i2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                super.onTextChanged(charSequence, i, i1, i2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                String reqAmps = editable.toString();
                if (!TextUtils.isEmpty(reqAmps) && reqAmps.matches("\\d+(?:\\.\\d+)?")) {
                    if (Double.parseDouble(reqAmps) <= 500) submitBtn.setEnabled(true);
                    else {
                        submitBtn.setEnabled(false);
                        Toast.makeText(AddSolarPanelActivity.this, "Maximum Capacity allowed is 500W", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.etBrand) {
            selectSolarBrand();
        } else if (v.getId() == R.id.ivScan) {
            // A brand must be chosen before scanning, so the visible layout and isLorriro already
            // match the panel type.
            if(TextUtils.isEmpty(etBrand.getText())){
                Toast.makeText(this,"Select the panel brand first",Toast.LENGTH_SHORT).show();
            } else checkCameraPermission();
        } else if (v.getId() == R.id.submitBtn) {
            submitAction();
        }
    }

    /**
     * Builds a fresh SolarPanelItem (this local hides the panelItem field) from the form, plus the
     * id, materialCode and isCustomBrand carried from the extras or the scan.
     */
    private void submitAction() {
        if (isFieldsValid()) {
            SolarPanelItem panelItem = new SolarPanelItem();
            panelItem.setId(id);
            panelItem.setMaterialCode(materialCode);
            panelItem.setPanelBrand(etBrand.getText().toString());
            // Scan-layout panels take modelName from the last accepted scan or the edited item;
            // the others take the typed model name.
            panelItem.setPanelModel(isLorriro?modelName:(etSolarPanelModelName.getText().toString()));
            panelItem.setPanelSerialNumber(etSerialNumber.getText().toString());
            panelItem.setPanelCapacity(etPanelCapacity.getText().toString());
            panelItem.setLorriro(isLorriro);
            panelItem.setCustomBrand(isCustomBrand);

            Intent i = new Intent();
            // Only edit mode returns position; in add mode the result carries just panel_item.
            if (position != -1) i.putExtra("position", position);
            i.putExtra("panel_item", panelItem);
            setResult(RESULT_OK, i);
            supportFinishAfterTransition();
        } else
            Toast.makeText(this, getResources().getString(R.string.all_fields_are_mandatory), Toast.LENGTH_LONG).show();
    }

    /**
     * Below API 23 (M) the camera permission is granted at install, so the scan starts directly.
     * From API 23, a missing grant only triggers the system prompt, and this tap does not scan.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            else
                startScan();
        } else
            startScan();
    }

    /**
     * The scanner's answer comes back in onActivityResult under SCAN_SERIAL_NUMBER_REQUEST.
     */
    private void startScan() {
        Intent i = new Intent(AddSolarPanelActivity.this, BarcodeScannerActivity.class);
        startActivityForResult(i, SCAN_SERIAL_NUMBER_REQUEST);
    }


    /**
     * Shows a non-cancellable picker with the fetched brands and a custom entry. Clicks only
     * record selectedValue or enable the custom field; nothing reaches etBrand until OK is
     * pressed.
     */
    private void selectSolarBrand() {
        View view = getLayoutInflater().inflate(R.layout.dialog_add_new_item, null);
        TextView tvHeading = view.findViewById(R.id.tvHeading);
        RecyclerView rvList = view.findViewById(R.id.rvList);
        RadioButton rbCustom = view.findViewById(R.id.rbCustom);
        View viewCustom = view.findViewById(R.id.viewCustom);
        EditText etCustom = view.findViewById(R.id.etCustom);

        etCustom.setEnabled(false);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        // Uses whatever panelBrands holds at this moment, so opening the picker before the fetch
        // finishes shows the placeholder row.
        rvList.setAdapter(new ValuePickerAdapter(panelBrands, value -> selectedValue = value, "", this));

        rbCustom.setVisibility(View.VISIBLE);
        viewCustom.setVisibility(View.VISIBLE);
        etCustom.setVisibility(View.VISIBLE);
        rbCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etCustom.setEnabled(true);
                etCustom.requestFocus();
                // Picking a listed brand clears and disables the custom entry
                rvList.setAdapter(new ValuePickerAdapter(panelBrands, value -> {
                    selectedValue = value;
                    etCustom.setText("");
                    etCustom.setEnabled(false);
                    rbCustom.setChecked(false);
                }, "", AddSolarPanelActivity.this));
            }
        });

        tvHeading.setText(getString(R.string.solar_panel_brand));

        AlertDialog.Builder builder = new AlertDialog.Builder(AddSolarPanelActivity.this);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, arg1) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.ok), (dialog, arg1) -> {
            // Custom text replaces the brand and clears model and capacity, but keeps the serial.
            if (rbCustom.isChecked()) {
                if (etCustom.getText().toString().equals("")) {
                    Toast.makeText(AddSolarPanelActivity.this, getString(R.string.invalid_panel_brand), Toast.LENGTH_SHORT).show();
                    builder.setCancelable(false);
                } else {
                    String value = etCustom.getText().toString();
                    etBrand.setText(value);
                    etSolarPanelModelName.setText("");
                    etPanelCapacity.setText("");
                }
            } else {
                if (selectedValue.isEmpty()) {
                    Toast.makeText(AddSolarPanelActivity.this, getString(R.string.invalid_panel_brand), Toast.LENGTH_SHORT).show();
                    builder.setCancelable(false);
                } else {
                    String value = selectedValue;
                    etBrand.setText(value);
                    // Serial, model and capacity are cleared unless the pick equals the edited
                    // item's brand, so re-picking the same brand keeps them. Setting etBrand above
                    // also fires the layout listener.
                    if(panelItem == null || !value.equals(panelItem.getPanelBrand())) {
                        etSerialNumber.setText("");
                        etSolarPanelModelName.setText("");
                        etPanelCapacity.setText("");
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
        // The dialog's buttons are only available after show(), so the colours are set afterwards.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and a null intent are ignored; the scanned text is read from the "data"
        // extra.
        if (requestCode == SCAN_SERIAL_NUMBER_REQUEST && resultCode==RESULT_OK && data!=null) {
            String value = data.getStringExtra("data");
            if (scanOption == SCAN_SOLAR_PANEL_SERIAL) {
                getPanelInfo(value);
            }
        }
    }
    /**
     * Checks the response's ModelName, ignoring case, against the allowed names in the solarValue
     * preference. If the stored value has a comma, it is split and each item trimmed. For example,
     * stored "PANEL330, PANEL400" and ModelName "panel400" match the trimmed second item and
     * return true. Without a comma, the whole stored string is compared untrimmed.
     */
    private boolean isPanelsValid(JSONObject response) {
        String storedPanels = sharedpreferences.getString("solarValue", "");
        if (storedPanels.contains(",")) {
            panelFlag = 0;
            String[] listItems = storedPanels.split(",");
            for (int length = 0; length < listItems.length; length++) {
                if (response.optString("ModelName").equalsIgnoreCase(listItems[length].trim())) {
                    panelFlag = 1;
                    break;
                } else continue;
            }
            if (panelFlag == 1) {
                return true;
            } else return false;
        } else {
            if (response.optString("ModelName").equalsIgnoreCase(storedPanels)) {
                return true;
            }
            else {
                return false;
            }

        }
    }

    private boolean isFieldsValid(){
        if(etBrand.getText().length()>0){
            etBrand.getText().toString().trim().equals("_");
        }

        if(isLorriro){
            if(etSerialNumber.getText().length()==16){
                etSerialNumber.getText().toString().trim().equals("_");
            }
        } else if(etSolarPanelModelName.getText().length()>0){
            etSolarPanelModelName.getText().toString().trim().equals("_");
        }

        // Valid when capacity is non-empty and is not "_" after trimming. For example, " _ " fails
        // and "330W" passes.
        return etPanelCapacity.getText().length()>0 && !etPanelCapacity.getText().toString().trim().equals("_");
    }

    /**
     * Looks up a scanned code by posting user_id and QRcode, with the same auth headers and
     * progress HUD as the brand fetch.
     */
    private void getPanelInfo(String serialNo) {
        try {
            String userId = mUserPreferenceActions.getKeyValue("user_id");

            JSONObject bodyJson = new JSONObject();
            bodyJson.put("user_id", userId);
            bodyJson.put("QRcode", serialNo);

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(AddSolarPanelActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(AddSolarPanelActivity.this))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,"https://inverter-api.example/mobileapps/verano/index.php?getProductInfo",refreshToken,headers, bodyJson, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("JSON_RESPONSE_MODEL", response.toString());
                    try {
                        if (progressHUD != null && progressHUD.isShowing())
                            progressHUD.dismiss();
                        // A response containing product_id is rejected as an invalid QR code.
                        // Otherwise ModelName must start with PANEL and pass isPanelsValid before
                        // any field changes.
                        if(!response.has("product_id")){
                            if (response.optString("ModelName").startsWith("PANEL")) {
                                if (isPanelsValid(response)) {
                                    etSerialNumber.setText(serialNo);
                                    // A non-empty capacity from the server wins; otherwise it is
                                    // derived from the digits in ModelName.
                                    if (response.has("capacity") && !response.optString("capacity").equalsIgnoreCase("")) {
                                        etPanelCapacity.setText(response.optString("capacity"));
                                    } else {
                                        etPanelCapacity.setText(getPanelCapacityFromPanelName(response.optString("ModelName")));
                                    }
                                    // Stored for submitAction, which uses modelName in place of
                                    // the typed model for scan-layout panels.
                                    materialCode = response.optString("MaterialCode");
                                    modelName = response.optString("ModelName");

                                } else {
                                    Toast.makeText(AddSolarPanelActivity.this, "Wrong Solar Panel Selected", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(AddSolarPanelActivity.this, "Scanned product is not a panel", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AddSolarPanelActivity.this, "Invalid QR Code", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                    Util.handleResponse(AddSolarPanelActivity.this, error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every digit of the model name and appends W. For example, "PANEL330" gives "330W" and
     * "PANEL-330-72" gives "33072W". With no digits, or a number beyond int range, parseInt throws
     * NumberFormatException. A "330W" result fails the capacity listener's numeric pattern, so
     * this fill leaves the submit button's state unchanged.
     */
    private String getPanelCapacityFromPanelName(String modelName){
        selectedPanelCapacity = Integer.parseInt(modelName.replaceAll("[^0-9]", ""));
        return selectedPanelCapacity + "W";
    }
}
