/*
 * Fetches the signed-in user's products from the server, stores each one locally, then hands
 * control to a subclass to reload them. getProducts shows a blocking progress HUD and posts the
 * user id with an access token header. A successful response goes to SaveProductTask, which runs
 * saveProductsToLocal off the main thread. That method saves a generic Product for each entry,
 * then routes it by product code to a per-type saver that merges server fields with any record
 * already stored under the same serial number. When the task finishes, loadProduct runs and the
 * HUD is dismissed.
 */
package com.lorriro.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only loadProduct; fetching, parsing and saving are shared here.
 */
abstract class BaseComplaintFragment extends BaseFragment {

    /**
     * Called on the main thread from SaveProductTask.onPostExecute after parsing ends, so
     * implementations read the records just written. It also runs when parsing failed partway.
     */
    public abstract void loadProduct();

    public void getProducts() {
        // The HUD cannot be cancelled by the user, so it stays up until onErrorResponse or
        // SaveProductTask.onPostExecute dismisses it.
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_loading_products))
                .setDimAmount(0.5f)
                .show();

        try {
            JSONObject params = new JSONObject();
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("platform", "2");

            String url = "https://appliances.example/mobileapps/verano/index.php?getMyProducts";
            // The refresh token is handed to the request helper alongside the access token header.
            // On a failed request, onErrorResponse only clears the HUD and logs, so stored
            // products stay as they were.
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, mUserPreferenceActions.getKeyValue("refresh_token"),
                    headers, params, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject object) {
                            try {
                                // Parsing and database writes run on the task's worker thread, not
                                // in this callback. The HUD is left showing for the task to
                                // dismiss.
                                new SaveProductTask(object).execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (null != progressHUD && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            Log.i("getProducts", "onErrorResponse");
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optString turns any missing field into an empty string. If product_list is absent or is not
     * an array, getJSONArray throws and nothing is saved.
     */
    private void saveProductsToLocal(JSONObject response){
        try {
            JSONArray productArray = response.getJSONArray("product_list");
            ArrayList<String> devices = new ArrayList<>();

            // A JSONException while reading an entry ends the loop. Entries saved before it stay
            // saved, because each save method catches its own parse errors.
            for (int i = 0; i < productArray.length(); i++) {
                final JSONObject productObj = productArray.getJSONObject(i);
                final Product product1 = new Product();
                product1.setProductName(productObj.optString("ssid_name"));
                product1.setProductCode(productObj.optString("product_code"));
                product1.setSerialNumber(productObj.optString("serial_number"));
                product1.setDeviceToken(productObj.optString("device_token"));
                product1.setDealerName(productObj.optString("dealer_name"));
                product1.setDealerNumber(productObj.optString("dealer_contact"));
                product1.setModelId(productObj.optString("product_id"));
                product1.setModelName(productObj.optString("model_name"));
                product1.setPurchaseDate(productObj.optString("purchase_date"));
                product1.setDeviceCode(productObj.optString("device_code"));
                product1.setUnit(productObj.optString("unit"));
                product1.setCountryCode(productObj.optString("country_code"));
                product1.setCountryName(productObj.optString("country_name"));
                product1.setTimezoneId(productObj.optString("time_zone_id"));
                product1.setTimezoneName(productObj.optString("time_zone_name"));

                // The generic Product is written before the type-specific record, so entries with
                // an unrecognised code are still stored.
                mProductActions.updateProduct(product1);
                devices.add(product1.getSerialNumber());

                // Codes not listed here, including "" when product_code is missing, get no
                // type-specific record.
                switch (product1.getProductCode()) {

                    case "INV":
                        saveInverter(productObj, product1);
                        break;

                    case "VR1":
                        saveVerano(productObj, product1);
                        break;

                    case "SF1":
                    case "HUSHER":
                    case "INSIGHT":
                    case "ROMANZA":
                        saveFan(productObj, product1);
                        break;

                    case "PMP":
                        savePump(productObj, product1);
                        break;

                    case "STBR":
                        saveStabilizer(productObj, product1);
                        break;

                    case "PLG":
                        savePlug(productObj, product1);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveVerano(JSONObject productObj, Product product1){
        try {
            Verano verano1 = mVeranoActions.getVerano(product1.getSerialNumber());
            // Local-only flags are read before the stored object is overwritten. A device seen for
            // the first time counts as connected to the internet and not configured; an existing
            // one keeps both values.
            boolean isConnectToInternet = verano1 == null || verano1.isConnectInternet();
            boolean isConfigured = verano1 != null && verano1.isConfigured();
            if (null == verano1) {
                verano1 = new Verano();
            }
            // getString throws if ssid_name, serial_number, mac_id, ssid_password, device_token or
            // ap_name is missing. The outer catch then skips updateVerano, and the stored record
            // is left unchanged.
            verano1.setName(productObj.getString("ssid_name"));
            verano1.setSerialNumber(productObj.getString("serial_number"));
            verano1.setSSID(productObj.getString("ssid_name"));
            verano1.setMacAddress(productObj.getString("mac_id"));
            verano1.setKey(productObj.getString("ssid_password"));
            verano1.setModelId(productObj.has("product_id") ? productObj.getString("product_id") : "");
            verano1.setModelName(productObj.has("model_name") ? productObj.getString("model_name") : "");
            verano1.setDeviceCode(productObj.has("device_code") ? productObj.getString("device_code") : "");
            verano1.setStandByStatus(false);
            verano1.setDeviceToken(productObj.getString("device_token"));
            // crm_status defaults to 0 when the key is absent.
            verano1.setIsRegistered(productObj.has("crm_status") ? productObj.getInt("crm_status") : 0);
            verano1.setApName(productObj.getString("ap_name"));
            verano1.setDeviceCode(productObj.has("device_code") ? productObj.getString("device_code") : "");
            verano1.setConnectInternet(isConnectToInternet);
            verano1.setConfigured(isConfigured);
            verano1.setProductImage(productObj.optString("product_image"));
            // Sharing fields have their own try, so a missing is_shared skips both sharing setters
            // without blocking the save.
            try {
                verano1.setShared(productObj.getString("is_shared"));
                verano1.setSharedList(productObj.getString("shared_products"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            mVeranoActions.updateVerano(verano1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveInverter(JSONObject productObj, Product product1){
        try {
            // A fresh Inverter is built every time, so only the configured flag and uuid carry
            // over from the stored record. Every other field comes from the response.
            Inverter inv1 = new Inverter();
            inv1.setName(productObj.getString("ssid_name"));
            inv1.setSerialNumber(productObj.getString("serial_number"));
            inv1.setBatteryBrand(productObj.optString("battery_brand"));
            inv1.setBatteryCapacity(productObj.optString("battery_capacity"));
            inv1.setBatterySerialNumber(productObj.optString("battery_serial_no"));
            inv1.setSolarSerialNumber(productObj.optString("panel_list"));
            inv1.setBatteryTypes(productObj.optString("battery_types"));
            inv1.setBatteryType(productObj.has("battery_type") ? productObj.getString("battery_type") : "");
            // The inverter counts as registered only when crm_status is present and equals 1.
            inv1.setRegistered(productObj.has("crm_status") && productObj.getInt("crm_status") == 1);
            try {
                inv1.setIsShared(productObj.getString("is_shared"));
                inv1.setSharedList(productObj.getString("shared_products"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Inverter oldInverter = mInverterActions.getInverter(inv1.getSerialNumber());
            inv1.setMacAddress(productObj.optString("mac_id"));
            // Example: a new inverter with crm_status 1 gets configured true and its uuid from the
            // response. An inverter already stored keeps its own configured flag and uuid,
            // whatever the server sends.
            inv1.setConfigured(null != oldInverter ? oldInverter.isConfigured() : inv1.isRegistered());
            inv1.setUuid(null != oldInverter ? oldInverter.getUuid() : productObj.optString("uuid"));
            inv1.setProductUrl(productObj.optString("product_image"));
            inv1.setManualUrl(productObj.optString("product_manual"));
            inv1.setModelCode(productObj.optString("device_code"));
            // optDouble gives NaN when a coordinate is missing or not numeric.
            inv1.setLatitude(productObj.optDouble("latitude"));
            inv1.setLongitude(productObj.optDouble("longitude"));
            // An absent or null solar_panels_watt leaves the Inverter's default value instead of
            // writing a string.
            if (!productObj.isNull("solar_panels_watt")) {
                inv1.setSolarPanelWatt(productObj.optString("solar_panels_watt"));
            }
            inv1.setHasBle(productObj.optString("is_ble"));
            inv1.setHasWiFi(productObj.optString("is_wifi"));
            inv1.setSolar(productObj.optString("is_solar"));
            inv1.setUnitRate(productObj.optString("unit"));
            inv1.setSolarBundlePresent(productObj.optString("solar_bundle_product"));
            // optInt gives 0 for missing or non-numeric values.
            inv1.setPanelsWattLimit(productObj.optInt("panels_watt_limit"));
            inv1.setSolarPanelNo(productObj.optInt("no_solar_panels"));
            mInverterActions.updateInverter(inv1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveFan(JSONObject productObj, Product product1){
        Fan fan1 = new Fan();
        // The stored fan replaces the object created above. A new Fan is made only when none
        // exists for this serial number.
        fan1 = mFanActions.getFan(product1.getSerialNumber());
        if (null == fan1){
            fan1 = new Fan();
        }
        fan1.setSerialNumber(product1.getSerialNumber());
        fan1.setName(product1.getProductName());
        fan1.setRegistered(productObj.has("crm_status") && productObj.optInt("crm_status") == 1);
        fan1.setModelCode(productObj.optString("device_code"));
        // Only models that Util.isBldcFan accepts get sharing, unit rate, connectivity, configured
        // state and uuid. Other fans keep whatever those fields already held.
        if (Util.isBldcFan(product1.getModelName())) {
            try {
                fan1.setShared(productObj.getString("is_shared"));
                fan1.setSharedList(productObj.getString("shared_products"));
                fan1.setUnitRate(productObj.optString("unit"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Fan oldFan = mFanActions.getFan(fan1.getSerialNumber());
            fan1.setMacAddress(productObj.optString("mac_id"));
            fan1.setProductUrl(productObj.optString("product_image"));
            // Configured state and uuid come from the stored fan when one exists. Otherwise
            // configured follows registration and uuid comes from the response.
            fan1.setConfigured(null != oldFan ? oldFan.isConfigured() : fan1.isRegistered());
            fan1.setUuid(null != oldFan ? oldFan.getUuid() : productObj.optString("uuid"));
            fan1.setHasBle(productObj.optString("is_ble"));
            fan1.setHasWiFi(productObj.optString("is_wifi"));
        }
        // Nothing outside the inner try can throw, so the fan is always written, even when sharing
        // fields are missing.
        mFanActions.updateFan(fan1);
    }

    private void savePump(JSONObject productObj, Product product1){
        // The stored pump is reused so that fields this method does not set keep their local
        // values.
        Pump pmp1 = mPumpActions.getPump(product1.getSerialNumber());
        if (null == pmp1){
            pmp1 = new Pump();
        }
        pmp1.setSerialNumber(product1.getSerialNumber());
        pmp1.setName(product1.getProductName());
        pmp1.setIsRegistered(productObj.has("crm_status") && productObj.optInt("crm_status") == 1);
        try {
            pmp1.setShared(productObj.getString("is_shared"));
            pmp1.setSharedList(productObj.getString("shared_products"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Pump oldPump = mPumpActions.getPump(pmp1.getSerialNumber());
        pmp1.setMacAddress(productObj.optString("mac_id"));
        pmp1.setProductUrl(productObj.optString("product_image"));
        // A pump not yet stored counts as configured only if registered, for example crm_status 1.
        pmp1.setConfigured(null != oldPump ? oldPump.isConfigured() : pmp1.isRegistered());
        pmp1.setUuid(null != oldPump ? oldPump.getUuid() : productObj.optString("uuid"));
        pmp1.setHasBle(productObj.optString("is_ble"));
        pmp1.setHasWiFi(productObj.optString("is_wifi"));
        mPumpActions.updatePump(pmp1);
    }

    private void saveStabilizer(JSONObject productObj, Product product1){
        Stabilizer stabilizer1;
        stabilizer1 = mStabilizerActions.getStabilizer(product1.getSerialNumber());
        if (null == stabilizer1){
            stabilizer1 = new Stabilizer();
        }
        stabilizer1.setSerialNumber(product1.getSerialNumber());
        stabilizer1.setName(product1.getProductName());
        // Name, model and device token are copied from the already parsed Product, not read again
        // from JSON.
        stabilizer1.setModelName(product1.getModelName());
        stabilizer1.setIsRegistered(productObj.has("crm_status") && productObj.optInt("crm_status") == 1);
        try {
            stabilizer1.setShared(productObj.getString("is_shared"));
            stabilizer1.setSharedList(productObj.getString("shared_products"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Stabilizer oldStabilizer = mStabilizerActions.getStabilizer(stabilizer1.getSerialNumber());
        stabilizer1.setMacAddress(productObj.optString("mac_id"));
        stabilizer1.setProductUrl(productObj.optString("product_image"));
        // Same rule as the other savers: a stored stabilizer keeps its configured flag and uuid.
        stabilizer1.setConfigured(null != oldStabilizer ? oldStabilizer.isConfigured() : stabilizer1.isRegistered());
        stabilizer1.setUuid(null != oldStabilizer ? oldStabilizer.getUuid() : productObj.optString("uuid"));
        stabilizer1.setHasBle(productObj.optString("is_ble"));
        stabilizer1.setHasWiFi(productObj.optString("is_wifi"));
        stabilizer1.setUnitRate(productObj.optString("unit"));
        stabilizer1.setLastSyncEnergyTime(productObj.optString("last_energy_sync_time"));
        stabilizer1.setDeviceToken(product1.getDeviceToken());
        mStabilizerActions.updateStabilizer(stabilizer1);
    }

    private void savePlug(JSONObject productObj, Product product1){
        // Like the other devices, but no uuid is stored for plugs.
        Plug plug1 = mPlugActions.getPlug(product1.getSerialNumber());
        if (null == plug1){
            plug1 = new Plug();
        }
        plug1.setSerialNumber(product1.getSerialNumber());
        plug1.setName(product1.getProductName());
        plug1.setRegistered(productObj.has("crm_status") && productObj.optInt("crm_status") == 1);
        try {
            plug1.setShared(productObj.getString("is_shared"));
            plug1.setSharedList(productObj.getString("shared_products"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Plug oldPlug = mPlugActions.getPlug(plug1.getSerialNumber());
        plug1.setMacAddress(productObj.optString("mac_id"));
        plug1.setProductUrl(productObj.optString("product_image"));
        // A stored plug keeps its configured flag; a new one takes its registration status.
        plug1.setConfigured(null != oldPlug ? oldPlug.isConfigured() : plug1.isRegistered());
        plug1.setHasBle(productObj.optString("is_ble"));
        plug1.setHasWiFi(productObj.optString("is_wifi"));
        plug1.setDeviceCode(productObj.optString("device_code"));
        plug1.setDeviceToken(product1.getDeviceToken());
        plug1.setLastSyncEnergyTime(productObj.optString("last_energy_sync_time"));
        mPlugActions.updatePlug(plug1);
    }

    /**
     * A raw AsyncTask run once per server response. onPreExecute and onPostExecute run on the main
     * thread, and doInBackground runs on a worker thread.
     */
    class SaveProductTask extends AsyncTask {

        private final JSONObject productList;

        private SaveProductTask(JSONObject productList) {
            this.productList = productList;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Any exception other than JSONException thrown here is not caught by the save
            // methods, so it would escape the worker thread.
            saveProductsToLocal(productList);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getProgressHUD().show();
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            // The reload runs before the HUD is dismissed, so the screen stays blocked until the
            // subclass has refreshed.
            loadProduct();
            if (null != progressHUD && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
        }
    }
}
