/*
 * Lets the user add or edit one battery entry and hands it back to the calling screen as an
 * activity result. On start it reads an optional battery item and position from the launching
 * intent, fills the form, then fetches the brand list with an authenticated POST so the brand
 * picker dialog can show it. The brand text chooses one of two forms: a 16-character serial filled
 * by a scan and product lookup, or a typed model name. Scanning needs a brand, then camera
 * permission, then the scanner activity, whose result starts the product lookup. Submit checks the
 * visible form and returns a new item.
 */
package com.lorriro.ui.inverter;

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

import androidx.appcompat.app.AlertDialog;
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
import com.lorriro.models.inverter.BatteryItem;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.ui.fan.views.RadioButton;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.util.TextChangeListener;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddParallelBatteryActivity extends BaseActivity implements View.OnClickListener {
    private EditText etSerialNo, etBrand, etModelName;
    private RelativeLayout rlLorriRo, rlOthers;
    private TextView submitBtn;
    private AppCompatImageView ivScan;
    private SharedPreferences sharedpreferences;

    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private final int CAMERA_PERMISSION = 6010;
    private final int SCAN_PRODUCT_SERIAL = 0;
    /**
     * Request code for the scanner activity; onActivityResult ignores results carrying any other
     * code.
     */
    private final int SCAN_SERIAL_NUMBER_REQUEST = 5010;
    /**
     * Nothing here changes this from 0, which equals SCAN_PRODUCT_SERIAL, so each accepted scan
     * result is passed to getBatteryInfo.
     */
    private int scanOption = 0;
    private BatteryItem batteryItem = null;
    /**
     * Decides which form is shown, which field isFieldsValid checks and where the saved model name
     * comes from.
     */
    boolean isLorriro = false;
    /**
     * Stays -1 unless the launching intent supplied a position; submitAction only returns a
     * position when it is not -1.
     */
    int position=-1;
    /**
     * Last brand tapped in the picker list. It persists across openings of the dialog, so pressing
     * OK without a new tap reuses the earlier choice.
     */
    private String selectedValue = "";
    /**
     * Starts with one empty entry so the picker has a list before the brand fetch finishes;
     * generateBatteryBrandList replaces it with the fetched names.
     */
    String[] batteryBrands = new String[]{""};
    private String batteryModel = "";
    private String[] brands;
    private boolean isCustomBrand = false;
    /**
     * Id and material code come from the incoming item and go back out unchanged, except that an
     * accepted scan replaces materialCode.
     */
    private String id = "";
    private String materialCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_parallel_battery);
        // Extras are read first because initValues and initValidation depend on batteryItem. The
        // views found in initComponents must exist before initValues writes to them. The brand
        // fetch runs last and uses the request helper and preference fields from BaseActivity.
        initExtras();
        initHelpers();
        initUserPreferenceActions();
        initComponents();
        initValues();
        // Runs after initComponents so the edit title and button label replace the add title set
        // there when an existing item is being edited.
        initValidation();
        getBatteryBrandList();
    }

    private void initValidation() {

        if (batteryItem != null) {
            submitBtn.setText(getResources().getString(R.string.edit));
            initToolBar(getString(R.string.edit_battery), true);
        }

    }

    private void initValues() {
        if (batteryItem != null) {
            // An item whose brand is "_" is shown with the R.string.v_guard label. The brand
            // watcher then reacts to that label text.
            if (batteryItem.getBatteryBrand().equals("_"))
                etBrand.setText(getString(R.string.v_guard));
            else
                etBrand.setText(batteryItem.getBatteryBrand());

            // Visibility here follows batteryItem.isLorriro(), but isLorriro itself was already set
            // by the brand watcher when etBrand changed just above.
            if (batteryItem.isLorriro()) {
                rlLorriRo.setVisibility(View.VISIBLE);
                rlOthers.setVisibility(View.GONE);
                // In the serial form an existing serial is locked against typing. A later accepted
                // scan still overwrites it through setText.
                etSerialNo.setText(batteryItem.getBatterySerialNumber());
                etSerialNo.setEnabled(false);
            } else {
                rlLorriRo.setVisibility(View.GONE);
                rlOthers.setVisibility(View.VISIBLE);
                etModelName.setText(batteryItem.getBatteryModel());
            }
        }
    }

    private void initExtras() {
        if (getIntent().hasExtra("battery_item")) {
            // Only id, material code, model and the custom flag are copied here; the other fields
            // are read from batteryItem in initValues.
            batteryItem = (BatteryItem) getIntent().getSerializableExtra("battery_item");
            id = batteryItem.getId();
            materialCode = batteryItem.getMaterialCode();
            batteryModel = batteryItem.getBatteryModel();
            isCustomBrand = batteryItem.isCustomBrand();
        }

        if (getIntent().hasExtra("position"))
            position = getIntent().getIntExtra("position", -1);
    }

    private void initComponents() {
        // This preference file is where isBatteryValid reads the expected model under
        // "batteryDesc".
        sharedpreferences = getSharedPreferences(getString(R.string.scan), MODE_PRIVATE);
        initToolBar(getString(R.string.add_battery), true);
        etSerialNo = findViewById(R.id.etSerialNo);
        etBrand = findViewById(R.id.etBrand);
        etModelName = findViewById(R.id.etModelName);
        submitBtn = findViewById(R.id.submitBtn);
        rlLorriRo = findViewById(R.id.rlLorriRo);
        rlOthers = findViewById(R.id.rlOthers);
        ivScan = findViewById(R.id.ivScan);
        ivScan.setOnClickListener(this);
        // Clicking the brand field opens the picker dialog, so the brand normally comes from
        // selectBatteryBrand and not from typing.
        etBrand.setOnClickListener(this);
        submitBtn.setOnClickListener(this);

        etBrand.addTextChangedListener(new TextChangeListener() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // The test is a case-sensitive substring match, so any brand text containing
                // "V-Guard", including a custom one, switches to the scanned-serial form and sets
                // isLorriro. Validation and the saved item both follow this flag.
                if (s.toString().contains("V-Guard")) {
                    rlLorriRo.setVisibility(View.VISIBLE);
                    rlOthers.setVisibility(View.GONE);
                    isLorriro = true;
                } else {
                    rlOthers.setVisibility(View.VISIBLE);
                    rlLorriRo.setVisibility(View.GONE);
                    isLorriro = false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One listener serves the brand field, the scan icon and the submit button, and is told
        // apart by view id.
        if (v.getId() == R.id.etBrand) {
            selectBatteryBrand();
        } else if (v.getId() == R.id.ivScan) {
            // A scan is refused while the brand is empty, because only a brand sets up the serial
            // form that the scan fills.
            if (TextUtils.isEmpty(etBrand.getText())) {
                Toast.makeText(this, "Select the battery brand first", Toast.LENGTH_SHORT).show();
            } else {
                checkCameraPermission();
            }
        } else if (v.getId() == R.id.submitBtn) {
            submitAction();
        }
    }

    private void submitAction() {
        // On a failed check the screen stays open with a toast, and no result is set.
        if (isFieldsValid()) {
            BatteryItem item = new BatteryItem();
            item.setId(id);
            item.setMaterialCode(materialCode);
            item.setBatteryBrand(etBrand.getText().toString());
            // batteryModel starts from the incoming item and is replaced by an accepted scan on
            // this screen.
            item.setBatteryModel(isLorriro ? batteryModel : etModelName.getText().toString());
            item.setBatterySerialNumber(etSerialNo.getText().toString());
            item.setLorriro(isLorriro);
            item.setCustomBrand(isCustomBrand);
            Intent intent = new Intent();
            // Echoing the received position lets the caller match the returned item to the entry
            // it opened for editing.
            if (position!=-1)
                intent.putExtra("position",position);
            intent.putExtra("battery_item", item);
            setResult(RESULT_OK, intent);
            // The result must be set before finishing so that the caller receives it.
            supportFinishAfterTransition();
        } else {
            Toast.makeText(this, getResources().getString(R.string.all_fields_are_mandatory), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isFieldsValid() {
        // Throws NullPointerException if the brand field has no Editable. Otherwise the brand text
        // itself is not checked here.
        Objects.requireNonNull(etBrand.getText());
        // Example: in the serial form "1234567890ABCDEF" (16 characters) passes and a 15-character
        // value fails. In the other form any non-empty model name passes.
        return isLorriro ? etSerialNo.getText().length() == 16 :
                etModelName.getText().length() > 0;
    }

    private void checkCameraPermission() {
        // Below API 23 the camera permission is granted at install, so the scanner opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.CAMERA
                }, CAMERA_PERMISSION);
            } else startScan();
        } else startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            // An empty grant array, which occurs when the prompt is interrupted, is treated as a
            // denial and leads to the explanation dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startScan();
            else showCameraPermissionRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and results without data are ignored, so the serial field keeps its
        // value.
        if (requestCode == SCAN_SERIAL_NUMBER_REQUEST && resultCode == RESULT_OK && data != null) {
            // The scanner returns the decoded code under the "data" extra.
            String qrCode = data.getStringExtra("data");
            if (scanOption == SCAN_PRODUCT_SERIAL) {
                getBatteryInfo(qrCode);
            }
        }
    }

    private void getBatteryBrandList() {
        try {
            // The body carries only the user id. The access token goes in a header, and the
            // refresh token is handed to the request helper separately.
            String userId = mUserPreferenceActions.getKeyValue("user_id");
            JSONObject request = new JSONObject();
            request.put("user_id", userId);

            Map<String, String> headerMap = Util.getSimpleJsonRequestHeader();
            headerMap.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            // progressHUD comes from BaseActivity and is shared with getBatteryInfo; each request
            // overwrites it. It is not cancellable, so the user waits for a response or an error.
            progressHUD = KProgressHUD
                    .create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(
                    Request.Method.POST,
                    "https://api.example/mobileapps/verano/index.php?getBatteryBrands",
                    refreshToken,
                    headerMap,
                    request,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (progressHUD != null && progressHUD.isShowing())
                                    progressHUD.dismiss();
                                // generateBatteryBrandList catches its own JSON errors, so this
                                // toast appears only for other exceptions.
                                generateBatteryBrandList(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(AddParallelBatteryActivity.this, "Battery brand names fetch failed. Please try again", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing())
                                progressHUD.dismiss();
                            Toast.makeText(AddParallelBatteryActivity.this, "Panel brand names fetch failed. Please try again", Toast.LENGTH_SHORT).show();
                            // The Volley error is passed to the shared Util handler after the
                            // toast.
                            Util.handleResponse(AddParallelBatteryActivity.this, error);
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "listing" array into the picker's brand list. Example:
     * {"listing":[{"brand_name":"A"},{"brand_name":"B"}]} gives ["A","B"]. If "listing" is
     * missing, the exception is caught and the earlier list stays.
     */
    private void generateBatteryBrandList(JSONObject response) {
        try {
            JSONArray jArray = response.getJSONArray("listing");
            batteryBrands = new String[jArray.length()];
            for (int i = 0; i < jArray.length(); i++) {
                batteryBrands[i] = jArray.getJSONObject(i).getString("brand_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the scanned code on the server. Only a response accepted by isBatteryValid changes
     * the serial, material code and model. A rejected response leaves all three untouched, and
     * isBatteryValid has already shown the reason.
     */
    private void getBatteryInfo(String qrCode) {
        try {
            String userId = mUserPreferenceActions.getKeyValue("user_id");
            JSONObject request = new JSONObject();
            request.put("user_id", userId);
            // The raw scanned code is sent as "QRcode", before any trimming.
            request.put("QRcode", qrCode);

            Map<String, String> headerMap = Util.getSimpleJsonRequestHeader();
            headerMap.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            progressHUD = KProgressHUD
                    .create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(
                    Request.Method.POST,
                    "https://api.example/mobileapps/verano/index.php?getProductInfo",
                    refreshToken,
                    headerMap,
                    request,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("JSON_RESPONSE_MODEL", response.toString());
                            try {
                                if (progressHUD != null && progressHUD.isShowing())
                                    progressHUD.dismiss();
                                if (isBatteryValid(response)) {
                                    // The code is trimmed before display so surrounding whitespace
                                    // does not count toward the 16-character length check.
                                    etSerialNo.setText(qrCode.trim());
                                    materialCode = response.optString("MaterialCode");
                                    // This model overrides the one copied from the incoming item,
                                    // and submitAction saves it for the serial form.
                                    batteryModel = response.optString("ModelName");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing())
                                progressHUD.dismiss();
                            Util.handleResponse(AddParallelBatteryActivity.this, error);
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order, and each failure shows its own toast and returns false. First, capacity
     * must end in "Ah" after trimming: "150Ah" passes, while a missing key gives "" and fails.
     * Next, the stored "batteryDesc" either equals "N" in any case, which accepts any model, or
     * must equal ModelName ignoring case. Finally, ModelName and MaterialCode must both be
     * non-empty.
     */
    private boolean isBatteryValid(JSONObject response) {
        if (response.optString("capacity").trim().endsWith("Ah")) {
            // The stored value sets which model a scanned product must match.
            String battery = sharedpreferences.getString("batteryDesc", "");
            if (battery.equalsIgnoreCase("N")) {
                if (!response.optString("ModelName").isEmpty() && !response.optString("MaterialCode").isEmpty()) {
                    return true;
                } else {
                    Toast.makeText(this, "Something went Wrong", Toast.LENGTH_SHORT).show();
                }
            } else if (response.optString("ModelName").equalsIgnoreCase(battery)) {
                if (!response.optString("ModelName").isEmpty() && !response.optString("MaterialCode").isEmpty()) {
                    return true;
                } else {
                    Toast.makeText(this, "Something went Wrong", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Wrong Battery Selection", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Selected product is not a battery", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Explains a denied camera request. Allow runs checkCameraPermission again, which asks the
     * system once more.
     */
    private void showCameraPermissionRequest() {

        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.allow, (dialog, which) -> checkCameraPermission())
                .setNegativeButton(R.string.deny, (dialog, which) -> dialog.dismiss())
                .setMessage(R.string.permission_request)
                .create()
                .show();
    }

    /**
     * The scanner's reply arrives in onActivityResult under SCAN_SERIAL_NUMBER_REQUEST.
     */
    private void startScan() {
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        startActivityForResult(intent, SCAN_SERIAL_NUMBER_REQUEST);
    }


    /**
     * Builds a fresh picker dialog on each click, listing batteryBrands as it is at that moment. A
     * brand fetch that has not finished yet shows the single empty placeholder.
     */
    private void selectBatteryBrand() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_new_item, null);
        TextView tvHeading = dialogView.findViewById(R.id.tvHeading);
        RecyclerView rvList = dialogView.findViewById(R.id.rvList);
        RadioButton rbCustom = dialogView.findViewById(R.id.rbCustom);
        View viewCustom = dialogView.findViewById(R.id.viewCustom);
        EditText etCustom = dialogView.findViewById(R.id.etCustom);
        // Custom text cannot be typed until the custom radio button is clicked.
        etCustom.setEnabled(false);

        rvList.setLayoutManager(new LinearLayoutManager(this));
        // Taps on the list only record the choice; nothing is applied until OK.
        rvList.setAdapter(new ValuePickerAdapter(batteryBrands, selectedValue -> {
            this.selectedValue = selectedValue;
        }, "", this));

        rbCustom.setVisibility(View.VISIBLE);
        viewCustom.setVisibility(View.VISIBLE);
        etCustom.setVisibility(View.VISIBLE);
        rbCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etCustom.setEnabled(true);
                etCustom.requestFocus();
                // Picking a listed brand again leaves custom mode
                rvList.setAdapter(new ValuePickerAdapter(batteryBrands, s -> {
                    AddParallelBatteryActivity.this.selectedValue = s;
                    etCustom.setText("");
                    etCustom.setEnabled(false);
                    rbCustom.setChecked(false);
                }, "", AddParallelBatteryActivity.this));
            }
        });
        tvHeading.setText(getString(R.string.battery_brand));
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // The custom option wins while its radio button is checked. An empty custom text only
            // shows a toast, and etBrand keeps its earlier value.
            if (rbCustom.isChecked()) {
                if (Objects.requireNonNull(etCustom.getText()).toString().equals("")) {
                    Toast.makeText(this, getString(R.string.invalid_battery_brand), Toast.LENGTH_SHORT).show();
                    builder.setCancelable(false);
                } else {
                    // Marks the brand as typed by the user. submitAction saves this flag with the
                    // item.
                    isCustomBrand = true;
                    String brand = etCustom.getText().toString();
                    // Setting the brand text fires the watcher in initComponents, which picks the
                    // form and sets isLorriro.
                    etBrand.setText(brand);
                }
            } else {
                // With no list tap in this or an earlier opening, selectedValue is still empty and
                // the brand is left unchanged.
                if (selectedValue.isEmpty()) {
                    Toast.makeText(this, getString(R.string.invalid_battery_brand), Toast.LENGTH_SHORT).show();
                    builder.setCancelable(false);
                } else {
                    isCustomBrand = false;
                    etBrand.setText(selectedValue);
                }
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog creates its buttons during show(), so their colours can only be set after
        // it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(AddParallelBatteryActivity.this, R.color.color_tab_highlight_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AddParallelBatteryActivity.this, R.color.color_tab_highlight_text));
    }
}
