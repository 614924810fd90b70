/*
 * Lists the complaints filed for one of the user's own registered devices. loadProduct builds the
 * eligible products from the local stores and may preselect one from shared preferences. The user
 * then picks a category and a nickname through dialogs, and getComplaintStatus posts the user id
 * with access and device tokens. initComplaintsData turns the JSON reply into ComplainsItem rows
 * for the adaptor. Tapping a row opens ComplaintStatusActivity with that row's data, and an OK
 * result switches the main menu. MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED is set true in
 * onViewCreated and cleared in onDestroy.
 */
package com.lorriro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.adaptor.ComplaintAdaptor;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.ComplainsItem;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintStatusFragment extends BaseComplaintFragment implements View.OnClickListener, ComplaintAdaptor.onItemClick {

    private static final String TITLE = "title";
    /**
     * Backing list handed to the adaptor at construction; it is cleared and refilled in place
     * rather than replaced, then passed again through updateData.
     */
    private final ArrayList<ComplainsItem> mComplainsItems = new ArrayList<>();
    private ComplaintAdaptor mComplaintAdaptor;
    private RecyclerView mRecyclerView;
    private EditText mProduct;
    private EditText mNickNameEditText;
    private TextInputLayout mProductLayout;
    private TextView noComplaints;
    /**
     * Category names shown in the product dialog; a name's position is what filterSelectedProduct
     * and sortProductByType map to and from product codes, so its order must match both switches.
     */
    private List<String> productNames = new ArrayList<>();
    /**
     * Products offered as nicknames, rebuilt by loadProduct: not of type 1, registered, and
     * (except VR1) with a shared flag of N.
     */
    private List<Product> availableNickNamesByProduct = new ArrayList<>();
    /**
     * Serial number and device token of the chosen nickname; empty until one is chosen or
     * preselected, and reset when the category changes.
     */
    private String mSelectedNickNameId = "";
    private String mSelectedNickNameDeviceToken = "";
    /**
     * Lets onResume fetch the preselected product's complaints only once per fragment instance.
     */
    private boolean ComplaintStatusRequested = false;

    public static ComplaintStatusFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        ComplaintStatusFragment fragment = new ComplaintStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_complaint_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initSharedPreference();
        initHelpers();
        initActions();
        initProduct();

        // Views and productNames must exist before loadProduct, which may show the no-complaints
        // view, fill the product and nickname fields and index productNames.
        initComponents(view);

        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        loadProduct();
        // getProducts runs only when the callProducts preference is true or was never stored.
        if (getSharedPreferences().getBoolean("callProducts", true))
            getProducts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onViewCreated, so a product preselected by loadProduct already fills
        // mProduct, and its stored device token is used for the fetch.
        if (!ComplaintStatusRequested && !TextUtils.isEmpty(mProduct.getText())) {
            getComplaintStatus(mSelectedNickNameDeviceToken);
            ComplaintStatusRequested = true;
        }
    }

    private void initComponents(View view) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));

        mProductLayout = view.findViewById(R.id.productLayout);
        mProduct = view.findViewById(R.id.product);
        mNickNameEditText = view.findViewById(R.id.nickName);
        noComplaints = view.findViewById(R.id.noComplaints);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mComplaintAdaptor = new ComplaintAdaptor(getActivity(), mComplainsItems);
        mComplaintAdaptor.setItemClickListner(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mComplaintAdaptor);

        // Copied into an ArrayList because Arrays.asList gives a fixed-size list that would reject
        // the add below; the smart plug label goes at the end.
        productNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.products)));
        productNames.add(getString(R.string.label_model_smart_plug));

        mProduct.setOnClickListener(this);
        mNickNameEditText.setOnClickListener(this);
    }

    /**
     * Rebuilds availableNickNamesByProduct from every stored product, then restores a preselected
     * product from preferences into the nickname and category fields.
     */
    @Override
    public void loadProduct() {

        List<Product> products = mProductActions.getAllProduct();
        availableNickNamesByProduct.clear();
        for (Product product : products) {

            // Products of type 1 are never offered here.
            if (product.getProductType() == 1)
                continue;

            // Each code's device is fetched by serial number from its own store; codes matching no
            // case are not added.
            switch (product.getProductCode()) {
                case "INV":
                    Inverter inverter = mInverterActions.getInverter(product.getSerialNumber());
                    if (inverter.isRegistered() && inverter.getIsShared().equals("N")) {
                        availableNickNamesByProduct.add(product);
                    }
                    break;
                case "STBR":
                    Stabilizer stabilizer = mStabilizerActions.getStabilizer(product.getSerialNumber());
                    if (stabilizer.isRegistered() && stabilizer.isShared().equals("N")) {
                        availableNickNamesByProduct.add(product);
                    }

                    break;
                case "PLG":
                    Plug plug = mPlugActions.getPlug(product.getSerialNumber());
                    if (plug.isRegistered() && plug.isShared().equals("N")) {
                        availableNickNamesByProduct.add(product);
                    }

                    break;
                case "VR1":
                    // Verano products are checked only for registration (value 1), with no shared
                    // test.
                    if (mVeranoActions.getVerano(product.getSerialNumber()).getIsRegistered() == 1) {
                        availableNickNamesByProduct.add(product);
                    }
                    break;
                case "SF1":
                    Fan fan = mFanActions.getFan(product.getSerialNumber());
                    // The empty test comes first, so a fan whose shared flag is null or empty is
                    // excluded rather than compared.
                    if (fan.isRegistered() && !TextUtils.isEmpty(fan.isShared()) && fan.isShared().equals("N")) {
                        availableNickNamesByProduct.add(product);
                    }
                    break;
                case "PMP":
                    Pump pump = mPumpActions.getPump(product.getSerialNumber());
                    if (pump.isRegistered() && pump.isShared().equals("N")) {
                        availableNickNamesByProduct.add(product);
                    }

                    break;
            }
        }


        // An empty eligible list shows the no-complaints message; only a fetch that returns
        // entries hides it again.
        if (availableNickNamesByProduct.size() < 1) {
            noComplaints.setVisibility(View.VISIBLE);
        }

        // NONE marks a preference that was never stored; only the serial number decides whether a
        // preselection is restored.
        String selectedProductName = getSharedPreferences().getString("selectedProductName", "NONE");
        String selectedProductSerialNumber = getSharedPreferences().getString("selectedProductSN", "NONE");
        String selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
        getSharedPreferences().getString("selectedModelName", "NONE");

        if (!selectedProductSerialNumber.equals("NONE")) {
            Product product = mProductActions.getProductBySerialNumber(selectedProductSerialNumber);
            // A preselected type 1 product leaves the fields empty, matching the exclusion in the
            // loop.
            if (product.getProductType() == 1) return;

            mNickNameEditText.setText(selectedProductName);
            mSelectedNickNameId = selectedProductSerialNumber;
            mSelectedNickNameDeviceToken = product.getDeviceToken();
            // The code becomes an index into productNames; for example STBR gives 4, so the fifth
            // category name is shown.
            mProduct.setText(productNames.get(filterSelectedProduct(selectedProductCode)));
        }
    }

    // Maps a product code to its position in productNames.
    private int filterSelectedProduct(String selectedProductCode) {
        // Positions mirror the switch in sortProductByType, which maps the same indices back to
        // codes.
        switch (selectedProductCode) {
            case "INV":
                return 0;
            case "PMP":
                return 3;
            case "STBR":
                return 4;
            case "PLG":
                return 5;
            case "VR1":
                return 1;
            case "SF1":
                return 2;
            default:
                return -1;
        }
    }


    /**
     * Expects a feedbacks array; each entry needs subject and sr_code, and a missing key throws a
     * JSONException that is only printed. The row list is cleared only when entries arrive; the
     * nickname dialog clears it itself before each fetch.
     */
    private void initComplaintsData(JSONObject response) {

        try {
            JSONArray array = response.getJSONArray("feedbacks");

            if (array.length() > 0) {
                noComplaints.setVisibility(View.GONE);

                mComplainsItems.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    ComplainsItem complainsItem = new ComplainsItem();
                    complainsItem.setComplaint(object.getString("subject"));
                    // created_date is optional and becomes an empty string when absent.
                    complainsItem.setRegisteredDate(object.has("created_date") ?
                            object.getString("created_date") : "");
                    complainsItem.setComplaintNumber("" + object.getString("sr_code"));
                    // Each entry's JSON is extended with the current category name, device token
                    // and serial number, so the detail screen gets them with the row.
                    object.put("name", mProduct.getText().toString());
                    object.put("device_token", mSelectedNickNameDeviceToken);
                    object.put("serial_number", mSelectedNickNameId);
                    complainsItem.setData(object);
                    mComplainsItems.add(complainsItem);
                }

                mComplaintAdaptor.updateData(mComplainsItems);

            } else {
                noComplaints.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user id as a JSON body, with access and device tokens as headers, and hands the
     * refresh token to the request helper; the device token comes from the chosen or preselected
     * nickname.
     */
    private void getComplaintStatus(String deviceToken) {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", deviceToken);
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            // The HUD cannot be cancelled by the user, so the success, error and JSON failure
            // paths each dismiss it.
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://service.example/mobileapps/verano/index.php?getUserFeedback", refreshToken, headers, object,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }

                            initComplaintsData(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }

                            // Network and server errors go to Util.handleResponse; the row list
                            // keeps its current contents.
                            Util.handleResponse(getActivity(), error);
                        }
                    });
        } catch (JSONException e) {
            // Reached only if building the request body fails, in which case no request is sent.
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.product: {
                final String[] items = this.productNames.toArray(new String[productNames.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, (dialog, item) -> {

                    // Choosing a different category clears the nickname and its ids, since they
                    // belong to the old category; picking the same one keeps them.
                    if (!mProduct.getText().toString().equals(this.productNames.get(item))) {
                        mSelectedNickNameId = "";
                        mSelectedNickNameDeviceToken = "";
                        mNickNameEditText.setText(null);
                    }

                    mProduct.setText(productNames.get(item));

                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            case R.id.nickName:
                // A nickname can only be picked after a category; otherwise the category field
                // shows an error.
                if (mProduct.getText() != null && mProduct.getText().length() > 0) {
                    List<Product> products = sortProductByType(mProduct.getText().toString());
                    String[] nickNames = getProductNickNames(products);
                    // A category with no eligible products shows a toast instead of an empty
                    // dialog.
                    if (nickNames.length == 0) {
                        Toast.makeText(getActivity(), R.string.error_no_products_added, Toast.LENGTH_LONG).show();
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(nickNames, (dialog, item) -> {
                        // Rows of the previously chosen device are cleared before the new request
                        // is sent.
                        mComplainsItems.clear();
                        mComplaintAdaptor.updateData(mComplainsItems);

                        // The dialog index matches products because getProductNickNames built the
                        // names in the same order.
                        mNickNameEditText.setText(products.get(item).getProductName());
                        mSelectedNickNameDeviceToken = products.get(item).getDeviceToken();
                        mSelectedNickNameId = products.get(item).getSerialNumber();

                        getComplaintStatus(mSelectedNickNameDeviceToken);
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    mProductLayout.setError(getString(R.string.error_select_product));
                }
                break;
        }
    }

    // Returns the available products whose code matches the selected product name.
    private List<Product> sortProductByType(String item) {

        List<Product> list = new ArrayList<>();
        String productType = null;
        // An unknown name gives index -1, leaving productType null; equals(null) is false, so the
        // list comes back empty.
        switch (productNames.indexOf(item)) {
            case 0:
                productType = "INV";
                break;
            case 1:
                productType = "VR1";
                break;
            case 2:
                productType = "SF1";
                break;
            case 3:
                productType = "PMP";
                break;
            case 4:
                productType = "STBR";
                break;
            case 5:
                productType = "PLG";
                break;
        }

        for (int i = 0; i < availableNickNamesByProduct.size(); i++) {
            if (availableNickNamesByProduct.get(i).getProductCode().equals(productType)) {
                list.add(availableNickNamesByProduct.get(i));
            }
        }
        return list;
    }

    /**
     * Names are in the same order as products, so a dialog position indexes both.
     */
    private String[] getProductNickNames(List<Product> products) {
        List<String> nickNames = new ArrayList<>();
        for (Product product : products) {
            nickNames.add(product.getProductName());
        }
        return nickNames.toArray(new String[nickNames.size()]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one onComplaintClick uses; an OK result switches the main menu to
        // the inverter home item.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_inverter_home, false);
            }
        }
    }

    @Override
    public void onComplaintClick(String data) {
        Intent intent = new Intent(getActivity(), ComplaintStatusActivity.class);
        intent.putExtra("data", data);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag that onViewCreated set.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
    }
}
