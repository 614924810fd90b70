/*
 * Loads its data in a chain before any form appears. First it posts the product name to the model
 * listing and stores the model names, ids and the battery and solar count per model. For the
 * stabilizer only, it then fetches nicknames and removes those already used locally. When loading
 * ends, showForm swaps in the form for the product code. Submit passes that form to
 * EditProductActivity.saveForm, and activity results and permission answers are forwarded to it.
 * One loading dialog stays up from the first request until the chain ends.
 */
package com.lorriro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Stabilizer;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.fan.fragments.AddFanFragment;
import com.lorriro.ui.inverter.AddInverterFragment;
import com.lorriro.ui.plug.fragment.AddPlugFragment;
import com.lorriro.ui.pump.AddPumpFragment;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.stabilizer.AddStabilizerFragment;
import com.lorriro.ui.verano.AddVeranoFragment;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the add-product form for the product code given in the "product_type" extra. The model
 * list of that product is loaded first and handed to the form; the stabilizer form also gets the
 * free nicknames. The forms save and close this screen themselves.
 * <p>
 * Skip leaves without registering: the inverter, pump and stabilizer return 201, 701 and 801 so
 * that the products screen opens their connect page, and a fan is stored locally by its form.
 */
public class AddProductActivity extends BaseActivity implements View.OnClickListener {

    private static final String MODELS_URL = "https://api.example/mobileapps/verano/index.php?productmodel";
    private static final String NICKNAMES_URL = "https://api.example/mobileapps/verano/index.php?getNicknames";

    /**
     * This extra is required: the switch statements below throw NullPointerException on a null
     * string.
     */
    private String mProductCode;
    /**
     * Null until a model response arrives and showForm runs, and it stays null for product codes
     * with no form.
     */
    private Fragment mSelectedFragment;
    private NestedScrollView mScrollView;
    private AppCompatButton mSkip;

    /**
     * These start empty, so a form built after a response without "productModels" gets empty lists
     * instead of null.
     */
    private JSONArray mModels = new JSONArray();
    private String[] mModelNames = new String[0];
    private String[] mModelIds = new String[0];
    /**
     * Keyed by product_id. When ids repeat, the later entry's count replaces the earlier one.
     */
    private final HashMap<String, Integer> mBatteryCountMap = new HashMap<>();
    private final HashMap<String, Integer> mSolarCountMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        initToolBar(getString(R.string.add_product_title), true);
        initSharedPreference();
        initHelpers();
        initActions();

        mProductCode = getIntent().getStringExtra(MyProductsFragment.PRODUCT_TYPE);

        mScrollView = findViewById(R.id.scrollView);
        mSkip = findViewById(R.id.skip);
        findViewById(R.id.addProductSubmit).setOnClickListener(this);
        mSkip.setOnClickListener(this);
        // Only these products can be skipped. The fan form hides the button again for BLDC models.
        switch (mProductCode) {
            case "INV":
            case "PMP":
            case "STBR":
            case "SF1":
                mSkip.setVisibility(View.VISIBLE);
                break;
            default:
                mSkip.setVisibility(View.GONE);
                break;
        }

        // Runs on every onCreate, including recreation, so the models are always fetched again.
        loadModels();
    }

    /**
     * The form's scroll container is this screen's scroll view; a form calls this to show a field
     * at the bottom of the page.
     */
    public void scrollToBottom() {
        // post waits until after the pending layout pass, so fullScroll sees the height of newly
        // shown content.
        mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Name sent as "product" to the model listing. The inverter family is listed as "DUPS", as in
     * AddInverterFragment; the other products by their code.
     */
    private String getModelProductName() {
        return "INV".equals(mProductCode) ? "DUPS" : mProductCode;
    }

    private Map<String, String> getAuthHeaders() {
        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        // The access token is read from preferences for each request, so it picks up any token
        // stored since the last call.
        headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        return headers;
    }

    private void showLoading() {
        // The dialog cannot be cancelled, so the screen stays blocked until a response callback
        // hides it.
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(this))
                .setLabel(getString(R.string.info_loading))
                .setDimAmount(0.5f)
                .show();
    }

    private void loadModels() {
        try {
            JSONObject params = new JSONObject();
            params.put("product", getModelProductName());
            // The parameters are built before the dialog opens, so a JSONException leaves no
            // dialog showing.
            showLoading();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, MODELS_URL,
                    mUserPreferenceActions.getKeyValue("refresh_token"), getAuthHeaders(), params,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A response that arrives after the screen started finishing is
                            // dropped, so no fragment is committed to a closing activity.
                            if (isFinishing()) {
                                return;
                            }
                            handleModels(response);
                            // The stabilizer chains a second request and keeps the dialog up;
                            // every other product shows its form at once, without nicknames.
                            if ("STBR".equals(mProductCode)) {
                                loadNicknames();
                            } else {
                                hideProgressHead();
                                showForm(null);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (isFinishing()) {
                                return;
                            }
                            hideProgressHead();
                            // After a failed model request no form is shown, so only the submit
                            // and skip buttons remain.
                            handleVolleyError(error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry of "productModels" gives a model's "product_id" and "model_name"; the inverter
     * entries also give their "battery" and "no_solar_panels" counts.
     */
    private void handleModels(JSONObject response) {
        JSONArray productModels = response.optJSONArray("productModels");
        if (productModels == null) {
            // A response without the array keeps the earlier (empty) model data, and the form is
            // still shown with it.
            return;
        }
        mModels = productModels;
        mModelNames = new String[productModels.length()];
        mModelIds = new String[productModels.length()];
        for (int i = 0; i < productModels.length(); i++) {
            JSONObject model = productModels.optJSONObject(i);
            if (model == null) {
                // An entry that is not an object becomes empty, giving "" for the names and 0 for
                // the counts, so the arrays keep the same length as the listing.
                model = new JSONObject();
            }
            mModelIds[i] = model.optString("product_id");
            mModelNames[i] = model.optString("model_name");
            mBatteryCountMap.put(mModelIds[i], model.optInt("battery"));
            mSolarCountMap.put(mModelIds[i], model.optInt("no_solar_panels"));
        }
    }

    /**
     * Stabilizer nicknames not yet given to a stored stabilizer, as EditProductActivity lists
     * them.
     */
    private void loadNicknames() {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            params.put(PumpConstants.CATEGORY_ID, "4");
            // This request does not open a dialog of its own; the one from loadModels stays until
            // one of the callbacks below.
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, NICKNAMES_URL,
                    mUserPreferenceActions.getKeyValue("refresh_token"), getAuthHeaders(), params,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (isFinishing()) {
                                return;
                            }
                            hideProgressHead();
                            showForm(freeNicknames(response.optJSONArray(PumpConstants.LISTING)));
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (isFinishing()) {
                                return;
                            }
                            // When the nickname request fails, the stabilizer form still appears,
                            // with null nicknames.
                            hideProgressHead();
                            showForm(null);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: listing ["A","B","C"] and a stored stabilizer named "B" give ["A","C"].
     * ArrayList.remove drops only the first match, so a name listed twice keeps one copy. A null
     * listing gives only an empty array.
     */
    private String[] freeNicknames(JSONArray listing) {
        ArrayList<String> names = new ArrayList<>();
        if (listing != null) {
            for (int i = 0; i < listing.length(); i++) {
                names.add(listing.optString(i));
            }
        }
        List<Stabilizer> stabilizers = mStabilizerActions.getCurrentNickNames();
        if (stabilizers != null) {
            for (Stabilizer stabilizer : stabilizers) {
                names.remove(stabilizer.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    private void showForm(String[] nicknames) {
        switch (mProductCode) {
            case "INV":
                mSelectedFragment = AddInverterFragment.newInstance(mModels, mModelNames, mModelIds,
                        mBatteryCountMap, mSolarCountMap, mProductCode);
                break;
            case "SF1":
                mSelectedFragment = AddFanFragment.newInstance(mModelNames, mModelIds, mBatteryCountMap, mProductCode);
                break;
            case "PMP":
                mSelectedFragment = AddPumpFragment.newInstance(mModelNames, mModelIds, mBatteryCountMap, mProductCode);
                break;
            case "STBR":
                mSelectedFragment = AddStabilizerFragment.newInstance(mModelNames, mModelIds,
                        mBatteryCountMap, mProductCode, nicknames);
                break;
            case "PLG":
                mSelectedFragment = AddPlugFragment.newInstance(mModelNames, mModelIds, mProductCode);
                break;
            case "VR1":
                mSelectedFragment = AddVeranoFragment.newInstance(mModelNames, mModelIds, mProductCode);
                break;
            default:
                // An unknown product code adds no form, so the container stays empty and
                // mSelectedFragment stays null.
                return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, mSelectedFragment);
        // Responses can arrive after onSaveInstanceState, where a plain commit would throw
        // IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.addProductSubmit) {
            // The same save routine as the edit screen is used, in add mode, with whichever form
            // is current.
            EditProductActivity.saveForm(mSelectedFragment, "ACTION_ADD");
        } else if (id == R.id.skip) {
            handleSkip();
        }
    }

    private void handleSkip() {
        switch (mProductCode) {
            case "INV":
                setResult(201);
                finish();
                break;
            case "PMP":
                setResult(701);
                finish();
                break;
            case "STBR":
                setResult(801);
                finish();
                break;
            // The fan does not finish here; when its skip fields fail validation nothing happens.
            // Other codes do nothing, but their button is hidden.
            case "SF1":
                if (mSelectedFragment instanceof AddFanFragment
                        && ((AddFanFragment) mSelectedFragment).validateSkipFields()) {
                    ((AddFanFragment) mSelectedFragment).addProductToLocalSKIP();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image picker and the location-settings dialog answer this activity with code 1.
        if (requestCode == 1 && mSelectedFragment != null) {
            mSelectedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The forms ask for camera and location through this activity, so the answer is handed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The isAdded check keeps permission answers from reaching a form that is not attached to
        // this activity.
        if (mSelectedFragment != null && mSelectedFragment.isAdded()) {
            mSelectedFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
