/*
 * Shows one complaint passed in as a JSON string extra, then asks the server for its status to
 * decide whether a reset button appears. The parsed JSON is kept in a field so the status request
 * and the reset click can read its feedback id, device token and serial number. The reset button
 * opens the configuration screen in reset mode and closes this one.
 */
package com.lorriro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.inverter.ConfigureActivity;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintStatusActivity extends BaseActivity implements View.OnClickListener {

    private TextView mComplaintNumber, mStatus, closure, estDate;
    private EditText product;
    private Button mReset;
    /**
     * Parsed from the "data" intent extra in initData; used again in getComplaintStatus and
     * onClick.
     */
    private JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_status);
        initToolBar(getString(R.string.complaint), true);
        initComponents();
        // Helpers and user preferences are set up before initData because the status request uses
        // mRequestHelper and the stored access token.
        initHelpers();
        initUserPreferenceActions();
        initData();
    }

    private void initComponents() {
        mComplaintNumber = findViewById(R.id.compliantNumber);
        mStatus = findViewById(R.id.statusText);
        closure = findViewById(R.id.closure);
        product = (com.lorriro.view.EditText) findViewById(R.id.product);
        estDate = findViewById(R.id.est);
        mReset = findViewById(R.id.resetBtn);
        mReset.setOnClickListener(this);
    }

    private void initData() {
        try {
            // If any key below is missing, a JSONException skips the remaining fields and the
            // status request.
            data = new JSONObject(getIntent().getStringExtra("data"));
            product.setText(data.getString("name"));
            closure.setText(data.getString("subject"));
            // The planned start and due dates are shown as one range, for example "start - due".
            estDate.setText(data.getString("ssPlanStDate") + " - " + data.getString("ssDueDate"));
            mComplaintNumber.setText("" + data.getString("sr_code"));
            mStatus.setText(data.getString("status"));
            getComplaintStatus();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Access web-service api for getting the complaint's status, which decides whether reset is offered
    private void getComplaintStatus() {
        try {
            /* Initialise Json Body Object*/
            JSONObject body = new JSONObject();
            // The feedback id from the intent data identifies the complaint, and the operation
            // field names the query.
            body.put("feedback_id", data.get("feedback_id"));
            body.put("operation", "complaint_status");
            /* Initialise RequestHeader with access token*/
            Map<String, String> accessTokenHeader = Util.getSimpleJsonRequestHeader();
            accessTokenHeader.put("Access-Token", mUserPreferenceActions
                    .getKeyValue("access_token"));
            accessTokenHeader.put("Device-Token", data.getString("device_token"));
            // The progress dialog cannot be cancelled; both callbacks dismiss it.
            progressHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://mobile-api.example/mobileapps/verano/index.php?complaintStatus",
                    accessTokenHeader,
                    body, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject result) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            initResetButton(result);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            Util.handleResponse(ComplaintStatusActivity.this, error);
                            // On failure, the reset button is hidden.
                            mReset.setVisibility(View.GONE);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initResetButton(JSONObject result) {
        Log.e("response ", "response " + result.toString());
        try {
            // The button is shown only when "reset" is exactly "TRUE"; any other value leaves its
            // visibility unchanged, and a missing key is caught below.
            if ("TRUE".equals(result.getString("reset")))
                mReset.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.resetBtn:
                Intent intent = null;
                try {
                    // The configuration screen gets the complaint's serial number and a flag for
                    // reset mode.
                    intent = new Intent(this, ConfigureActivity.class);
                    intent.putExtra("serial_number", data.getString("serial_number"));
                    intent.putExtra("is_for_reset", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    intent.putExtra("title", getString(R.string.reset));
                    startActivity(intent);
                    // This screen closes so that going back skips it.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
