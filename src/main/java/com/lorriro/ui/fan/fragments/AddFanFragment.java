/*
 * Drives a form that registers a fan product, or edits one already stored, by sending it to a
 * server and then saving it locally. In add mode, newInstance supplies the model lists, and
 * getFanInfo can fill the serial and model from a scanned QR code. In edit mode, only a serial
 * number is passed, and initData loads the stored Product and Fan. addProduct validates the fields
 * and posts them with an optional warranty image and location fix; addProductToLocal then writes
 * the Product and Fan and finishes the activity, while addProductToLocalSKIP saves an unregistered
 * product under random codes. Meanwhile a Google Play services location client keeps the latest
 * fix in mCurrentLocation, and results from the image picker, scanner and settings dialog all
 * return through onActivityResult.
 */
package com.lorriro.ui.fan.fragments;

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
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.ui.pump.ConfigInfoActivity;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the form, callback target for the Google API client connection and
 * receiver of location fixes, so all of these arrive on this one instance.
 */
public class AddFanFragment extends BaseFragment implements View.OnClickListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Parallel arrays: the model name shown at index i in the model dialog is paired with
     * modelsId[i] as the selected model id.
     */
    private String[] models;
    private String[] modelsId;
    private Fan fan;
    private Product product;
    private EditText mSelectedBatterySerial;
    private RelativeLayout warrantyContainer;

    /**
     * Character source for randomUUID: 26 letters plus 10 digits gives 36 symbols, so a
     * 16-character code has 36^16 possible values.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final Random mSecureRandom = new SecureRandom();
    /**
     * Cap checked in validateSkipFields on unregistered type-1 products per product code; a count
     * of 999 still allows one more, while 1000 refuses.
     */
    private final int MAX_ALLOWED_SKIP = 1000;

    private final int SCAN_SERIAL_NUMBER_REQUEST = 5010;
    private final int CAMERA_PERMISSION = 6010;
    private final int SCAN_PRODUCT_SERIAL = 0;
    private final int SCAN_INVERTER_BATTERY_SERIAL = 1;
    private int scanOption = SCAN_PRODUCT_SERIAL;
    /**
     * True only when built by the serial-number newInstance; it switches validation, initData and
     * the add or edit branches of the save path.
     */
    private boolean isEdit = false;
    /**
     * Request code for the location settings resolution dialog. It shares the value 1 with the
     * image picker request in showImagePicker, so onActivityResult handles both under the same
     * number.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    private final int LOCATION_REQUEST_CODE = 5001;

    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest mLocationRequest;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    //Store location
    private Location mCurrentLocation;

    /**
     * Base64 JPEG of the picked warranty image, set in onActivityResult. It stays null until an
     * image is picked, and addProducts sends the image key only when it is non-null.
     */
    private String warrantyString;

    private EditText
            mSerialNumber,
            mModel,
            mPurchaseDate,
            mDealerName,
            mDealerNumber,
            mInverterName,
            mWarranty;

    private AppCompatImageView mBrowse;
    /**
     * Copied from the serial field at submit time, so addProductToLocal uses the same serial that
     * was sent to the server.
     */
    private String mSelectedSerialNumber;
    /**
     * Set by the first newInstance, or from the stored product in edit mode; sent as product_code
     * and used to count unregistered products in validateSkipFields.
     */
    private String mSelectedProductCode;
    private String mSelectedProductModelId;
    private String mSelectedProductModelName;

    private NestedScrollView mScrollView;
    private AppCompatImageView mScanSerialNumber;

    private TextInputLayout
        mModelLayout,
        mSerialNumberLayout,
        mPurchaseDateLayout,
        mDealerNumberLayout,
        mDealerNameLayout,
        mBatteryBrandLayout,
        mBatteryTypeLayout,
        mBatteryCapacityLayout,
        mInverterNameLayout,
        mWarrantyLayout;

    private final HashMap<String, Integer> batteryCapacityMap = new HashMap<>();
    private final HashMap<String, String> batterySerialMap = new HashMap<>();
    private HashMap<String, Integer> batteryCountMap = new HashMap<>();

    /**
     * Add mode: the arrays and map are stored directly on fields, not in the arguments Bundle,
     * which stays empty.
     */
    public static AddFanFragment newInstance(String [] models,
                                             String [] modelsId,
                                             HashMap<String, Integer> batteryCountMap,
                                             String selectedProductCode)
    {
        Bundle args = new Bundle();
        AddFanFragment fragment = new AddFanFragment();
        fragment.models = models;
        fragment.modelsId = modelsId;
        fragment.mSelectedProductCode = selectedProductCode;
        fragment.batteryCountMap = batteryCountMap;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit mode: the serial number travels in the arguments, and initData reads it back under the
     * same key.
     */
    public static AddFanFragment newInstance(String serialNumber)
    {
        Bundle args = new Bundle();
        args.putString("serial_number", serialNumber);
        AddFanFragment fragment = new AddFanFragment();
        fragment.setArguments(args);
        fragment.isEdit = true;
        return fragment;
    }

    public AddFanFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_add_fan, container, false);
        // Location setup starts here, before onViewCreated, so a fix can be gathered while the
        // user fills in the form.
        initLocationComponents();
        return view;
    }

    /**
     * Builds the client, request and settings request first, because connecting leads to
     * onConnected and startLocationUpdates, which read them. Permission is asked for only when
     * neither fine nor coarse is granted; with either one, the client connects directly.
     */
    private void initLocationComponents()
    {
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            checkLocationPermission();
        }
        else
        {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initHelpers();
        initActions();

        // Runs before initData, which writes into the views looked up here.
        initComponents(view);
        if(isEdit)
        {
            initData();
        }

        // Applied in both modes, after initData has set any stored name.
        setNicknameInputFilter(mInverterName);
    }

    private void initComponents(View view)
    {
        mModel = view.findViewById(R.id.model);
        mSerialNumber = view.findViewById(R.id.serialNumber);

        mPurchaseDate = view.findViewById(R.id.purchaseDate);
        mDealerName = view.findViewById(R.id.dealerName);
        mDealerNumber = view.findViewById(R.id.dealerPhone);
        mInverterName = view.findViewById(R.id.inverterName);
        mWarranty = view.findViewById(R.id.warranty);
        warrantyContainer = view.findViewById(R.id.warrantyContainer);

        mModelLayout = view.findViewById(R.id.modelLayout);
        mSerialNumberLayout = view.findViewById(R.id.serialNumberLayout);
        mPurchaseDateLayout = view.findViewById(R.id.purchaseDateLayout);
        mDealerNumberLayout = view.findViewById(R.id.dealerPhoneLayout);
        mDealerNameLayout = view.findViewById(R.id.dealerPhoneLayout);


        mBatteryBrandLayout = view.findViewById(R.id.batteryBrandLayout);
        mBatteryCapacityLayout = view.findViewById(R.id.batteryCapacityLayout);

        mInverterNameLayout = view.findViewById(R.id.inverterNameLayout);
        mBatteryTypeLayout = view.findViewById(R.id.batteryTypeLayout);
        mWarrantyLayout = view.findViewById(R.id.warrantyLayout);

        // Looked up in the host activity, not in this fragment's view; if it is absent, the field
        // stays null and focusOnView does nothing.
        mScrollView = getActivity().findViewById(R.id.scrollView);

        mScanSerialNumber = view.findViewById(R.id.scan);
        mBrowse = view.findViewById(R.id.browse);

        mModel.setOnClickListener(this);
        mPurchaseDate.setOnClickListener(this);
        mScanSerialNumber.setOnClickListener(this);

        mBrowse.setOnClickListener(this);
    }

    private void initData()
    {
        // The Fan and Product for this serial are read from local storage, and their fields are
        // copied into the form.
        String serialNumber = getArguments().getString("serial_number");
        fan = mFanActions.getFan(serialNumber);
        product = mProductActions.getProductBySerialNumber(serialNumber);

        mModel.setText(product.getModelName());
        mSelectedProductModelName = product.getModelName();
        mSelectedProductModelId = product.getModelId();
        mSelectedProductCode = product.getProductCode();

        mSerialNumber.setText(product.getSerialNumber());
        mPurchaseDate.setText(product.getPurchaseDate());

        mDealerName.setText(product.getDealerName());
        mDealerNumber.setText(product.getDealerNumber());

        mInverterName.setText(fan.getName());

        // Model, serial and purchase date are locked in edit mode, and the scan icon and warranty
        // area are hidden; this matches validateFields, which skips the duplicate-serial and
        // warranty checks when isEdit is true.
        mModelLayout.setEnabled(false);
        mSerialNumber.setEnabled(false);
        mPurchaseDate.setEnabled(false);

        mScanSerialNumber.setVisibility(View.GONE);
        warrantyContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.model:
                handleModelClick();
                break;
            case R.id.purchaseDate:
                showDatePickerDialog(mPurchaseDate);
                break;
            case R.id.browse:
                showImagePicker();
                break;
            case R.id.scan:
                // Scanning always targets the product serial; the camera check either starts the
                // scanner now or leaves it to the permission callback.
                scanOption = SCAN_PRODUCT_SERIAL;
                checkCameraPermission();
                break;
        }
    }

    private void showImagePicker()
    {
        // Started with request code 1; the result arrives in onActivityResult, where it becomes
        // warrantyString.
        ImagePicker.Companion.with(getActivity())
                .cropSquare()	    			//Crop square image(Optional)
                .maxResultSize(1080, 1920)	//Final resolution is less than 1080 x 1920(Optional)
                .galleryMimeTypes(new String[]{"image/png","image/jpg","image/jpeg"})
                .maxResultSize(1080, 1920)
                .start(1);
    }

    /**
     * Entry point for submitting; nothing is sent unless every check in validateFields passes.
     */
    public void addProduct()
    {
        if(validateFields())
        {
            addProducts();
        }
    }

    private void startScan()
    {
        // The scanned text comes back in the string extra named data under
        // SCAN_SERIAL_NUMBER_REQUEST and is looked up with getFanInfo.
        startActivityForResult(new Intent(getActivity(), BarcodeScannerActivity.class),SCAN_SERIAL_NUMBER_REQUEST);
    }

    private void checkCameraPermission()
    {
        // Below API 23 there are no runtime permissions, so the scanner starts directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                // On a grant, onRequestPermissionsResult starts the scan; on a denial, it offers
                // the request again.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            }
            else
            {
                startScan();
            }
        }
        else
        {
            startScan();
        }

    }

    public void showDatePickerDialog(final EditText mEditText)
    {
        // One Calendar holds today's date, used both as the dialog's start date and as the
        // max-date limit, so future dates cannot be picked; the listener then overwrites it with
        // the chosen day.
        final Calendar mCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener mDateListener = (datePicker, y, m, d) ->
        {
            mCalendar.set(Calendar.YEAR, y);
            // DatePicker months are zero-based like Calendar.MONTH, so m is set as is; the output
            // is a two-digit month, two-digit day and four-digit year separated by slashes.
            mCalendar.set(Calendar.MONTH, m);
            mCalendar.set(Calendar.DAY_OF_MONTH, d);
            String myFormat = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
            mEditText.setText(sdf.format(mCalendar.getTime()));
        };

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), mDateListener,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(mCalendar.getTimeInMillis());
        dialog.show();
    }

    private void handleModelClick()
    {
        // With no models, as in edit mode or with an empty array, the click does nothing.
        if(models != null && models.length > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setItems(models, (dialogInterface, i) ->
            {
                mModelLayout.setError(null);
                mSelectedProductModelId = modelsId[i];
                mSelectedProductModelName = models[i];
                mModel.setText(mSelectedProductModelName);
                final AppCompatButton skipButton = requireActivity().findViewById(R.id.skip);

                // The skip button on the host activity is hidden for BLDC models and shown for any
                // other pick, so the skip path is not offered for them.
                if(Util.isBldcFan(mSelectedProductModelName))
                {
                    skipButton.setVisibility(View.GONE);
                }
                else
                {
                    skipButton.setVisibility(View.VISIBLE);
                }

            });
            builder.create().show();
        }
    }

    /**
     * Lighter check for the skip path, where only model and name are required. After that, the
     * count of unregistered type-1 products with the current product code must stay below
     * MAX_ALLOWED_SKIP. Checks run in order and stop at the first failure, showing its error.
     */
    public boolean validateSkipFields()
    {
        if(mModel.getText().toString().isEmpty())
        {
            mModelLayout.setError(getString(R.string.error_select_model));
            focusOnView(mModel);
            return false;
        }
        else if(mInverterName.getText().toString().isEmpty())
        {
            mInverterNameLayout.setError(getString(R.string.error_enter_fan_name));
            ((AddProductActivity) getActivity()).scrollToBottom();
            mInverterName.requestFocus();
            return false;
        }
        else
        {
            // Type 1 matches the product type set in addProductToLocalSKIP, so each skipped entry
            // counts toward this limit.
            if(mProductActions.getNonRegisteredProductByCode(mSelectedProductCode, 1).size() >= MAX_ALLOWED_SKIP)
            {
                mAlertHelper.showAlert("You can't add more than 1000 dummy Imagina's",
                        getString(R.string.ok), true);
                return false;
            }
        }

        return true;
    }

    /**
     * Checks run in a fixed order and return at the first failure, setting that field's error and
     * scrolling to it, so only one error shows at a time.
     */
    private boolean validateFields()
    {
        //Check Serial Number
        if(mSerialNumber.getText().toString().isEmpty())
        {
            mSerialNumberLayout.setError(getString(R.string.error_enter_serial_number));
            focusOnView(mSerialNumber);
            return false;
        }
        //Check Model
        else if(mModel.getText().toString().isEmpty())
        {
            mModelLayout.setError(getString(R.string.error_select_model));
            focusOnView(mModel);
            return false;
        }
        else if(!(isEdit) && checkSerialNumber(mSerialNumber.getText().toString()))
        {
            mSerialNumberLayout.setError(getString(R.string.error_serial_number_exist));
            focusOnView(mSerialNumber);
            return false;
        }
        else if(!(isEdit) && mWarranty.getText().toString().isEmpty())
        {
            mWarrantyLayout.setError(getString(R.string.error_attach_warranty));
            focusOnView(mWarranty);
            return false;
        }
        else if(mPurchaseDate.getText().toString().isEmpty() ||
                mPurchaseDate.getText().toString().equals(getString(R.string.purchase_date)))
        {
            mPurchaseDateLayout.setError(getString(R.string.error_select_purchase_date));
            focusOnView(mPurchaseDate);
            return false;
        }
        else if(!mDealerNumber.getText().toString().isEmpty() && mDealerNumber.getText().toString().length() < 10)
        {
            mDealerNumberLayout.setError(getString(R.string.error_phone_length));
            focusOnView(mDealerNumber);
            return false;
        }
        else if(mInverterName.getText().toString().isEmpty())
        {
            mInverterNameLayout.setError(getString(R.string.error_enter_fan_name));
            focusOnView(mInverterName);
            return false;
        }

        return true;
    }

    /**
     * Posting defers the scroll until pending layout has run, so the view's bottom edge has its
     * current value.
     */
    private void focusOnView(final View view)
    {
        if(mScrollView != null)
        {
            mScrollView.post(() -> mScrollView.scrollTo(0, view.getBottom()));
        }
    }

    /**
     * True when a product with this serial is already stored locally.
     */
    private boolean checkSerialNumber(String mSerialNumber)
    {
        return mProductActions.getProductBySerialNumber(mSerialNumber) != null;
    }

    private void addProducts()
    {
        // The serial is captured once here and reused by addProductToLocal after the response.
        mSelectedSerialNumber = mSerialNumber.getText().toString();
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            jsonObject.put("product_code", mSelectedProductCode);
            jsonObject.put("product_id", mSelectedProductModelId);
            jsonObject.put("purchase_date", mPurchaseDate.getText().toString());
            jsonObject.put("dealer_name", mDealerName.getText().toString());
            jsonObject.put("dealer_contact", mDealerNumber.getText().toString());
            jsonObject.put("serial_number", mSelectedSerialNumber);
            jsonObject.put("ssid_name", mInverterName.getText().toString());
            jsonObject.put("model_name", mSelectedProductModelName);

            // Coordinates are sent only when a fix arrived through onConnected or
            // onLocationChanged before submitting.
            if(this.mCurrentLocation != null)
            {
                jsonObject.put("longitude", this.mCurrentLocation.getLongitude());
                jsonObject.put("latitude", this.mCurrentLocation.getLatitude());
            }

            // Edit requests also carry the stored product's device token, taken from the Product
            // loaded in initData.
            if(isEdit)
            {
                jsonObject.put("device_token", product.getDeviceToken());
                jsonObject.put("operation", "edit");
            }
            else
            {
                jsonObject.put("operation", "add");
            }

            if(this.warrantyString != null)
            {
                jsonObject.put("image", this.warrantyString);
            }

            // A non-cancellable spinner blocks the form until one of the listener methods
            // dismisses it.
            progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_wait))
                .setDimAmount(0.5f)
                .show();

            // The access token goes into a header, and the refresh token is handed to the helper
            // alongside it.
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            mRequestHelper.simpleJsonAuthRequest(
                Request.Method.POST,
                "https://api.example/mobileapps/verano/index.php?Products/submitProductProfile",
                refreshToken,
                headers,
                jsonObject,
                new RequestHelper.Listener()
                {
                    @Override
                    public void onResponse(JSONObject jsonObject)
                    {
                        Log.e("jsonObject", jsonObject.toString());
                        if(progressHUD != null && progressHUD.isShowing())
                        {
                            progressHUD.dismiss();
                        }
                        // The local save happens only after a successful response; the error path
                        // stores nothing here.
                        addProductToLocal(jsonObject);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e("jsonObject", error.toString());
                        if(progressHUD != null && progressHUD.isShowing())
                        {
                            progressHUD.dismiss();
                        }
                        Util.handleResponse(getActivity(), error);
                    }
                }
            );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the submitted values to local storage: a new Product and Fan when adding, or the
     * stored ones updated in place when editing, and then finishes the host activity. A
     * JSONException from a missing device_token key lands in the catch, which skips both saves and
     * the finish.
     */
    private void addProductToLocal(JSONObject jsonObject)
    {
        try
        {
            Product product;

            if(!isEdit)
            {
                product = new Product();
            }
            else
            {
                // In edit mode the stored product is reloaded and updated, so fields not set below
                // keep their stored values.
                product = mProductActions.getProductBySerialNumber(mSelectedSerialNumber);
            }

            product.setProductName(mInverterName.getText().toString());
            product.setProductCode(mSelectedProductCode);
            product.setSerialNumber(mSelectedSerialNumber);

            if(jsonObject != null)
            {
                // getString throws when device_token is absent, before anything has been saved.
                product.setDeviceToken(jsonObject.getString("device_token"));
            }
            product.setPurchaseDate(mPurchaseDate.getText().toString());
            product.setDealerName(mDealerName.getText().toString());
            product.setDealerNumber(mDealerNumber.getText().toString());

            // Prefers the server's product_id and falls back to the model id picked in the form;
            // for example, a response without that key keeps mSelectedProductModelId.
            String productId = jsonObject != null && jsonObject.has("product_id") ?
                    jsonObject.getString("product_id") : mSelectedProductModelId;

            product.setModelId(productId);
            product.setModelName(mSelectedProductModelName);

            mProductActions.updateProduct(product);

            Fan fan;
            if(!isEdit)
            {
                fan = new Fan();
                // optString returns an empty string when device_code is missing, so the fan is
                // still saved.
                fan.setModelCode(jsonObject.optString("device_code"));
            }
            else
            {
                fan = mFanActions.getFan(mSelectedSerialNumber);
            }

            fan.setName(product.getProductName());
            fan.setSerialNumber(product.getSerialNumber());

            //If the fan is BLDC Type
            if(Util.isBldcFan(mSelectedProductModelName) && !isEdit)
            {
                fan.setConfigured(false);
            }

            mFanActions.updateFan(fan);

            //If the fan is BLDC Type
            if(Util.isBldcFan(mSelectedProductModelName) && !isEdit)
            {
                final Intent intent = new Intent(getActivity(), ConfigInfoActivity.class);
                intent.putExtra("serial_number", mSelectedSerialNumber);
                intent.putExtra("device_code", fan.getModelCode());
                intent.putExtra("product_config_code", "FAN");
                intent.putExtra("title", requireActivity().getString(R.string.configure));
                requireActivity().startActivity(intent);
            }

            // Runs on every path that reaches this point, including after ConfigInfoActivity has
            // been started.
            getActivity().finish();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Saves a placeholder product without contacting the server. The serial and device token are
     * random codes of 16 and 5 characters, product type 1 marks the product for the count in
     * validateSkipFields, and the fan is flagged registered. No validation happens here;
     * validateSkipFields holds the checks for this path.
     */
    public void addProductToLocalSKIP()
    {
        Product product = new Product();
        product.setProductName(mInverterName.getText().toString());
        product.setProductCode(mSelectedProductCode);
        product.setSerialNumber(randomUUID(16));
        product.setModelId(mSelectedProductModelId);
        product.setModelName(mSelectedProductModelName);
        product.setProductType(1);
        product.setDeviceToken(randomUUID(5));
        mProductActions.updateProduct(product);

        Fan fan = new Fan();
        fan.setName(product.getProductName());
        fan.setSerialNumber(product.getSerialNumber());
        fan.setRegistered(true);
        mFanActions.updateFan(fan);

        getActivity().finish();
    }



    /**
     * Builds length characters by repeated randomChar calls; a zero or negative length yields an
     * empty string.
     */
    private String randomUUID(int length)
    {
        final StringBuilder key = new StringBuilder();

        while(length > 0)
        {
            key.append(randomChar());
            length--;
        }

        Log.e("randomUUID===", key.toString());
        return key.toString();
    }

    private char randomChar()
    {
        // nextInt(36) gives 0 to 35, mapping 0 to A, 25 to Z, and 26 through 35 to the digits 0
        // through 9.
        return ALPHABET.charAt(mSecureRandom.nextInt(ALPHABET.length()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read. For the location request, that is coarse location,
        // the first entry in the array sent by checkLocationPermission.
        if(requestCode == CAMERA_PERMISSION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startScan();
            }
            else
            {
                // A denial re-offers the request through a dialog whose Allow button runs
                // checkCameraPermission again.
                showCameraPermissionRequest();
            }
        }
        else if(requestCode == LOCATION_REQUEST_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from showImagePicker. The picked image is decoded, and its path is
        // shown in the warranty field so validateFields sees it filled. The image is then
        // compressed to JPEG at quality 50 and Base64-encoded without line breaks into
        // warrantyString.
        if(requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            {
                Uri imageUri = data.getData();
                Bitmap bitmap;
                try
                {
                    // If reading or decoding fails, the toast shows and warrantyString keeps its
                    // previous value.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);

                    mWarranty.setText(imageUri.getPath());

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    byte[] byteArray = stream.toByteArray();

                    this.warrantyString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Unable to pick image", Toast.LENGTH_SHORT).show();
                }

            }
            else if(resultCode == ImagePicker.RESULT_ERROR)
            {
                Toast.makeText(getActivity(), "Unable to pick image", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getActivity(), "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        // REQUEST_CHECK_SETTINGS also equals 1, so this test is true for image-picker results too,
        // and a RESULT_OK from the picker also calls startLocationUpdates. Any request code other
        // than 1 and SCAN_SERIAL_NUMBER_REQUEST falls to the final branch, which finishes the host
        // activity with RESULT_OK.
        if(requestCode == REQUEST_CHECK_SETTINGS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                startLocationUpdates();
            }
        }
        else if(requestCode == SCAN_SERIAL_NUMBER_REQUEST)
        {
            if(resultCode == Activity.RESULT_OK && data != null)
            {
                String code = data.getStringExtra("data");
                getFanInfo(code);
            }
        }
        else
        {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

    }

    /**
     * Sends the scanned code to the server. If the reply describes a fan model, the serial and
     * model are filled from it and both fields are locked. A reply without MaterialCode, or with a
     * model failing isValidFanCode, shows an invalid-QR toast and leaves the form unchanged.
     */
    private void getFanInfo(final String code)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("QRcode", code);
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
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
                    "https://api.example/mobileapps/verano/index.php?getProductInfo",
                    refreshToken,
                    headers,
                    jsonObject,
                    new RequestHelper.Listener()
                    {
                        @Override
                        public void onResponse(JSONObject jsonObject)
                        {
                            try
                            {
                                if(progressHUD != null && progressHUD.isShowing())
                                {
                                    progressHUD.dismiss();
                                }

                                mModelLayout.setError(null);

                                if(jsonObject.has("MaterialCode") && isValidFanCode(jsonObject))
                                {
                                    mSerialNumber.setText(code);
                                    mSelectedProductModelName = jsonObject.optString("ModelName");
                                    // The model id comes from the reply's product_id, which
                                    // addProducts later sends back under the same key.
                                    mSelectedProductModelId = jsonObject.optString("product_id");

                                    mModel.setText(mSelectedProductModelName);
                                    mSerialNumber.setEnabled(false);
                                    mModel.setEnabled(false);


                                    final AppCompatButton skipButton = requireActivity().findViewById(R.id.skip);

                                    if(Util.isBldcFan(mSelectedProductModelName))
                                    {
                                        skipButton.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        skipButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), R.string.error_invalid_qr_code, Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            if(progressHUD != null && progressHUD.isShowing())
                            {
                                progressHUD.dismiss();
                            }
                            Util.handleResponse(getActivity(), error);
                        }
                    }
            );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a model name that contains a fixed word in any letter case, or one Util.isBldcFan
     * accepts; a missing ModelName gives an empty string, which fails the first test.
     */
    private boolean isValidFanCode(final JSONObject jsonObject) {

        return jsonObject.optString("ModelName")
                .toLowerCase()
                .contains("imagina") || Util.isBldcFan(jsonObject.optString("ModelName"));
    }

    private void showCameraPermissionRequest()
    {
        new AlertDialog.Builder(getActivity())
            .setPositiveButton(R.string.allow, (dialogInterface, i) -> checkCameraPermission())
            .setNegativeButton(R.string.deny, (dialogInterface, i) -> dialogInterface.dismiss())
            .setMessage(R.string.permission_request)
            .create()
            .show();
    }

    /**
     * Connects only when both coarse and fine permissions are granted; otherwise it asks for both,
     * and the answer arrives under LOCATION_REQUEST_CODE.
     */
    private void checkLocationPermission()
    {
        String[] locationPermissions = new String[]{
             Manifest.permission.ACCESS_COARSE_LOCATION,
             Manifest.permission.ACCESS_FINE_LOCATION
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mGoogleApiClient.connect();
            }
            else
            {
                // Uses the fragment's own requestPermissions, so the result comes to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(locationPermissions, LOCATION_REQUEST_CODE);
            }
        }
        else
        {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient()
    {

        // This fragment receives the connection and failure callbacks; connect is called later,
        // from the permission paths.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Requests location updates from the FusedLocationApi once the location settings are satisfied.
     */
    protected void startLocationUpdates()
    {
        // Begin by checking if the device has the necessary location settings.
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest).setResultCallback(
            (LocationSettingsResult locationSettingsResult) ->
            {
                // Runs after the settings check. SUCCESS requests updates if a location permission
                // is held, RESOLUTION_REQUIRED shows the system dialog whose result returns as
                // REQUEST_CHECK_SETTINGS, and SETTINGS_CHANGE_UNAVAILABLE leaves mCurrentLocation
                // as it is.
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode())
                {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            return;
                        }
                        // Updates are delivered to onLocationChanged, which stops further updates
                        // after the first one.
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try
                        {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                        }
                        catch (IntentSender.SendIntentException ignored)
                        {

                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        );
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest()
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // Reads mLocationRequest, so it must run after createLocationRequest, as
        // initLocationComponents arranges.
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Sets up the location request with the update intervals and high accuracy priority.
     */
    protected void createLocationRequest()
    {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // With the constants above, updates are wanted every 10000 ms and accepted as often as
        // every 5000 ms.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates()
    {
        // Removal is done only on a connected client; onDestroy may call this before any
        // connection exists.
        if (mGoogleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        // Skipped when the fragment is no longer attached, since getActivity would then return
        // null.
        if(isAdded())
        {
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            // The last known fix is used at once when available, so a location can be ready before
            // any update arrives.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(mLastLocation != null)
            {
                this.mCurrentLocation = mLastLocation;
            }
            startLocationUpdates();
        }

    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {

    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Keeps the newest fix and stops further updates after it.
        this.mCurrentLocation = location;
        stopLocationUpdates();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops updates so the fused provider no longer calls this listener after the fragment is
        // destroyed.
        stopLocationUpdates();
    }
}
