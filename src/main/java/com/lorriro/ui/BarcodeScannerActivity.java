/*
 * Launches an external scanner on first creation and otherwise leaves the user on a text field. A
 * successful, non-empty scan finishes at once with RESULT_OK. Otherwise the field's Done button
 * returns the trimmed text, or marks the field with an error when it is empty.
 */
package com.lorriro.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.view.EditText;

/**
 * Reads a serial number or QR code for the add-product screens and returns it in the "data"
 * extra. The code is taken from a scanner app that answers the
 * "com.google.zxing.client.android.SCAN" intent; without one, or when the scan is cancelled, the
 * user types the code instead.
 */
public class BarcodeScannerActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_DATA = "data";
    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final int REQUEST_SCAN = 0;

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_entry);
        initToolBar(getString(R.string.scanner_title), true);

        mCode = findViewById(R.id.scannedCode);
        findViewById(R.id.scannedCodeDone).setOnClickListener(this);

        // Skipping relaunch on recreation keeps a rotation from starting a second scan over the
        // one already running.
        if (savedInstanceState == null) {
            startScanner();
        }
    }

    private void startScanner() {
        Intent intent = new Intent(ACTION_SCAN);
        // When no installed app handles the action, the scan is not started and the manual field
        // is the only input.
        if (intent.resolveActivity(getPackageManager()) == null) {
            return;
        }
        try {
            startActivityForResult(intent, REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or one without text, leaves this screen open for typing instead of
        // closing it.
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            String code = data.getStringExtra(SCAN_RESULT);
            if (!TextUtils.isEmpty(code)) {
                returnCode(code);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scannedCodeDone) {
            // Surrounding spaces are removed, so a field holding only spaces counts as empty.
            String code = mCode.getText() == null ? "" : mCode.getText().toString().trim();
            if (code.isEmpty()) {
                mCode.setError(getString(R.string.scanner_error_empty));
                return;
            }
            returnCode(code);
        }
    }

    private void returnCode(String code) {
        Intent result = new Intent();
        result.putExtra(EXTRA_DATA, code);
        // The caller receives the code under EXTRA_DATA with RESULT_OK; both input paths use this
        // same result.
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
