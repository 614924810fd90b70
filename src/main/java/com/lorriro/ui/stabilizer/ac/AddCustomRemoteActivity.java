/*
 * Collects an AC's manufacturer, model and year and sends them in one POST. The request also
 * carries customer details from user preferences and product details from the stored serial
 * number. The send button is enabled only while all three fields pass validation. A "has_custom"
 * intent extra shows an extra button and paragraph; the button opens the key listing. The
 * request's outcome is read from the error callback's text. A separate helper encrypts a message,
 * posts it to an MQTT publish endpoint and opens the key listing on success.
 */
package com.lorriro.ui.stabilizer.ac;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.TextView;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomRemoteActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {

	/**
	 * Stays false unless the "has_custom" extra is present; decides whether btAddCustom and tvPara
	 * are shown.
	 */
	private boolean hasCustom = false;
	private TextView btAddCustom, tvSend, tvPara;
	private EditText etManufacturer, etModel, etYear;
	/**
	 * Upper bound for the year field, read once in initViews.
	 */
	private int currentYear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_manufacture);
		initToolBar(getString(R.string.ac_remote_learning), true);
		initDataBaseHelper();
		initProductActions();
		// Runs before initViews because identifyType there reads hasCustom.
		getIntentData();
		initSharedPreference();
		initHelpers();
		initUserPreferenceActions();
		initProductActions();
		initViews();
	}

	private void getIntentData() {
		if (getIntent().hasExtra("has_custom")) {
			hasCustom = getIntent().getBooleanExtra("has_custom", false);
		}
	}

	private void initViews() {
		btAddCustom = findViewById(R.id.btAddCustom);
		tvSend = findViewById(R.id.tvSend);
		tvPara = findViewById(R.id.tvPara);

		etManufacturer = findViewById(R.id.etManufacturer);
		etModel = findViewById(R.id.etModel);
		etYear = findViewById(R.id.etYear);
		currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// Send starts disabled and half transparent until afterTextChanged finds valid input.
		disableSend(false, 0.5f);
		identifyType(hasCustom);

		tvSend.setOnClickListener(this);
		btAddCustom.setOnClickListener(this);

		etManufacturer.addTextChangedListener(this);
		etModel.addTextChangedListener(this);
		etYear.addTextChangedListener(this);

	}

	private void identifyType(boolean hasCustom) {
		if (hasCustom) {
			handleVisibility(btAddCustom, View.VISIBLE);
			handleVisibility(tvPara, View.VISIBLE);
		} else {
			handleVisibility(btAddCustom, View.GONE);
			handleVisibility(tvPara, View.GONE);
		}
	}

	/**
	 * Despite the name, passing true enables and makes tvSend clickable, and false disables it;
	 * alpha sets its opacity.
	 */
	private void disableSend(boolean status, float alpha) {
		tvSend.setEnabled(status);
		tvSend.setClickable(status);
		tvSend.setAlpha(alpha);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btAddCustom) {
			moveToListing();
		} else if (id == R.id.tvSend) {
			sendManufacturerDetails();
        }
	}

	private void sendManufacturerDetails() {
		// The progress dialog is hidden in the error callback, which is where every outcome below
		// is handled.
		showLoadingProgress(getString(R.string.info_wait), false);
		JSONObject rootObject = new JSONObject();
		JSONObject acDetails = new JSONObject();
		JSONObject customer = new JSONObject();
		JSONObject product = new JSONObject();
		// Sent as an empty object under "complaint".
		JSONObject complaint = new JSONObject();
		try {
			acDetails.put("manufacturer", etManufacturer.getText().toString());
			acDetails.put("model", etModel.getText().toString());
			acDetails.put("year", etYear.getText().toString());
			customer.put("name",
					mUserPreferenceActions.getKeyValue("name"));
			customer.put("email",
					mUserPreferenceActions.getKeyValue("email"));
			customer.put("phone",
					mUserPreferenceActions.getKeyValue("contact_phone"));
			customer.put("address",
					mUserPreferenceActions.getKeyValue("address"));
			customer.put("district",
					mUserPreferenceActions.getKeyValue("district"));
			customer.put("state",
					mUserPreferenceActions.getKeyValue("state"));

			product.put("type", "STBR");
			// Serial comes from "selectedProductSN" and falls back to "NONE"; the same key selects
			// selectedProduct below.
			product.put("serial_number", getSharedPreferences().getString(
					"selectedProductSN",
					"NONE"));
			product.put("model",
					mUserPreferenceActions.getKeyValue("model_name"));
			product.put("nickname",
					mUserPreferenceActions.getKeyValue("name"));

			rootObject.put("acManufacturer", acDetails);
			rootObject.put("product", product);
			rootObject.put("complaint", complaint);
			rootObject.put("customer", customer);
			Product selectedProduct = mProductActions
					.getProductBySerialNumber(getSharedPreferences().getString(
							"selectedProductSN",
							"NONE"));
			Map<String, String> header = Util.getSimpleRequestHeader();

			// The product code and model name are joined with no separator, so code "AB" and model
			// "X1" give a path ending in "99/ABX1". The email and access token are URL-encoded as
			// UTF-8.
			String url = "https://api.example:8443/resourceserver/NousCloud/webapi/smarthome/email/"
					+ "99/"
					+ selectedProduct.getProductCode()
					+ selectedProduct.getModelName() + "?"
					+ "email="
					+ URLEncoder.encode(mUserPreferenceActions.getKeyValue("email"), "UTF-8") + "&"
					+ "access_token="
					+ URLEncoder.encode(getSharedPreferences().getString("access_token", ""), "UTF-8");
			mRequestHelper.simpleRequest(Request.Method.POST, url, header,
					rootObject, new RequestHelper.BooleanListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							hideLoadingProgress();
							// Checks run in order, so error text holding both "true" and "false"
							// gets the technical-team message. Text with "false" only gets the
							// generic message, and anything else is shown as the raw error text.
							if (volleyError.toString().contains("true")) {
								mAlertHelper
										.showAlert(
												getString(R.string.ac_custom_remote_technical_team_response),
												getString(R.string.ok), false);
							} else if (volleyError.toString().contains("false")) {
								mAlertHelper.showAlert(
										getString(R.string.something_went_wrong),
										getString(R.string.ok), false);
							} else {
								mAlertHelper.showAlert(
										volleyError.toString(),
										getString(R.string.ok), false);
							}
						}

						@Override
						public void onResponse(Boolean jsonObject) {

						}
					});
		} catch (Exception e) {
			// Any failure while building or sending, such as JSON, encoding or a failed product
			// lookup, ends here and is only printed.
			e.printStackTrace();
		}
	}

    /**
     * Topic is "apps/stabilizer/<deviceCode>/<serial>". The message is encrypted with the two
     * PumpConstants keys, Base64-encoded, and sent not retained at QoS 0. If a JSONException
     * occurs, the request is still sent with the fields already put.
     */
    private void publish991(String message) {
        JSONObject rootObject = new JSONObject();
        try {
            Product selectedProduct = mProductActions.getProductBySerialNumber(getSharedPreferences().getString("selectedProductSN", ""));
            String topic = "apps/stabilizer/" + selectedProduct.getDeviceCode() + "/" + getSharedPreferences().getString("selectedProductSN", "NONE");
            rootObject.put(PumpConstants.TOPIC, topic);
            rootObject.put("message", Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, message.getBytes()), Base64.DEFAULT));
            rootObject.put(PumpConstants.RETAINED, false);
            rootObject.put(PumpConstants.QOS, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> header = Util.getSimpleJsonRequestHeader();
        // The email is escaped with Uri.encode; the access token is appended as stored.
        String url = "https://api.example:8443/resourceserver/NousCloud/webapi/smarthome/mqtt/publish" + "?" + "email=" + android.net.Uri.encode(getSharedPreferences().getString("email", "")) + "&" + "access_token=" + getSharedPreferences().getString("access_token", "");
        mRequestHelper.simpleJsonRequest(Request.Method.POST, url, header, rootObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // On success, hides the progress dialog and opens the key listing.
                hideLoadingProgress();
                moveToListing();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoadingProgress();
                handleVolleyError(volleyError);
            }
        });
	}

	/**
	 * Starts KeyListingActivity on top, leaving this activity on the back stack.
	 */
	private void moveToListing() {
		Intent i = new Intent(AddCustomRemoteActivity.this,
				KeyListingActivity.class);
		startActivity(i);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable editable) {

		// Because && short-circuits, parseInt runs only once all three fields are non-empty and
		// the year is exactly four characters. Four characters that are not digits make it throw
		// NumberFormatException. A year of currentYear + 1 fails the last check and disables send.
		if (etManufacturer.getText().length() > 0
				&& etModel.getText().toString().length() > 0
				&& etYear.getText().toString().length() > 0
				&& etYear.getText().toString().length() == 4
				&& Integer.parseInt(etYear.getText().toString()) <= currentYear) {
			disableSend(true, 100f);
		} else {
			disableSend(false, 0.5f);
		}
	}
}
