/*
 * Collects the details needed to register a smart plug, or to edit one already registered, and
 * submits them to the server before saving them locally. In add mode the caller supplies parallel
 * arrays of model names and ids. The user picks a model or scans a code that the server checks; a
 * valid scan fills and locks the serial and model fields. The user also attaches a warranty image,
 * which is kept as Base64 JPEG text. In edit mode the serial number from the arguments loads the
 * stored product and plug, fills the form and hides scanning and the warranty section. On submit,
 * validateFields gates a POST, and only a successful response updates the local product and plug
 * records, stores the selected product in shared preferences, then closes the screen or opens
 * Bluetooth configuration.
 */
package com.lorriro.ui.plug.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.ui.plug.activity.PlugBluetoothConfigInfoActivity;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPlugFragment extends BaseFragment implements View.OnClickListener {

    private final int MAX_ALLOWED_SKIP = 1000;
    /**
     * Request codes for the barcode scanner result and the camera permission prompt;
     * onActivityResult and onRequestPermissionsResult match on these values.
     */
    private final int SCAN_SERIAL_NUMBER_REQUEST = 5010;
    private final int CAMERA_PERMISSION = 6010;
    private final int SCAN_PRODUCT_SERIAL = 0;
    private EditText mModel;
    private EditText mSerialNumber;
    private EditText mWarranty;
    private AppCompatImageView mScanSerialNumber;
    private AppCompatImageView mBrowse;
    /**
     * Parallel arrays from the add-mode factory: models[i] is the label shown in the picker and
     * modelsId[i] is the id sent as product_id, so both must have the same length and order.
     */
    private String[] models;
    private String[] modelsId;
    private String mSelectedProductModelId;
    private String mSelectedProductModelName;
    private String mSelectedProductCode;
    private String mSelectedSerialNumber;
    private NestedScrollView mScrollView;
    /**
     * Base64 text of the compressed warranty image; it stays null until a picture is picked, and
     * the request carries an image key only when it is set.
     */
    private String warrantyString;
    private TextInputLayout mModelLayout;
    private TextInputLayout mSerialNumberLayout;
    private TextInputLayout mWarrantyLayout;
    private EditText mNickname;
    /**
     * Selects what a scanned code is used for when the scanner returns; SCAN_PRODUCT_SERIAL is the
     * only value handled.
     */
    private int scanOption = SCAN_PRODUCT_SERIAL;

    private EditText etPurchaseDate;
    private EditText etDealerContact;
    private RelativeLayout warrantyContainer;
    private EditText etDealerName;
    /**
     * Set only by the serial-number factory. It skips the existing-serial, warranty and
     * nickname-uniqueness checks, sends operation edit, and finishes the activity instead of
     * opening configuration.
     */
    private boolean isEdit = false;
    /**
     * Stored records loaded by initData in edit mode; product supplies the device token sent with
     * an edit.
     */
    private Plug plug;
    private Product product;

    private TextInputLayout dealerNameLayout;
    private TextInputLayout dealerContactLayout;
    private TextInputLayout purchaseDateLayout;
    private TextInputLayout mNicknameLayout;

    public AddPlugFragment() {

    }


    /**
     * Add-mode factory: the model arrays and product code are kept in fields rather than in the
     * argument Bundle, which stays empty.
     */
    public static AddPlugFragment newInstance(String[] models, String[] modelId, String mSelectedProductCode) {
        Bundle args = new Bundle();
        AddPlugFragment fragment = new AddPlugFragment();
        fragment.models = models;
        fragment.modelsId = modelId;
        fragment.mSelectedProductCode = mSelectedProductCode;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit-mode factory: the serial number goes into the arguments under serial_number, the key
     * initData reads back.
     */
    public static AddPlugFragment newInstance(String serialNumber) {
        Bundle args = new Bundle();
        args.putString("serial_number", serialNumber);
        AddPlugFragment fragment = new AddPlugFragment();
        fragment.setArguments(args);
        fragment.isEdit = true;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_plug, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initHelpers();
        initActions();
        initComponents(view);
        initSharedPreference();
        // initData runs after the other init calls because it writes into the views that
        // initComponents looks up.
        if (isEdit) {
            initData();
        }

        setNicknameInputFilter(mNickname);
    }

    private void initComponents(View view) {
        mModel = view.findViewById(R.id.model);
        mSerialNumber = view.findViewById(R.id.serialNumber);
        mNickname = view.findViewById(R.id.etNickName);
        mWarranty = view.findViewById(R.id.warranty);
        etPurchaseDate = view.findViewById(R.id.etPurchaseDate);
        warrantyContainer = view.findViewById(R.id.warrantyContainer);
        etDealerContact = view.findViewById(R.id.etDealerContact);
        etDealerName = view.findViewById(R.id.etDealerName);


        dealerNameLayout = view.findViewById(R.id.dealerNameLayout);
        dealerContactLayout = view.findViewById(R.id.dealerContactLayout);
        purchaseDateLayout = view.findViewById(R.id.purchaseDateLayout);

        mModelLayout = view.findViewById(R.id.modelLayout);
        mSerialNumberLayout = view.findViewById(R.id.serialNumberLayout);
        mNicknameLayout = view.findViewById(R.id.nicknameLayout);
        mWarrantyLayout = view.findViewById(R.id.warrantyLayout);
        // The scroll view is looked up in the host activity's layout rather than this fragment's
        // view, so it can be null; focusOnView checks for that.
        mScrollView = getActivity().findViewById(R.id.scrollView);

        mScanSerialNumber = view.findViewById(R.id.scan);
        mBrowse = view.findViewById(R.id.browse);

        mModel.setOnClickListener(this);
        mScanSerialNumber.setOnClickListener(this);
        mBrowse.setOnClickListener(this);
        etPurchaseDate.setOnClickListener(this);
    }

    /**
     * Fills the form from the stored product and keeps its model name, id and product code so a
     * later submit sends the same values. Product fields are read directly, so a product must be
     * stored under that serial.
     */
    private void initData() {
        String serialNumber = getArguments().getString("serial_number");
        plug = mPlugActions.getPlug(serialNumber);
        product = mProductActions.getProductBySerialNumber(serialNumber);
        mModel.setText(product.getModelName());
        mSelectedProductModelName = product.getModelName();
        mSelectedProductModelId = product.getModelId();
        mSelectedProductCode = product.getProductCode();

        mSerialNumber.setText(product.getSerialNumber());
        mNickname.setText(product.getProductName());
        etPurchaseDate.setText(product.getPurchaseDate());
        etDealerName.setText(product.getDealerName());
        etDealerContact.setText(product.getDealerNumber());
        //Attributes
        mModelLayout.setEnabled(false);
        mSerialNumber.setEnabled(false);

        //Views
        mScanSerialNumber.setVisibility(View.GONE);
        warrantyContainer.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browse:
                showImagePicker();
                break;
            case R.id.etPurchaseDate:
                showDatePickerDialog();
                break;
            case R.id.model:
                handleModelClick();
                break;
            case R.id.scan:
                // Resets the option so the code returned by the scanner is treated as a product
                // serial.
                scanOption = SCAN_PRODUCT_SERIAL;
                checkCameraPermission();
                break;
        }
    }

    /**
     * Starts the picker with request code 1, the value onActivityResult checks for a picked image,
     * with a square crop and results capped at 1080 by 1920.
     */
    private void showImagePicker() {
        ImagePicker.Companion.with(getActivity())
                .cropSquare()
                .maxResultSize(1080, 1920)
                .galleryMimeTypes(  //Exclude gif images
                        new String[]{
                                "image/png",
                                "image/jpg",
                                "image/jpeg"
                        }
                )
                .maxResultSize(1080, 1920)
                .start(1);
    }

    /**
     * The calendar starts at the current time, and that same instant becomes the picker's max
     * date, so no future purchase date can be chosen. DatePicker months are zero-based like
     * Calendar.MONTH, so picking March arrives as 2 and is set unchanged before formatting.
     */
    private void showDatePickerDialog() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = (datePicker, year, month, mDay) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
            SimpleDateFormat sdf = new SimpleDateFormat(DateConversion.FORMAT_DATE_LEADING_MONTH, Locale.getDefault());
            etPurchaseDate.setText(sdf.format(calendar.getTime()));
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }


    private void startScan() {
        startActivityForResult(new Intent(getActivity(), BarcodeScannerActivity.class), SCAN_SERIAL_NUMBER_REQUEST);
    }

    /**
     * Before API 23 the camera permission is granted at install time, so the scan starts directly.
     * From API 23 on, a missing grant triggers a request whose answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //Request permission
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            } else {
                //Permission available
                startScan();
            }
        } else {
            startScan();
        }
    }

    /**
     * Does nothing when no model list was passed, as in edit mode. The tapped index i picks both
     * the label and its id from the parallel arrays and clears any earlier model error.
     */
    private void handleModelClick() {
        if (models != null && models.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(models, (dialogInterface, i) -> {
                mModelLayout.setError(null);
                mSelectedProductModelId = modelsId[i];
                mSelectedProductModelName = models[i];
                mModel.setText(mSelectedProductModelName);
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, so only one error shows at a
     * time: serial, model, unused serial (add only), warranty (add only), purchase date, nickname,
     * unique nickname (add only). Dealer name and contact errors are only cleared and never set
     * here.
     */
    private boolean validateFields() {


        mSerialNumberLayout.setError(null);
        mModelLayout.setError(null);
        mWarrantyLayout.setError(null);

        dealerNameLayout.setError(null);
        dealerContactLayout.setError(null);
        purchaseDateLayout.setError(null);
        mNicknameLayout.setError(null);


        if (mSerialNumber.getText().toString().isEmpty()) {
            mSerialNumberLayout.setError(getString(R.string.error_enter_serial_number));
            focusOnView(mSerialNumber);

            return false;
        }

        if (mModel.getText().toString().isEmpty()) {
            mModelLayout.setError(getString(R.string.error_select_model));
            focusOnView(mModel);

            return false;
        }

        // A serial already stored locally means the device was added before; edit mode skips this
        // check because its own serial is always stored.
        if (!isEdit && checkSerialNumber(mSerialNumber.getText().toString())) {
            mSerialNumberLayout.setError(getString(R.string.error_serial_number_exist));
            focusOnView(mSerialNumber);

            return false;
        }

        if (!isEdit && mWarranty.getText().toString().isEmpty()) {
            mWarrantyLayout.setError(getString(R.string.error_attach_warranty));
            focusOnView(mWarranty);

            return false;
        }

        if (etPurchaseDate.getText().toString().isEmpty()) {
            purchaseDateLayout.setError(getString(R.string.error_select_purchase_date));
            focusOnView(etPurchaseDate);

            return false;
        }

        if (mNickname.getText().toString().isEmpty()) {
            mNicknameLayout.setError(getString(R.string.error_nickname_plug));
            focusOnView(mNickname);
            return false;
        }


        // The nickname match ignores case, so an existing Kitchen rejects kitchen. Unlike the
        // other checks, this error does not scroll to the field.
        if (!isEdit) {
            List<Product> productList = mProductActions.getAllProduct();
            String nickName = mNickname.getText().toString();

            for (Product product : productList) {
                String existingName = product.getProductName();
                if (existingName.equalsIgnoreCase(nickName)) {

                    mNicknameLayout.setError(getString(R.string.error_product_duplicate));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Posting defers the scroll until after the pending layout pass, so getBottom, which is
     * measured from the view's parent, has a value.
     */
    private void focusOnView(final View view) {
        if (mScrollView != null) {
            mScrollView.post(() -> mScrollView.scrollTo(0, view.getBottom()));
        }
    }

    /**
     * True when a product with this serial is already stored, which blocks adding it again.
     */
    private boolean checkSerialNumber(String number) {
        Product product = mProductActions.getProductBySerialNumber(number);
        return product != null;
    }

    /**
     * Does nothing unless validation passes. The serial is copied to mSelectedSerialNumber because
     * addProductToLocal reads that field, not the view, when the response arrives.
     */
    public void addOrEditProduct() {
        if (validateFields()) {
            mSelectedSerialNumber = mSerialNumber.getText().toString();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                jsonObject.put("product_code", mSelectedProductCode);
                jsonObject.put("product_id", mSelectedProductModelId);

                jsonObject.put("purchase_date", etPurchaseDate.getText().toString());
                jsonObject.put("dealer_name", etDealerName.getText().toString());
                jsonObject.put("dealer_contact", etDealerContact.getText().toString());


                jsonObject.put("serial_number", mSelectedSerialNumber);
                // The nickname is sent as ssid_name and is also saved locally as the product and
                // plug name.
                jsonObject.put("ssid_name", mNickname.getText());
                jsonObject.put("model_name", mSelectedProductModelName);

                // Edit requests carry the device token of the product loaded in initData; add
                // requests send none, because addProductToLocal takes the token from the response.
                if (isEdit) {
                    jsonObject.put("device_token", product.getDeviceToken());
                    jsonObject.put("operation", "edit");
                } else {
                    jsonObject.put("operation", "add");
                }
                if (warrantyString != null) {
                    jsonObject.put("image", warrantyString);
                }

                // The non-cancellable HUD blocks input until one of the two callbacks dismisses
                // it.
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_wait))
                        .setDimAmount(0.5f)
                        .show();

                // The access token goes in the Access-Token header, and the refresh token is
                // passed separately to the request helper.
                Map<String, String> mHeaders = Util.getSimpleJsonRequestHeader();
                mHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
                mRequestHelper.simpleJsonAuthRequest(
                        Request.Method.POST,
                        "https://appserver.example/mobileapps/verano/index.php?Products/submitProductProfile",
                        refreshToken,
                        mHeaders,
                        jsonObject,
                        new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("jsonObject", response.toString());

                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }

                                // Local records are written only from the success callback, so a
                                // failed request leaves both stores unchanged.
                                addProductToLocal(response);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("jsonObject", error.toString());

                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }

                                Util.handleResponse(getActivity(), error);
                            }
                        });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Edit reloads the existing records by serial so the updates overwrite them; add starts from
     * new entities. device_token is read with getString, so a response without it throws
     * JSONException, which is caught, and nothing is saved and no navigation happens. A product_id
     * in the response takes priority over the picked model id.
     */
    private void addProductToLocal(JSONObject response) {
        try {
            Product product = isEdit ? mProductActions.getProductBySerialNumber(mSelectedSerialNumber) : new Product();
            Plug plug = isEdit ? mPlugActions.getPlug(mSelectedSerialNumber) : new Plug();

            product.setProductName(mNickname.getText().toString());
            product.setProductCode(mSelectedProductCode);
            product.setSerialNumber(mSelectedSerialNumber);

            if (response != null) {
                product.setDeviceToken(response.getString("device_token"));
                plug.setDeviceToken(response.getString("device_token"));

                product.setModelId(response.has("product_id") ? response.getString("product_id") : mSelectedProductModelId);
                if (response.has("device_code")) {
                    product.setDeviceCode(response.getString("device_code"));
                    plug.setDeviceCode(response.getString("device_code"));
                }
            }
            product.setModelName(mSelectedProductModelName);

            mProductActions.updateProduct(product);

            plug.setName(product.getProductName());
            plug.setSerialNumber(product.getSerialNumber());
            mPlugActions.updatePlug(plug);

            // Records the plug as the selected product under these preference keys, using product
            // code PLG and this serial.
            getSharedPreferencesEditor().putString("selectedProductCode", "PLG").apply();
            getSharedPreferencesEditor().putString("selectedProductSN", product.getSerialNumber()).apply();

            if (isEdit) {
                requireActivity().finish();
            } else {
                navigateToConfiguration();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity finishes right after starting configuration, so going back does not return
     * to this form.
     */
    private void navigateToConfiguration() {
        startActivity(new Intent(getActivity(), PlugBluetoothConfigInfoActivity.class));
        getActivity().finish();
    }

    /**
     * Only the camera request is handled. A grant starts the scan; anything else shows a dialog
     * whose Allow button runs checkCameraPermission and asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                startScan();

            } else {
                showCameraPermissionRequest();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the image picker request started in showImagePicker. The bitmap is
        // recompressed as JPEG at quality 50 and Base64-encoded with NO_WRAP, so the string has no
        // line breaks inside the JSON body. The field shows the URI path and its warranty error is
        // cleared.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    mWarranty.setText(uri.getPath());
                    mWarrantyLayout.setError(null);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    warrantyString = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Unable to pick image", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == 64) {
                Toast.makeText(getActivity(), "Unable to pick image", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        // The scanner returns the code in the data extra; scanOption decides how it is used.
        if (requestCode == SCAN_SERIAL_NUMBER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            String serialNumber = data.getStringExtra("data");
            switch (scanOption) {
                case SCAN_PRODUCT_SERIAL:
                    getPlugInfo(serialNumber);
                    break;
            }

        }

    }

    /**
     * Looks up a scanned code on the server. Only a response that has a MaterialCode key and whose
     * product is plug fills the serial and model, then disables both fields so they stay matched
     * to the scan. Any other response shows an invalid-code message and leaves the form unchanged.
     */
    private void getPlugInfo(final String serialNumber) {
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("QRcode", serialNumber);
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> mHeaders = Util.getSimpleJsonRequestHeader();
            mHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(
                    Request.Method.POST,
                    "https://appserver.example/mobileapps/verano/index.php?getProductInfo",
                    refreshToken,
                    mHeaders,
                    jsonObject,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                mModelLayout.setError(null);

                                if (response.has("MaterialCode") && isValidPlugCode(response)) {

                                    mSerialNumber.setText(serialNumber);
                                    mSelectedProductModelName = response.optString("ModelName");
                                    mSelectedProductModelId = response.optString("product_id");
                                    mModel.setText(mSelectedProductModelName);
                                    mSerialNumber.setEnabled(false);
                                    mSerialNumberLayout.setError(null);
                                    mModelLayout.setError(null);
                                    mModel.setEnabled(false);

                                } else {
                                    Toast.makeText(getActivity(), R.string.error_invalid_qr_code, Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            Util.handleResponse(getActivity(), error);
                        }
                    });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * optString gives an empty string for a missing key, so a response with no product yields
     * false instead of throwing. The comparison ignores case, so plug, Plug and PLUG all pass.
     */
    private boolean isValidPlugCode(JSONObject response) {
        String product = response.optString("product");
        return product.equalsIgnoreCase("PLUG".toLowerCase());
    }

    /**
     * Shown after the camera permission is refused; Deny only closes the dialog, so no scan
     * starts.
     */
    private void showCameraPermissionRequest() {
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.allow, (dialogInterface, i) -> checkCameraPermission())
                .setNegativeButton(R.string.deny, (dialogInterface, i) -> dialogInterface.dismiss())
                .setMessage(R.string.permission_request)
                .create()
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
