/*
 * Runs as a started, unbound Android service that, while the pump is in Wi-Fi mode, keeps the
 * device details passed to it and sends a stop command to the device when the app's task is
 * removed, then shuts down. onStartCommand copies intent extras into fields, and onTaskRemoved
 * later reads those fields, so a publish happens only if an earlier start delivered them. Outside
 * Wi-Fi mode the service stops itself as soon as it starts.
 */
package com.lorriro.ui.pump.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DestroyService extends Service {

	/**
	 * Filled from intent extras in onStartCommand; an extra missing from a later intent leaves the
	 * earlier value in place.
	 */
	private String serialNo = null;
	private String key1 = null;
	private String key2 = null;
	private String email = null;
	private String accessToken = null;
	private String product = null;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences mPrefs;
	private String cmd;
	private String deviceCode = "";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		boolean mode = PumpPref.getInstance(this).isPumpInWiFiMode();
		if (mode) {
		// a sticky restart delivers a null intent
		if (intent != null) {
		if (intent.hasExtra("serial_number")) {
			serialNo = intent.getStringExtra("serial_number");
		}
		if (intent.hasExtra("key_1")) {
			key1 = intent.getStringExtra("key_1");
		}
		if (intent.hasExtra("key_2")) {
			key2 = intent.getStringExtra("key_2");
		}
		if (intent.hasExtra("email")) {
			email = intent.getStringExtra("email");
		}
		if (intent.hasExtra("access_token")) {
			accessToken = intent.getStringExtra("access_token");
		}
		if (intent.hasExtra("product")) {
			product = intent.getStringExtra("product");
		}
		if (intent.hasExtra("device_code")) {
			deviceCode = intent.getStringExtra("device_code");
		}
		}
		} else {
	      // kill the service.

	      if(intent != null) {
	      stopService(intent);
		}

	      stopSelf();
	}
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		// PUMP publishes to TOPIC_APPS, and IRIS appends the device code and a slash; any other
		// product or a missing value skips publishing, but the service still stops.
		if (serialNo != null && key1 != null && key2 != null && email != null && accessToken != null && "PUMP".equals(product)) {
			callPublish(PumpConstants.TOPIC_APPS);
		}else
			if (serialNo != null && key1 != null && key2 != null && email != null && accessToken != null && deviceCode != null && "IRIS".equals(product)) {
			callPublish(PumpConstants.TOPIC_IRIS_APPS+deviceCode+"/");
		}
		
		stopService(rootIntent);
		stopSelf();
	}

	// Publishes an encrypted "stop" command to the device topic when the app task is removed.
	private void callPublish(String topic) {

		JSONObject jObject = new JSONObject();
		try {
			jObject.put(PumpConstants.TOPIC, topic + serialNo);
			// The message is the bytes of "stop" passed with both stored keys to Crypto.encrypt,
			// then Base64-encoded.
			byte[] cmd = Crypto.encrypt(key1, key2, "stop".getBytes());
			jObject.put("message", Base64.encodeToString(cmd, Base64.DEFAULT));
			jObject.put(PumpConstants.RETAINED, false);
			jObject.put(PumpConstants.QOS, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Both callbacks ignore the POST outcome, so a failed publish is neither retried nor
		// reported.
		Map<String, String> header = Util.getSimpleJsonRequestHeader();
		String url = "https://cloud.example:8443/resourceserver/NousCloud/webapi/smarthome/mqtt/publish?email=" + Uri.encode(email) + "&access_token="
				+ accessToken;
		new RequestHelper(this).simpleJsonRequest(Method.POST, url, header, jObject, new RequestHelper.Listener() {

			@Override
			public void onResponse(JSONObject response) {
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

	}
}
