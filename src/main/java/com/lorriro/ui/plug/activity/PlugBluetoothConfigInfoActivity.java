/*
 * Collects the Wi-Fi details a plug needs and passes them to the shared configure screen. The
 * network name is typed or picked through SSIDPickerActivity, whose result fills the field. The
 * security spinner's position 0 is the only mode that shows and requires a password. On configure
 * the fields are validated and the product is looked up by the serial number held in shared
 * preferences. The values go to ConfigureActivity as intent extras, and this screen then closes.
 */
package com.lorriro.ui.plug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.ui.pump.ConfigureActivity;
import com.lorriro.ui.verano.SSIDPickerActivity;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.TextView;

public class PlugBluetoothConfigInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that lets onActivityResult tell the SSID picker's reply apart from other
     * results.
     */
    private final int REQUEST_SSID = 100;
    private EditText etSsid, etPassword;
    private CheckBox cbShowPassword;
    private AppCompatSpinner spnSecurityMode;
    private TextInputLayout tilSsid, tilPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_bluetooth_config_info);

        // configure later reads shared preferences and mProductActions, so these helpers run in
        // onCreate before any click can reach it.
        initDataBaseHelper();
        initSharedPreference();
        initProductActions();

        initComponents();
    }

    private void initComponents() {

        initToolBar(getString(R.string.configure_plug), true);

        TextView tvImportant = findViewById(R.id.tvImportant);
        TextView tvInfo = findViewById(R.id.tvInfo);
        // Html.fromHtml turns the markup inside these string resources into styled text.
        tvImportant.setText(Html.fromHtml(getString(R.string.info_imp_plug_configure)));
        tvInfo.setText(Html.fromHtml(getString(R.string.info_plug_bluetooth_configure)));

        AppCompatButton btnConfigure = findViewById(R.id.btnConfigure);

        // Dynamic Input Field
        ImageView ivScan = findViewById(R.id.ivScan);
        etSsid = findViewById(R.id.etSsid);
        etPassword = findViewById(R.id.etPassword);
        cbShowPassword = findViewById(R.id.cbShowPassword);
        spnSecurityMode = findViewById(R.id.spnSecurityMode);
        tilSsid = findViewById(R.id.tilSsid);
        tilPassword = findViewById(R.id.tilPassword);

        ivScan.setOnClickListener(this);
        // Both input types keep TYPE_CLASS_TEXT and change only the variation, which switches the
        // field between masked and plain display.
        cbShowPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        // Spinner entries come from the securityType array, and position 0 is the mode treated as
        // password-protected here and in validateFields.
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.securityType));
        spnSecurityMode.setAdapter(spinnerAdapter);

        btnConfigure.setOnClickListener(this);

        spnSecurityMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // GONE rather than INVISIBLE, so the hidden password row and checkbox take up no
                // layout space.
                cbShowPassword.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
                tilPassword.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnConfigure) {
            configure();
        } else if (id == R.id.ivScan) {
            startActivityForResult(new Intent(this, SSIDPickerActivity.class), REQUEST_SSID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The extra is read only for the SSID request with RESULT_OK; a cancelled picker leaves
        // the typed SSID unchanged.
        if (requestCode == REQUEST_SSID && resultCode == RESULT_OK) {
            etSsid.setText(data.getStringExtra("ssid_name"));
        }
    }

    /**
     * Returns false at the first failure and puts the error on the matching TextInputLayout. For
     * example, an empty SSID fails without the password being checked. With a non-zero security
     * position, only the SSID is required.
     */
    private boolean validateFields() {

        if (etSsid.getText().toString().isEmpty()) {
            tilSsid.setError(getString(R.string.error_enter_ssid));
            return false;
        } else if (spnSecurityMode.getSelectedItemPosition() == 0) {
            if (etPassword.getText().toString().isEmpty()) {
                tilPassword.setError(getString(R.string.error_enter_password));
                return false;
            }
        }
        return true;
    }

    private void configure() {
        if (validateFields()) {
            // Falls back to an empty string when no serial is stored, and the same value serves
            // for the lookup and the "serial_number" extra.
            String sn = getSharedPreferences().getString("selectedProductSN", "");
            Product product = mProductActions.getProductBySerialNumber(sn);
            Intent intent = new Intent(this, ConfigureActivity.class);
            // FLAG_ACTIVITY_FORWARD_RESULT hands ConfigureActivity's result to whoever started
            // this screen, which matters because finish() removes this screen right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("title", getString(R.string.configure));
            intent.putExtra("product_config_code", "PLG");
            intent.putExtra("model_code", product.getDeviceCode());
            // The SSID is trimmed but the password is sent as typed. The password extra is also
            // sent when the field is hidden, holding whatever text it last had.
            intent.putExtra("ssid_name", etSsid.getText().toString().trim());
            intent.putExtra("ssid_password", etPassword.getText().toString());
            intent.putExtra("serial_number", sn);
            startActivity(intent);
            finish();
        }
    }
}
