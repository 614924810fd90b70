/*
 * Shows a full-width contact dialog where the user enters a name, phone number, email and message,
 * then posts them with an auth token to a solar-query endpoint. The constructor builds the dialog,
 * its views and its listeners once. showContactDialog must be called before any submit, because it
 * supplies the AlertHelper and the state, power usage and capacity values that submitContact adds
 * to the request. The submit button checks the input and the network, then sends the request. Its
 * callbacks either switch the same dialog to a thank-you note or show an error alert.
 */
package com.lorriro.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.view.TextInputLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolarQueryDialog {

    private Context context;
    private EditText etName, etContactNo, etEmail, etQuery;
    private TextInputLayout tilName, tilContactNo, tilEmail;
    private Button btnSubmit;
    private ImageButton ibClose;

    private String selectedState, powerUsage;
    private int capacityId;

    /**
     * One Dialog serves both modes: showContactDialog puts it in form mode and showThankNote puts
     * it in thank-you mode, each by toggling the same two views and the button label.
     */
    private Dialog contactDialog;
    private KProgressHUD progressHUD;

    /**
     * Held by reference, so submitContact writes its fields into the caller's own JSONObject; keys
     * already present are sent as well, and keys with the same names are overwritten.
     */
    private JSONObject request;
    private String refreshToken;
    private Map header;
    private RequestHelper requestHelper;

    private AlertHelper alertHelper;

    /**
     * The order matters: setDialog creates the content view that initViews searches, and both
     * listener setups need the views found by initViews. The dialog stays hidden until
     * showContactDialog.
     */
    public SolarQueryDialog(final Context context, KProgressHUD progressHUD, RequestHelper requestHelper,
                            String refreshToken, Map header, JSONObject request) {
        this.context = context;
        this.progressHUD = progressHUD;
        this.requestHelper = requestHelper;
        this.refreshToken = refreshToken;
        this.header = header;
        this.request = request;
        setDialog();
        initViews();
        setListeners();
        setInputListeners();
    }

    private void setDialog() {
        contactDialog = new Dialog(context);
        contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactDialog.setContentView(R.layout.dialog_query_solar);
        // The window attributes are read after setContentView and written back with the width set
        // to MATCH_PARENT, so the dialog spans the screen width.
        WindowManager.LayoutParams WMLP = contactDialog.getWindow().getAttributes();
        WMLP.width = WindowManager.LayoutParams.MATCH_PARENT;
        contactDialog.getWindow().setAttributes(WMLP);
    }

    private void initViews() {
        etName = contactDialog.findViewById(R.id.etName);
        etContactNo = contactDialog.findViewById(R.id.etContactNo);
        etEmail = contactDialog.findViewById(R.id.etEmail);
        etQuery = contactDialog.findViewById(R.id.etQuery);
        tilName = contactDialog.findViewById(R.id.tilName);
        tilContactNo = contactDialog.findViewById(R.id.tilContactNo);
        tilEmail = contactDialog.findViewById(R.id.tilEmail);
        btnSubmit = contactDialog.findViewById(R.id.btnSubmit);
        ibClose = contactDialog.findViewById(R.id.ibClose);
    }

    private void setListeners() {
        // The same button submits the form, or closes the dialog once the thank-you note is shown
        btnSubmit.setOnClickListener(view -> {
            TextView button = (TextView) view;
            String buttonText = button.getText().toString();
            // The mode is chosen by comparing the label with the submit string, which only
            // showContactDialog sets. The progress HUD is shown just before the request, and both
            // response callbacks dismiss it.
            if (buttonText.equals(context.getString(R.string.submit))) {
                if (validateContactInputs()) {
                    if (Util.isNetworkConnected(context)) {
                        if (progressHUD != null) {
                            progressHUD.setLabel(context.getString(R.string.info_wait));
                            progressHUD.show();
                        }
                        submitContact();
                    } else {
                        alertHelper.showAlert(context.getString(R.string.error_network),
                                context.getString(R.string.ok), false);
                    }
                }
            }else {
                contactDialog.dismiss();
            }
        });

        ibClose.setOnClickListener(view -> contactDialog.dismiss());
    }

    /**
     * A JSONException here is only logged, so the request is still sent with whatever fields were
     * added before the failure.
     */
    private void submitContact(){
        try {
            request.put("capacity_id", capacityId);
            request.put("name", etName.getText().toString());
            request.put("phone", etContactNo.getText().toString());
            request.put("state", selectedState);
            request.put("power_usage", powerUsage);
            request.put("email", etEmail.getText().toString());
            request.put("message", etQuery.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestHelper.simpleJsonAuthRequest(Request.Method.POST,
                "https://vendor.example/mobileapps/verano/index.php?grid/submitContact", refreshToken, header,
                request, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (progressHUD != null)
                            progressHUD.dismiss();
                        try {
                            int status = jsonObject.getInt("statusCode");
                            // Success needs both statusCode 200 and statusMessage equal to
                            // "Success" ignoring case. For example, 200 with "Failed" leads to the
                            // error alert, and a missing key throws JSONException, which also ends
                            // in the error alert.
                            if (status == 200 && jsonObject.getString("statusMessage").equalsIgnoreCase("Success")) {
                                // Dismissing first and then calling showThankNote shows the same
                                // dialog again, now in thank-you mode.
                                contactDialog.dismiss();
                                showThankNote();
                            } else {
                                showErrorDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorDialog();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressHUD != null)
                            progressHUD.dismiss();
                        showErrorDialog();
                    }
                });
    }

    private void showErrorDialog() {
        alertHelper.showAlert(context.getString(R.string.error_common),
                context.getString(R.string.ok), true);
    }

    private void setInputListeners() {
        etContactNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The error is cleared only when exactly 10 characters are present, the same
                // length validateContactInputs demands. At 9 or 11 characters the error stays.
                if (tilContactNo.getError() != null && charSequence.toString().length() == 10) {
                    tilContactNo.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (tilEmail.getError() != null) {
                    String string = charSequence.toString();
                    // An empty email also clears the error, because validateContactInputs treats
                    // email as optional.
                    if (TextUtils.isEmpty(string) || Patterns.EMAIL_ADDRESS.matcher(string).matches()) {
                        tilEmail.setError(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Both errors are cleared first so a fixed field doesn't keep an old message. Both checks
     * always run, so two errors can show at once. The phone must be exactly 10 characters, while
     * email is checked only when it isn't empty. Name and message are not checked. Returns true
     * only when no check sets cancel.
     */
    boolean validateContactInputs() {
        tilEmail.setError(null);
        tilContactNo.setError(null);
        boolean cancel = false;
        if (TextUtils.isEmpty(etContactNo.getText()) || etContactNo.getText().length() != 10) {
            tilContactNo.setError(context.getString(R.string.invalid_contact_number));
            cancel = true;
        }
        if (!TextUtils.isEmpty(etEmail.getText())) {
            String email = etEmail.getText().toString();
            if (!((Patterns.EMAIL_ADDRESS).matcher(email).matches())) {
                cancel = true;
                tilEmail.setError(context.getString(R.string.error_invalid_email_id));
            }
        }
        return !cancel;
    }

    /**
     * Stores the alert helper and request values for later submits and alerts. It resets the
     * dialog to form mode, so reopening it after a thank-you shows the empty-state form and the
     * submit label again.
     */
    public void showContactDialog(AlertHelper alertHelper, String selectedState, String powerUsage, int capacityId) {
        this.alertHelper = alertHelper;
        this.selectedState = selectedState;
        this.powerUsage = powerUsage;
        this.capacityId = capacityId;
        btnSubmit.setText(R.string.submit);
        contactDialog.findViewById(R.id.contactGroup).setVisibility(View.VISIBLE);
        contactDialog.findViewById(R.id.tvThankNote).setVisibility(View.GONE);
        contactDialog.show();
    }


    /**
     * Switching the label to close makes the next click on btnSubmit dismiss the dialog instead of
     * submitting.
     */
    public void showThankNote() {
        btnSubmit.setText(R.string.close);
        contactDialog.findViewById(R.id.contactGroup).setVisibility(View.GONE);
        contactDialog.findViewById(R.id.tvThankNote).setVisibility(View.VISIBLE);
        contactDialog.show();
    }
}
