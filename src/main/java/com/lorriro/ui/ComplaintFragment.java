/*
 * Builds and submits a user complaint about one of the user's stored products. The fragment lists
 * the locally stored products that pass a per-code registration or sharing check, plus a final
 * "other products" entry. The user picks a product type and then a nickname through two dialogs.
 * The chosen product's model id, code, serial number and device token are kept in fields that the
 * submit step reads. A successful authenticated POST shows a confirmation alert whose OK button
 * sends a second mail payload, first fetching and caching an OAuth token in shared preferences
 * when none is stored. Shared-preference flags let the form be prefilled and decide whether
 * products are fetched.
 */
package com.lorriro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Class for handle user Complaint fragment
 */
public class ComplaintFragment extends BaseComplaintFragment implements View.OnClickListener {


  /**
   * Argument key for the toolbar title, written by newInstance and read in initComponents.
   */
  private static final String TITLE = "title";
  private Button mSubmit;
  private TextInputLayout mMessageLayout, mSubjectLayout, mProductLayout, mNickNameLayout;
  private EditText mMessageEditText, mSubjectEditText, mProductEditText, mNickNameEditText;
  /**
   * Model id of the chosen product. An empty value means no nickname is chosen, and onClick then
   * refuses to submit. It is reset to empty when the user switches to a different product type.
   */
  private String mSelectedNickNameId = "";
  /**
   * Set only when a nickname is picked; sent in the mail payload and used in the mail URL.
   */
  private String mSelectedModelName = "";
  private String mSelectedSerialNumber = "";
  // Complain product name for mailer API
  private String mailerType;
  // Complain product nick name for mailer API
  private String mailerNickname;
  // Complain product model no for mailer API
  private String mailerModel;
  // Complain product serial no for mailer API
  private String mailerSn;
  // Store all product type names
  private List<String> productNames = new ArrayList<>();
  // Store Selected Nick name
  private String selectedNickName;
  /**
   * These three are read from preferences in loadProduct, with "NONE" as the default when a key is
   * missing.
   */
  private String selectedNickNameSerialNumber;
  private String selectedProductCode;
  private String selectedProductModelIris;

  /**
   * Sent as the Device-Token header of the complaint request.
   */
  private String mSelectedNickNameDeviceToken = "";
  /**
   * Sent as product_code in the complaint body and placed in the mail URL path. prepopulateData
   * fixes it to "VR1".
   */
  private String mSelectedProductCode = "";
  /**
   * Products offered in the nickname dialog. loadProduct always appends the "other products"
   * placeholder as the last element, and sortProductByType depends on that position.
   */
  private final List<Product> availableNickNamesByProduct = new ArrayList<>();

  /**
   * Stores the title in the argument bundle so it is available again when the system recreates the
   * fragment.
   */
  public static ComplaintFragment newInstance(String title) {
    ComplaintFragment fragment = new ComplaintFragment();
    Bundle b = new Bundle();
    b.putString(TITLE, title);
    fragment.setArguments(b);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_complaint, container, false);
    // initComponents must run first: it binds the EditTexts that prepopulateData writes to, and it
    // fills productNames, which loadProduct indexes.
    initComponents(view);
    initSharedPreference();
    initHelpers();
    initActions();
    initProduct();
    // Static flag raised for the life of this fragment and lowered again in onDestroy.
    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
    closeKeyBoardOnClick(view.findViewById(R.id.rootView));
    closeKeyBoardOnClick(view.findViewById(R.id.linearView));
    // prepopulateData runs before loadProduct, so a product preselected in preferences can still
    // overwrite the prefilled model id.
    if (getSharedPreferences().getBoolean("complaint", false))
      prepopulateData();
    loadProduct();
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Products are fetched unless the "callProducts" flag has been set to false; a missing key
    // counts as true.
    if (getSharedPreferences().getBoolean("callProducts", true))
      getProducts();
  }

  /**
   * Fills the form from the "iris_*" preference values and fixes the code to "VR1". Serial number,
   * model name and device token are not set here, so they keep their current values.
   */
  private void prepopulateData() {
    mProductEditText.setText(getString(R.string.water_heater));
    mNickNameEditText.setText(getSharedPreferences().getString("iris_nickname", ""));
    mSubjectEditText.setText(getSharedPreferences().getString("iris_error", ""));
    mSelectedProductCode = "VR1";
    mSelectedNickNameId = getSharedPreferences().getString("iris_model_id", "");
  }

  @Override
  public void loadProduct() {
    // Rebuilds the selectable list from every stored product, skipping nulls and products of type
    // 1. Each product's detail record is looked up by serial number according to its code, and
    // codes outside the switch are dropped.
    List<Product> productList = mProductActions.getAllProduct();
    // The list is cleared first so repeated calls do not add duplicate entries.
    availableNickNamesByProduct.clear();
    for (Product product : productList) {
      if (product != null) {
        if (product.getProductType() != 1) {
          switch (product.getProductCode()) {
            case "INV":
              Inverter inverter = mInverterActions.getInverter(product.getSerialNumber());
              // Kept only when the inverter is registered and its shared flag is exactly "N"; the
              // same rule applies to plugs, pumps and stabilizers below.
              if (inverter.isRegistered() && inverter.getIsShared().equals("N")) {
                availableNickNamesByProduct.add(product);
              }
              break;
            case "PLG":
              Plug plug = mPlugActions.getPlug(product.getSerialNumber());
              if (plug.isRegistered() && plug.isShared().equals("N")) {
                availableNickNamesByProduct.add(product);
              }
              break;
            case "PMP":
              Pump pump = mPumpActions.getPump(product.getSerialNumber());
              if (pump.isRegistered() && pump.isShared().equals("N")) {
                availableNickNamesByProduct.add(product);
              }
              break;
            case "SF1":
              Fan fan = mFanActions.getFan(product.getSerialNumber());
              // The fan check also requires a non-empty shared flag before comparing it with "N".
              if (fan.isRegistered() && !TextUtils.isEmpty(fan.isShared()) && fan.isShared().equals("N")) {
                availableNickNamesByProduct.add(product);
              }
              break;
            case "VR1":
              Verano verano = mVeranoActions.getVerano(product.getSerialNumber());
              // Iris or Pebble models are filtered on the shared flag alone; other Verano models
              // are kept only when the registered flag equals 1.
              if (Util.isIrisOrPebble(verano.getModelName())) {
                if (verano.isShared().equals("N"))
                  availableNickNamesByProduct.add(product);
              } else {
                if (verano.getIsRegistered() == 1) {
                  availableNickNamesByProduct.add(product);
                }
              }
              break;
            case "STBR":
              Stabilizer stabilizer = mStabilizerActions.getStabilizer(product.getSerialNumber());
              if (stabilizer.isRegistered() && stabilizer.isShared().equals("N")) {
                availableNickNamesByProduct.add(product);
              }
              break;
          }
        }
      }
    }
    // The placeholder has only a name and no product code. sortProductByType never reads the code
    // of the last element, so this placeholder is not compared.
    Product otherProduct = new Product();
    otherProduct.setProductName(getString(R.string.other_products));
    availableNickNamesByProduct.add(otherProduct);
    selectedNickName = getSharedPreferences().getString("selectedProductName", "NONE");
    selectedNickNameSerialNumber = getSharedPreferences().getString("selectedProductSN", "NONE");
    selectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
    selectedProductModelIris = getSharedPreferences().getString("selectedModelName", "NONE");
    // When another screen has stored a selected serial number, that product's model id and device
    // token are adopted. A product of type 1 returns early and leaves the earlier values
    // unchanged.
    if (!selectedNickNameSerialNumber.equals("NONE")) {
      Product product = mProductActions.getProductBySerialNumber(selectedNickNameSerialNumber);
      if (product.getProductType() == 1) return;
      mSelectedNickNameId = product.getModelId();
      mSelectedNickNameDeviceToken = product.getDeviceToken();
      // The product code is turned into a position in productNames. For example, "SF1" gives 2, so
      // mailerType becomes the third name in the list.
      mailerType = productNames.get(filterSelectedProduct(selectedProductCode));
    }
  }

  /**
   * Maps a product code to its position in productNames. This is the inverse of the switch in
   * sortProductByType; any other code gives -1.
   */
  private int filterSelectedProduct(String productCode) {
    switch (productCode) {
      case "INV":
        return 0;
      case "VR1":
        return 1;
      case "SF1":
        return 2;
      case "PMP":
        return 3;
      case "STBR":
        return 4;
      case "PLG":
        return 5;
    }
    return -1;
  }


  // Initialize view components
  private void initComponents(View view) {
    ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
    mSubmit = view.findViewById(R.id.submit);
    mMessageEditText = view.findViewById(R.id.message);
    mSubjectEditText = view.findViewById(R.id.subject);
    mProductEditText = view.findViewById(R.id.product);
    mNickNameEditText = view.findViewById(R.id.nickName);
    mMessageLayout = view.findViewById(R.id.messageLayout);
    mSubjectLayout = view.findViewById(R.id.subjectLayout);
    mProductLayout = view.findViewById(R.id.productLayout);
    mNickNameLayout = view.findViewById(R.id.nickNameLayout);
    // The subject is passed in through a static field and cleared after it is copied, so it
    // prefills only one form.
    if (VeranoConstants.COMPLAINT_SUBJECT != null && !VeranoConstants.COMPLAINT_SUBJECT.isEmpty()) {
      mSubjectEditText.setText(VeranoConstants.COMPLAINT_SUBJECT);
      VeranoConstants.COMPLAINT_SUBJECT = "";
    }
    // The order of names matters: positions 0 to 5 must line up with the code maps in
    // sortProductByType and filterSelectedProduct.
    productNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.products)));
    productNames.add(getString(R.string.label_model_smart_plug));
    mSubmit.setOnClickListener(this);
    mProductEditText.setOnClickListener(this);
    mNickNameEditText.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Any click clears the "complaint" flag, so the next onCreateView does not prefill again.
    getSharedPreferencesEditor().putBoolean("complaint", false).commit();
    switch (view.getId()) {
      case R.id.submit:
        // Submitting needs a chosen nickname; otherwise the error is shown on the nickname field.
        if (mSelectedNickNameId.isEmpty()) {
          mNickNameLayout.setError(getString(R.string.error_select_nick_name));
        } else {
          submitCompliant();
        }
        break;
      case R.id.product:
        String[] list = productNames.toArray(new String[productNames.size()]);
        AlertDialog.Builder productAlert = new AlertDialog.Builder(getActivity());
        productAlert.setItems(list, (dialog, which) -> {
          // Picking a different type clears the nickname, subject, model id and device token.
          // Picking the same type again keeps them.
          if (!mProductEditText.getText().toString().equals(productNames.get(which))) {
            mSelectedNickNameId = "";
            mSelectedNickNameDeviceToken = "";
            mSubjectEditText.setText(null);
            mNickNameEditText.setText(null);
          }
          mProductEditText.setText(productNames.get(which));
        });
        AlertDialog productAlertDialog = productAlert.create();
        productAlertDialog.show();
        break;
      case R.id.nickName:
        // The nickname dialog needs a product type first, because that type decides which products
        // are listed.
        if (mProductEditText.getText() != null && mProductEditText.getText().length() > 0) {
          List<Product> productByType = sortProductByType(mProductEditText.getText().toString());
          String[] items = getProductNickNames(productByType);
          AlertDialog.Builder nickNameAlert = new AlertDialog.Builder(getActivity());
          // The names array and productByType share the same order, so `which` indexes the product
          // list directly.
          nickNameAlert.setItems(items, (dialog, which) -> {
            // The placeholder entry does not select anything: after the alert, it opens the
            // customer-care page in a web view.
            if (productByType.get(which).getProductName().equals(getString(R.string.other_products))) {
              mAlertHelper.showAlert(getString(R.string.info_redirect_customer_care), getString(R.string.ok), (dialogInterface, i) -> {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", getString(R.string.other_products));
                intent.putExtra("url", "https://support-portal.example/home/customer-care");
                startActivity(intent);
              }, true);
            } else {
              // The picked product's id, model name, serial, code and device token are copied into
              // the fields the submit and mail steps read.
              mNickNameEditText.setText(productByType.get(which).getProductName());
              mSelectedNickNameId = productByType.get(which).getModelId();
              mSelectedModelName = productByType.get(which).getModelName();
              mSelectedSerialNumber = productByType.get(which).getSerialNumber();
              mSelectedProductCode = productByType.get(which).getProductCode();
              mSelectedNickNameDeviceToken = productByType.get(which).getDeviceToken();
            }
          });
          AlertDialog nickNameAlertDialog = nickNameAlert.create();
          nickNameAlertDialog.show();
        } else {
          mProductLayout.setError(getString(R.string.error_select_product));
        }
        break;
    }
  }

  /**
   * Turns the displayed type name back into a code through its position in productNames; for
   * example, the name at position 3 gives "PMP". An unknown name gives a null code, which matches
   * no product, so only the placeholder is returned.
   */
  private List<Product> sortProductByType(String productName) {
    List<Product> filteredProductByType = new ArrayList<>();
    String productCode;
    switch (productNames.indexOf(productName)) {
      case 1:
        productCode = "VR1";
        break;
      case 2:
        productCode = "SF1";
        break;
      case 3:
        productCode = "PMP";
        break;
      case 4:
        productCode = "STBR";
        break;
      case 5:
        productCode = "PLG";
        break;
      case 0:
        productCode = "INV";
        break;
      default:
        productCode = null;
    }
    // The last entry is always the "other products" item, added separately below
    for (int i = 0; i < availableNickNamesByProduct.size() - 1; i++) {
      if (availableNickNamesByProduct.get(i).getProductCode().equals(productCode))
        filteredProductByType.add(availableNickNamesByProduct.get(i));
    }
    // The placeholder is always appended last, so the dialog never has zero items.
    filteredProductByType.add(availableNickNamesByProduct.get(availableNickNamesByProduct.size() - 1));
    return filteredProductByType;
  }

  /**
   * Keeps the same order as the given list so that a dialog position maps straight back to its
   * product.
   */
  private String[] getProductNickNames(List<Product> filteredProductByType) {
    List<String> productNickNames = new ArrayList<>();
    for (Product product : filteredProductByType) {
      productNickNames.add(product.getProductName());
    }
    return productNickNames.toArray(new String[productNickNames.size()]);
  }

  // Validate and submit user complain detail
  private void submitCompliant() {
    try {
      // The subject is checked before the message, and only the first empty field gets an error.
      if (mSubjectEditText.getText().toString().isEmpty()) {
        mSubjectLayout.setError(getString(R.string.error_enter_subject));
      } else if (mMessageEditText.getText().toString().isEmpty()) {
        mMessageLayout.setError(getString(R.string.error_enter_complaint));
      } else {
    /* Initialise Json Body Object*/
        JSONObject body = new JSONObject();
        // The body carries the user id from user preferences, the typed subject and message, and
        // the chosen model id and code.
        body.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
        body.put("subject", mSubjectEditText.getText().toString());
        body.put("feedback_description", mMessageEditText.getText().toString());
        body.put("product_id", mSelectedNickNameId);
        body.put("product_code", mSelectedProductCode);
    /* Initialise RequestHeader with access token*/
        Map<String, String> accessTokenHeader = Util.getSimpleJsonRequestHeader();
        // The stored access token and the chosen product's device token go in the headers; the
        // refresh token is passed separately to the request helper.
        accessTokenHeader.put("Access-Token", mUserPreferenceActions
            .getKeyValue("access_token"));
        accessTokenHeader.put("Device-Token", mSelectedNickNameDeviceToken);
        String refreshToken = mUserPreferenceActions
            .getKeyValue("refresh_token");
        // The progress dialog cannot be cancelled; both callbacks dismiss it.
        progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setCustomView(new SpinView(getActivity()))
            .setLabel(getString(R.string.info_wait))
            .setDimAmount(0.5f)
            .show();
        mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
            "https://mobile-api.example/mobileapps/verano/index.php?Users/submitComplaint",
            refreshToken,
            accessTokenHeader, body, new RequestHelper.Listener() {
          @Override
          public void onResponse(JSONObject result) {
            try {
              if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
              }
              // The mail payload is sent only when the user taps OK on the confirmation alert.
              mAlertHelper.showAlert(getString(R.string.label_register_complaint),
                  getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  initiateMailerAPI();
                }
              }, false);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            if (progressHUD != null && progressHUD.isShowing()) {
              progressHUD.dismiss();
            }
            // Errors are passed to Util.handleResponse and no mail is sent.
            Util.handleResponse(getActivity(), error);
          }
        });
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  // To initiate mailer API
  private void initiateMailerAPI() {
    // Builds a JSON payload with customer, product and complaint sections from the form fields and
    // the stored user details.
    JSONObject data = new JSONObject();
    JSONObject customerObject = new JSONObject();
    JSONObject productObject = new JSONObject();
    JSONObject complaintObject = new JSONObject();
    try {
      // Both text fields are read here, before they are cleared below.
      complaintObject.put("subject", mMessageEditText.getText().toString());
      complaintObject.put("description", mSubjectEditText.getText().toString());
      complaintObject.put("date", DateConversion.getCurrentDate(DateConversion.FORMAT_DATE));
      productObject.put("type", mProductEditText.getText().toString());
      productObject.put("serial_number", mSelectedSerialNumber);
      productObject.put("model", mSelectedModelName);
      productObject.put("nickname", mNickNameEditText.getText().toString());
      customerObject.put("name", mUserPreferenceActions.getKeyValue("name"));
      customerObject.put("email", mUserPreferenceActions.getKeyValue("email"));
      customerObject.put("phone", mUserPreferenceActions.getKeyValue("contact_phone"));
      customerObject.put("address", mUserPreferenceActions.getKeyValue("address"));
      customerObject.put("district", mUserPreferenceActions.getKeyValue("district"));
      customerObject.put("state", mUserPreferenceActions.getKeyValue("state"));
      data.put("customer", customerObject);
      data.put("product", productObject);
      data.put("complaint", complaintObject);
      // The message and subject are cleared only after their text has been copied into the
      // payload.
      mMessageEditText.setText(null);
      mSubjectEditText.setText(null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // An empty cached token triggers a token fetch first; otherwise the payload is sent straight
    // away.
    if (getSharedPreferences().getString("access_token", "").equals("")) {
      getPumpAccessToken(data);
    } else {
      accessTokenForPump(data);
    }
  }

  private void getPumpAccessToken(JSONObject data) {
    // A form-encoded password-grant token request. On success, the token is parsed with Gson,
    // stored in preferences and the payload is sent. The error callback does nothing, so a failed
    // fetch ends the chain.
    StringRequest request = new StringRequest(Request.Method.POST, "https://www.device-cloud.example/authorizationserver/oauth/token", response -> {
      Gson gson = new Gson();
      AccessToken accessToken = gson.fromJson(response, AccessToken.class);
      getSharedPreferencesEditor().putString("access_token", accessToken.getAccessToken()).commit();
      accessTokenForPump(data);
    }, error -> {
    }) {
      @Override
      protected Map<String, String> getParams() {
        // The username and password come from shared preferences, and the grant type is
        // "password".
        Map<String, String> params = new HashMap<>();
        params.put(PumpConstants.USERNAME, getSharedPreferences().getString("email", ""));
        params.put("password", getSharedPreferences().getString("password", ""));
        params.put(PumpConstants.GRANT_TYPE, "password");
        return params;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/x-www-form-urlencoded");
        // The Authorization value is a resource prefix, a space, then the Base64 of the username
        // and password resources joined by ":".
        headers.put("Authorization", getString(R.string.basic) + " " + Base64.encode((getString(R.string.basic_auth_username) + ":" + getString(R.string.basic_auth_pwd))));
        return headers;
      }

      @Override
      public String getBodyContentType() {
        // Matches the Content-type header, so Volley encodes getParams as a form body.
        return "application/x-www-form-urlencoded";
      }
    };
    // The request goes on the shared Volley queue for the fragment's context.
    VolleyHelper.getInstance(requireContext()).addToRequestQueue(request);
  }

  private void accessTokenForPump(JSONObject data) {
    Map<String, String> requestHeader = Util.getSimpleRequestHeader();
    // The path ends with the product code, a space and the model name. The query carries the
    // user's email and the cached access token.
    String url = "https://device-cloud.example:8443/resourceserver/NousCloud/webapi/smarthome/email/98/" + mSelectedProductCode + " " + mSelectedModelName + "?email=" + mUserPreferenceActions.getKeyValue("email") + "&access_token=" + getSharedPreferences().getString("access_token", "");
    // Both callbacks are empty, so the result of this request is ignored.
    mRequestHelper.simpleRequest(Request.Method.POST, url, requestHeader, data, new RequestHelper.BooleanListener() {

      @Override
      public void onResponse(Boolean result) {
      }

      @Override
      public void onErrorResponse(VolleyError error) {
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Also clears the prefill flag when the view is destroyed without a click.
    getSharedPreferencesEditor().putBoolean("complaint", false).commit();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Lowers the static flag raised in onCreateView.
    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
  }
}
