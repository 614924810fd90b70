/*
 * Lets a user register a new water heater product or edit a saved one. It collects the model,
 * serial number, purchase and dealer details, Wi-Fi credentials or a nickname, and an optional
 * warranty image, then validates them and posts them to the heater API. On a successful reply it
 * stores a Product and a Verano record locally and opens a configuration screen. The chosen model
 * sets heaterType, which decides which inputs are shown, which validation rules apply and which
 * request path runs. For Iris and Pebble models the serial comes from a scanned code, and adding
 * one first fetches a cloud access token and a key pair that go into the saved record. A Google
 * API location client runs alongside and keeps one recent fix, whose coordinates are attached to
 * submissions when present.
 */
package com.lorriro.ui.verano;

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
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.VolleyHelper;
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
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.ui.verano.iris.IrisConfigureActivity;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the form's click handler, the Google API connection callbacks and the location listener,
 * so this instance is passed as the listener to the client and to fused location updates.
 * mUserPreferenceActions, mProductActions, mVeranoActions, mRequestHelper, mAlertHelper,
 * progressHUD and the shared preference accessors are not declared here and are reached through
 * BaseFragment.
 */
public class AddVeranoFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Value stored in scanOption when the scan icon starts a scan; onActivityResult looks up
     * heater info for a scan result only while scanOption holds this value.
     */
    private final int SCAN_PRODUCT_SERIAL = 0;
    /**
     * Request code for BarcodeScannerActivity, matched in onActivityResult to read the scanned
     * text from the "data" extra.
     */
    private final int SCAN_SERIAL_NUMBER_REQUEST = 5010;
    /**
     * Which kind of scan is running; it starts at 0, the same as SCAN_PRODUCT_SERIAL, and the scan
     * icon's click is its only setter here.
     */
    private int scanOption = 0;
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult opens the scanner
     * when it is granted.
     */
    private final int CAMERA_PERMISSION = 6010;
    /**
     * View references bound in initComponents; they are null until onViewCreated runs, so every
     * handler that touches them relies on the view existing.
     */
    private LinearLayout llBillDetails;
    private TextView tvPdt;
    private TextView tvMaxChar;
    private AppCompatImageView mBrowse;
    private RelativeLayout rlWarranty;
    /**
     * Base64 text of the picked warranty image after JPEG compression; it stays null until an
     * image decodes and is sent as "image" only when non-null.
     */
    private String warrantyString;
    private EditText mWarranty;
    private TextInputLayout mWarrantyLayout;
    private EditText mSSID;
    private EditText mNickName;
    private EditText mPassword;
    private EditText mPasswordLabel;
    private CheckBox mCheckBox;
    private TextInputLayout mModelLayout;
    private TextInputLayout mSSIDLayout;
    private TextInputLayout mNickNameLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mSerialNumberLayout;
    private TextInputLayout mDealerNumberLayout;
    private TextInputLayout mPurchaseDateLayout;
    private EditText mModel;
    private EditText mSerialNumber;
    private EditText mDealerName;
    private EditText mDealerNumber;
    private EditText mPurchaseDate;
    /**
     * Latest known position, from the last known location or the first update; while it is null
     * the submit bodies omit latitude and longitude.
     */
    private Location mCurrentLocation;
    /**
     * Client, request and settings check are built together in initLocationComponents; the
     * settings request wraps mLocationRequest, so it can only be built after it.
     */
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Cached list of saved products for the duplicate-name check in validateFields; loaded on the
     * first validation and reused for later attempts in this instance.
     */
    private List<Product> mProductList;
    private TextView mNicknameLabel;
    private AppCompatImageView ivScan;
    private RelativeLayout rlPwd;

    /**
     * Request code for the location permission prompt raised by checkLocationPermission.
     */
    private static final int LOCATION_REQUEST_CODE = 5001;

    /**
     * Name and id of the chosen model, set by the model dialog, by a successful scan lookup or,
     * when editing, from the saved product; both are sent to the API and stored locally.
     */
    private String mSelectedProductModelName;
    private String mSelectedProductModelId;

    /**
     * Product code passed in at creation for new products, or read from the saved product when
     * editing; sent as "product_code".
     */
    private String mSelectedProductCode;

    /**
     * Serial number captured from the field at submit time and used after the server replies to
     * find or create the local records.
     */
    private String mSelectedSerialNumber;
    /**
     * Model names and their ids as parallel arrays: the index picked in the model dialog selects
     * from both, so they need the same length and order.
     */
    private String[] models;
    private String[] modelsId;

    /**
     * True only for instances made by the two-argument newInstance; it makes onViewCreated load
     * saved data and skips the serial-exists and warranty checks in validateFields.
     */
    private boolean isEdit = false;
    private String serialNumber;
    /**
     * Saved records loaded in initData for editing; updateDb reads the device token and device
     * code from product. verano is also reassigned whenever a new record is inserted.
     */
    private Verano verano;
    private Product product;
    private String[] nicknames;
    private String mSelectedNickname;
    /**
     * Empty until a model is chosen or scanned, or until the edit factory sets it; while empty,
     * every validateFields rule guarded by a non-empty check is skipped.
     */
    private String heaterType = "";
    /**
     * Device code returned by the scan lookup; sent with new Iris or Pebble products and stored in
     * the local record.
     */
    private String deviceCode;

    /**
     * Mandatory to update this interval,get current location in every 10 seconds.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value, but they may be less frequent.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Request code for the location settings resolution dialog; an OK result in onActivityResult
     * restarts location updates.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;

    public AddVeranoFragment() {
        // Required empty public constructor
    }

    /**
     * Factory for adding a product. The arrays and code are set on the new instance and also
     * copied into the arguments bundle, because a fragment recreated by the system is built
     * through the empty constructor, and onViewCreated then restores these fields from the bundle.
     */
    public static AddVeranoFragment newInstance(String[] models, String[] modelsId, String mSelectedProductCode) {
        AddVeranoFragment addProductFragment = new AddVeranoFragment();
        Bundle bundle = new Bundle();
        addProductFragment.models = models;
        addProductFragment.modelsId = modelsId;
        addProductFragment.mSelectedProductCode = mSelectedProductCode;
        bundle.putStringArray("models", models);
        bundle.putStringArray("models_id", modelsId);
        bundle.putString("product_code", mSelectedProductCode);
        addProductFragment.setArguments(bundle);
        return addProductFragment;
    }

    /**
     * Builds the location client with this fragment as its connection callbacks but does not
     * connect it; connect is called separately once the permission state is known.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Factory for editing a saved product identified by its serial number. The serial goes into
     * the arguments for initData, while isEdit and heaterType are set on the instance only.
     * heaterType becomes the Iris type if productModel contains it, else the Pebble type if it
     * contains that, and otherwise stays empty. productModel must not be null, because contains is
     * called on it.
     */
    public static AddVeranoFragment newInstance(String serialNumber, String productModel) {
        AddVeranoFragment addProductFragment = new AddVeranoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("serial_number", serialNumber);
        addProductFragment.setArguments(bundle);
        addProductFragment.isEdit = true;
        if (productModel.contains(VeranoConstants.TYPE_IRIS)) {
            addProductFragment.heaterType = VeranoConstants.TYPE_IRIS;
        } else if (productModel.contains(VeranoConstants.TYPE_PEBBLE)) {
            addProductFragment.heaterType = VeranoConstants.TYPE_PEBBLE;
        }
        return addProductFragment;
    }

    /**
     * Inflates the layout and starts the location setup before any view fields are bound; the form
     * itself is wired up later in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_verano, container, false);
        initSharedPreference();
        initLocationComponents();
        return rootView;
    }

    /**
     * Order matters: the settings request is built from mLocationRequest, so createLocationRequest
     * has to run before buildLocationSettingsRequest. The client connects at once if either
     * location permission is already granted; otherwise the permission flow decides.
     */
    private void initLocationComponents() {
        //Initialize google api client
        buildGoogleApiClient();
        //Create the location request .
        createLocationRequest();
        //build the location settings request object.
        buildLocationSettingsRequest();
        // Either permission is enough here, while checkLocationPermission requires both before it
        // connects without asking.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //connect the client.
            mGoogleApiClient.connect();
        } else {
            checkLocationPermission();
        }
    }

    /**
     * On Android 6.0 and later it connects only when both coarse and fine permission are granted,
     * and otherwise asks for both; the answer arrives in onRequestPermissionsResult under
     * LOCATION_REQUEST_CODE. Earlier versions grant permissions at install time, so it connects
     * directly.
     */
    private void checkLocationPermission() {
        String locationPermission[] = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        /**
         * Check location permission in run time permission model.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //connect the client.
                mGoogleApiClient.connect();
            } else {
                requestPermissions(locationPermission, LOCATION_REQUEST_CODE);
            }
        } else {
            //connect the client.
            mGoogleApiClient.connect();
        }
    }

    /**
     * Filter the location request object to a location setting.
     * ie., GSP,Wi-Fi,Cellular.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The settings check covers exactly the one request built in createLocationRequest, so
        // mLocationRequest must already exist when this runs.
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Creating the LocationRequest with the required parameters.
     */
    protected void createLocationRequest() {
        // Ten-second interval with a five-second floor, at high accuracy; onLocationChanged stops
        // updates after the first fix, so these values mostly shape how soon that fix arrives.
        mLocationRequest = new LocationRequest();
        /*Interval of updates*/
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        /*The fastest rate for active location updates. Updates will never be more frequent
        than this value, but they may be less frequent.*/
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Restores the creation arguments only when models is null, which happens after the system
     * recreates the fragment; edit instances also pass through here, but their bundle lacks these
     * keys, so the fields stay null. Helpers and actions are set up before initComponents binds
     * the views, and initData runs after it because it writes into those views.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (models == null && getArguments() != null) {
            models = getArguments().getStringArray("models");
            modelsId = getArguments().getStringArray("models_id");
            mSelectedProductCode = getArguments().getString("product_code");
        }
        initHelpers();
        initActions();
        initComponents(view);
        // Only edit instances load saved data; new-product instances start with an empty form.
        if (isEdit) {
            initData();
        }
        setNicknameInputFilter(mNickName);
    }

    /**
     * Fills the form from the saved Product and Verano for the serial in the arguments. The
     * nickname field shows the Verano SSID, which updateLocalDb later writes back. The model
     * layout, serial and purchase date are disabled, and scanning and warranty upload are hidden.
     * Any exception, such as no saved product for the serial, is caught and printed, which leaves
     * the remaining fields empty.
     */
    private void initData() {
        try {
            serialNumber = getArguments().getString("serial_number");
            verano = mVeranoActions.getVerano(serialNumber);
            product = mProductActions.getProductBySerialNumber(serialNumber);
            mModel.setText(product.getModelName());
            mSelectedProductModelName = product.getModelName();
            mSelectedProductModelId = product.getModelId();
            mSelectedProductCode = product.getProductCode();
            mSerialNumber.setText(product.getSerialNumber());
            mPurchaseDate.setText(product.getPurchaseDate());
            mDealerName.setText(product.getDealerName());
            mDealerNumber.setText(product.getDealerNumber());
            mNickName.setText(verano.getSSID());

            mModelLayout.setEnabled(false);
            mSerialNumber.setEnabled(false);
            mPurchaseDate.setEnabled(false);
            ivScan.setVisibility(View.GONE);
            rlWarranty.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views this fragment uses; it has to run before any handler or initData touches the
     * fields. Clicks on the model, date, scan and browse views are sent to onClick.
     */
    private void initComponents(View rootView) {
        mModel = rootView.findViewById(R.id.model);
        mSerialNumber = rootView.findViewById(R.id.serialNumber);
        mDealerName = rootView.findViewById(R.id.dealerName);
        mDealerNumber = rootView.findViewById(R.id.dealerPhone);
        mSSID = rootView.findViewById(R.id.ssid);
        mPassword = rootView.findViewById(R.id.password);
        mPurchaseDate = rootView.findViewById(R.id.purchaseDate);
        mModelLayout = rootView.findViewById(R.id.modelLayout);
        mSerialNumberLayout = rootView.findViewById(R.id.serialNumberLayout);
        mPurchaseDateLayout = rootView.findViewById(R.id.purchaseDateLayout);
        mDealerNumberLayout = rootView.findViewById(R.id.dealerPhoneLayout);
        mSSIDLayout = rootView.findViewById(R.id.ssidLayout);
        mPasswordLayout = rootView.findViewById(R.id.passwordLayout);
        mCheckBox = rootView.findViewById(R.id.checkBox);
        mNicknameLabel = rootView.findViewById(R.id.tvNickNameLabel);
        mNickNameLayout = rootView.findViewById(R.id.nicknameLayout);
        ivScan = rootView.findViewById(R.id.scan);
        tvPdt = rootView.findViewById(R.id.tvPdt);
        tvMaxChar = rootView.findViewById(R.id.tvMaxChar);
        rlWarranty = rootView.findViewById(R.id.warrantyContainer);
        mBrowse = rootView.findViewById(R.id.browse);
        llBillDetails = rootView.findViewById(R.id.llBillDetails);
        mWarranty = rootView.findViewById(R.id.warranty);
        mWarrantyLayout = rootView.findViewById(R.id.warrantyLayout);
        rlPwd = rootView.findViewById(R.id.rlPwd);
        mNickName = rootView.findViewById(R.id.nickname);

        // Toggle between visible and masked password text
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the variation flag changes; TYPE_CLASS_TEXT stays set in both cases, so the
            // text class is unchanged when toggling.
            if (isChecked) {
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        mModel.setOnClickListener(this);
        mPurchaseDate.setOnClickListener(this);
        ivScan.setOnClickListener(this);
        mBrowse.setOnClickListener(this);
        mNickName.setOnClickListener(this);
    }

    /**
     * Routes clicks by view id. The scan icon marks the scan as a product-serial scan before the
     * camera permission check, so onActivityResult knows to look up heater info when the scan
     * returns.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.model:
                handleModelClick();
                break;
            case R.id.purchaseDate:
                showDatePickerDialog(mPurchaseDate);
                break;
            case R.id.scan:
                scanOption = SCAN_PRODUCT_SERIAL;
                checkCameraPermission();
                break;
            case R.id.browse:
                showImagePicker();
                break;
        }
    }

    /**
     * Opens the image picker with a square crop and results capped at 1080 by 1920, limited to PNG
     * and JPEG gallery files; its result returns to onActivityResult under request code 1.
     */
    private void showImagePicker() {
        ImagePicker.Companion.with(getActivity())
                .cropSquare()
                .maxResultSize(1080, 1920)
                .galleryMimeTypes(new String[]{
                        "image/png",
                        "image/jpg",
                        "image/jpeg"
                })
                .maxResultSize(1080, 1920)
                .start(1);
    }

    /**
     * Start location updates
     */
    protected void startLocationUpdates() {
        // Asks the settings API whether the device settings satisfy mLocationRequest. On success
        // it checks permission again, returning if neither is granted, and subscribes this
        // fragment for updates. When the user can fix the settings, it shows the system resolution
        // dialog, whose result comes back as REQUEST_CHECK_SETTINGS. Other status codes are
        // ignored, which leaves only any last known location.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(locationSettingsResult -> {
            final Status status = locationSettingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // Permission state can change between connecting and this callback, so it is
                    // checked again; coarse permission alone is enough to continue.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the result
                        // in onActivityResult().
                        status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        //ignore the error.
                    }
                    break;
            }
        });
    }

    /**
     * Will stop the location update
     */
    protected void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        if (mGoogleApiClient.isConnected()) {
            // Guarded by isConnected because the client may already be disconnected; this makes
            // the second call from onDestroy do nothing after onDestroyView has disconnected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Request code 1 is the image picker. The chain below handles the settings dialog and the
     * barcode scanner, and a code matched by neither finishes the host activity with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                Bitmap bmp = null;
                try {
                    // A decoding failure is only printed; the path is still shown in the warranty
                    // field below, but warrantyString keeps whatever value it had before.
                    bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The URI path fills the warranty field so validateFields sees a non-empty
                // attachment; the bytes actually sent come from warrantyString.
                mWarranty.setText(uri.getPath());
                if (bmp != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 50 JPEG, encoded with NO_WRAP so the Base64 text carries no line
                    // breaks inside the JSON string value.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    warrantyString = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                }
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                Toast.makeText(getActivity(), "Unable to pick image", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        /// Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                // Only an OK result restarts updates; a declined dialog leaves location off and
                // the bodies without coordinates.
                case Activity.RESULT_OK:
                    startLocationUpdates();
                    break;
            }
        } else if (requestCode == SCAN_SERIAL_NUMBER_REQUEST) {
            // A cancelled scan or missing intent leaves the form unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String result = data.getStringExtra("data");
                if (scanOption == SCAN_PRODUCT_SERIAL) {
                    getHeaterInfo(result);
                }
            }
        } else {
            // Any request code not matched above ends the host activity with RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Looks up a scanned code on the heater API. A response containing product_id fills the serial
     * and model, stores the device code, derives heaterType from the model name and locks both
     * fields; any other response shows an invalid-code alert. A second request for nicknames is
     * sent straight after, and its callbacks dismiss the progress dialog and clear the model
     * error, while the first request dismisses the dialog only on error.
     */
    private void getHeaterInfo(final String code) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("QRcode", code);
            // The stored access token travels in the Access-Token header, and the refresh token is
            // passed to simpleJsonAuthRequest as its token argument; each simpleJsonAuthRequest
            // call in this class follows the same pattern.
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            System.out.print(jsonObject);
            Log.i("token", jsonObject.toString());
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String accessToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-api.example/mobileapps/verano/index.php?getProductInfo", accessToken, headers, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        System.out.print(response.toString());
                        // The presence of product_id decides validity; optString returns an empty
                        // string for missing fields instead of throwing.
                        if (response.has("product_id")) {
                            mSerialNumber.setText(code);
                            mSelectedProductModelName = response.optString("ModelName");
                            mSelectedProductModelId = response.optString("product_id");
                            mModel.setText(mSelectedProductModelName);
                            deviceCode = response.optString("device_code");
                            // The checks run in this order, so a name containing both markers
                            // takes the first match, and a name matching none leaves heaterType
                            // unchanged.
                            if (mSelectedProductModelName.contains("VERANO")) {
                                heaterType = "VERANO";
                            } else if (mSelectedProductModelName.contains("IRIS")) {
                                heaterType = "IRIS";
                            } else if (mSelectedProductModelName.contains(VeranoConstants.TYPE_PEBBLE)) {
                                heaterType = VeranoConstants.TYPE_PEBBLE;
                            }
                            // Locking both fields keeps the scanned serial and its looked-up model
                            // together until another model is picked.
                            mSerialNumber.setEnabled(false);
                            mModel.setEnabled(false);
                        } else {
                            mAlertHelper.showAlert(getString(R.string.error_invalid_qr_code), getString(R.string.ok), true);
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
            // Second request, sent right after the first; its completion, success or failure,
            // dismisses the progress dialog opened above.
            JSONObject body = new JSONObject();
            body.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            body.put(PumpConstants.CATEGORY_ID, "1");
            Map<String, String> headers1 = Util.getSimpleJsonRequestHeader();
            headers1.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String accessToken1 = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-api.example/mobileapps/verano/index.php?getNicknames", accessToken1, headers1, body, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    mModelLayout.setError(null);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before Android 6.0 the camera permission is granted at install, so the scanner opens
     * directly; otherwise a missing permission is requested and onRequestPermissionsResult
     * continues the flow.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            } else {
                scanBarCode();
            }
        } else {
            scanBarCode();
        }
    }

    /**
     * The result comes back under SCAN_SERIAL_NUMBER_REQUEST with the scanned text in the "data"
     * extra.
     */
    private void scanBarCode() {
        Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
        startActivityForResult(intent, SCAN_SERIAL_NUMBER_REQUEST);
    }

    /**
     * Entry point for the save action, called from outside with the current action string. Nothing
     * is sent unless validateFields passes. "ACTION_EDIT" updates an existing product. New Iris or
     * Pebble products first need a cloud access token and key pair, fetched by getPumpAccessToken
     * and getKeyList, which then call addProducts; other new products go straight to addProducts.
     */
    public void addProduct(String currentAction) {
        if (validateFields()) {
            if (currentAction.equals("ACTION_EDIT")) {
                updateDb();
            } else if (Util.isIrisOrPebble(heaterType)) {
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_wait))
                        .setDimAmount(0.5f)
                        .show();
                // An empty cached token means the token request runs first and chains into
                // getKeyList; otherwise the key list is fetched with the cached token.
                if (mSharedPreferences.getString("access_token", "").equals("")) {
                    getPumpAccessToken(mSerialNumber.getText().toString());
                } else {
                    getKeyList(mSerialNumber.getText().toString());
                }
            } else {
                addProducts();
            }
        }
    }

    /**
     * Sends the edited fields with operation "edit", reusing the device token and device code of
     * the product loaded in initData, so initData must have succeeded. The server's device_token
     * is then saved locally through updateLocalDb; a reply without it is only printed and the
     * screen stays open.
     */
    private void updateDb() {
        mSelectedSerialNumber = mSerialNumber.getText().toString();
        try {
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            JSONObject body = new JSONObject();
            body.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            body.put("product_code", mSelectedProductCode);
            body.put("product_id", mSelectedProductModelId);
            body.put("purchase_date", mPurchaseDate.getText().toString());
            body.put("dealer_name", mDealerName.getText().toString());
            body.put("dealer_contact", mDealerNumber.getText().toString());
            // Coordinates are added only once a fix has arrived; otherwise the keys are absent
            // from the body.
            if (mCurrentLocation != null) {
                body.put("longitude", mCurrentLocation.getLongitude());
                body.put("latitude", mCurrentLocation.getLatitude());
            }
            body.put("device_token", product.getDeviceToken());
            body.put("ssid_name", mNickName.getText().toString());
            body.put("operation", "edit");
            body.put("serial_number", mSelectedSerialNumber);
            body.put("device_code", product.getDeviceCode());
            // The image is attached only if one was picked and decoded in this session.
            if (warrantyString != null) {
                body.put("image", warrantyString);
            }
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String accessToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-api.example/mobileapps/verano/index.php?Products/submitProductProfile", accessToken, headers, body, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        // A missing device_token throws JSONException here, after the dialog is
                        // already dismissed.
                        updateLocalDb(response.getString("device_token"));
                    } catch (JSONException e) {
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
     * Reloads the saved product by the serial captured in updateDb and overwrites its name, token,
     * purchase date and dealer fields. The nickname becomes both the product name and the Verano
     * SSID, the same field initData read it from. The activity then closes.
     */
    private void updateLocalDb(String deviceToken) {
        Product product = mProductActions.getProductBySerialNumber(mSelectedSerialNumber);
        product.setProductName(mNickName.getText().toString());
        product.setDeviceToken(deviceToken);
        product.setPurchaseDate(mPurchaseDate.getText().toString());
        product.setDealerName(mDealerName.getText().toString());
        product.setDealerNumber(mDealerNumber.getText().toString());
        mProductActions.updateProduct(product);

        Verano verano = mVeranoActions.getVerano(mSelectedSerialNumber);
        verano.setSSID(mNickName.getText().toString());
        mVeranoActions.updateVerano(verano);
        getActivity().finish();
    }

    /**
     * Shows a date picker that starts at today with today as the latest allowed day, and writes
     * the choice into editText as MM/dd/yyyy in the default locale. The picker's month is
     * zero-based, as Calendar expects, so picking the third month gives "03" in the text.
     */
    public void showDatePickerDialog(final EditText editText) {
        final Calendar c = Calendar.getInstance();

        // The listener changes the same Calendar, but it runs only after the dialog has already
        // read the initial date and the max date from it.
        DatePickerDialog.OnDateSetListener datePickerListener = (view, year, monthOfYear, dayOfMonth) -> {
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            editText.setText(sdf.format(c.getTime()));
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Lists the model names; picking index which takes the name and id at that index. A name
     * containing the Iris string resource sets up the Iris form, one containing the Pebble string
     * the Pebble form, and any other the Verano form; Iris wins if both appear. It does nothing
     * when no models were supplied, as with edit instances.
     */
    private void handleModelClick() {
        if (models != null && models.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(models, (dialog, which) -> {
                mModelLayout.setError(null);
                mSelectedProductModelId = modelsId[which];
                mSelectedProductModelName = models[which];
                mModel.setText(mSelectedProductModelName);
                if (mModel.getText().toString().contains(getString(R.string.iris)) || mModel.getText().toString().contains(getString(R.string.pebble))) {
                    handleIrisOrPebble(mModel.getText().toString().contains(getString(R.string.iris)));
                } else {
                    handleVerano();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Shows the Wi-Fi name and password inputs and hides the nickname, scan and warranty inputs.
     * The serial is cleared and made typeable, because this form has no scan icon for Verano
     * models.
     */
    private void handleVerano() {
        heaterType = VeranoConstants.TYPE_VERANO;
        mNickName.setVisibility(View.GONE);
        mNickNameLayout.setVisibility(View.GONE);
        mNicknameLabel.setVisibility(View.GONE);
        ivScan.setVisibility(View.GONE);
        rlWarranty.setVisibility(View.GONE);
        llBillDetails.setVisibility(View.GONE);
        mBrowse.setVisibility(View.GONE);
        tvPdt.setVisibility(View.VISIBLE);
        mSSIDLayout.setVisibility(View.VISIBLE);
        mSerialNumber.setText("");
        tvMaxChar.setVisibility(View.VISIBLE);
        rlPwd.setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.VISIBLE);
        mSerialNumber.setEnabled(true);
        mSerialNumber.setClickable(true);
        mSerialNumber.setFocusableInTouchMode(true);
    }

    /**
     * Mirror image of handleVerano: nickname, scan icon and warranty inputs are shown and Wi-Fi
     * inputs hidden. The serial is cleared and made read-only, so it gets its value from a
     * successful scan in getHeaterInfo.
     */
    private void handleIrisOrPebble(boolean isIris) {
        heaterType = isIris ? VeranoConstants.TYPE_IRIS : VeranoConstants.TYPE_PEBBLE;
        mNickName.setVisibility(View.VISIBLE);
        mNickNameLayout.setVisibility(View.VISIBLE);
        mNicknameLabel.setVisibility(View.VISIBLE);
        ivScan.setVisibility(View.VISIBLE);
        rlWarranty.setVisibility(View.VISIBLE);
        llBillDetails.setVisibility(View.VISIBLE);
        mBrowse.setVisibility(View.VISIBLE);
        tvPdt.setVisibility(View.GONE);
        mSSIDLayout.setVisibility(View.GONE);
        tvMaxChar.setVisibility(View.GONE);
        rlPwd.setVisibility(View.GONE);
        mCheckBox.setVisibility(View.GONE);
        mSerialNumber.setText("");
        mSerialNumber.setEnabled(false);
        mSerialNumber.setClickable(false);
        mSerialNumber.setFocusableInTouchMode(false);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, setting an error on that
     * field's layout. Serial and model must be set; new products must not reuse a saved serial,
     * and new Iris or Pebble products need a warranty attachment. The purchase date must be
     * neither empty nor its placeholder text. A dealer phone, if given, needs at least 10
     * characters, so "12345" fails and an empty one passes. Verano needs an SSID and a password of
     * at least 4 characters; Iris and Pebble need a nickname.
     */
    private boolean validateFields() {
        if (mSerialNumber.getText().toString().isEmpty()) {
            mSerialNumberLayout.setError(getString(R.string.error_enter_serial_number));
            return false;
        } else if (mModel.getText().toString().isEmpty()) {
            mModelLayout.setError(getString(R.string.error_select_model));
            return false;
        } else if (!isEdit && checkSerialNumber(mSerialNumber.getText().toString())) {
            mSerialNumberLayout.setError(getString(R.string.error_serial_number_exist));
            return false;
        } else if (!isEdit && !heaterType.isEmpty() && Util.isIrisOrPebble(heaterType) && mWarranty.getText().toString().isEmpty()) {
            mWarrantyLayout.setError(getString(R.string.error_attach_warranty));
            return false;
        } else if (mPurchaseDate.getText().toString().isEmpty() || mPurchaseDate.getText().toString().equals(getString(R.string.purchase_date))) {
            mPurchaseDateLayout.setError(getString(R.string.error_select_purchase_date));
            return false;
        } else if (!mDealerNumber.getText().toString().isEmpty() && mDealerNumber.getText().toString().length() < 10) {
            mDealerNumberLayout.setError(getString(R.string.error_phone_length));
            return false;
        } else if (!heaterType.isEmpty() && heaterType.equals("VERANO") && mSSID.getText().toString().isEmpty()) {
            mSSIDLayout.setError(getString(R.string.error_enter_ssid));
            return false;
        } else if (!heaterType.isEmpty() && heaterType.equals("VERANO") && mPassword.getText().toString().isEmpty()) {
            mPasswordLayout.setError(getString(R.string.error_enter_password));
            return false;
        } else if (!heaterType.isEmpty() && heaterType.equals("VERANO") && mPassword.getText().toString().length() < 4) {
            // The minimum length 4 is formatted into the resource text for the message.
            mPasswordLayout.setError(String.format(getString(R.string.error_password_length), 4));
            return false;
        } else if (!heaterType.isEmpty() && Util.isIrisOrPebble(heaterType) && mNickName.getText().toString().isEmpty()) {
            mNickNameLayout.setError(getString(heaterType.equals(VeranoConstants.TYPE_IRIS) ? R.string.error_nickname_iris : R.string.error_nickname_pebble));
            return false;
        }
        // Finally the name must not match any saved product name, ignoring case. New Iris or
        // Pebble products compare the nickname; all other cases compare the SSID field.
        if (mProductList == null) {
            mProductList = mProductActions.getAllProduct();
        }
        boolean byNickname = !isEdit && Util.isIrisOrPebble(heaterType);
        String ssid = byNickname ? mNickName.getText().toString() : mSSID.getText().toString();
        for (Product product : mProductList) {
            if (product.getProductName().equalsIgnoreCase(ssid)) {
                (byNickname ? mNickNameLayout : mSSIDLayout).setError(getString(R.string.error_product_duplicate));
                return false;
            }
        }
        return true;
    }

    /**
     * True when a local product already has this serial.
     */
    private boolean checkSerialNumber(String serialNumber) {
        Product product = mProductActions.getProductBySerialNumber(serialNumber);
        return product != null;
    }

    /**
     * Builds the profile body for a new product, or for an Iris or Pebble edit when isEdit is set.
     * Verano sends the SSID and the password with a fixed suffix. Iris and Pebble send the
     * nickname as ssid_name with an empty password, plus either the saved device token or the
     * scanned device code. On a device_token reply it stores the records through
     * addProductToLocal, with 0 when heaterType equals TYPE_VERANO and 1 otherwise.
     */
    private void addProducts() {
        mSelectedSerialNumber = mSerialNumber.getText().toString();
        try {
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            JSONObject body = new JSONObject();
            body.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            body.put("product_code", mSelectedProductCode);
            body.put("product_id", mSelectedProductModelId);
            body.put("purchase_date", mPurchaseDate.getText().toString());
            body.put("dealer_name", mDealerName.getText().toString());
            body.put("dealer_contact", mDealerNumber.getText().toString());
            body.put("model_name", mSelectedProductModelName);
            if (mCurrentLocation != null) {
                body.put("longitude", mCurrentLocation.getLongitude());
                body.put("latitude", mCurrentLocation.getLatitude());
            }
            // The literal "VERANO" selects Wi-Fi credentials here; the other branch is chosen by
            // Util.isIrisOrPebble.
            if (heaterType.equals("VERANO")) {
                body.put("ssid_name", mSSID.getText().toString());
                // The same suffixed value is stored as the Verano key in addProductToLocal, so the
                // server and the local record hold the same text.
                body.put("ssid_password", mPassword.getText().toString() + "1234");
            } else if (Util.isIrisOrPebble(heaterType)) {
                body.put("ssid_name", mNickName.getText().toString());
                body.put("ssid_password", "");
                if (isEdit) {
                    body.put("ssid_name", mNickName.getText().toString());

                    body.put("device_token", product.getDeviceToken());
                    body.put("operation", "edit");
                } else {
                    body.put("operation", "add");
                    body.put("device_code", deviceCode);
                }
            }
            body.put("serial_number", mSelectedSerialNumber);
            if (warrantyString != null) {
                body.put("image", warrantyString);
            }
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String accessToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-api.example/mobileapps/verano/index.php?Products/submitProductProfile", accessToken, headers, body, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // For Verano the progress dialog closes here; for other types it stays up
                        // until addProductToLocal closes it on the UI thread before navigating.
                        if (heaterType.equals(VeranoConstants.TYPE_VERANO)) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            addProductToLocal(response.getString("device_token"), 0);
                        } else {
                            addProductToLocal(response.getString("device_token"), 1);
                        }
                    } catch (JSONException e) {
                        // A reply without device_token lands here, so the dialog is closed and
                        // nothing is stored.
                        e.printStackTrace();
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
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
     * serviceType 0 stores a record named by the SSID, with the suffixed password as key and its
     * flags cleared, then opens ConfigureActivity. Any other value stores a record named by the
     * nickname, with the device code from the scan lookup and the key pair that getKeyList put in
     * PumpConstants, then opens the Pebble or Iris configuration screen. Both paths insert one
     * Product and one Verano sharing serial and device token, then close this activity.
     */
    private void addProductToLocal(String deviceToken, int serviceType) {
        if (serviceType == 0) {
            Product product = new Product();
            product.setProductName(mSSID.getText().toString());
            product.setProductCode(mSelectedProductCode);
            product.setSerialNumber(mSelectedSerialNumber);
            product.setDeviceToken(deviceToken);
            product.setPurchaseDate(mPurchaseDate.getText().toString());
            product.setDealerName(mDealerName.getText().toString());
            product.setDealerNumber(mDealerNumber.getText().toString());
            product.setModelId(mSelectedProductModelId);
            product.setModelName(mSelectedProductModelName);
            mProductActions.insertProduct(product);
            verano = new Verano();
            verano.setName(product.getProductName());
            verano.setSerialNumber(product.getSerialNumber());
            verano.setSSID(mSSID.getText().toString());
            verano.setKey(mPassword.getText().toString() + "1234");
            // A new Verano starts with its registration, configuration, standby and internet flags
            // all cleared.
            verano.setIsRegistered(0);
            verano.setConfigured(false);
            verano.setStandByStatus(false);
            verano.setConnectInternet(false);
            verano.setDeviceToken(product.getDeviceToken());
            verano.setModelId(mSelectedProductModelId);
            verano.setModelName(mSelectedProductModelName);
            mVeranoActions.insertVerano(verano);
            // The extras identify the records just inserted by serial and product code and pass
            // the heater type.
            Intent intent = new Intent(getActivity(), ConfigureActivity.class);
            intent.putExtra("title", getString(R.string.configure));
            intent.putExtra("serial_number", product.getSerialNumber());
            intent.putExtra("product_code", product.getProductCode());
            intent.putExtra("heater_type", heaterType);
            startActivity(intent);
            getActivity().finish();
        } else {
            Product product = new Product();
            product.setProductName(mNickName.getText().toString());
            product.setProductCode(mSelectedProductCode);
            product.setSerialNumber(mSelectedSerialNumber);
            product.setDeviceToken(deviceToken);
            product.setPurchaseDate(mPurchaseDate.getText().toString());
            product.setDealerName(mDealerName.getText().toString());
            product.setDealerNumber(mDealerNumber.getText().toString());
            product.setModelId(mSelectedProductModelId);
            product.setModelName(mSelectedProductModelName);
            mProductActions.insertProduct(product);

            verano = new Verano();
            verano.setName(product.getProductName());
            verano.setDeviceToken(product.getDeviceToken());
            verano.setSerialNumber(product.getSerialNumber());
            verano.setSSID(mNickName.getText().toString());
            verano.setDeviceCode(deviceCode);
            verano.setConfigured(false);
            verano.setModelId(mSelectedProductModelId);
            verano.setModelName(mSelectedProductModelName);
            // KEY1 and KEY2 are static fields written by getKeyList just before it called
            // addProducts, so this read depends on that call order.
            verano.setKey1(PumpConstants.KEY1);
            verano.setKey2(PumpConstants.KEY2);
            mVeranoActions.insertVerano(verano);

            // Dismissing the dialog and starting activities are UI operations, so they are posted
            // to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                    // Any type other than Pebble, Iris included, goes to the Iris screen.
                    if (heaterType.equals(VeranoConstants.TYPE_PEBBLE)){
                        moveToPebbleConfiguration(verano.getSerialNumber());
                    } else
                        moveToIrisConfiguration(verano.getDeviceCode(), verano.getSerialNumber());
                }
            });
        }
    }

    /**
     * Requests an OAuth password-grant token from the cloud authorization server, sending the
     * stored email and password as form fields and an Authorization header built from three string
     * resources, with name and password joined by a colon and Base64-encoded. The token is
     * committed to shared preferences so addProduct can skip this step next time, and then
     * getKeyList continues the chain. On failure the progress dialog is hidden and the error
     * handled.
     */
    private void getPumpAccessToken(String serialNo) {//Access Token
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.cloud-service.example/authorizationserver/oauth/token",
                s -> {
                    AccessToken accessToken_obj = new Gson().fromJson(s, AccessToken.class);
                    // The token is saved before getKeyList runs, because getKeyList reads it back
                    // from shared preferences.
                    getSharedPreferencesEditor().putString("access_token", accessToken_obj.getAccessToken()).commit();
                    getKeyList(serialNo);
                }, e -> {
            hideProgressHead();
            handleVolleyError(e);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds the form body from this map; empty strings are sent when email or
                // password is not stored.
                Map<String, String> params = new HashMap<>();
                params.put(PumpConstants.USERNAME, getSharedPreferences().getString("email", ""));
                params.put("password", getSharedPreferences().getString("password", ""));
                params.put(PumpConstants.GRANT_TYPE, "password");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-type", "application/x-www-form-urlencoded");
                params.put("Authorization", getString(R.string.basic) + " " + org.eclipse.paho.client.mqttv3.internal.websocket.Base64.encode(getString(R.string.basic_auth_username) +
                        ":" + getString(R.string.basic_auth_pwd)));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        // Queued directly on the shared Volley queue, because it is a form-encoded StringRequest
        // with its own headers and error handling.
        VolleyHelper.getInstance(requireContext()).addToRequestQueue(request);
    }

    /**
     * Asks the cloud service to generate keys for a serial, with email and access token as query
     * parameters, each URI-encoded so characters such as @ survive. The reply loses its braces,
     * outer whitespace and quotes and is split on commas: {"ab","cd"} becomes ab,cd, giving KEY1
     * "ab" and KEY2 "cd". A reply with fewer than two parts throws on keyArr[1]. Once the keys are
     * stored, addProducts sends the profile.
     */
    private void getKeyList(String snNo) {//Get Key List
        mRequestHelper.simpleStringRequest(Request.Method.GET, "https://cloud-service.example:8443/resourceserver/cloud/webapi/generatekey/" + Uri.encode(snNo) + "?email=" + Uri.encode(getSharedPreferences().getString("email", ""))
                + "&access_token=" + Uri.encode(getSharedPreferences().getString("access_token", "")), new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String response) {
                response = response.replace("{", "").replace("}", "")
                        .trim()
                        .replace("\"", "");
                String keyArr[] = response.split(",");
                PumpConstants.KEY1 = keyArr[0];
                PumpConstants.KEY2 = keyArr[1];
                addProducts();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressHead();
                handleVolleyError(error);
            }
        });
    }

    /**
     * Opens the Iris configuration screen with the serial, heater type and device code, and
     * finishes this activity so Back does not return to the form.
     */
    private void moveToIrisConfiguration(String deviceCode, String deviceSerialNo) {
        Intent intent = new Intent(getActivity(), IrisConfigureActivity.class);
        intent.putExtra("title", getString(R.string.configure_heater));
        intent.putExtra("serial_number", deviceSerialNo);
        intent.putExtra("heater_type", heaterType);
        intent.putExtra("device_code", deviceCode);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Opens the Pebble configuration screen with fixed config code, model and source extras, takes
     * the device code from the deviceCode field rather than a parameter, and finishes this
     * activity.
     */
    private void moveToPebbleConfiguration(String deviceSerialNo) {
        Intent intent = new Intent(getActivity(), ConfigInfoPebbleActivity.class);
        intent.putExtra("title", getString(R.string.configure_heater));
        intent.putExtra("serial_number", deviceSerialNo);
        intent.putExtra("heater_type", heaterType);
        intent.putExtra("product_config_code", "WATER_HEATER");
        intent.putExtra("productModel", VeranoConstants.TYPE_PEBBLE);
        intent.putExtra("from_settings", "from_settings");
        intent.putExtra("device_code", deviceCode);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Skips the work if the fragment is detached, when getActivity would be null, and returns
     * without fetching when neither location permission is held. It takes the last known fix at
     * once, if there is one, then starts updates to get a fresh one.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (!isAdded()) return;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            mCurrentLocation = mLastLocation;
        }
        startLocationUpdates();
    }

    /**
     * Keeps the newest fix and stops updates, so each startLocationUpdates call yields at most one
     * update here.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        //To stop the location update.
        stopLocationUpdates();
    }

    /**
     * Empty: a suspended or failed connection just leaves mCurrentLocation as it was, and
     * submissions omit coordinates if no fix ever arrived.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Camera: a grant opens the scanner, and a denial shows a dialog whose Allow button asks
     * again. Location: only the first result is checked, which is coarse location given the order
     * in checkLocationPermission; a grant connects the client and a denial leaves it unconnected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanBarCode();
            } else {
                showCameraPermissionRequest();
            }
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            /*Check for the location permission is granted or not */
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Allow reruns checkCameraPermission, which prompts again or opens the scanner; Deny only
     * closes the dialog.
     */
    private void showCameraPermissionRequest() {
        new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.allow, (dialog, which) -> checkCameraPermission()).setNegativeButton(R.string.deny, (dialog, which) -> dialog.dismiss()).
                setMessage(R.string.permission_request).create().show();
    }

    /**
     * Stops updates and disconnects as the view goes away; onCreateView builds a new client each
     * time the view is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
    }

    /**
     * After onDestroyView has disconnected the client, the isConnected guard in
     * stopLocationUpdates makes this call do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
    }
}
