/*
 * Collects the details of a new pump or edits an existing one, then saves them to the server and
 * then locally. The form is filled by hand, from a scanned QR code looked up on the server, or, in
 * edit mode, from the locally stored product and pump with the same serial number. When the
 * location client connects, it records one location fix, which is sent with the save request. On
 * submit, validateFields gates addProducts, whose success response feeds addProductToLocal; that
 * method writes the Product and Pump records and closes the activity. Both modes start from the
 * same fields, and isEdit, chosen by the factory method used, decides which checks and extra
 * payload keys apply.
 */
package com.lorriro.ui.pump;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, Google API client callback and fused location listener, so the
 * location callbacks below arrive on this same instance.
 */
public class AddPumpFragment extends BaseFragment implements View.OnClickListener,GoogleApiClient.ConnectionCallbacks ,GoogleApiClient.OnConnectionFailedListener,LocationListener {
    private EditText mModel;
    private EditText mSerialNumber;
    private EditText mPurchaseDate;
    private EditText mDealerName;
    private EditText mDealerNumber;
    private EditText mNickName;
    private EditText mWarranty;
    private TextInputLayout mModelLayout;
    private TextInputLayout mSerialNumberLayout;
    private TextInputLayout mPurchaseDateLayout;
    private TextInputLayout mDealerNameLayout;
    private TextInputLayout mDealerNumberLayout;
    private TextInputLayout mBatteryBrandLayout;
    private TextInputLayout mBatteryCapacityLayout;
    private TextInputLayout mNickNameLayout;
    private TextInputLayout mBatteryTypeLayout;
    private TextInputLayout mWarrantyLayout;
    /**
     * Pump record loaded in edit mode by initData; addProductToLocal reloads its own copy instead
     * of reusing this one.
     */
    private Pump pump;
    /**
     * Model display names shown in the model picker; parallel to modelsId, so the same index
     * refers to the same model in both arrays.
     */
    private String[] models;
    private String[] modelsId;
    private String[] nicknames;
    /**
     * Product loaded in edit mode; addProducts reads its device token when building an edit
     * request.
     */
    private com.lorriro.entity.Product product;
    private AppCompatImageView mScanSerialNumber;
    private AppCompatImageView mBrowse;
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Values set by the model picker, the QR lookup or initData, and sent by addProducts in place
     * of the text fields.
     */
    private String mSelectedProductModelName;
    private String mSelectedSerialNumber;
    private String mSelectedProductModelId;
    private String mSelectedProductCode;
    private final Random mSecureRandom = new SecureRandom();
    private List<Product> mProductList;
    private final int MAX_ALLOWED_SKIP = 1000;
    /**
     * Request code for BarcodeScannerActivity, matched in onActivityResult.
     */
    private final int SCAN_SERIAL_NUMBER_REQUEST = 5010;
    private final int CAMERA_PERMISSION = 6010;
    /**
     * Equals the starting value of scanOption, so a scan result is treated as a product serial
     * unless scanOption is changed.
     */
    private final int SCAN_PRODUCT_SERIAL = 0;
    private NestedScrollView mScrollView;
    /**
     * True only when the serial-number factory builds the fragment; it switches validation, the
     * payload's operation value and the local save between edit and add.
     */
    private boolean isEdit = false;
    private RelativeLayout warrantyContainer;
    private String mSelectedNickname;
    /**
     * Base64 JPEG of the picked warranty image, added to the request as "image" only when not
     * null.
     */
    private String warrantyString;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    private int LOCATION_REQUEST_CODE = 5001;
    /**
     * Latest known location. It stays null until a fix arrives, and while it is null the request
     * leaves out latitude and longitude.
     */
    private Location mCurrentLocation;
    /**
     * Also the request code used by ShowImagePicker, so image results and location-settings
     * results share the value 1 in onActivityResult.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private HashMap<String,Integer> batteryCountMap = new HashMap<>();
    private int scanOption = 0;

    public AddPumpFragment() {
    }

    /**
     * Add-mode factory: the model arrays, battery counts and product code go straight into fields,
     * and the arguments bundle stays empty.
     */
    public static AddPumpFragment newInstance(String[] models, String[] modelsId,HashMap<String,Integer> batteryCountMap, String mSelectedProductCode) {
        Bundle args = new Bundle();
        AddPumpFragment fragment = new AddPumpFragment();
        fragment.models = models;
        fragment.modelsId = modelsId;
        fragment.mSelectedProductCode = mSelectedProductCode;
        fragment.batteryCountMap = batteryCountMap;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit-mode factory: only the serial number goes into the arguments, where initData reads it
     * back.
     */
    public static AddPumpFragment newInstance(String serialNumber, String[] nicknames) {
        Bundle args = new Bundle();
        args.putString("serial_number", serialNumber);
        AddPumpFragment fragment = new AddPumpFragment();
        fragment.setArguments(args);
        fragment.isEdit = true;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_pump, container, false);
        // Location setup begins as soon as the view is inflated, so a fix may already be in
        // mCurrentLocation before the user submits.
        initLocationComponents();
        return view;
    }

    /**
     * Builds the client, the request and the settings request in that order, because
     * buildLocationSettingsRequest reads mLocationRequest. It connects right away if either fine
     * or coarse location is granted; otherwise checkLocationPermission asks for both.
     */
    private void initLocationComponents(){
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            checkLocationPermission();
        }
        else{
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Helpers are set up before initData runs, since initData calls mPumpActions and
        // mProductActions; initData also needs the views that initComponents finds.
        initHelpers();
        initActions();
        initComponents(view);
        if(isEdit){
            initData();
        }
        // The nickname filter is applied in both modes, after any text initData has set.
        setNicknameInputFilter(mNickName);
    }

    private void initComponents(View view) {
        mModel = view.findViewById(R.id.model);
        mSerialNumber = view.findViewById(R.id.serialNumber);
        mPurchaseDate = view.findViewById(R.id.purchaseDate);
        mDealerName = view.findViewById(R.id.dealerName);
        mDealerNumber = view.findViewById(R.id.dealerPhone);
        mNickName = view.findViewById(R.id.nickname);
        mWarranty = view.findViewById(R.id.warranty);
        warrantyContainer = view.findViewById(R.id.warrantyContainer);
        mModelLayout = view.findViewById(R.id.modelLayout);
        mSerialNumberLayout = view.findViewById(R.id.serialNumberLayout);
        mPurchaseDateLayout = view.findViewById(R.id.purchaseDateLayout);
        mDealerNumberLayout = view.findViewById(R.id.dealerPhoneLayout);
        mDealerNameLayout = view.findViewById(R.id.dealerPhoneLayout);
        mBatteryBrandLayout = view.findViewById(R.id.batteryBrandLayout);
        mBatteryCapacityLayout = view.findViewById(R.id.batteryCapacityLayout);
        mNickNameLayout = view.findViewById(R.id.nicknameLayout);
        mBatteryTypeLayout = view.findViewById(R.id.batteryTypeLayout);
        mWarrantyLayout = view.findViewById(R.id.warrantyLayout);
        // The scroll view belongs to the host activity, not this fragment's layout, so it may be
        // null; focusOnView checks for that.
        mScrollView = getActivity().findViewById(R.id.scrollView);
        mScanSerialNumber = view.findViewById(R.id.scan);
        mBrowse = view.findViewById(R.id.browse);
        mModel.setOnClickListener(this);
        mPurchaseDate.setOnClickListener(this);
        mScanSerialNumber.setOnClickListener(this);
        mBrowse.setOnClickListener(this);
    }

    /**
     * Fills the form from local records for the serial number and locks the fields that identify
     * the product. The warranty row is hidden, matching validateFields, which skips the warranty
     * check in edit mode. Any exception, such as a missing product record, is printed and leaves
     * the form only partly filled.
     */
    private void initData(){
        try {
            String serialNumber = getArguments().getString("serial_number");
            pump = mPumpActions.getPump(serialNumber);
            product = mProductActions.getProductBySerialNumber(serialNumber);
            mModel.setText(product.getModelName());
            mSelectedProductModelName = product.getModelName();
            mSelectedProductModelId = product.getModelId();
            mSelectedProductCode = product.getProductCode();
            mSerialNumber.setText(product.getSerialNumber());
            mPurchaseDate.setText(product.getPurchaseDate());
            mDealerName.setText(product.getDealerName());
            mDealerNumber.setText(product.getDealerNumber());
            mNickName.setText(pump.getName());
            // The model is locked by disabling its layout, while the serial number and date
            // disable their own text fields.
            mModelLayout.setEnabled(false);
            mSerialNumber.setEnabled(false);
            mPurchaseDate.setEnabled(false);
            mScanSerialNumber.setVisibility(View.GONE);
            warrantyContainer.setVisibility(View.GONE);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.model:
                handleModelClick();
                break;
            case R.id.purchaseDate:
                showDatePickerDialog(mPurchaseDate);
                break;
            case R.id.scan:
                // Marks the coming scan result as a product serial before the camera permission
                // check, which may open the scanner right away.
                scanOption = SCAN_PRODUCT_SERIAL;
                checkCameraPermission();
                break;
            case R.id.browse:
                ShowImagePicker();
                break;
        }
    }

    /**
     * Opens the image picker with a square crop, a limit of 1080 by 1920 pixels and gallery files
     * restricted to PNG and JPEG. It uses request code 1, handled at the top of onActivityResult.
     */
    private void ShowImagePicker() {
        ImagePicker.Companion.with(getActivity())
                .cropSquare()
                .maxResultSize(1080, 1920)
                .galleryMimeTypes(new String[]{"image/png","image/jpg","image/jpeg"})
                .maxResultSize(1080, 1920)
                .start(1);
    }

    /**
     * Public entry point for saving. The currentAction value matters only when it equals
     * "ACTION_ADD", ignoring case, which turns on the duplicate nickname check.
     */
    public void addProduct(String currentAction){
        if(validateFields(currentAction)) {
            addProducts();
        }
    }

    private void scanBarCode() {
        startActivityForResult(new Intent(getActivity(), BarcodeScannerActivity.class), SCAN_SERIAL_NUMBER_REQUEST);
    }

    /**
     * Below API 23 there are no runtime permissions, so the scanner opens directly. Otherwise it
     * opens only once the camera is granted, and is requested under CAMERA_PERMISSION if not.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
            }
            else{
                scanBarCode();
            }
        }
        else{
            scanBarCode();
        }
    }

    /**
     * Shows a date picker that starts on today and writes the chosen date into the given field.
     */
    public void showDatePickerDialog(final EditText mEditText){
        final Calendar c = Calendar.getInstance();
        // DatePickerDialog months are zero-based, and Calendar.MONTH uses the same base, so month
        // 2 becomes "03" in the text.
        DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            String myFormat = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
            mEditText.setText(sdf.format(c.getTime()));
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Capping the picker at the current moment keeps purchase dates from being in the future.
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        datePickerDialog.show();
    }

    private void handleModelClick(){
        // Does nothing when no models were supplied, as in edit mode, where the edit factory never
        // sets models.
        if(models != null && models.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(models, (dialog, which) -> {
                mModelLayout.setError(null);
                // The tapped index picks both the id and the name, so modelsId must be at least as
                // long as models and in the same order.
                mSelectedProductModelId = modelsId[which];
                mSelectedProductModelName = models[which];
                mModel.setText(mSelectedProductModelName);
            });
            builder.create().show();
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, setting that field's error
     * and scrolling toward it. A field that passes has its error cleared, so errors left from an
     * earlier attempt disappear once fixed.
     */
    private boolean validateFields(String currentAction){
        if(mSerialNumber.getText().toString().isEmpty()) {
            mSerialNumberLayout.setError(getString(R.string.error_enter_serial_number));
            focusOnView(mSerialNumber);
            return false;
        }
        else{
            mSerialNumberLayout.setError(null);
        }
        if(mModel.getText().toString().isEmpty()) {
            mModelLayout.setError(getString(R.string.error_select_model));
            focusOnView(mModel);
            return false;
        }
        else {
            mModelLayout.setError(null);
        }
        // In add mode, a serial number already in the local product table is refused; edit mode
        // skips this because the pump being edited is itself in the table.
        if(!isEdit && checkSerialNumber(mSerialNumber.getText().toString())){
            mSerialNumberLayout.setError(getString(R.string.error_serial_number_exist));
            focusOnView(mSerialNumber);
            return false;
        }
        if(!isEdit && mWarranty.getText().toString().isEmpty()){
            mWarrantyLayout.setError(getString(R.string.error_attach_warranty));
            focusOnView(mWarranty);
            return false;
        }
        else{
            mWarrantyLayout.setError(null);
        }
        // The placeholder text for the purchase date counts as empty, as does a blank field.
        if(mPurchaseDate.getText().toString().isEmpty() || mPurchaseDate.getText().toString().equals(getString(R.string.purchase_date))) {
            mPurchaseDateLayout.setError(getString(R.string.error_select_purchase_date));
            focusOnView(mPurchaseDate);
            return false;
        }
        else{
            mPurchaseDateLayout.setError(null);
        }
        // Dealer number is optional, but if it is given it needs at least 10 characters: "98765"
        // fails with the length error, while an empty field passes.
        if(!mDealerNumber.getText().toString().isEmpty() && mDealerNumber.getText().toString().length() < 10){
            mDealerNumberLayout.setError(getString(R.string.error_phone_length));
            focusOnView(mDealerNumber);
            return false;
        }
        // The dealer-name layout's error is cleared without any check of the dealer name.
        mDealerNameLayout.setError(null);
        if(mNickName.getText().toString().isEmpty()) {
            mNickNameLayout.setError(getString(R.string.error_nickname_pump));
            focusOnView(mNickName);
            return false;
        }
        else{
            mNickNameLayout.setError(null);
        }
        // Nicknames must be unique among local products, compared ignoring case, so "Farm" clashes
        // with an existing "FARM". The product list is loaded once and cached in mProductList for
        // later attempts.
        if(currentAction.equalsIgnoreCase("ACTION_ADD")){
            if (mProductList == null)
            {
               mProductList =  mProductActions.getAllProduct();
            }

            String search_string = mNickName.getText().toString();
            for (Product product : mProductList){
                if (product.getProductName().equalsIgnoreCase(search_string)){
                    mNickNameLayout.setError(getString(R.string.error_product_duplicate));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Posts the scroll so it runs after the current layout pass, then scrolls so the view's bottom
     * edge, in its parent's coordinates, sits at the top.
     */
    private void focusOnView(final View view){
        if(mScrollView != null) {
            mScrollView.post(() -> mScrollView.scrollTo(0, view.getBottom()));
        }
    }

    /**
     * A serial number counts as taken when the local product table has any record for it.
     */
    private boolean checkSerialNumber(String serialNumber){
        Product product = mProductActions.getProductBySerialNumber(serialNumber);
        return product != null;
    }

    /**
     * Builds the JSON payload from the form and the selected model, shows a blocking progress
     * indicator and posts it with the stored access and refresh tokens. A success response goes to
     * addProductToLocal; an error goes to Util.handleResponse, and nothing is saved locally.
     */
    private void addProducts(){
        mSelectedSerialNumber = mSerialNumber.getText().toString();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id",mUserPreferenceActions.getKeyValue("user_id"));
            jsonObject.put("product_code", mSelectedProductCode);
            jsonObject.put("product_id", mSelectedProductModelId);
            jsonObject.put("purchase_date", mPurchaseDate.getText().toString());
            jsonObject.put("dealer_name", mDealerName.getText().toString());
            jsonObject.put("dealer_contact", mDealerNumber.getText().toString());
            jsonObject.put("serial_number", mSelectedSerialNumber);
            jsonObject.put("ssid_name", mNickName.getText().toString());
            jsonObject.put("ssid_password", "1234");
            jsonObject.put("model_name", mSelectedProductModelName);
            // Location is sent only when a fix has arrived by the time the user submits.
            if(mCurrentLocation != null){
                jsonObject.put("longitude", mCurrentLocation.getLongitude());
                jsonObject.put("latitude", mCurrentLocation.getLatitude());
            }
            // Edit requests also carry the device token of the product loaded in initData, and
            // mark the operation as an edit rather than an add.
            if(isEdit){
                jsonObject.put("device_token", product.getDeviceToken());
                jsonObject.put("operation", "edit");
            }
            else {
                jsonObject.put("operation", "add");
            }
            if(warrantyString != null){
                jsonObject.put("image", warrantyString);
            }
            // The indicator cannot be cancelled by the user, so it stays until one of the two
            // callbacks below dismisses it.
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5F)
                    .show();
            Map<String, String> headersMap = Util.getSimpleJsonRequestHeader();
            headersMap.put("Access-Token",mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/index.php?Products/submitProductProfile",refreshToken, headersMap, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.e("jsonObject",jsonObject.toString());
                    if(progressHUD != null && progressHUD.isShowing()){
                        progressHUD.dismiss();
                    }
                    addProductToLocal(jsonObject);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("jsonObject",error.toString());
                    if(progressHUD != null && progressHUD.isShowing()){
                        progressHUD.dismiss();
                    }
                    Util.handleResponse(getActivity(),error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the saved product and its pump locally, using the response for the device token and,
     * if present, the model id. In add mode it creates new records; in edit mode it reloads and
     * overwrites the existing ones found by serial number.
     */
    private void addProductToLocal(JSONObject jsonObject){
        try {
            Product product;
            if(!isEdit) {
                product = new Product();
            }
            else{
                product = mProductActions.getProductBySerialNumber(mSelectedSerialNumber);
            }
            product.setProductName(mNickName.getText().toString());
            product.setProductCode(mSelectedProductCode);
            product.setSerialNumber(mSelectedSerialNumber);
            if(jsonObject != null) {
                // getString throws when "device_token" is missing; the catch below then only
                // prints, so nothing is stored and the activity stays open.
                product.setDeviceToken(jsonObject.getString("device_token"));
            }
            product.setPurchaseDate(mPurchaseDate.getText().toString());
            product.setDealerName(mDealerName.getText().toString());
            product.setDealerNumber(mDealerNumber.getText().toString());
            // The server's product_id takes precedence over the model id picked in the form, which
            // is used only when the response lacks one.
            product.setModelId((jsonObject != null) && jsonObject.has("product_id") ? jsonObject.getString("product_id") : mSelectedProductModelId);
            product.setModelName(mSelectedProductModelName);
            mProductActions.updateProduct(product);
            Pump pump;
            if(!isEdit) {
                pump = new Pump();
            }
            else{
                pump = mPumpActions.getPump(mSelectedSerialNumber);
            }
            pump.setName(product.getProductName());
            pump.setSerialNumber(product.getSerialNumber());
            // Only a new pump is marked unconfigured; an edited pump keeps its stored configured
            // flag.
            if(!isEdit) {
                pump.setConfigured(false);
            }
            mPumpActions.updatePump(pump);
            // A new pump goes on to ConfigInfoActivity with its serial number, while an edit just
            // returns; both paths finish the current activity.
            if(!isEdit) {
                Intent intent = new Intent(getActivity(), ConfigInfoActivity.class);
                intent.putExtra("serial_number", mSelectedSerialNumber);
                intent.putExtra("product_config_code", "PUMP");
                intent.putExtra("title", getActivity().getString(R.string.configure));
                getActivity().startActivity(intent);
            }
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one character of ALPHABET chosen uniformly by mSecureRandom.
     */
    private char randomChar() {
        return ALPHABET.charAt(mSecureRandom.nextInt(ALPHABET.length()));
    }

    /**
     * A camera grant opens the scanner; a refusal shows a dialog whose Allow button runs the
     * permission check again. For location, only the first result is read, which is the coarse
     * permission, since checkLocationPermission lists it first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == CAMERA_PERMISSION){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                scanBarCode();
            }
            else{
                showCameraPermissionRequest();
            }
        }
        else if(requestCode == LOCATION_REQUEST_CODE){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Dispatches by request code: 1 for the image picker, REQUEST_CHECK_SETTINGS for the
     * location-settings dialog and SCAN_SERIAL_NUMBER_REQUEST for the scanner. Any other code
     * finishes the activity with RESULT_OK.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, decodes the picked image, shows its path in the warranty field and stores it
        // as a Base64 JPEG at quality 50, with no line breaks.
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                Uri uri = data.getData();
                Bitmap bitmap=null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mWarranty.setText(uri.getPath());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                warrantyString = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            }else if(resultCode == ImagePicker.RESULT_ERROR){
                Toast.makeText(getActivity(), "Unable to pick image", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getActivity(), "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
        // Since REQUEST_CHECK_SETTINGS is also 1, an image result also passes through here: a
        // successful pick starts location updates and returns before the other branches.
        if(requestCode == REQUEST_CHECK_SETTINGS){
            if(resultCode == Activity.RESULT_OK){
                startLocationUpdates();
            }
            return;
        }
        else if(requestCode == SCAN_SERIAL_NUMBER_REQUEST){
            // Without a result or data the scan is ignored, and the form stays as it was.
            if(resultCode == Activity.RESULT_OK && data != null){
                String barcode = data.getStringExtra("data");
                if(scanOption == SCAN_PRODUCT_SERIAL) {
                    getPumpInfo(barcode);
                }
            }
        }
        else{
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Sends two requests at once: a product lookup for the scanned code, and a nickname request
     * for category "4" whose body is not read. The progress indicator is dismissed by the nickname
     * request's success or the lookup's error, not by the lookup's success.
     */
    private void getPumpInfo(final String code){
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("QRcode",code);
            jsonObject.put("user_id",mUserPreferenceActions.getKeyValue("user_id"));
            System.out.print(jsonObject.toString());
            Map<String, String> headersMap = Util.getSimpleJsonRequestHeader();
            headersMap.put("Access-Token",mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5F)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/index.php?getProductInfo", refreshToken, headersMap, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        System.out.print(jsonObject.toString());
                        // The code is accepted only if the response has "MaterialCode" and its
                        // "product" text names a pump; otherwise a toast reports an invalid QR
                        // code and the form is left unchanged.
                        if (jsonObject.has("MaterialCode") && isValidPumpCode(jsonObject)) {
                            mSerialNumber.setText(code);
                            mSelectedProductModelName = jsonObject.optString("ModelName");
                            mSelectedProductModelId = jsonObject.optString("product_id");
                            mModel.setText(mSelectedProductModelName);
                            // Locking the serial number and model keeps the scanned values from
                            // being edited by hand afterwards.
                            mSerialNumber.setEnabled(false);
                            mModel.setEnabled(false);
                        }
                        else{
                            Toast.makeText(getActivity(),R.string.error_invalid_qr_code,Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                    if(progressHUD != null && progressHUD.isShowing()){
                        progressHUD.dismiss();
                    }
                    Util.handleResponse(getActivity(),error);
                }
            });

            final JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("user_id",mUserPreferenceActions.getKeyValue("user_id"));
            // Sends category id "4" under the key defined in PumpConstants.
            jsonObject2.put(PumpConstants.CATEGORY_ID,"4");
            Map<String, String> headersMap2 = Util.getSimpleJsonRequestHeader();
            headersMap2.put("Access-Token",mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken2 = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/index.php?getNicknames", refreshToken2, headersMap2, jsonObject2, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if(progressHUD != null && progressHUD.isShowing()){
                        progressHUD.dismiss();
                    }
                    mModelLayout.setError(null);
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lower-cases the "product" value and looks for "pump": "Solar Pump Set" passes, and a missing
     * key gives "" and fails.
     */
    private boolean isValidPumpCode(JSONObject mJsonObject){
        return mJsonObject.optString("product").toLowerCase().contains("Pump".toLowerCase());
    }

    /**
     * Lets the user retry after a refusal: Allow runs checkCameraPermission again, which asks once
     * more if the permission is still missing.
     */
    private void showCameraPermissionRequest(){
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.allow, (dialog, which) -> checkCameraPermission())
                .setNegativeButton(R.string.deny, (dialog, which) -> dialog.dismiss())
                .setMessage(R.string.permission_request).create().show();
    }

    /**
     * Here both coarse and fine location must be granted to connect at once, while
     * initLocationComponents connects with either one. Below API 23 it connects directly.
     */
    private void checkLocationPermission(){
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleApiClient.connect();
            }
            else{
                // The fragment's own requestPermissions is used, so the answer arrives in this
                // fragment's onRequestPermissionsResult under LOCATION_REQUEST_CODE.
                requestPermissions(perms, LOCATION_REQUEST_CODE);
            }
        }
        else{
            mGoogleApiClient.connect();
        }
    }


    /**
     * Connection failures are ignored, so mCurrentLocation stays null and saves go out without
     * coordinates.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    /**
     * The client is built with this fragment as both the connection and the failure callback, and
     * with only the location API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * Checks the device's location settings against mLocationSettingsRequest before asking for
     * updates. It only requests updates when the settings are already right and either location
     * permission is granted.
     */
    protected void startLocationUpdates() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);

        result.setResultCallback(result1 -> {
            final Status status = result1.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, AddPumpFragment.this);
                    break;
                // Opens the system dialog for turning location on; its result returns with
                // REQUEST_CHECK_SETTINGS, and onActivityResult calls this method again on
                // RESULT_OK.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        status.startResolutionForResult(
                                getActivity(),
                                REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                    }
                    break;
                // If the settings cannot be changed, no updates are requested and no location is
                // recorded.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    break;
            }
        });
    }

    /**
     * Must run after createLocationRequest, because it wraps the current mLocationRequest.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Asks for high-accuracy fixes every 10000 ms, accepting them as often as every 5000 ms.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Removal is skipped when the client is not connected, which also covers a client that never
     * connected.
     */
    protected void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, AddPumpFragment.this);
        }
    }

    /**
     * The isAdded check stops work after the fragment has left its activity, since getActivity
     * would then be null. The last known location is used at once if there is one, and updates are
     * then requested for a fresh fix.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if(!isAdded()){
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location lastLocation =  LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(lastLocation != null){
            mCurrentLocation = lastLocation;
        }
        startLocationUpdates();
    }

    /**
     * Stores the first fresh fix and stops updates right away, so at most one fix replaces the
     * last known location.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        stopLocationUpdates();
    }

    /**
     * Stops any active location updates when the fragment is destroyed, so no further fixes are
     * delivered to it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
    }
}
