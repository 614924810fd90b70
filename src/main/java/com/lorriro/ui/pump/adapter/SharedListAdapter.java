/*
 * Lists the accounts a product is shared with, one row per JSON string holding an email and a
 * share id. Tapping a row's delete icon asks for confirmation, then posts the share id with the
 * stored user id and tokens to the server. On success it drops the row and calls getProducts to
 * fetch the user's product list again. SaveProductTask parses that response off the main thread,
 * writes each product to the local database and, by product code, updates the matching pump,
 * inverter or iris record. Both requests use the progress overlay in progressHUD, which is
 * dismissed on each error and after the save finishes.
 */
package com.lorriro.ui.pump.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.action.InverterActions;
import com.lorriro.action.ProductActions;
import com.lorriro.action.PumpActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedListAdapter extends RecyclerView.Adapter<SharedListAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Each entry is a JSON object in string form with "email" and "share_id" keys, and its index
     * is the row position.
     */
    private ArrayList<String> emailList;
    /**
     * Shared by deleteSharedProduct and getProducts; each call replaces it with a new overlay, so
     * callbacks dismiss whichever overlay was created last.
     */
    private KProgressHUD progressHUD;
    private String sharedID;
    private Pump pump;
    private Inverter inverter;
    private AlertHelper mAlertHelper;
    private DatabaseHelper mDatabaseHelper;
    private PumpActions mPumpActions;
    private InverterActions mInverterActions;
    private final VeranoActions mVActions;
    private final Verano verano;
    private ProductActions mProductActions;
    private RequestHelper mRequestHelper;
    private UserPreferenceActions mUserPreferenceActions;

    /**
     * Every database-backed action object shares one DatabaseHelper built from the given context;
     * the context also serves the dialogs, the overlay and the toasts.
     */
    public SharedListAdapter(ArrayList<String> emailList, Context mContext) {
        this.emailList = emailList;
        this.mContext = mContext;
        pump = new Pump();
        inverter = new Inverter();
        verano = new Verano();
        mAlertHelper = new AlertHelper(mContext);
        mDatabaseHelper = new DatabaseHelper(mContext);
        mPumpActions = new PumpActions(mDatabaseHelper);
        mInverterActions = new InverterActions(mDatabaseHelper);
        mVActions = new VeranoActions(mDatabaseHelper);
        mProductActions = new ProductActions(mDatabaseHelper);
        mRequestHelper = new RequestHelper(mContext);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shared_list, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // If the string is not valid JSON or lacks "email", the exception is only logged and the
        // label keeps whatever a recycled row last showed.
        try {
            JSONObject obj = new JSONObject(String.valueOf(emailList.get(i)));
            viewHolder.ivShareEmail.setText(obj.getString("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The position i is captured at bind time and read again on click; after a delete,
        // notifyDataSetChanged rebinds every row, so each listener gets its current position.
        viewHolder.ivShareDelete.setOnClickListener(v -> {
            try {
                JSONObject obj = new JSONObject(String.valueOf(emailList.get(i)));
                sharedID = obj.getString("share_id");
                deleteSharedProduct(sharedID, i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Nothing is sent until the user picks yes; no only closes the dialog. The overlay is not
     * cancellable, so the screen stays blocked until the response or error callback dismisses it.
     */
    private void deleteSharedProduct(String shareID, int i) {
        mAlertHelper.showAlert(null, mContext.getString(R.string.confirm_delete_product), mContext.getString(R.string.yes), mContext.getString(R.string.no), (dialog, which) -> {
            progressHUD = KProgressHUD.create(mContext)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(mContext))
                    .setLabel(mContext.getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                object.put("share_id", shareID);

                // Headers are Util's JSON defaults plus the stored access token; the refresh token
                // goes to simpleJsonAuthRequest as a separate argument.
                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
                mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://appserver.example/mobileapps/verano/index.php?deleteShareProduct", refreshToken, header, object, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Dismissed here because getProducts, called below, replaces this field
                        // with a new overlay.
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        // Removes by the position captured at bind time, then redraws the whole
                        // list.
                        emailList.remove(i);
                        notifyDataSetChanged();

                        pump.setSharedList("");
                        inverter.setSharedList("");
                        verano.setSharedList("");

                        // Refetches the product list so the local pump, inverter and iris records
                        // pick up the server's new shared_products values.
                        getProducts();
                        Toast.makeText(mContext, R.string.share_delete_message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        // Util.handleResponse reports the error; the row stays in the list.
                        Util.handleResponse(mContext, error);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, (dialog, which) -> {
            dialog.dismiss();
        }, false);
    }

    /**
     * Posts the user id with the App-Launch header set to "false". On success the whole response
     * goes to SaveProductTask, and the overlay stays up until that task finishes; on error it is
     * dismissed at once.
     */
    public void getProducts() {
        try {
            JSONObject logoutObj = new JSONObject();
            logoutObj.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("App-Launch", String.valueOf(false));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(mContext)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(mContext))
                    .setLabel(mContext.getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://appserver.example/mobileapps/verano/index.php?getMyProducts", refreshToken, headers, logoutObj, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i("getProducts", mUserPreferenceActions.getKeyValue("user_id") + " " + response.toString());
                        // The response is parsed and saved in doInBackground, off the main thread.
                        new SaveProductTask(response).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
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
     * Runs saveProductsToLocal in doInBackground, then dismisses the shared overlay in
     * onPostExecute, which runs on the main thread once the save returns.
     */
    class SaveProductTask extends AsyncTask {
        private final JSONObject productList;

        private SaveProductTask(JSONObject productList) {
            this.productList = productList;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            saveProductsToLocal(productList);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
        }
    }

    /**
     * Loads the stored pump for the serial number or starts a new one, so fields not set here keep
     * their stored values.
     */
    private void savePump(JSONObject object, Product product) {
        Pump pump = mPumpActions.getPump(product.getSerialNumber());
        if (pump == null) {
            pump = new Pump();
        }
        pump.setSerialNumber(product.getSerialNumber());
        pump.setName(product.getProductName());
        // True only when crm_status is present and reads as 1; optInt yields 0 for a value that is
        // not a number, so "abc" counts as unregistered.
        pump.setIsRegistered(object.has("crm_status") && object.optInt("crm_status") == 1);

        // If is_shared is missing, neither sharing field changes; if only shared_products is
        // missing, is_shared is still updated.
        try {
            pump.setShared(object.getString("is_shared"));
            pump.setSharedList(object.getString("shared_products"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A pump already in the database keeps its configured flag; a new one is configured
        // exactly when registered, so crm_status 1 gives configured true.
        Pump savedpump = mPumpActions.getPump(pump.getSerialNumber());
        pump.setConfigured(savedpump != null ? savedpump.isConfigured() : pump.isRegistered());
        mPumpActions.updatePump(pump);
    }


    @Override
    public int getItemCount() {
        return emailList.size();
    }

    /**
     * Holds the email label and delete icon, looked up once per row inflated from
     * item_shared_list.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView ivShareEmail;
        final ImageView ivShareDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivShareEmail = itemView.findViewById(R.id.ivShareEmail);
            ivShareDelete = itemView.findViewById(R.id.ivShareDelete);
        }
    }

    /**
     * Any missing field becomes an empty string through optString. A JSON error, such as a missing
     * product_list key or an entry that is not an object, ends the loop and leaves the products
     * saved so far in place.
     */
    private void saveProductsToLocal(JSONObject productList) {
        try {
            JSONArray products = productList.getJSONArray("product_list");
            ArrayList<String> serials = new ArrayList<>();

            for (int i = 0; i < products.length(); i++) {
                JSONObject object = products.getJSONObject(i);
                Product product = new Product();
                product.setProductName(object.optString("ssid_name"));
                product.setProductCode(object.optString("product_code"));
                product.setSerialNumber(object.optString("serial_number"));
                product.setDeviceToken(object.optString("device_token"));
                product.setDealerName(object.optString("dealer_name"));
                product.setDealerNumber(object.optString("dealer_contact"));
                product.setModelId(object.optString("product_id"));
                product.setModelName(object.optString("model_name"));
                product.setPurchaseDate(object.optString("purchase_date"));
                product.setCountryCode(object.optString("country_code"));
                product.setCountryName(object.optString("country_name"));
                product.setTimezoneId(object.optString("time_zone_id"));
                product.setTimezoneName(object.optString("time_zone_name"));

                // Every product is written to the product table before any type-specific record,
                // whatever its code.
                mProductActions.updateProduct(product);
                serials.add(product.getSerialNumber());

                // Only VR1 products whose model name contains the iris type, INV and PMP get a
                // type-specific record; SF1 and unknown codes stop at the product table.
                switch (product.getProductCode()) {
                    case "VR1":
                        if (product.getModelName().contains(VeranoConstants.TYPE_IRIS)) {
                            saveIris(object, product);
                        }
                        break;
                    case "INV":
                        saveInverter(object, product);
                        break;
                    case "SF1":
                        break;
                    case "PMP":
                        savePump(object, product);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // for inverter
    private void saveInverter(JSONObject object, Product product) {
        // Same steps as savePump: load or create by serial, set name and registration, copy the
        // sharing fields, then keep a stored configured flag or fall back to the registration
        // state.
        Inverter inverter = mInverterActions.getInverter(product.getSerialNumber());
        if (inverter == null) {
            inverter = new Inverter();
        }
        inverter.setSerialNumber(product.getSerialNumber());
        inverter.setName(product.getProductName());
        inverter.setRegistered(object.has("crm_status") && object.optInt("crm_status") == 1);

        try {
            inverter.setIsShared(object.getString("is_shared"));
            inverter.setSharedList(object.getString("shared_products"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Inverter savedInv = mInverterActions.getInverter(inverter.getSerialNumber());
        inverter.setConfigured(savedInv != null ? savedInv.isConfigured() : inverter.isRegistered());
        mInverterActions.updateInverter(inverter);
    }

    // for iris
    private void saveIris(JSONObject object, Product product) {
        // Unlike pumps and inverters, registration is held as an int flag of 1 or 0, and
        // configured is derived by comparing it to 1.
        Verano verano = mVActions.getVerano(product.getSerialNumber());
        if (verano == null) {
            verano = new Verano();
        }
        verano.setSerialNumber(product.getSerialNumber());
        verano.setName(product.getProductName());
        // Registered only when crm_status equals 1, as for pumps and inverters. A missing key
        // leaves the stored flag as it was.
        if (object.has("crm_status")) {
            verano.setIsRegistered(object.optInt("crm_status") == 1 ? 1 : 0);
        }

        // As in savePump, a missing is_shared skips both sharing fields, and a missing
        // shared_products still lets is_shared update.
        try {
            verano.setShared(object.getString("is_shared"));
            verano.setSharedList(object.getString("shared_products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // An iris already stored keeps its configured flag; otherwise configured is true only when
        // the registration flag reads 1, so crm_status 1 gives configured true.
        Verano savedIris = mVActions.getVerano(verano.getSerialNumber());
        if (savedIris != null) {
            verano.setConfigured(savedIris.isConfigured());
        } else {
            verano.setConfigured(verano.getIsRegistered() == 1);
        }
        mVActions.updateVerano(verano);
    }
}
