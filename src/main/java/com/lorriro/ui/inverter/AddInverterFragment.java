/*
 * Runs the screen where a user registers a new inverter or edits a stored one, covering model,
 * serial, purchase and dealer details, battery and solar panel rows, and a warranty image. In add
 * mode the model data comes in through newInstance. Choosing a model, from the list or by scanning
 * its code, runs checkForSolar. That method sets counts, limits and flags and writes them to the
 * "Scan" preferences, which later scan lookups read. Edit mode first fetches the model list from
 * the server and then fills the form from the locally stored product and inverter. Battery and
 * panel rows live in two lists mirrored into RecyclerView adapters; separate activities add or
 * edit them, and onActivityResult validates and cascades each result. addProduct validates the
 * form, builds one JSON payload, and either posts it and saves the outcome locally or passes it to
 * the configuration screen, while a location client runs alongside to attach one location fix.
 */
package com.lorriro.ui.inverter;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.SerialNumbersModel;
import com.lorriro.models.inverter.BatteryItem;
import com.lorriro.models.inverter.SolarPanelItem;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.util.TextChangeListener;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;
import com.lorriro.view.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the form fields and also the Play services
 * connection, failure and location listener, so every callback below arrives on this instance.
 */
public class AddInverterFragment extends BaseFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Request code for BarcodeScannerActivity. All scan kinds share this one code, and
     * onActivityResult tells them apart by scanOption.
     */
    private final int SCAN_SERIAL_NUMBER_REQUEST = 5010;
    private final int CAMERA_PERMISSION = 6010;
    /**
     * SCAN_PRODUCT_SERIAL, SCAN_INVERTER_BATTERY_SERIAL and SCAN_SOLAR_SERIAL are values for
     * scanOption and for getUPSInfo's type argument, not request codes.
     */
    private final int SCAN_PRODUCT_SERIAL = 0;
    private final int SCAN_INVERTER_BATTERY_SERIAL = 1;
    private final int SCAN_SOLAR_SERIAL = 2;
    /**
     * Request codes for the battery and panel screens. onActivityResult uses them to tell an add,
     * which appends a row, from an edit, which replaces the row at the returned position.
     */
    private final int ACTION_ADD_BATTERY = 4000;
    private final int ACTION_EDIT_BATTERY = 4001;
    private final int ACTION_ADD_PANEL = 4002;
    private final int ACTION_EDIT_PANEL = 4003;
    private final int ACTION_EDIT_SPS_PANEL = 4004;
    /**
     * initLocationComponents builds the client, the request and the settings request in that
     * order, because the settings request wraps mLocationRequest.
     */
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    private EditText mModel;
    private EditText mSerialNumber;
    private EditText mPurchaseDate;
    private EditText mDealerName;
    private EditText mDealerNumber;
    private EditText mInverterName;
    private EditText mBatteryBrand;
    private EditText mBatteryCapacity;
    private EditText mSolarPanelConnected;
    private EditText mSelectedBatterySerial;
    private EditText mSelectedSolarSerial;
    private EditText mBatteryType;
    private List<Product> mProductList;
    private AppCompatImageView mScanSerialNumber;
    private AppCompatImageView mBrowse;
    /**
     * models and modelsId are parallel arrays. Index which in the model dialog gives both the
     * display name and the id used as the key into batteryCountMap, solarCountMap and mModels.
     */
    private String[] models;
    /**
     * Raw model entries. checkForSolar, checkForEditSolar, initBatteryTypes and addProductToLocal
     * each look through it for the entry whose product_id equals the selected model id.
     */
    private JSONArray mModels;
    private String[] modelsId;
    /**
     * Options for the battery type dialog in add mode. initBatteryTypes fills them after a model
     * is chosen.
     */
    private String[] mBatteryTypes;
    private String mSelectedSerialNumber;
    /**
     * These flags are copied from the selected model entry by checkForSolar and stored on a new
     * Inverter by addProductToLocal.
     */
    private String mSelectedModelHasWiFi;
    private String mSelectedModelHasBle;
    private String mIsSolarModel;
    private String mSelectedProductModelName;
    private String mSelectedProductModelId;
    private String mSelectedProductCode;
    /**
     * Preferences file named Scan. checkForSolar and checkForEditSolar write the scan flag and the
     * solar and battery descriptions into it, and getUPSInfo reads them when judging scanned
     * battery and panel codes.
     */
    SharedPreferences sharedpreferences;
    /**
     * Chooses how a barcode result is handled. The scan icon resets it to SCAN_PRODUCT_SERIAL
     * before each product scan.
     */
    private int scanOption = SCAN_PRODUCT_SERIAL;
    private boolean isEdit = false;
    /**
     * Payload built by generateAddRequestParam. The POST in addProducts and the reconfiguration
     * intent in startReconfig both send this same object, so it must be rebuilt before either is
     * used.
     */
    private JSONObject requestParam;
    private Product product;
    private int LOCATION_REQUEST_CODE = 5001;
    private Location mCurrentLocation;
    private EditText mWarranty;
    /**
     * Base64 text of the picked warranty image after JPEG compression. It is added to the payload
     * as image only when not null.
     */
    private String warrantyString;
    private TextInputLayout mModelLayout;
    private TextInputLayout mSerialNumberLayout;
    private TextInputLayout mInverterNameLayout;
    private TextInputLayout mPurchaseDateLayout;
    private TextInputLayout mDealerNumberLayout;
    private TextInputLayout mBatteryBrandLayout;
    private TextInputLayout mBatteryCapacityLayout;
    private TextInputLayout mSolarPanelsLayout;
    private TextInputLayout mBatteryTypeLayout;
    private TextInputLayout mWarrantyLayout;
    private NestedScrollView mScrollView;
    private Inverter inverter;
    /**
     * Scanned battery capacity per serial field tag, recorded when a battery scan is accepted.
     */
    private HashMap<String, String> batteryCapacityMap = new HashMap<>();
    /**
     * Maps a serial field's tag to the accepted scanned code. containsValue on this map is the
     * duplicate check for later battery scans.
     */
    private HashMap<String, String> batterySerialMap = new HashMap<>();
    private Iterator<Map.Entry<String, String>> iterator;
    /**
     * Battery and panel row counts per model id, supplied by newInstance and read whenever a model
     * is chosen or scanned.
     */
    private HashMap<String, Integer> batteryCountMap = new HashMap<>();
    private HashMap<String, Integer> solarCountMap = new HashMap<>();
    /**
     * Maps a panel serial field's tag to its accepted code. Its size is compared with solarPanelno
     * to decide when the total wattage can be shown.
     */
    private HashMap<String, String> solarSerialMap = new HashMap<>();
    private String[] panelModels;
    private ArrayList<SerialNumbersModel> batterySerialList = new ArrayList<>();
    private ArrayList<SerialNumbersModel> solarSerialList = new ArrayList<>();
    /**
     * scan is true when the model has is_scanning_mandatory set to Y, which makes addProduct check
     * the battery rows before either save path. solarBundle is true for a bundle model and keeps
     * the battery brand locked.
     */
    private boolean scan = false, solarBundle = false;
    /**
     * Expected capacity for a bundle model, written as "<capacity> Ah". A scanned battery's
     * capacity must equal this text exactly, including the space.
     */
    private String currentBattery;
    /**
     * Only editBatteryCapacity sets this to true and nothing resets it. Once one edit save takes
     * the reconfiguration path, every later edit save does too.
     */
    private Boolean isCapacitySelected = false;
    /**
     * Set to 1 when a scanned panel model matches one entry of a comma-separated description list.
     * It is reset to 0 before each check.
     */
    private int panelFlag = 0;
    /**
     * Maximum number of panel rows for the model. addSolarPanel refuses more rows than this, and
     * showPanelConnectedInWatts multiplies by it.
     */
    private int solarPanelno;
    /**
     * Number of leading battery rows that must have a brand before a parallel battery may be
     * added.
     */
    private int batteryCount;

    private RecyclerView rvBatteryList;
    private RecyclerView rvPanelList;
    private BatteryListingAdapter batteryListingAdapter;
    private SolarPanelListAdapter solarPanelListAdapter;

    /**
     * These two lists are what gets saved. Each change is also pushed into the adapters by index,
     * so list positions and adapter positions must stay aligned.
     */
    private ArrayList<BatteryItem> batteryItemArrayList = new ArrayList<>();
    private ArrayList<SolarPanelItem> solarPanelItemArrayList = new ArrayList<>();
    private ConstraintLayout clParallelBattery;
    private ConstraintLayout clSolarPanel;

    /**
     * Panel wattage ceiling taken from the model's solar_panel_watt or from the stored inverter.
     * At 0 the wattage dialog accepts any value, but the capacity checks still compare against 0
     * as a plain limit.
     */
    private int panelWattLimit = 0;

    /**
     * Builds an add-mode fragment. The model arrays, raw model JSON, count maps and product code
     * are assigned straight to fields, and the arguments bundle stays empty.
     */
    public static AddInverterFragment newInstance(JSONArray models, String[] modelLists, String[] modelCodeLists, HashMap<String, Integer> batteryMap, HashMap<String, Integer> solarCountMap, String product_code) {
        Bundle args = new Bundle();
        AddInverterFragment fragment = new AddInverterFragment();
        fragment.models = modelLists;
        fragment.modelsId = modelCodeLists;
        fragment.mSelectedProductCode = product_code;
        fragment.batteryCountMap = batteryMap;
        fragment.solarCountMap = solarCountMap;
        fragment.mModels = models;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an edit-mode fragment. initData and the battery type dialog both read the serial
     * number from the arguments to reload the stored product and inverter.
     */
    public static AddInverterFragment newInstance(String serialNumber) {
        Bundle args = new Bundle();
        args.putString("serial_number", serialNumber);
        AddInverterFragment fragment = new AddInverterFragment();
        fragment.setArguments(args);
        fragment.isEdit = true;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        view = inflater.inflate(R.layout.fragment_add_inverter, container, false);

        // The preferences are opened here so they exist before any model selection writes to them.
        sharedpreferences = getContext().getSharedPreferences("Scan", Context.MODE_PRIVATE);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Location setup starts here because the client builder and the permission checks both
        // need getActivity().
        initLocationComponents();
    }

    /**
     * Builds the client, then the request, then the settings request, which depends on the
     * request. It connects right away when fine or coarse location is already granted. Otherwise
     * checkLocationPermission asks for both, and onRequestPermissionsResult connects after a
     * grant.
     */
    private void initLocationComponents() {
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initComponents must run before initListAdapters, because the adapters attach to the
        // RecyclerViews it looks up. In edit mode the form is filled only when loadModels receives
        // a response, since that callback calls initData.
        initHelpers();
        initActions();
        initComponents(view);
        initListAdapters();
        if (isEdit) loadModels();
        setNicknameInputFilter(mInverterName);
    }

    /**
     * Both adapters start empty; initBatterySerialContainer and initSolarSerialContainer push the
     * rows later. Tapping a row with a blank brand opens its edit screen directly. Every other tap
     * goes through showConfirmationForBattery, which also opens the edit screen for that position.
     */
    private void initListAdapters() {
        batteryListingAdapter = new BatteryListingAdapter(getActivity(), new ArrayList<>(), new IAdapterItemClick() {
            @Override
            public void onItemSelected(Object data, int pos) {
                BatteryItem batteryItem = (BatteryItem) data;
                String batterySerialNumber;
                // isLorriro rows are identified by serial number and all other rows by model. This
                // value is passed on as serialNo.
                if (batteryItem.isLorriro()) {
                    batterySerialNumber = batteryItem.getBatterySerialNumber();
                } else {
                    batterySerialNumber = batteryItem.getBatteryModel();
                }
                if (batteryItem.getBatteryBrand().equals("")) {
                    editBatteryPage(batteryItem, pos);
                } else if (!batteryItem.getBatterySerialNumber().equals("")) {
                    if (!batteryItem.getBatterySerialNumber().equals("_")) {
                        showConfirmationForBattery(data, pos, batterySerialNumber, 0);
                    } else {
                        showConfirmationForBattery(data, pos, batterySerialNumber, 0);
                    }
                } else {
                    showConfirmationForBattery(data, pos, batterySerialNumber, 0);
                }
            }
        });
        rvBatteryList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvBatteryList.setAdapter(batteryListingAdapter);

        solarPanelListAdapter = new SolarPanelListAdapter(getContext(), new ArrayList<>(), new IAdapterItemClick() {
            @Override
            public void onItemSelected(Object data, int pos) {
                SolarPanelItem solarBattery = (SolarPanelItem) data;
                String panelSerialNumber;
                if (solarBattery.isLorriro()) {
                    panelSerialNumber = solarBattery.getPanelSerialNumber();
                } else {
                    panelSerialNumber = solarBattery.getPanelModel();
                }
                if (solarBattery.getPanelBrand().equals("")) {
                    editSolarPage(solarBattery, pos);
                } else {
                    if (!solarBattery.getPanelSerialNumber().equals("_")) {
                        showConfirmationForBattery(data, pos, panelSerialNumber, 1);
                    } else {
                        showConfirmationForBattery(data, pos, panelSerialNumber, 1);
                    }
                }
            }
        });
        rvPanelList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPanelList.setAdapter(solarPanelListAdapter);
    }

    /**
     * type 0 casts data to BatteryItem and 1 casts it to SolarPanelItem. Passing the wrong item
     * kind for the type throws ClassCastException.
     */
    private void showConfirmationForBattery(Object data, int pos, String serialNo, int type) {
        // 0 -> Battery
        // 1 -> Panel
        if (type == 0) {
            editBatteryPage((BatteryItem) data, pos);
        } else {
            editSolarPage((SolarPanelItem) data, pos);
        }
    }

    private void editSolarPage(SolarPanelItem solarBattery, int position) {
        // The position travels with the item so the ACTION_EDIT_PANEL result can be written back
        // to the same index.
        Intent intent = new Intent(getActivity(), AddSolarPanelActivity.class);
        intent.putExtra("panel_item", solarBattery);
        intent.putExtra("position", position);
        startActivityForResult(intent, ACTION_EDIT_PANEL);
    }

    private void editBatteryPage(BatteryItem batteryItem, int position) {
        // The position travels with the item so the ACTION_EDIT_BATTERY result can replace the row
        // at that index.
        Intent intent = new Intent(getActivity(), AddParallelBatteryActivity.class);
        intent.putExtra("battery_item", batteryItem);
        intent.putExtra("position", position);
        startActivityForResult(intent, ACTION_EDIT_BATTERY);
    }

    /**
     * Creates count blank placeholder rows, each marked isLorriro and not custom. For count 3 the
     * list holds three rows with empty id, brand, model and serial.
     */
    private ArrayList<BatteryItem> getTempBatteryList(int count) {
        ArrayList<BatteryItem> batteryItemArrayList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BatteryItem batteryItem = new BatteryItem("", "", "", "", "", true, false);
            batteryItemArrayList.add(batteryItem);
        }
        return batteryItemArrayList;
    }

    /**
     * Only the i == 0 pass adds a row. Any count of 1 or more therefore yields a single blank
     * isLorriro placeholder, and 0 yields an empty list; further panels come from addSolarPanel.
     */
    private ArrayList<SolarPanelItem> getTempPanelList(int count) {
        ArrayList<SolarPanelItem> solarPanelItemArrayList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                SolarPanelItem solarPanelItem = new SolarPanelItem("", "", "", "", "", "", true, false);
                solarPanelItemArrayList.add(solarPanelItem);
            }
        }
        return solarPanelItemArrayList;
    }

    private void initComponents(View view) {
        clParallelBattery = view.findViewById(R.id.clParallelBattery);
        clSolarPanel = view.findViewById(R.id.clSolarPanel);
        mModel = view.findViewById(R.id.model);
        mSerialNumber = view.findViewById(R.id.serialNumber);
        mPurchaseDate = view.findViewById(R.id.purchaseDate);
        mDealerName = view.findViewById(R.id.dealerName);
        mDealerNumber = view.findViewById(R.id.dealerPhone);
        mBatteryBrand = view.findViewById(R.id.batteryBrand);
        mBatteryCapacity = view.findViewById(R.id.batteryCapacity);
        mSolarPanelConnected = view.findViewById(R.id.solarPanelsConnected);
        mInverterName = view.findViewById(R.id.inverterName);
        mBatteryType = view.findViewById(R.id.batteryType);
        mWarranty = view.findViewById(R.id.warranty);
        warrantyContainer = view.findViewById(R.id.warrantyContainer);
        mModelLayout = view.findViewById(R.id.modelLayout);
        mSerialNumberLayout = view.findViewById(R.id.serialNumberLayout);
        mPurchaseDateLayout = view.findViewById(R.id.purchaseDateLayout);
        mDealerNumberLayout = view.findViewById(R.id.dealerPhoneLayout);
        mBatteryBrandLayout = view.findViewById(R.id.batteryBrandLayout);
        mBatteryCapacityLayout = view.findViewById(R.id.batteryCapacityLayout);
        mSolarPanelsLayout = view.findViewById(R.id.solarPanelsLayout);
        mInverterNameLayout = view.findViewById(R.id.inverterNameLayout);
        mBatteryTypeLayout = view.findViewById(R.id.batteryTypeLayout);
        mWarrantyLayout = view.findViewById(R.id.warrantyLayout);
        // The scroll view is looked up in the host activity, not in this fragment's view. When the
        // host has none, focusOnView does nothing.
        mScrollView = getActivity().findViewById(R.id.scrollView);
        mScanSerialNumber = view.findViewById(R.id.scan);
        mBrowse = view.findViewById(R.id.browse);
        rvBatteryList = view.findViewById(R.id.rvBatteryList);
        rvPanelList = view.findViewById(R.id.rvPanelList);

        mModel.setOnClickListener(this);
        mPurchaseDate.setOnClickListener(this);
        mScanSerialNumber.setOnClickListener(this);
        mBatteryBrand.setOnClickListener(this);
        mBatteryCapacity.setOnClickListener(this);
        mSolarPanelConnected.setOnClickListener(this);
        mBatteryType.setOnClickListener(this);
        mBrowse.setOnClickListener(this);
        clParallelBattery.setOnClickListener(this);
        clSolarPanel.setOnClickListener(this);

        // Dealer numbers allow 25 characters, or 10 for India. validateFields also rejects a
        // non-empty Indian number shorter than 10.
        int filterLength = 25;
        if (isCountryIndia()) {
            filterLength = 10;
        }

        mDealerNumber.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(filterLength)
        });
    }

    /**
     * Runs in edit mode only, after the model list has loaded. It fills the form from the stored
     * product and inverter found by the argument serial. panelWattLimit and solarPanelno are first
     * taken from the inverter. Each init*SerialContainer call then runs checkForEditSolar, which
     * resets panelWattLimit from the matching mModels entry when one exists.
     */
    private void initData() {
        String serialNumber = getArguments().getString("serial_number");
        inverter = mInverterActions.getInverter(serialNumber);
        product = mProductActions.getProductBySerialNumber(serialNumber);
        mModel.setText(product.getModelName());
        mSelectedProductModelName = product.getModelName();
        mSelectedProductModelId = product.getModelId();
        mSelectedProductCode = product.getProductCode();
        mSerialNumber.setText(product.getSerialNumber());
        mPurchaseDate.setText(product.getPurchaseDate());
        mDealerName.setText(product.getDealerName());
        mDealerNumber.setText(product.getDealerNumber());
        mInverterName.setText(inverter.getName());
        mBatteryBrand.setText(inverter.getBatteryBrand());
        mBatteryType.setText(inverter.getBatteryType());
        mBatteryCapacity.setText(inverter.getBatteryCapacityString());

        panelWattLimit = inverter.getPanelsWattLimit();
        solarPanelno = inverter.getSolarPanelNo();

        // A bundle inverter keeps its battery brand locked, as it does in add mode.
        if (inverter.isSolarBundlePresent() != null) {
            if (inverter.isSolarBundlePresent().equalsIgnoreCase("Y")) {
                mBatteryBrand.setEnabled(false);
            }
        }

        if (inverter.isSolar()) {
            mSolarPanelsLayout.setVisibility(View.VISIBLE);
            mSolarPanelConnected.setText(inverter.getSolarPanelWatt());
            panelWattLimit = inverter.getPanelsWattLimit();
            solarPanelno = inverter.getSolarPanelNo();
            clSolarPanel.setVisibility(View.VISIBLE);
            rvPanelList.setVisibility(View.VISIBLE);
        }
        // Stored rows are JSON arrays written by addProductToLocal with the keys id,
        // serial_number, model_name, material_code, brand_name and is_custom_brand. A malformed
        // string throws before the container call, so that list keeps whatever it held.
        try {
            if (inverter.getBatterySerialNumber() != null) {
                JSONArray batterySerial = new JSONArray(inverter.getBatterySerialNumber());
                initBatterySerialContainer(batterySerial.length(), batterySerial);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (inverter.getSolarSerialNumber() != null) {
                JSONArray solarSerial = new JSONArray(inverter.getSolarSerialNumber());
                initSolarSerialContainer(solarSerial.length(), solarSerial);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Identity fields are locked in edit mode. The warranty row is hidden because
        // validateFields requires a warranty only when adding.
        mModelLayout.setEnabled(false);
        mSerialNumber.setEnabled(false);
        mPurchaseDate.setEnabled(false);
        mScanSerialNumber.setVisibility(View.GONE);
        warrantyContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.model:
                handleModelClick();
                break;
            case R.id.purchaseDate:
                showDatePickerDialog(mPurchaseDate);
                break;
            case R.id.batteryBrand:
                // Picking the first brand in the array shows the battery list, and picking any
                // other entry hides it.
                String[] osArray = getResources().getStringArray(R.array.battery_brand);
                AlertDialog.Builder builderType = new AlertDialog.Builder(getActivity());
                builderType.setItems(osArray, (dialog, which) -> {
                    mBatteryBrand.setText(osArray[which]);
                    toggleBatteryVisibility(which == 0);
                });
                AlertDialog dialogType = builderType.create();
                dialogType.show();
                break;
            case R.id.batteryCapacity:
                showBatteryAlert();
                break;
            case R.id.scan:
                scanOption = SCAN_PRODUCT_SERIAL;
                checkCameraPermission();
                break;
            case R.id.solarPanelsConnected:
                showSolarPanelAlert();
                break;
            case R.id.batteryType:
                // Edit mode rebuilds the options from the stored inverter's comma-separated
                // battery types. Add mode uses mBatteryTypes, set when a model was chosen.
                if (isEdit) {
                    String serialNumberEdit = getArguments().getString("serial_number");
                    inverter = mInverterActions.getInverter(serialNumberEdit);
                    mBatteryTypes = inverter.getBatteryTypes().split(",");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(mBatteryTypes, (dialog, which) -> mBatteryType.setText(mBatteryTypes[which]));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(mBatteryTypes, (dialog, which) -> mBatteryType.setText(mBatteryTypes[which]));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            case R.id.browse:
                showImagePicker();
                break;
            case R.id.clParallelBattery:
                addBatteryPage();
                break;
            case R.id.clSolarPanel:
                addSolarPanel();
                break;
        }
    }

    /**
     * Offers preset capacities plus a typed value. Tapping a list entry sets the field to that
     * text and closes the dialog. OK is enabled only for a whole number no larger than 360, and it
     * appends Ah. Typing 200 therefore gives 200Ah, while 400 disables OK and shows a toast.
     */
    private void showBatteryAlert() {
        final String[] batteryCapacities = getResources().getStringArray(R.array.battery_capacity);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list_edittext);

        TextView title = dialog.findViewById(R.id.title);
        title.setText("Battery Capacity");

        ListView listView = dialog.findViewById(R.id.optionsList);
        AppCompatEditText editText = dialog.findViewById(R.id.input);
        // The key listener allows only digits, so the decimal part that the pattern below accepts
        // cannot be typed.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        AppCompatButton okBtn = dialog.findViewById(R.id.dialog_button);
        AppCompatButton cancelBtn = dialog.findViewById(R.id.dialog_cancel);

        okBtn.setEnabled(false);
        okBtn.setTextColor(Color.GRAY);

        editText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                try {
                    // Check whether the inputted string is integer
                    String capacity = s.toString();
                    if (!TextUtils.isEmpty(capacity)
                            && capacity.matches("\\d+(?:\\.\\d+)?")) {

                        // A digit string beyond int range makes parseInt throw. The catch then
                        // shows a toast and leaves the button as it was.
                        int batteryCapacity = Integer.parseInt(capacity);

                        okBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        okBtn.setEnabled(true);

                        // Check the maximum capacity.
                        if (batteryCapacity <= 360) {
                            okBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            okBtn.setEnabled(true);
                        } else {
                            okBtn.setTextColor(Color.GRAY);
                            okBtn.setEnabled(false);
                            Toast.makeText(getContext(), "Maximum Capacity allowed is 360Ah", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        okBtn.setTextColor(Color.GRAY);
                        okBtn.setEnabled(false);
                    }
                } catch (NumberFormatException ne) {
                    Toast.makeText(getActivity(), "Invalid value", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, batteryCapacities);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            mBatteryCapacity.setText(parent.getItemAtPosition(position).toString());
            dialog.dismiss();
        });

        okBtn.setOnClickListener(view -> {
            if (editText.getText() != null) {
                // Typed capacities get Ah with no space, while checkForSolar writes "<n> Ah".
                // editBatteryCapacity compares the stored string exactly, so any difference in
                // form counts as a changed capacity.
                mBatteryCapacity.setText(editText.getText().toString() + "Ah");
            }
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void addBatteryPage() {
        // A parallel battery can be added only after the default rows have a brand.
        if (isDefaultBatteryEntriesFilled()) {
            Intent intent = new Intent(getActivity(), AddParallelBatteryActivity.class);
            startActivityForResult(intent, ACTION_ADD_BATTERY);
        } else {
            Toast.makeText(getContext(), "Please update mandatory battery " +
                    "fields before adding parallel batteries", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks only the first batteryCount rows, and only for an empty brand. A "_" brand counts as
     * filled here, unlike in isDefaultPanelEntryFilled and isBatteryAndPanelsAdded.
     */
    private boolean isDefaultBatteryEntriesFilled() {
        boolean isFilled = true;
        for (int i = 0; i < batteryCount; i++) {
            if (batteryItemArrayList.get(i).getBatteryBrand().equals("")) {
                isFilled = false;
                break;
            }
        }
        return isFilled;
    }

    /**
     * Every panel row must have a brand that is neither empty nor the "_" placeholder. An empty
     * list counts as filled.
     */
    private boolean isDefaultPanelEntryFilled() {
        boolean isFilled = true;
        for (int i = 0; i < solarPanelItemArrayList.size(); i++) {
            if (solarPanelItemArrayList.get(i).getPanelBrand().equals("")
                    || solarPanelItemArrayList.get(i).getPanelBrand().equals("_")) {
                isFilled = false;
                break;
            }
        }
        return isFilled;
    }

    /**
     * Three checks gate a new panel row, in this order: every row has a real brand, the next panel
     * would not reach the limit, and the row count is below solarPanelno. With solarPanelno 2 and
     * two rows, the count toast shows. An empty list skips the count check.
     */
    private void addSolarPanel() {
        if (isDefaultPanelEntryFilled()) {
            if (!hasMaximumCapacityReached()) {
                if (solarPanelItemArrayList.size() > 0) {
                    if (solarPanelItemArrayList.size() == solarPanelno) {
                        Toast.makeText(getContext(), "Maximum solar panel count reached", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getActivity(), AddSolarPanelActivity.class);
                        startActivityForResult(intent, ACTION_ADD_PANEL);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), AddSolarPanelActivity.class);
                    startActivityForResult(intent, ACTION_ADD_PANEL);
                }
            } else {
                Toast.makeText(getContext(), "Maximum solar panel capacity reached", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "Please update panel field before adding more panels", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the first row's capacity as the size of the next panel and returns true when the
     * current total plus it reaches the limit. With rows of 300 and 300 and a 1000 W limit, 600 +
     * 300 = 900 stays below. With a third 300 row, 900 + 300 = 1200 blocks. An empty list returns
     * false.
     */
    private boolean hasMaximumCapacityReached() {
        boolean hasMaxCapacityReached = false;
        if (solarPanelItemArrayList.size() > 0) {
            int mMaxPanelCapacity = getMaximumPanelCapacity();
            int totalCapacityLength = getAvailableTotalCapacity();
            int currentAddingCapacity = Integer.parseInt(solarPanelItemArrayList.get(0).getPanelCapacity());
            if (totalCapacityLength + currentAddingCapacity >= mMaxPanelCapacity) {
                hasMaxCapacityReached = true;
            } else {
                hasMaxCapacityReached = false;
            }
        }
        return hasMaxCapacityReached;
    }

    /**
     * Sums the trimmed capacities and skips empty and "_" values. Rows of 300, _ and 250 give 550.
     */
    private int getAvailableTotalCapacity() {
        int totalCapacityLength = 0;
        if (solarPanelItemArrayList.size() > 0) {
            for (SolarPanelItem item : solarPanelItemArrayList) {
                if (!TextUtils.isEmpty(item.getPanelCapacity().trim()) &&
                        !item.getPanelCapacity().equals("_")) {
                    totalCapacityLength += Integer.parseInt(item.getPanelCapacity().trim());
                }
            }
        }
        return totalCapacityLength;
    }

    private int getMaximumPanelCapacity() {
        return panelWattLimit;
    }

    private void showImagePicker() {
        // onActivityResult matches the picked image by the request code 1 passed to start.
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
     * The limit is the stored inverter's value in edit mode and panelWattLimit otherwise, and 0
     * means no limit. Typed values get W appended when OK is pressed.
     */
    private void showSolarPanelAlert() {
        final String[] solarPanelWattages = getResources().getStringArray(R.array.solar_panels_watt);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list_edittext);

        ListView listView = dialog.findViewById(R.id.optionsList);
        AppCompatEditText editText = dialog.findViewById(R.id.input);
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        AppCompatButton okBtn = dialog.findViewById(R.id.dialog_button);
        AppCompatButton cancelBtn = dialog.findViewById(R.id.dialog_cancel);

        okBtn.setEnabled(false);
        okBtn.setTextColor(Color.GRAY);

        editText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                try {
                    // Check whether the inputted string is int
                    String totalCapacity = s.toString();
                    if (!TextUtils.isEmpty(totalCapacity) && totalCapacity.matches("\\d+(?:\\.\\d+)?")) {
                        int totalCapacityLength = Integer.parseInt(totalCapacity);

                        int maximumCapacity = 0;
                        if (inverter != null) {
                            maximumCapacity = inverter.getPanelsWattLimit();
                        } else {
                            maximumCapacity = panelWattLimit;
                        }

                        if (maximumCapacity > 0) {
                            if (totalCapacityLength <= maximumCapacity) {
                                okBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                                okBtn.setEnabled(true);
                            } else {
                                Toast.makeText(getContext(), "Capacity should not exceed " +
                                        "maximum limit of " + maximumCapacity + "W", Toast.LENGTH_SHORT).show();
                                okBtn.setTextColor(Color.GRAY);
                                okBtn.setEnabled(false);
                            }
                        } else {
                            okBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            okBtn.setEnabled(true);
                        }
                    } else {
                        okBtn.setTextColor(Color.GRAY);
                        okBtn.setEnabled(false);
                    }
                } catch (NumberFormatException ne) {
                    Toast.makeText(getActivity(), "Invalid value", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, solarPanelWattages);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            String selectedWatt = parent.getItemAtPosition(position).toString();
            // List entries end in one unit character, which is cut off before parsing, so 500W is
            // read as 500. With a 400 W limit that entry shows a toast and the dialog stays open.
            int selectedWattint = Integer.parseInt(selectedWatt.substring(0, selectedWatt.length() - 1));

            int maximumCapacity = 0;
            if (inverter != null) {
                maximumCapacity = inverter.getPanelsWattLimit();
            } else {
                maximumCapacity = panelWattLimit;
            }

            if (maximumCapacity > 0) {
                if (selectedWattint <= maximumCapacity) {
                    mSolarPanelConnected.setText(parent.getItemAtPosition(position).toString());
                    dialog.dismiss();
                } else {
                    Toast.makeText(getContext(), "Capacity should not exceed " +
                            "maximum limit of " + maximumCapacity + "W", Toast.LENGTH_SHORT).show();
                }
            } else {
                mSolarPanelConnected.setText(parent.getItemAtPosition(position).toString());
                dialog.dismiss();
            }
        });

        okBtn.setOnClickListener(v -> {
            if (editText.getText() != null) {
                mSolarPanelConnected.setText(editText.getText().toString() + "W");
            }
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Entry point from the host for both modes, with action ACTION_ADD or ACTION_EDIT. After
     * validateFields, a scan-required model must have every battery row filled and the panel
     * capacity within the limit before either path. Without the scan flag, edit checks only the
     * battery rows and add checks only the capacity. Edit continues in editBatteryCapacity and add
     * in addProducts.
     */
    public void addProduct(String action) {
        if (validateFields(action)) {
            if (scan) {
                if (!isBatteryAndPanelsAdded()) {
                    Toast.makeText(getContext(), "Please add required inputs for Battery fields", Toast.LENGTH_SHORT).show();
                } else if (!isExpectedCapacity()) {
                    Toast.makeText(getContext(), "You have exceeded the maximum panel capacity", Toast.LENGTH_SHORT).show();
                } else if (action.equals("ACTION_EDIT")) {
                    if (!isBatteryAndPanelsAdded()) {
                        Toast.makeText(getContext(), "Please add required inputs for Battery fields", Toast.LENGTH_SHORT).show();
                    } else {
                        editBatteryCapacity();
                    }
                } else {
                    if (!isExpectedCapacity()) {
                        Toast.makeText(getContext(), "You have exceeded the maximum panel capacity", Toast.LENGTH_SHORT).show();
                    } else {
                        addProducts();
                    }
                }
            } else {
                if (action.equals("ACTION_EDIT")) {
                    if (!isBatteryAndPanelsAdded()) {
                        Toast.makeText(getContext(), "Please add required inputs for Battery fields", Toast.LENGTH_SHORT).show();
                    } else {
                        editBatteryCapacity();
                    }
                } else {
                    if (!isExpectedCapacity()) {
                        Toast.makeText(getContext(), "You have exceeded the maximum panel capacity", Toast.LENGTH_SHORT).show();
                    } else {
                        addProducts();
                    }
                }
            }
        }
    }

    /**
     * Edit mode fetches the model list so that lookups in mModels work for the stored model. The
     * success callback then calls initData. On error, a detached fragment returns before the
     * progress dialog is dismissed.
     */
    private void loadModels() {
        try {
            JSONObject params = new JSONObject();
            params.put("product", "DUPS");
            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            progressHUD = KProgressHUD.create(requireActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(requireActivity()))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://api.example/mobileapps/verano/index.php?productmodel", refreshToken, header, params,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.i("loadModels", response.toString());
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                handleModelLoadSuccess(response);
                                // initData runs only after the model list is stored, so
                                // checkForEditSolar inside it can find the model entry.
                                initData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) {
                                return;
                            }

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
     * Stores the raw productModels array and the product code. models and modelsId are only sized
     * to the model count here and keep null entries.
     */
    private void handleModelLoadSuccess(JSONObject response) {
        try {
            Log.e("response ", "response " + response.toString());
            mSelectedProductCode = response.getString("product_code");

            JSONArray productModels = response.getJSONArray("productModels");
            models = new String[productModels.length()];
            modelsId = new String[productModels.length()];
            mModels = productModels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if any battery row has an empty brand or the "_" placeholder brand. An empty
     * list counts as all added.
     */
    private boolean isBatteryAndPanelsAdded() {
        boolean allAdded = true;
        for (BatteryItem item : batteryItemArrayList) {
            if (!TextUtils.isEmpty(item.getBatteryBrand())) {
                if (item.getBatteryBrand().equals("_")) {
                    allAdded = false;
                    break;
                }
            } else {
                allAdded = false;
                break;
            }
        }
        return allAdded;
    }

    /**
     * True while the summed panel capacity is at or below the limit. With a limit of 0, any
     * positive total fails.
     */
    private boolean isExpectedCapacity() {
        int currentAvailableCapacity = getAvailableTotalCapacity();
        int maximumCapacity = getMaximumPanelCapacity();
        return !(currentAvailableCapacity > maximumCapacity);
    }

    /**
     * Compares the capacity text with the stored inverter's. A change sends the payload to the
     * reconfiguration screen. Otherwise the edit is posted like an add after one more capacity
     * check.
     */
    private void editBatteryCapacity() {
        if (!inverter.getBatteryCapacityString().equals(mBatteryCapacity.getText().toString())) {
            isCapacitySelected = true;
        }
        if (isCapacitySelected) {
            getRequestData();
        } else {
            if (!isExpectedCapacity()) {
                Toast.makeText(getContext(), "You have exceeded the maximum panel capacity", Toast.LENGTH_SHORT).show();
            } else {
                addProducts();
            }
        }
    }

    /**
     * Takes the serial from the field before building the payload that startReconfig hands over.
     */
    private void getRequestData() {
        mSelectedSerialNumber = mSerialNumber.getText().toString();
        try {
            generateAddRequestParam();
            startReconfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole payload to ConfigureInfoActivity as the capacity extra and closes this
     * screen. On this path nothing is posted and nothing is saved locally.
     */
    private void startReconfig() {
        Intent intent = new Intent(getActivity(), ConfigureInfoActivity.class);
        intent.putExtra("serial_number", mSelectedSerialNumber);
        intent.putExtra("title", getActivity().getString(R.string.configure));
        intent.putExtra("capacity", requestParam.toString());
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Builds requestParam from the form, the row lists, the location and the warranty image. Only
     * the keys shown are sent, and optional parts are added only when present.
     */
    private void generateAddRequestParam() throws JSONException {
        mSelectedSerialNumber = mSerialNumber.getText().toString();
        requestParam = new JSONObject();
        requestParam.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
        requestParam.put("product_code", mSelectedProductCode);
        requestParam.put("product_id", mSelectedProductModelId);
        requestParam.put("purchase_date", mPurchaseDate.getText().toString());
        requestParam.put("dealer_name", mDealerName.getText().toString());
        requestParam.put("dealer_contact", mDealerNumber.getText().toString());
        requestParam.put("ssid_name", mInverterName.getText().toString());
        requestParam.put("ssid_password", "1234");
        requestParam.put("serial_number", mSelectedSerialNumber);

        // Battery & Panel
        requestParam.put("battery_brand", mBatteryBrand.getText().toString());
        requestParam.put("battery_capacity", mBatteryCapacity.getText().toString());
        requestParam.put("battery_type", mBatteryType.getText().toString());

        // Every battery row is sent, blank ones included, and row ids are sent only in edit mode.
        // is_custom_brand is N exactly when the brand equals R.string.v_guard.
        JSONArray batteryArray = new JSONArray();
        for (int i = 0; i < batteryItemArrayList.size(); i++) {
            BatteryItem item = batteryItemArrayList.get(i);
            JSONObject jsonObject = new JSONObject();
            if (isEdit) {
                jsonObject.put("id", item.getId());
            }
            jsonObject.put("brand_name", item.getBatteryBrand());
            if (item.getBatteryBrand().equals(getString(R.string.v_guard))) {
                jsonObject.put("is_custom_brand", "N");
            } else {
                jsonObject.put("is_custom_brand", "Y");
            }
            jsonObject.put("serial_number", item.getBatterySerialNumber());
            jsonObject.put("ModelName", item.getBatteryModel());
            jsonObject.put("MaterialCode", item.getMaterialCode());
            batteryArray.put(jsonObject);
        }

        requestParam.put("battery_serial_no", batteryArray);

        // Panel rows with an empty or "_" brand are left out, and panel_list is omitted entirely
        // when none remain.
        JSONArray panelArray = new JSONArray();
        for (int i = 0; i < solarPanelItemArrayList.size(); i++) {
            SolarPanelItem item = solarPanelItemArrayList.get(i);
            if (!item.getPanelBrand().equals("") && !item.getPanelBrand().equals("_")) {
                JSONObject jsonObject = new JSONObject();
                if (isEdit) {
                    jsonObject.put("id", item.getId());
                }
                jsonObject.put("brand_name", item.getPanelBrand());
                if (item.getPanelBrand().equals(getString(R.string.v_guard))) {
                    jsonObject.put("is_custom_brand", "N");
                } else {
                    jsonObject.put("is_custom_brand", "Y");
                }
                jsonObject.put("serial_number", item.getPanelSerialNumber());
                jsonObject.put("ModelName", item.getPanelModel());
                jsonObject.put("MaterialCode", item.getMaterialCode());
                jsonObject.put("capacity", item.getPanelCapacity());
                panelArray.put(jsonObject);
            }
        }

        if (panelArray.length() > 0) {
            requestParam.put("panel_list", panelArray);
        }

        // Coordinates are sent only after a location fix has arrived through onConnected or
        // onLocationChanged.
        if (mCurrentLocation != null) {
            requestParam.put("longitude", mCurrentLocation.getLongitude());
            requestParam.put("latitude", mCurrentLocation.getLatitude());
        }

        // Edit requests also carry the stored product's device token and operation set to edit.
        if (isEdit) {
            requestParam.put("device_token", product.getDeviceToken());
            requestParam.put("operation", "edit");
        }

        if (warrantyString != null) {
            requestParam.put("image", warrantyString);
        }

        // The wattage text is sent as typed, unit letter included, for example 600W.
        if (!TextUtils.isEmpty(mSolarPanelConnected.getText())) {
            requestParam.put("solar_panels_watt", mSolarPanelConnected.getText().toString().trim());
        }
    }

    private void startScan() {
        // The scanner returns its text in the data extra, which onActivityResult reads under
        // SCAN_SERIAL_NUMBER_REQUEST.
        Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
        startActivityForResult(intent, SCAN_SERIAL_NUMBER_REQUEST);
    }

    /**
     * Before Android 6.0 no runtime prompt is needed. Otherwise the scan starts only once CAMERA
     * is granted, and a grant arriving later is handled in onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startScan();
        } else {
            int cameraPermission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]
                        {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            } else {
                startScan();
            }
        }
    }

    /**
     * Opens on today and makes today the latest selectable day, so no future purchase date can be
     * chosen. The result is written as month, day and four-digit year separated by slashes.
     */
    public void showDatePickerDialog(final EditText mEditText) {
        //  calendar value
        final Calendar myCalendar = Calendar.getInstance();

        // date picker dialog
        DatePickerDialog.OnDateSetListener datePickerDialog = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            String myFormat = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

            mEditText.setText(sdf.format(myCalendar.getTime()));
        };

        DatePickerDialog datePickerDialog1 = new DatePickerDialog(getActivity(), datePickerDialog, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog1.getDatePicker().setMaxDate(myCalendar.getTimeInMillis());
        datePickerDialog1.show();
    }

    /**
     * Does nothing until models holds entries. A choice stores the id and the trimmed upper-case
     * name, then runs checkForSolar before rebuilding the rows. Order matters here: checkForSolar
     * sets the scan flag and limits that the container calls write back through checkForEditSolar.
     */
    private void handleModelClick() {
        if (models != null && models.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(models, (dialog, which) -> {
                mModelLayout.setError(null);
                mSelectedProductModelId = modelsId[which];
                mSelectedProductModelName = models[which].trim().toUpperCase();

                mModel.setText(mSelectedProductModelName);
                checkForSolar();

                // Row counts come from the maps passed to newInstance, keyed by the chosen model
                // id.
                initBatterySerialContainer(batteryCountMap.get(mSelectedProductModelId), null);
                initSolarSerialContainer(solarCountMap.get(mSelectedProductModelId), null);

                initBatteryTypes(mSelectedProductModelId);
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Splits the battery_types of the matching model entry on commas. A value such as A,B gives
     * two dialog options, and with several matches the last one wins.
     */
    private void initBatteryTypes(String id) {
        try {
            if (mModel == null) {
                return;
            }
            for (int i = 0; i < mModels.length(); i++) {
                JSONObject jsonObject = mModels.getJSONObject(i);

                if (jsonObject.getString("product_id").equals(id)) {
                    String batteryTypes = jsonObject.optString("battery_types");
                    mBatteryTypes = batteryTypes.split(",");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the selected model's battery count, panel count, watt limit and feature flags into
     * fields. It shows the panel input for solar models. Bundle models get a preset capacity and a
     * locked brand, while other models have their brand, wattage, capacity and type cleared. It
     * then stores the scan flag and the descriptions for getUPSInfo. A missing key or non-numeric
     * count throws into the outer catch, which leaves the fields set up to that point.
     */
    private void checkForSolar() {
        try {
            if (mModels == null) {
                return;
            }
            for (int k = 0; k < mModels.length(); k++) {
                JSONObject jsonObject = mModels.getJSONObject(k);

                if (jsonObject.getString("product_id").equals(mSelectedProductModelId)) {
                    batteryCount = Integer.parseInt(jsonObject.getString("battery"));
                    solarPanelno = Integer.parseInt(jsonObject.getString("no_solar_panels"));
                    panelWattLimit = jsonObject.optInt("solar_panel_watt");
                    mSelectedModelHasBle = jsonObject.optString("is_ble");
                    mSelectedModelHasWiFi = jsonObject.optString("is_wifi");
                    mIsSolarModel = jsonObject.optString("is_solar");

                    if (mIsSolarModel.toUpperCase().equals("Y")) {
                        mSolarPanelsLayout.setVisibility(View.VISIBLE);
                    } else {
                        mSolarPanelsLayout.setVisibility(View.GONE);
                    }

                    // For a model with solar_panel_watt 600 this shows 600W. Only bundle models
                    // keep it, because the non-bundle branch below clears the text.
                    mSolarPanelConnected.setText(jsonObject.optInt("solar_panel_watt") + "W");

                    if (jsonObject.getString("solar_bundle_product").toUpperCase().equals("Y")) {
                        solarBundle = true;

                        try {
                            // A missing or non-numeric battery_capacity leaves the capacity field
                            // empty.
                            int capacity = Integer.parseInt(jsonObject.optString("battery_capacity"));
                            mBatteryCapacity.setText(capacity + " Ah");
                        } catch (Exception e) {
                            mBatteryCapacity.setText("");
                        }

                        toggleSolarPanelVisibility(solarPanelno > 0);
                        toggleBatteryVisibility(batteryCount > 0);

                        mBatteryBrand.setText("V-Guard");
                        mBatteryType.setText("");
                        mBatteryBrand.setEnabled(false);
                    } else {
                        solarBundle = false;
                        mBatteryBrand.setText("");
                        mSolarPanelConnected.setText("");
                        mBatteryCapacity.setText("");
                        mBatteryBrand.setEnabled(true);
                        mBatteryType.setText("");
                    }

                    // Only Y, in any case, makes scanning mandatory.
                    if (jsonObject.getString("is_scanning_mandatory").toUpperCase().equals("Y")) {
                        scan = true;
                    } else {
                        scan = false;
                    }

                    // commit writes synchronously, so the descriptions are already stored when a
                    // later scan lookup reads them.
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("scan", scan);
                    editor.putString("solarValue", jsonObject.getString("solar_panel_description"));
                    editor.putString("batteryDesc", jsonObject.getString("battery_description"));
                    editor.commit();

                    // Stored with " Ah" so a bundle battery scan can be compared with it as text.
                    if (!jsonObject.optString("battery_capacity").isEmpty()) {
                        currentBattery = jsonObject.optString("battery_capacity") + " Ah";
                    } else {
                        Log.i("Tag", "Battery Capacity Null");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the preferences with the current scan flag and the selected model's descriptions,
     * and resets panelWattLimit from that model. Both container builders call it, so it relies on
     * scan and mSelectedProductModelId already being set.
     */
    private void checkForEditSolar() {
        try {
            if (mModels == null) {
                return;
            }
            for (int k = 0; k < mModels.length(); k++) {
                JSONObject jsonObject = mModels.getJSONObject(k);
                if (jsonObject.getString("product_id").equals(mSelectedProductModelId)) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("scan", scan);
                    editor.putString("solarValue", jsonObject.getString("solar_panel_description"));
                    editor.putString("batteryDesc", jsonObject.getString("battery_description"));
                    panelWattLimit = jsonObject.optInt("solar_panel_watt");
                    editor.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the battery rows. With args, each stored object becomes a row and needs id and
     * serial_number; an object missing either is skipped. isLorriro is set when brand_name matches
     * the brand literal, ignoring case. Without args, size blank rows are made. A size of 0 hides
     * the list and leaves it empty.
     */
    private void initBatterySerialContainer(int size, JSONArray args) {
        batteryItemArrayList.clear();
        // checkForEditSolar runs first so the preferences and panelWattLimit match the selected
        // model before any row is built.
        checkForEditSolar();

        if (size == 0) {
            toggleBatteryVisibility(false);
            return;
        } else {
            toggleBatteryVisibility(true);
        }

        if (args != null) {
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject obj = args.getJSONObject(i);
                    String id = obj.getString("id");
                    String batterySerialNumber = obj.getString("serial_number");

                    String batteryModel = obj.optString("model_name");
                    String materialCode = obj.optString("material_code");
                    String brandName = obj.optString("brand_name");
                    boolean isLorriro = brandName.equalsIgnoreCase("V-Guard");
                    boolean isCustomBrand = false;
                    if (obj.optString("is_custom_brand").equalsIgnoreCase("Y")) {
                        isCustomBrand = true;
                    }
                    BatteryItem batteryItem = new BatteryItem(id, materialCode, brandName, batteryModel, batterySerialNumber, isLorriro, isCustomBrand);
                    batteryItemArrayList.add(batteryItem);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The field is replaced by a new list here instead of being filled in place. The
            // adapter then receives that new list.
            batteryItemArrayList = getTempBatteryList(size);
        }

        batteryListingAdapter.updateBatteryList(batteryItemArrayList);
    }

    private RelativeLayout warrantyContainer;

    /**
     * Rebuilds the panel rows from stored JSON, or from placeholders when args is null. Unlike the
     * battery version, a size of 0 changes no visibility. The scanned-serial map is cleared with
     * the rows. With args, a row missing serial_number, capacity or is_custom_brand makes
     * getString throw, and that row is skipped.
     */
    private void initSolarSerialContainer(int size, JSONArray args) {
        solarPanelItemArrayList.clear();
        checkForEditSolar();
        solarSerialMap.clear();

        if (args != null) {
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject obj = args.getJSONObject(i);
                    String id = obj.optString("id");
                    String materialCode = obj.optString("material_code");
                    String brandName = obj.optString("brand_name");
                    String batteryModel = obj.optString("model_name");
                    String panelSerial = obj.getString("serial_number");
                    String panelCapacity = obj.getString("capacity");
                    boolean isLorriro = brandName.equalsIgnoreCase("V-Guard");
                    boolean isCustomBrand = obj.getString("is_custom_brand").equalsIgnoreCase("Y");
                    SolarPanelItem solarPanelItem = new SolarPanelItem(id, materialCode, brandName,
                            batteryModel, panelSerial, panelCapacity, isLorriro, isCustomBrand);
                    solarPanelItemArrayList.add(solarPanelItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Only one placeholder is produced for any size above 0.
            solarPanelItemArrayList = getTempPanelList(size);
        }

        solarPanelListAdapter.updatePanelList(solarPanelItemArrayList);
    }

    /**
     * Checks the fields top to bottom and stops at the first failure, which gets an error and is
     * scrolled into view. The checks are: serial, model, an unused serial and a warranty when
     * adding, a purchase date that is neither empty nor the placeholder text, at least 10 digits
     * for a non-empty Indian dealer number, a name, a battery type and a capacity. For India,
     * 98765 fails the dealer check.
     */
    private boolean validateFields(String action) {
        if (mSerialNumber.getText().toString().isEmpty()) {
            mSerialNumberLayout.setError(getString(R.string.error_enter_serial_number));
            focusOnView(mSerialNumber);
            return false;
        } else if (mModel.getText().toString().isEmpty()) {
            mModelLayout.setError(getString(R.string.error_select_model));
            focusOnView(mModel);
            return false;
        } else if (!isEdit && checkSerialNumber(mSerialNumber.getText().toString())) {
            mSerialNumberLayout.setError(getString(R.string.error_serial_number_exist));
            focusOnView(mSerialNumber);
            return false;
        } else if (!isEdit && mWarranty.getText().toString().isEmpty()) {
            mWarrantyLayout.setError(getString(R.string.error_attach_warranty));
            focusOnView(mWarranty);
            return false;
        } else if (mPurchaseDate.getText().toString().isEmpty()
                || mPurchaseDate.getText().toString().equals(getString(R.string.purchase_date))) {
            mPurchaseDateLayout.setError(getString(R.string.error_select_purchase_date));
            focusOnView(mPurchaseDate);
            return false;
        } else if (isCountryIndia() && !mDealerNumber.getText().toString().isEmpty()
                && mDealerNumber.getText().toString().length() < 10) {
            mDealerNumberLayout.setError(getString(R.string.error_phone_length));
            focusOnView(mDealerNumber);
            return false;
        } else if (mInverterName.getText().toString().isEmpty()) {
            mInverterNameLayout.setError(getString(R.string.error_enter_inverter_name));
            focusOnView(mInverterName);
            return false;
        } else if (mBatteryType.getText().toString().isEmpty()) {
            mBatteryTypeLayout.setError(getString(R.string.error_enter_battery_type));
            focusOnView(mBatteryType);
            return false;
        } else if (mBatteryCapacity.getText().toString().isEmpty()) {
            mBatteryCapacityLayout.setError(getString(R.string.error_enter_battery_capacity));
            focusOnView(mBatteryCapacity);
            return false;
        } else if (action.equalsIgnoreCase("ACTION_ADD")) {
            if (mProductList == null) {
                mProductList = mProductActions.getAllProduct();
            }
            String inverterName = mInverterName.getText().toString();
            for (Product product : mProductList) {
                if (product.getProductName().equalsIgnoreCase(inverterName)) {
                    mInverterNameLayout.setError(getString(R.string.error_product_duplicate));
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    private void focusOnView(final View view) {
        if (mScrollView != null) {
            // The scroll is posted so it runs after pending layout, when getBottom reflects the
            // view's final position.
            mScrollView.post(() -> mScrollView.scrollTo(0, view.getBottom()));
        }
    }

    private boolean checkSerialNumber(String serialNumber) {
        // A serial is taken when the local store already holds a product with it.
        return mProductActions.getProductBySerialNumber(serialNumber) != null;
    }

    /**
     * Builds the payload, posts it with the stored access and refresh tokens, and on success saves
     * the result locally through addProductToLocal. Errors are passed to Util.handleResponse after
     * the progress dialog closes.
     */
    private void addProducts() {
        try {
            generateAddRequestParam();
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?submitProductProfile/v1", refreshToken, headers, requestParam, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("jsonObject", response.toString());
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    addProductToLocal(response);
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
     * Writes the server's reply into local storage. A new Product and Inverter are created when
     * adding, and the stored ones are updated when editing. Rows are saved with snake_case keys
     * that initBatterySerialContainer and initSolarSerialContainer read back. If device_token is
     * missing, getString throws into the catch, and nothing is saved and the screen stays open.
     */
    private void addProductToLocal(JSONObject response) {
        try {
            Product newProduct;
            if (!isEdit) {
                newProduct = new Product();
            } else {
                newProduct = mProductActions.getProductBySerialNumber(mSelectedSerialNumber);
            }

            newProduct.setProductName(mInverterName.getText().toString());
            newProduct.setProductCode(mSelectedProductCode);
            newProduct.setSerialNumber(mSelectedSerialNumber);
            newProduct.setDeviceToken(response.getString("device_token"));
            newProduct.setPurchaseDate(mPurchaseDate.getText().toString());
            newProduct.setDealerName(mDealerName.getText().toString());
            newProduct.setDealerNumber(mDealerNumber.getText().toString());
            newProduct.setModelId(mSelectedProductModelId);
            newProduct.setModelName(mSelectedProductModelName);

            mProductActions.updateProduct(newProduct);

            Inverter inverter;
            if (!isEdit) {
                inverter = new Inverter();
                inverter.setProductUrl(response.optString("product_image"));
                inverter.setManualUrl(response.optString("product_manual"));
                inverter.setModelCode(response.optString("device_code"));
                inverter.setHasWiFi(mSelectedModelHasWiFi);
                inverter.setHasBle(mSelectedModelHasBle);
                inverter.setSolar(mIsSolarModel);
                try {
                    // With mModels null this returns after the product is stored but before the
                    // inverter is stored or the screen closes.
                    if (mModels == null) {
                        return;
                    }
                    for (int i = 0; i < mModels.length(); i++) {
                        JSONObject jsonObject = mModels.getJSONObject(i);

                        if (jsonObject.getString("product_id").equals(newProduct.getModelId())) {
                            String batteryTypes = jsonObject.optString("battery_types");
                            inverter.setBatteryTypes(batteryTypes);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                inverter = mInverterActions.getInverter(mSelectedSerialNumber);
                inverter.setBatteryBrand(mBatteryBrand.getText().toString().trim());
            }

            inverter.setName(newProduct.getProductName());
            inverter.setSerialNumber(newProduct.getSerialNumber());
            inverter.setBatteryBrand(mBatteryBrand.getText().toString().trim());
            inverter.setBatteryCapacity(mBatteryCapacity.getText().toString().trim());

            // Every battery row is stored, blank ones included, with is_custom_brand derived from
            // the row's flag instead of the brand text as in the request.
            JSONArray batteryArray = new JSONArray();
            for (int i = 0; i < batteryItemArrayList.size(); i++) {
                BatteryItem item = batteryItemArrayList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", item.getId());
                jsonObject.put("serial_number", item.getBatterySerialNumber());
                jsonObject.put("model_name", item.getBatteryModel());
                jsonObject.put("material_code", item.getMaterialCode());
                jsonObject.put("brand_name", item.getBatteryBrand());
                jsonObject.put("is_custom_brand", item.isCustomBrand() ? "Y" : "N");
                batteryArray.put(jsonObject);
            }
            inverter.setBatterySerialNumber(batteryArray.toString());

            JSONArray panelArray = new JSONArray();
            if (solarPanelItemArrayList != null) {
                for (int i = 0; i < solarPanelItemArrayList.size(); i++) {
                    SolarPanelItem item = solarPanelItemArrayList.get(i);
                    // Panel rows with an empty or "_" brand are left out, as in the request.
                    if (!item.getPanelBrand().equals("") && !item.getPanelBrand().equals("_")) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", item.getId());
                        jsonObject.put("brand_name", item.getPanelBrand());
                        jsonObject.put("is_custom_brand", item.isCustomBrand() ? "Y" : "N");
                        jsonObject.put("serial_number", item.getPanelSerialNumber());
                        jsonObject.put("model_name", item.getPanelModel());
                        jsonObject.put("material_code", item.getMaterialCode());
                        jsonObject.put("capacity", item.getPanelCapacity());
                        panelArray.put(jsonObject);
                    }
                }
                inverter.setSolarSerialNumber(panelArray.toString());
            }

            inverter.setBatteryType(mBatteryType.getText().toString().trim());

            if (mCurrentLocation != null) {
                inverter.setLatitude(mCurrentLocation.getLatitude());
                inverter.setLongitude(mCurrentLocation.getLongitude());
            }

            if (!TextUtils.isEmpty(mSolarPanelConnected.getText())) {
                inverter.setSolarPanelWatt(mSolarPanelConnected.getText().toString());
            }

            mInverterActions.updateInverter(inverter);

            // A new inverter continues to the configuration screen. In both modes this screen then
            // closes.
            if (!isEdit) {
                Intent intent = new Intent(getActivity(), ConfigureInfoActivity.class);
                intent.putExtra("serial_number", mSelectedSerialNumber);
                intent.putExtra("title", getActivity().getString(R.string.configure));
                getActivity().startActivity(intent);
            }
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, which can mean the request was interrupted, counts as denied and
        // shows the explanation dialog.
        if (requestCode == CAMERA_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                startScan();
            } else {
                // Permission Denied
                showCameraPermissionRequest();
            }
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            // Only the first result is checked. checkLocationPermission lists coarse location
            // first, so a coarse grant alone is enough to connect.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Handles the picked warranty image, the location settings result, barcode results, and the
     * four battery and panel screens. Any other request code marks the host activity RESULT_OK and
     * finishes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The field shows only the picked image's path. The image itself is compressed to
                // JPEG at quality 50 and Base64-encoded without line breaks into warrantyString
                // for the payload.
                mWarranty.setText(uri.getPath());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                Objects.requireNonNull(bitmap).compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                warrantyString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                Toast.makeText(getActivity(), "Unable to pick image", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates();
            }
        } else if (requestCode == SCAN_SERIAL_NUMBER_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String qrCode = data.getStringExtra("data");
                // The same scan result is sent to getUPSInfo with whichever kind scanOption was
                // last set to.
                switch (scanOption) {
                    case SCAN_PRODUCT_SERIAL:
                        //Serial no scan
                        getUPSInfo(qrCode, SCAN_PRODUCT_SERIAL);
                        break;
                    case SCAN_INVERTER_BATTERY_SERIAL:
                        //Battery serial scan
                        getUPSInfo(qrCode, SCAN_INVERTER_BATTERY_SERIAL);
                        break;
                    case SCAN_SOLAR_SERIAL:
                        //Solar panel serial scan
                        getUPSInfo(qrCode, SCAN_SOLAR_SERIAL);
                        break;
                }
            }
        } else if (requestCode == ACTION_EDIT_BATTERY) {
            if (resultCode == Activity.RESULT_OK) {
                BatteryItem batteryItemData = (BatteryItem) data.getSerializableExtra("battery_item");
                // A missing position defaults to -1, which isBatteryValid treats as
                // compare-against-all.
                int position = data.getIntExtra("position", -1);

                if (isBatteryValid(position, batteryItemData)) {
                    batteryItemArrayList.set(position, batteryItemData);
                    batteryListingAdapter.updateBatteryItemAt(position, batteryItemData);

                    // The edited row is already written to the list and adapter before the cascade
                    // below adjusts the other rows.
                    if (batteryItemArrayList.size() > 0) {
                        int listLength = batteryItemArrayList.size();
                        // For an isLorriro edit, rows not equal to the edited item are adjusted. If
                        // its brand is R.string.v_guard, rows with a "_" serial or with another
                        // brand are reset to "_" brand and serial, and rows already of that brand
                        // stay as they are. With any other brand, a row sharing the edited id is
                        // replaced by a blank item and the rest are left alone.
                        if (batteryItemData.isLorriro()) {
                            int i = 0;
                            do {
                                if (!batteryItemArrayList.get(i).equals(batteryItemData)) {
                                    BatteryItem batteryItem = new BatteryItem();
                                    batteryItem.setLorriro(true);
                                    if (batteryItemData.getBatteryBrand().equals(getString(R.string.v_guard))) {
                                        if (batteryItemArrayList.get(i).getBatterySerialNumber().equals("_")) {
                                            if (batteryItemArrayList.get(i).getId().equals(batteryItemData.getId())) {
                                                batteryItem.setBatteryBrand("_");
                                                batteryItem.setBatterySerialNumber("_");
                                                batteryItemArrayList.set(i, batteryItem);
                                                batteryListingAdapter.updateBatteryItemAt(i, batteryItem);
                                            } else {
                                                batteryItemArrayList.get(i).setLorriro(true);
                                                batteryItemArrayList.get(i).setBatteryBrand("_");
                                                batteryItemArrayList.get(i).setBatterySerialNumber("_");
                                                batteryItemArrayList.set(i, batteryItemArrayList.get(i));
                                                batteryListingAdapter.updateBatteryItemAt(i, batteryItemArrayList.get(i));
                                            }
                                        } else {
                                            if (!batteryItemArrayList.get(i).getBatteryBrand()
                                                    .equals(getString(R.string.v_guard))) {
                                                if (batteryItemArrayList.get(i).getId().equals(batteryItemData.getId())) {
                                                    batteryItem.setBatteryBrand("_");
                                                    batteryItem.setBatterySerialNumber("_");
                                                    batteryItemArrayList.set(i, batteryItem);
                                                    batteryListingAdapter.updateBatteryItemAt(i, batteryItem);
                                                } else {
                                                    batteryItemArrayList.get(i).setBatteryBrand("_");
                                                    batteryItemArrayList.get(i).setBatterySerialNumber("_");
                                                    batteryItemArrayList.get(i).setLorriro(true);
                                                    batteryItemArrayList.set(i, batteryItemArrayList.get(i));
                                                    batteryListingAdapter.updateBatteryItemAt(i, batteryItemArrayList.get(i));
                                                }
                                            } else {
                                                batteryItem.setBatteryBrand(getString(R.string.v_guard));
                                            }
                                        }
                                    } else {
                                        if (batteryItemArrayList.get(i).getId().equals(batteryItemData.getId())) {
                                            batteryItemArrayList.set(i, batteryItem);
                                            batteryListingAdapter.updateBatteryItemAt(i, batteryItem);
                                        } else {
                                            batteryItemArrayList.set(i, batteryItemArrayList.get(i));
                                            batteryListingAdapter.updateBatteryItemAt(i, batteryItemArrayList.get(i));
                                        }
                                    }
                                }
                                i++;
                            } while (i < listLength);
                        } else {
                            // For another brand, every other row takes the edited brand and model
                            // and is marked not isLorriro, and a row with the same id is replaced
                            // by the edited item.
                            for (int i = 0; i < listLength; i++) {
                                if (batteryItemArrayList.get(i).getId().equals(batteryItemData.getId())) {
                                    batteryItemArrayList.set(i, batteryItemData);
                                    batteryListingAdapter.updateBatteryItemAt(i, batteryItemData);
                                } else {
                                    batteryItemArrayList.get(i).setLorriro(false);
                                    batteryItemArrayList.get(i).setBatteryBrand(batteryItemData.getBatteryBrand());
                                    batteryItemArrayList.get(i).setBatteryModel(batteryItemData.getBatteryModel());
                                    batteryItemArrayList.set(i, batteryItemArrayList.get(i));
                                    batteryListingAdapter.updateBatteryItemAt(i, batteryItemArrayList.get(i));
                                }
                                Toast.makeText(requireActivity(), batteryItemData.getId(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    // An isLorriro battery whose serial already appears in another row is
                    // rejected, and the list is left unchanged.
                    Toast.makeText(getContext(), "Duplicate battery entry", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == ACTION_ADD_BATTERY) {
            if (resultCode == Activity.RESULT_OK) {
                BatteryItem batteryItemData = (BatteryItem) data.getSerializableExtra("battery_item");
                // Position -1 compares the new battery's serial against every existing row.
                if (isBatteryValid(-1, batteryItemData)) {
                    batteryItemArrayList.add(batteryItemData);
                    batteryListingAdapter.addNewBatteryItemAt(batteryItemData);
                } else {
                    Toast.makeText(getContext(), "Duplicate battery entry", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == ACTION_EDIT_PANEL) {
            if (resultCode == Activity.RESULT_OK) {
                SolarPanelItem paneltItemData = (SolarPanelItem) data.getSerializableExtra("panel_item");
                int position = data.getIntExtra("position", -1);

                // Positions that are invalid or out of range are not checked here, so the returned
                // position must match a current row.
                if (isPanelValid(position, paneltItemData)) {
                    solarPanelItemArrayList.set(position, paneltItemData);
                    solarPanelListAdapter.updatePanelItemAt(position, paneltItemData);

                    // The cascade runs only when more than one panel row exists.
                    if (solarPanelItemArrayList.size() > 1) {
                        int listLength = solarPanelItemArrayList.size();
                        // For an isLorriro edit with brand R.string.v_guard, other rows sharing
                        // the edited id become "_" placeholders. Rows with a "_" serial and
                        // another id are written back unchanged. Other-brand rows with another id
                        // are reset to "_" brand, serial and capacity. With any other brand, a row
                        // sharing the id becomes a blank placeholder with "_" capacity. For a
                        // non-isLorriro edit, every other row copies the edited brand, model and
                        // capacity.
                        if (paneltItemData.isLorriro()) {
                            int i = 0;
                            do {
                                if (!solarPanelItemArrayList.get(i).equals(paneltItemData)) {
                                    SolarPanelItem solarPanelItem = new SolarPanelItem();
                                    solarPanelItem.setLorriro(true);
                                    solarPanelItem.setPanelCapacity("_");
                                    if (paneltItemData.getPanelBrand().equals(getString(R.string.v_guard))) {
                                        if (solarPanelItemArrayList.get(i).getPanelSerialNumber().equals("_")) {
                                            if (solarPanelItemArrayList.get(i).getId().equals(paneltItemData.getId())) {
                                                solarPanelItem.setPanelBrand("_");
                                                solarPanelItem.setPanelSerialNumber("_");
                                                solarPanelItem.setPanelCapacity("_");
                                                solarPanelItemArrayList.set(i, solarPanelItem);
                                                solarPanelListAdapter.updatePanelItemAt(i, solarPanelItem);
                                            } else {
                                                solarPanelItem.setPanelBrand("_");
                                                solarPanelItem.setPanelSerialNumber("_");
                                                solarPanelItem.setPanelCapacity("_");
                                                solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                                solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                            }
                                        } else {
                                            if (!solarPanelItemArrayList.get(i).getPanelBrand().equals(getString(R.string.v_guard))) {
                                                if (solarPanelItemArrayList.get(i).getId().equals(paneltItemData.getId())) {
                                                    solarPanelItem.setPanelBrand("_");
                                                    solarPanelItem.setPanelSerialNumber("_");
                                                    solarPanelItem.setPanelCapacity("_");
                                                    solarPanelItemArrayList.set(i, solarPanelItem);
                                                    solarPanelListAdapter.updatePanelItemAt(i, solarPanelItem);
                                                } else {
                                                    solarPanelItemArrayList.get(i).setLorriro(true);
                                                    solarPanelItemArrayList.get(i).setPanelBrand("_");
                                                    solarPanelItemArrayList.get(i).setPanelSerialNumber("_");
                                                    solarPanelItemArrayList.get(i).setPanelCapacity("_");
                                                    solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                                    solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                                }
                                            } else {
                                                solarPanelItem.setPanelBrand(getString(R.string.v_guard));
                                            }
                                        }
                                    } else {
                                        if (solarPanelItemArrayList.get(i).getId().equals(paneltItemData.getId())) {
                                            solarPanelItemArrayList.set(i, solarPanelItem);
                                            solarPanelListAdapter.updatePanelItemAt(i, solarPanelItem);
                                        } else {
                                            solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                            solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                        }
                                    }
                                }
                                i++;
                            } while (i < listLength);
                        } else {
                            for (int i = 0; i < listLength; i++) {
                                if (solarPanelItemArrayList.get(i).getId().equals(paneltItemData.getId())) {
                                    solarPanelItemArrayList.set(i, paneltItemData);
                                    solarPanelListAdapter.updatePanelItemAt(i, paneltItemData);
                                } else {
                                    solarPanelItemArrayList.get(i).setLorriro(false);
                                    solarPanelItemArrayList.get(i).setPanelBrand(paneltItemData.getPanelBrand());
                                    solarPanelItemArrayList.get(i).setPanelModel(paneltItemData.getPanelModel());
                                    solarPanelItemArrayList.get(i).setPanelCapacity(paneltItemData.getPanelCapacity());
                                    solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                    solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                }
                            }
                        }
                    }
                } else {
                    // When the capacity is over the limit, isPanelValid has already shown its
                    // toast, so this one appears only for duplicate or mismatched entries.
                    if (isExpectedCapacity()) {
                        Toast.makeText(getContext(), "Duplicate or Invalid panel entry", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == ACTION_ADD_PANEL) {
            if (resultCode == Activity.RESULT_OK) {
                SolarPanelItem solarPanelItemData = (SolarPanelItem) data.getSerializableExtra("panel_item");
                // Checked with position -1. isPanelValid multiplies by the row count before the
                // new row is added, so the first panel always passes the capacity part.
                if (isPanelValid(-1, solarPanelItemData)) {
                    solarPanelItemArrayList.add(solarPanelItemData);
                    solarPanelListAdapter.addNewPanelItemAt(solarPanelItemData);

                    if (solarPanelItemArrayList.size() > 1) {
                        int listLength = solarPanelItemArrayList.size();
                        // Unlike the edit case, a "_"-serial row with a different id is only
                        // marked isLorriro, and an other-brand row with a different id keeps its
                        // fields.
                        if (solarPanelItemData.isLorriro()) {
                            int i = 0;
                            do {
                                if (!solarPanelItemArrayList.get(i).equals(solarPanelItemData)) {
                                    SolarPanelItem solarPanelItem = new SolarPanelItem();
                                    solarPanelItem.setLorriro(true);
                                    if (solarPanelItemData.getPanelBrand().equals(getString(R.string.v_guard))) {
                                        if (solarPanelItemArrayList.get(i).getPanelSerialNumber().equals("_")) {
                                            if (solarPanelItemArrayList.get(i).getId().equals(solarPanelItemData.getId())) {
                                                solarPanelItem.setPanelBrand("_");
                                                solarPanelItem.setPanelSerialNumber("_");
                                                solarPanelItem.setPanelCapacity("_");
                                                solarPanelItemArrayList.set(i, solarPanelItem);
                                                solarPanelListAdapter.updatePanelItemAt(i, solarPanelItem);
                                            } else {
                                                solarPanelItemArrayList.get(i).setLorriro(true);
                                                solarPanelItem.setPanelBrand("_");
                                                solarPanelItem.setPanelSerialNumber("_");
                                                solarPanelItem.setPanelCapacity("_");
                                                solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                                solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                            }
                                        } else {
                                            if (!solarPanelItemArrayList.get(i).getPanelBrand().equals(getString(R.string.v_guard))) {
                                                if (solarPanelItemArrayList.get(i).getId().equals(solarPanelItemData.getId())) {
                                                    solarPanelItem.setPanelBrand("_");
                                                    solarPanelItem.setPanelSerialNumber("_");
                                                    solarPanelItem.setPanelCapacity("_");
                                                    solarPanelItemArrayList.set(i, solarPanelItem);
                                                    solarPanelListAdapter.updatePanelItemAt(i, solarPanelItem);
                                                } else {
                                                    solarPanelItem.setPanelBrand("_");
                                                    solarPanelItem.setPanelSerialNumber("_");
                                                    solarPanelItem.setPanelCapacity("_");
                                                    solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                                    solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                                }
                                            } else {
                                                solarPanelItem.setPanelBrand(getString(R.string.v_guard));
                                            }
                                        }
                                    } else {
                                        if (solarPanelItemArrayList.get(i).getId().equals(solarPanelItemData.getId())) {
                                            solarPanelItemArrayList.set(i, solarPanelItem);
                                            solarPanelListAdapter.updatePanelItemAt(i, solarPanelItem);
                                        } else {
                                            solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                            solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                        }
                                    }
                                }
                                i++;
                            } while (i < listLength);
                        } else {
                            for (int i = 0; i < listLength; i++) {
                                if (solarPanelItemArrayList.get(i).getId().equals(solarPanelItemData.getId())) {
                                    solarPanelItemArrayList.set(i, solarPanelItemData);
                                    solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemData);
                                } else {
                                    solarPanelItemArrayList.get(i).setLorriro(false);
                                    solarPanelItemArrayList.get(i).setPanelBrand(solarPanelItemData.getPanelBrand());
                                    solarPanelItemArrayList.get(i).setPanelModel(solarPanelItemData.getPanelModel());
                                    solarPanelItemArrayList.get(i).setPanelCapacity(solarPanelItemData.getPanelCapacity());
                                    solarPanelItemArrayList.set(i, solarPanelItemArrayList.get(i));
                                    solarPanelListAdapter.updatePanelItemAt(i, solarPanelItemArrayList.get(i));
                                }
                            }
                        }
                    }
                } else {
                    // Chooses the message by whether the current total is already over the limit.
                    if (!isExpectedCapacity()) {
                        Toast.makeText(getContext(), "You have exceeded the maximum panel capacity", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Duplicate or Invalid entry", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            // Request codes not matched above close the host activity with RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Rejects a panel when both it and an existing row have brand R.string.v_guard and the two
     * share a serial number or differ in capacity. Otherwise it rejects the panel when its
     * capacity times the current row count exceeds the limit. With three rows, a 250 capacity and
     * a 1000 W limit, 750 passes. A "_" capacity counts as 0.
     */
    private boolean isPanelValid(int position, SolarPanelItem item) {
        int maximumPanelCapacity = getMaximumPanelCapacity();
        int availableCapacity = 0;
        boolean flag = false;

        // "_" marks an empty capacity
        if (!item.getPanelCapacity().equals("_")) {
            availableCapacity = Integer.parseInt(item.getPanelCapacity()) * solarPanelItemArrayList.size();
        }

        for (int i = 0; i < solarPanelItemArrayList.size(); i++) {
            if (solarPanelItemArrayList.get(i).getPanelBrand().equals(getString(R.string.v_guard))
                    && item.getPanelBrand().equals(getString(R.string.v_guard))) {
                if (solarPanelItemArrayList.get(i).getPanelSerialNumber().equals(item.getPanelSerialNumber())) {
                    flag = true;
                    break;
                }
            }
        }

        if (!flag) {
            for (int i = 0; i < solarPanelItemArrayList.size(); i++) {
                if (solarPanelItemArrayList.get(i).getPanelBrand().equals(getString(R.string.v_guard))
                        && item.getPanelBrand().equals(getString(R.string.v_guard))) {
                    if (!solarPanelItemArrayList.get(i).getPanelCapacity().equals(item.getPanelCapacity())) {
                        flag = true;
                        break;
                    }
                }
            }
        }

        if (flag) {
            return false;
        }
        if (availableCapacity > maximumPanelCapacity) {
            Toast.makeText(getContext(), "You have exceeded the maximum panel capacity", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Sums every row's capacity except the one at position. Rows of 300, 250 and 200 with position
     * 1 give 500. A row with a non-numeric capacity makes parseInt throw.
     */
    private int getAvailableTotalCapacityForEdit(int position) {
        int totalCapacityLength = 0;
        for (int j = 0; j < solarPanelItemArrayList.size(); j++) {
            if (position != (j)) {
                totalCapacityLength += Integer.parseInt(solarPanelItemArrayList.get(j).getPanelCapacity().trim());
            }
        }
        return totalCapacityLength;
    }

    /**
     * Only isLorriro batteries are checked, and only for a repeated serial number; all others pass.
     * A position of -1 compares against all rows; any other value skips that row.
     */
    private boolean isBatteryValid(int position, BatteryItem item) {
        boolean flag = true;
        if (item.isLorriro()) {
            if (position == -1) {
                for (BatteryItem data : batteryItemArrayList) {
                    if (data.getBatterySerialNumber() != null) {
                        if (data.getBatterySerialNumber().equals(item.getBatterySerialNumber())) {
                            flag = false;
                            break;
                        }
                    }
                }
            } else {
                // Check only if the current battery index is different from the previous index
                for (int i = 0; i < batteryItemArrayList.size(); i++) {
                    if (i != position) {
                        BatteryItem batteryItem = batteryItemArrayList.get(i);
                        if (batteryItem.getBatterySerialNumber() != null) {
                            if (batteryItem.getBatterySerialNumber().equals(item.getBatterySerialNumber())) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Allow runs checkCameraPermission again, which prompts once more or starts the scan.
     */
    private void showCameraPermissionRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setPositiveButton(R.string.allow, (dialog, which) -> checkCameraPermission())
                .setNegativeButton(R.string.deny, (dialog, which) -> dialog.dismiss())
                .setMessage(R.string.permission_request)
                .create()
                .show();
    }

    /**
     * Posts the scanned code to the product info service and handles the reply by type. A product
     * scan needs product_id in the reply. Battery and panel scans are handled only when the reply
     * lacks product_id. Each accepted battery or panel scan is recorded in a serial list and in a
     * tag-to-code map used for duplicate checks.
     */
    private void getUPSInfo(final String qrCode, final int type) {
        try {
            String userId = mUserPreferenceActions.getKeyValue("user_id");
            JSONObject params = new JSONObject();
            params.put("user_id", userId);
            params.put("QRcode", qrCode);
            Log.i("userID", mUserPreferenceActions.getKeyValue("user_id"));
            Log.i("qrCode", qrCode);

            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://api.example/mobileapps/verano/index.php?getProductInfo", refreshToken, header, params,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                switch (type) {
                                    case SCAN_PRODUCT_SERIAL:
                                        mModelLayout.setError(null);
                                        // For a product scan, the reply's product_id becomes the
                                        // selected model, and the serial and model fields are
                                        // locked afterwards.
                                        if (response.has("product_id")) {
                                            mSerialNumber.setText(qrCode);
                                            mSelectedProductModelName = response.optString("ModelName").trim().toUpperCase();
                                            mSelectedProductModelId = response.optString("product_id");

                                            if (solarBundle) {
                                                mBatteryBrand.setText(response.optString("brand"));
                                                mBatteryCapacity.setText(response.optString("capacity"));
                                                toggleBatteryVisibility(true);
                                                mBatteryType.setText(response.getString("type"));
                                                mBatteryBrand.setEnabled(false);
                                            }

                                            // checkForSolar runs before the containers for the
                                            // same reason as in handleModelClick: the scan flag
                                            // and limits must be set before checkForEditSolar
                                            // writes them back.
                                            checkForSolar();
                                            initBatterySerialContainer(batteryCountMap.get(mSelectedProductModelId), null);
                                            initSolarSerialContainer(solarCountMap.get(mSelectedProductModelId), null);

                                            initBatteryTypes(mSelectedProductModelId);

                                            mModel.setText(mSelectedProductModelName);
                                            mSerialNumber.setEnabled(false);
                                            mModel.setEnabled(false);
                                        } else {
                                            Toast.makeText(getActivity(), R.string.error_invalid_qr_code, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case SCAN_INVERTER_BATTERY_SERIAL:
                                        if (!response.has("product_id")) {
                                            String batteryValue = sharedpreferences.getString("batteryDesc", "");
                                            // A code already accepted for another battery field is
                                            // refused before anything else is checked.
                                            if (batterySerialMap.containsValue(qrCode)) {
                                                Toast.makeText(getContext(), "Duplicate QR Code", Toast.LENGTH_SHORT).show();
                                            } else {
                                                mSelectedBatterySerial.setText(qrCode);
                                                // A battery description of N accepts any model. Any
                                                // other description must equal the scanned
                                                // ModelName, ignoring case.
                                                if (batteryValue.equalsIgnoreCase("N")) {
                                                    batteryCapacityMap.put(mSelectedBatterySerial.getTag().toString(), response.optString("capacity"));
                                                    // A bundle battery must also report exactly the
                                                    // capacity text in currentBattery, and its ModelName
                                                    // must contain 165. Otherwise the field is cleared
                                                    // and reopened.
                                                    if (solarBundle) {
                                                        if (response.optString("capacity").equals(currentBattery)) {
                                                            if (response.optString("ModelName").contains("165")) {
                                                                if (!response.optString("ModelName").isEmpty()
                                                                        && !response.optString("MaterialCode").isEmpty()) {
                                                                    SerialNumbersModel serialNumbersModel = new SerialNumbersModel(qrCode,
                                                                            response.optString("ModelName"),
                                                                            response.optString("MaterialCode"));
                                                                    batterySerialList.add(serialNumbersModel);
                                                                    batterySerialMap.put(mSelectedBatterySerial.getTag().toString(), qrCode);
                                                                    mBatteryCapacity.setText(response.optString("capacity"));
                                                                    mBatteryType.setText(response.getString("type"));
                                                                    mSelectedBatterySerial.setEnabled(false);
                                                                    mBatteryBrand.setEnabled(false);
                                                                } else {
                                                                    Toast.makeText(getContext(), "Something went Wrong", Toast.LENGTH_SHORT).show();
                                                                }
                                                            } else {
                                                                mSelectedBatterySerial.setEnabled(true);
                                                                mSelectedBatterySerial.setText("");
                                                                Toast.makeText(getContext(), "Wrong Battery Selection", Toast.LENGTH_SHORT).show();
                                                            }
                                                        } else {
                                                            mSelectedBatterySerial.setEnabled(true);
                                                            mSelectedBatterySerial.setText("");
                                                            Toast.makeText(getContext(), "Wrong Battery Selection", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        if (!response.optString("ModelName").isEmpty()
                                                                && !response.optString("MaterialCode").isEmpty()) {
                                                            SerialNumbersModel serialNumbersModel = new SerialNumbersModel(qrCode,
                                                                    response.optString("ModelName"),
                                                                    response.optString("MaterialCode"));
                                                            batterySerialList.add(serialNumbersModel);
                                                            batterySerialMap.put(mSelectedBatterySerial.getTag().toString(), qrCode);
                                                            mBatteryCapacity.setText(response.optString("capacity"));
                                                            mBatteryType.setText(response.getString("type"));
                                                            mSelectedBatterySerial.setEnabled(false);
                                                            mBatteryBrand.setEnabled(false);
                                                        } else {
                                                            Toast.makeText(getContext(), "Something went Wrong", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                } else {
                                                    if (response.optString("ModelName").equalsIgnoreCase(batteryValue)) {
                                                        batteryCapacityMap.put(mSelectedBatterySerial.getTag().toString(), response.optString("capacity"));
                                                        if (solarBundle) {
                                                            if (response.optString("capacity").equals(currentBattery)) {
                                                                if (response.optString("ModelName").contains("165")) {
                                                                    if (!response.optString("ModelName").isEmpty()
                                                                            && !response.optString("MaterialCode").isEmpty()) {
                                                                        SerialNumbersModel serialNumbersModel = new SerialNumbersModel(qrCode,
                                                                                response.optString("ModelName"),
                                                                                response.optString("MaterialCode"));
                                                                        batterySerialList.add(serialNumbersModel);
                                                                        batterySerialMap.put(mSelectedBatterySerial.getTag().toString(), qrCode);
                                                                        mBatteryCapacity.setText(response.optString("capacity"));
                                                                        mBatteryType.setText(response.getString("type"));
                                                                        mSelectedBatterySerial.setEnabled(false);
                                                                        mBatteryBrand.setEnabled(false);
                                                                    } else {
                                                                        Toast.makeText(getContext(), "Something went Wrong", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } else {
                                                                    mSelectedBatterySerial.setEnabled(true);
                                                                    mSelectedBatterySerial.setText("");
                                                                    Toast.makeText(getContext(), "Wrong Battery Selection", Toast.LENGTH_SHORT).show();
                                                                }
                                                            } else {
                                                                mSelectedBatterySerial.setEnabled(true);
                                                                mSelectedBatterySerial.setText("");
                                                                Toast.makeText(getContext(), "Wrong Battery Selection", Toast.LENGTH_SHORT).show();
                                                            }
                                                        } else {
                                                            if (!response.optString("ModelName").isEmpty()
                                                                    && !response.optString("MaterialCode").isEmpty()) {
                                                                SerialNumbersModel serialNumbersModel = new SerialNumbersModel(qrCode,
                                                                        response.optString("ModelName"),
                                                                        response.optString("MaterialCode"));
                                                                batterySerialList.add(serialNumbersModel);
                                                                batterySerialMap.put(mSelectedBatterySerial.getTag().toString(), qrCode);
                                                                mBatteryCapacity.setText(response.optString("capacity"));
                                                                mBatteryType.setText(response.getString("type"));
                                                                mSelectedBatterySerial.setEnabled(false);
                                                                mBatteryBrand.setEnabled(false);
                                                            } else {
                                                                Toast.makeText(getContext(), "Something went Wrong", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    } else {
                                                        mSelectedBatterySerial.setEnabled(true);
                                                        mSelectedBatterySerial.setText("");
                                                        Toast.makeText(getContext(), "Wrong Battery Selection", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case SCAN_SOLAR_SERIAL:
                                        // A panel description of N accepts any model. A
                                        // comma-separated description must match one entry, and
                                        // any other description must match exactly. In every case
                                        // the comparison ignores case.
                                        if (!response.has("product_id")) {
                                            String solarValue = sharedpreferences.getString("solarValue", "");
                                            if (solarSerialMap.containsValue(qrCode)) {
                                                Toast.makeText(getContext(), "Duplicate QR Code", Toast.LENGTH_SHORT).show();
                                            } else {
                                                mSelectedSolarSerial.setText(qrCode);
                                                if (solarValue.equalsIgnoreCase("N")) {
                                                    submitModels(response, qrCode);
                                                } else {
                                                    if (solarValue.contains(",")) {
                                                        panelFlag = 0;
                                                        panelModels = solarValue.split(",");

                                                        for (int i = 0; i < panelModels.length; i++) {
                                                            if (response.optString("ModelName").equalsIgnoreCase(panelModels[i])) {
                                                                panelFlag = 1;
                                                                break;
                                                            }
                                                        }
                                                        if (panelFlag == 1) {
                                                            submitModels(response, qrCode);
                                                        } else {
                                                            wrongSolarPanel(mSelectedSolarSerial.getText().toString());
                                                        }
                                                    } else {
                                                        if (response.optString("ModelName").equalsIgnoreCase(solarValue)) {
                                                            submitModels(response, qrCode);
                                                        } else {
                                                            wrongSolarPanel(mSelectedSolarSerial.getText().toString());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;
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
     * Removes any map entry holding this code, then clears and disables the panel serial field.
     */
    private void wrongSolarPanel(String serialNumber) {
        if (solarSerialMap.containsValue(serialNumber)) {
            removeSerialNo(serialNumber);
        }
        mSelectedSolarSerial.setText("");
        mSelectedSolarSerial.setEnabled(false);
        Toast.makeText(getContext(), "Wrong Solar Panel Selected", Toast.LENGTH_SHORT).show();
    }

    private void removeSerialNo(String serial) {
        // Removal goes through the iterator so entries can be dropped while looping, and every
        // entry with this value is removed.
        Iterator<Map.Entry<String, String>> iterator = solarSerialMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().equals(serial)) {
                iterator.remove();
            }
        }
    }

    /**
     * Accepts the scan only when the reply has both ModelName and MaterialCode. It then locks the
     * field, records the code under the field's tag, and may update the wattage.
     */
    private void submitModels(JSONObject response, String qrCode) {
        if (!response.optString("ModelName").isEmpty() && !response.optString("MaterialCode").isEmpty()) {
            mSelectedSolarSerial.setEnabled(false);
            SerialNumbersModel serialNumbersModel = new SerialNumbersModel(qrCode,
                    response.optString("ModelName"),
                    response.optString("MaterialCode"));
            solarSerialList.add(serialNumbersModel);
            solarSerialMap.put(mSelectedSolarSerial.getTag().toString(), qrCode);
            showPanelConnectedInWatts(response);
        } else {
            Toast.makeText(getContext(), "Something went Wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Once as many panels as solarPanelno are recorded, the digits of the last model name times
     * the count give the wattage. For model X335 and 4 panels that is 335 × 4 = 1340, shown as
     * 1340W.
     */
    private void showPanelConnectedInWatts(JSONObject response) {
        if (solarSerialMap.size() == solarPanelno) {
            int watt = Integer.parseInt(response.optString("ModelName").replaceAll("[^0-9]", "")) * solarPanelno;
            mSolarPanelConnected.setText(watt + "W");
        }

    }

    /**
     * Connects when both permissions are held, or on versions before Android 6.0. Otherwise it
     * asks for both through the fragment, so the result arrives in this fragment's
     * onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        final String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleApiClient.connect();
            } else {
                requestPermissions(permissions, LOCATION_REQUEST_CODE);
            }
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Registers this fragment for connection and failure callbacks with the location API. connect
     * is called separately once permission is settled.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Checks the device's location settings against mLocationSettingsRequest. When they are
     * satisfied and a location permission is held, this fragment is registered for updates. When a
     * resolution is needed, the system dialog is shown under REQUEST_CHECK_SETTINGS. When no
     * change is possible, nothing happens.
     */
    protected void startLocationUpdates() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(locationSettingsResult -> {
            final Status status = locationSettingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, AddInverterFragment.this
                    );
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {

                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                    break;
            }
        });
    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Asks for high-accuracy updates every 10 seconds and accepts them as often as every 5
     * seconds.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void stopLocationUpdates() {
        // Removing updates requires a connected client, so this is skipped before connection or
        // after a failed one.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, AddInverterFragment.this);
        }
    }

    /**
     * Ignores the callback once the fragment is detached or when no location permission is held. A
     * cached last location is used right away when available, and updates are then requested for a
     * fresher fix.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (!isAdded()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (location != null) {

            mCurrentLocation = location;
        }
        startLocationUpdates();
    }

    /**
     * The first non-null fix is kept and updates stop, so the payload carries one location per
     * visit.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mCurrentLocation = location;
            stopLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Updates are removed on destroy so the client stops calling this fragment afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
    }

    /**
     * Request code for the location settings resolution dialog started in startLocationUpdates.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half of 10000, so 5000 ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * The add-panel row and the panel list are shown or hidden together.
     */
    private void toggleSolarPanelVisibility(boolean hasSolarPanel) {
        clSolarPanel.setVisibility(hasSolarPanel ? View.VISIBLE : View.GONE);
        rvPanelList.setVisibility(hasSolarPanel ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the battery list's visibility changes here. The add-battery row keeps its own
     * visibility.
     */
    private void toggleBatteryVisibility(boolean hasBattery) {
        rvBatteryList.setVisibility(hasBattery ? View.VISIBLE : View.GONE);
    }

}
