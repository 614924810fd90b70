/*
 * Shows a product's saved geofence on a map and lets the user change its radius and save it,
 * registering a Play services geofence when needed. onResume asks for the map. onMapReady, on the
 * first map load only, calls loadData, whose response goes through getRadius and loadSavedLocation
 * to draw one marker and one circle. The slider snaps to five steps and redraws the circle through
 * submitSettings. The Continue buttons set rType and go through the permission checks to
 * locationPermissionAccepted, which may call startGeoFencing and then posts the radius in
 * submitRadius. A radius moves between four forms: string codes "100" to "5000", float metres,
 * display labels and slider positions 0, 25, 50, 75 and 100.
 */
package com.lorriro.ui.stabilizer.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.entity.Product;
import com.lorriro.helper.GeoFenceHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.verano.iris.IrisHomeFragment;
import com.lorriro.ui.verano.iris.IrisSettingsFragment;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;

import io.apptik.widget.MultiSlider;

import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the map-ready, location, API client connection and click callbacks itself, so each of
 * those events arrives at one of the methods below and shares this object's fields.
 */
public class GeoFencingActivity extends BaseActivity implements OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,View.OnClickListener {
    private double convertedLatitude;
    private double convertedLongitude;
    /**
     * Static, so the last chosen code outlives this activity and is seen by later instances; holds
     * one of "100", "500", "1000", "2000" or "5000", and the helpers below fall back to "100" for
     * anything else.
     */
    public static String selectedRadius="100";
    /**
     * Centre of the visible map region, taken in loadSavedLocation in settings mode;
     * submitSettings draws around it, so it is null until that method has run with fromSettings
     * set.
     */
    private LatLng centerLatLang;
    /**
     * Raw coordinate strings from the server response; submitRadius sends them back unchanged.
     */
    private String selectedLongitude,selectedLatitude;
    /**
     * 0 by default, 1 when the intent carries the VeranoConstants.TYPE_IRIS extra and no "edit"
     * extra; it picks the geofence id, product name and which home fragment's static flags are
     * set.
     */
    private int type =0;
    private FloatingActionButton fbCurrentLocation,fbPlus;
    private TextView tvRadius,tvKm,tvCancel,tvContinue,tvCancelMain,tvContinueSettings,tvDrag,tvAfterMarker,tvOfStb;
    private ConstraintLayout clGeoSettings;
    private GoogleMap mMap;
    private MultiSlider seekBar;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private final int FINE_LOCATION_ACCESS_REQUESTED = 100001;
    /**
     * Saved location parsed in getRadius; it centres the marker outside settings mode and is
     * always the centre of the registered geofence.
     */
    private LatLng latLng;
    /**
     * Time of the last accepted tap on the elapsedRealtime clock, used by onClick to drop taps
     * less than a second apart.
     */
    private long mLastClickTime = 0;
    /**
     * Request code for the legacy permission request; onRequestPermissionsResult only handles this
     * code.
     */
    private static final int PERMISSION_FINE_LOCATION = 1003;
    private AppCompatImageView ivMarker;
    private GeofencingClient geofencingClient;
    private GeoFenceHelper geoFenceHelper;
    private PendingIntent pendingIntent;
    private final int BACKGROUND_ACCESS = 1003;
    /**
     * fromSettings is true when the intent has "edit". isFistLoad lets loadData run once per
     * instance, because onResume calls getMapAsync again and re-registers the map-loaded callback
     * each time.
     */
    private boolean fromSettings = false,isFistLoad = true;
    private String deviceCode,key1,key2;
    private boolean isPebble;
    private Product product;
    /**
     * Set by onClick, 0 for tvContinue and 1 for tvContinueSettings, and read in
     * locationPermissionAccepted after the permission flow ends.
     */
    int rType;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. On a grant on Android 10 or later it still needs background location,
     * so it shows the disclosure first; otherwise it goes straight on. A denial shows the
     * necessity message.
     */
    private final ActivityResultLauncher<String> fineLocationPermissionLauncherGeo =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (ContextCompat.checkSelfPermission(
                                        GeoFencingActivity.this,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                ) != PackageManager.PERMISSION_GRANTED) {
                                    showDisclosureDialog();
                                } else {
                                    locationPermissionAccepted();
                                }
                            } else {
                                locationPermissionAccepted();
                            }
                        } else {
                            showLocationNecessityMsg();
                        }
                    }
            );
    /**
     * Second step of the flow: asks for background location after the disclosure is accepted, and
     * continues to locationPermissionAccepted only if it is granted.
     */
    private final ActivityResultLauncher<String> bgLocationPermissionLauncherGeo =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            locationPermissionAccepted();
                        } else {
                            showLocationNecessityMsg();
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_fencing);
        initActionsAndHelpers();
        initializeViews();

        // Looks up the product by the serial number kept in preferences, with "NONE" when absent;
        // its device token goes into the headers of both server requests.
        product = mProductActions.getProductBySerialNumber(getSharedPreferences().getString("selectedProductSN", "NONE"));

        initHelpers();
        handleIntent();
        // The current-location button starts hidden, and only the tvCancel branch of onClick shows
        // it again.
        fbCurrentLocation.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asking for the map here, not in onCreate, makes onMapReady run again after every resume;
        // isFistLoad keeps that from reloading the data.
        initMapAndFence();
    }

    /**
     * Reads the launch extras. Without "from_product", the hint views switch from GONE, set in
     * initializeViews, to INVISIBLE, so they stay hidden but keep their layout space; with it they
     * stay GONE.
     */
    private void handleIntent() {
        if (!getIntent().hasExtra("from_product")) {
            tvDrag.setVisibility(View.INVISIBLE);
            ivMarker.setVisibility(View.INVISIBLE);
            tvAfterMarker.setVisibility(View.INVISIBLE);
            tvOfStb.setVisibility(View.INVISIBLE);
        }
        // In settings mode type keeps its previous value, 0 on a fresh instance, and the device
        // code, keys and isPebble are not read from the intent.
        if (getIntent().hasExtra("edit")) {
            fromSettings =true;
        } else {
            fromSettings=false;
            if (getIntent().hasExtra(VeranoConstants.TYPE_IRIS)) {
                deviceCode = getIntent().getStringExtra("GEO_DEVICE_CODE");
                isPebble = getIntent().getBooleanExtra("is_pebble",false);
                key1 = getIntent().getStringExtra("GEO_KEY_1");
                key2 = getIntent().getStringExtra("GEO_KEY_2");
                type =1;
            } else {
                type=0;
            }
        }
    }

    private void initMapAndFence(){
        SupportMapFragment map = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        map.getMapAsync(this);
    }

    private void initActionsAndHelpers() {
        initActions();
        initHelpers();
    }

    /**
     * Reverse of setRadius: turns a display label back into a radius code, and any unknown label
     * gives "100".
     */
    private String getRadiusFromUnit(String distance){
        if(distance.equals(getString(R.string.hundred_mts))){
            return "100";
        }else if(distance.equals(getString(R.string.five_hundred_mts))){
            return "500";
        }else if(distance.equals(getString(R.string.one_km))){
            return "1000";
        }else if(distance.equals(getString(R.string.two_km))){
            return "2000";
        }else if(distance.equals(getString(R.string.five_km))){
            return "5000";
        }
        return "100";
    }

    /**
     * Posts the user id with access and device tokens to fetch the saved radius and location. On
     * success it hides the progress, shows fbPlus and hands the JSON to getRadius. Errors are
     * shown only while the activity is not finishing, and a failure while building the request is
     * only printed.
     */
    private void loadData(){
        try {
            JSONObject jData = new JSONObject();
            jData.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token",mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token",product.getDeviceToken());
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/mobileapps/verano/index.php?getRadiusSettings",refreshToken, headers, jData, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    hideLoadingProgress();
                    // fbPlus is made visible here once the saved settings have arrived, so the
                    // radius panel is reachable after selectedRadius and latLng are filled.
                    fbPlus.setVisibility(View.VISIBLE);
                    getRadius(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isFinishing()) {
                        hideLoadingProgress();
                        handleVolleyError(error);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the geofencing client and helper from values kept in preferences, using an empty
     * string for a missing key; addGeoFence uses both, so this must run before startGeoFencing.
     */
    private void initGeoFence() {
        geofencingClient = LocationServices.getGeofencingClient(GeoFencingActivity.this);
        geoFenceHelper = new GeoFenceHelper(this,getSharedPreferences().getString("selectedProductSN",""),getSharedPreferences().getString("email",""),getSharedPreferences().getString("access_token",""),getSharedPreferences().getString("GEO_DEVICE_CODE",""),getSharedPreferences().getString("GEO_KEY_1",""),getSharedPreferences().getString("GEO_KEY_2",""));
    }

    /**
     * A missing or empty "radius" resets the code to "100". "latitude" and "longitude" are
     * required: if either is missing, getString throws, the exception is printed and nothing is
     * drawn. For example, "12.97" parses to 12.97.
     */
    private void getRadius(JSONObject response) {
        try {
            if(response.has("radius")){
                if(!response.getString("radius").equals("")){
                    selectedRadius = response.getString("radius");
                }else{
                    selectedRadius = "100";
                }
            }else{
                selectedRadius = "100";
            }
            selectedLatitude = response.getString("latitude");
            selectedLongitude = response.getString("longitude");
            // commit writes synchronously, so the coordinates are in preferences before the map is
            // drawn.
            getSharedPreferences().edit().putString("selectedLatitude",selectedLatitude).commit();
            getSharedPreferences().edit().putString("selectedLongitude",selectedLongitude).commit();
            convertedLatitude = Double.parseDouble(selectedLatitude);
            convertedLongitude = Double.parseDouble(selectedLongitude);
            latLng = new LatLng(convertedLatitude,convertedLongitude);
            // identifyRadius turns the code into metres, for example "500" gives 500f, which is
            // widened to double for the circle.
            loadSavedLocation(convertedLatitude,convertedLongitude,identifyRadius(selectedRadius));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the radius label, zooms to level 14 over 50 ms and, only when that animation finishes,
     * moves the camera to the saved point; onCancel does nothing, so a cancelled zoom leaves the
     * camera where it was.
     */
    private void loadSavedLocation(double latitude,double longitude,double radius){
        tvRadius.setText(setRadius(radius));
        LatLng savedLocation = new LatLng(latitude,longitude);
        mMap.animateCamera( CameraUpdateFactory.zoomTo( 14.0f ) , 50, new GoogleMap.CancelableCallback(){
            @Override
            public void onCancel() {

            }
            @Override
            public void onFinish() {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(savedLocation));
            }
        });
        // In settings mode the map can be panned and the marker sits at the centre of the
        // currently visible region, which is stored for submitSettings.
        if(fromSettings){
            mMap.getUiSettings().setScrollGesturesEnabled(true);
            centerLatLang  = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            setUpMarkerAndFence(centerLatLang,radius);
        }else{
            // Outside settings mode panning is locked and the marker stays on the saved location;
            // zooming is allowed in both modes.
            mMap.getUiSettings().setScrollGesturesEnabled(false);
            setUpMarkerAndFence(latLng,radius);
        }
        mMap.getUiSettings().setZoomGesturesEnabled(true);
    }

    /**
     * Maps metres to a display label by exact double comparison, so 500.0 gives five_hundred_mts
     * while 750.0 matches nothing and falls back to the 100 m label.
     */
    private String setRadius(double radius){
        if(radius == 100.0){
         return getString(R.string.hundred_mts);
        }else if(radius == 500.0){
           return getString(R.string.five_hundred_mts);
        }else if(radius == 1000.0){
          return getString(R.string.one_km);
        }else if(radius == 2000.0){
          return getString(R.string.two_km);
        }else if(radius==5000.0){
           return getString(R.string.five_km);
        }
        return getString(R.string.hundred_mts);
    }

    /**
     * Exact string match to metres; any other text, such as "250" or "1000.0", gives 100f.
     */
    private float identifyRadius(String radius){
        if(radius.equals("100")){
            return 100f;
        }else if(radius.equals("500")){
            return 500f;
        }else if(radius.equals("1000")){
            return 1000f;
        }else if(radius.equals("2000")){
            return 2000f;
        }else if(radius.equals("5000")){
            return 5000f;
        }
        return 100f;
    }

    private void initializeViews(){
        fbCurrentLocation = findViewById(R.id.fbCurrentLocation);
        tvRadius = findViewById(R.id.tvRadius);
        clGeoSettings = findViewById(R.id.clGeoSettings);
        fbPlus = findViewById(R.id.fbPlus);
        tvKm = findViewById(R.id.tvKm);
        seekBar = findViewById(R.id.seekbar);
        tvCancel = findViewById(R.id.tvCancel);
        tvCancelMain = findViewById(R.id.tvCancelMain);
        tvContinue = findViewById(R.id.tvContinue);
        tvContinueSettings = findViewById(R.id.tvContinueSettings);
        tvDrag = findViewById(R.id.tvDrag);
        ivMarker = findViewById(R.id.ivMarker);
        tvAfterMarker = findViewById(R.id.tvAfterMarker);
        tvOfStb = findViewById(R.id.tvOfStb);

        tvDrag.setVisibility(View.GONE);
        ivMarker.setVisibility(View.GONE);
        tvAfterMarker.setVisibility(View.GONE);
        tvOfStb.setVisibility(View.GONE);

        fbCurrentLocation.setOnClickListener(this);
        fbPlus.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvCancelMain.setOnClickListener(this);
        tvContinue.setOnClickListener(this);
        tvContinueSettings.setOnClickListener(this);

        clGeoSettings.setVisibility(View.GONE);

        // The tracking listener below maps the slider position to a radius only when the touch
        // ends, not while dragging.
        seekBar.getThumb(0).setMin(0);
        seekBar.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

            }
            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                // Snap the thumb to the next radius step and apply that radius
                if(multiSlider.getThumb(0).getValue()==0){
                    multiSlider.getThumb(0).setValue(0);
                    submitSettings(100,"100");
                }else if(multiSlider.getThumb(0).getValue()>0 && multiSlider.getThumb(0).getValue()<=25){
                    multiSlider.getThumb(0).setValue(25);
                    submitSettings(500,"500");
                }else if(multiSlider.getThumb(0).getValue()>25 && multiSlider.getThumb(0).getValue()<=50){
                    // For example, releasing the thumb at 40 passes the 0 and 1 to 25 checks,
                    // lands here, moves the thumb to 50 and applies 1000 m. A value outside 0 to
                    // 100 matches no branch and changes nothing.
                    multiSlider.getThumb(0).setValue(50);
                    submitSettings(1000,"1000");
                }else if(multiSlider.getThumb(0).getValue()>50 && multiSlider.getThumb(0).getValue()<=75){
                    multiSlider.getThumb(0).setValue(75);
                    submitSettings(2000,"2000");
                }else if(multiSlider.getThumb(0).getValue()>75 && multiSlider.getThumb(0).getValue()<=100){
                    multiSlider.getThumb(0).setValue(100);
                    submitSettings(5000,"5000");
                }
            }
        });
    }

    /**
     * Updates the panel label and the shared code, then redraws marker and circle around the
     * stored centre in settings mode or the saved location otherwise; nothing reaches the server
     * until a Continue button goes through submitRadius.
     */
    private void submitSettings(int radius,String radi){
        tvKm.setText(setRadius(radius));
        selectedRadius = radi;
        if(fromSettings){
            setUpMarkerAndFence(centerLatLang,radius);
        }else{
            setUpMarkerAndFence(latLng,radius);
        }
    }

    /**
     * Runs after enableUserLocation, so the my-location layer is off at this point whatever that
     * method set. The style comes from the map_silver raw resource.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        enableUserLocation();
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,R.raw.map_silver));
        mMap.setMyLocationEnabled(false);
        // The data is loaded only after the map has fully loaded, because getRadius and
        // loadSavedLocation need mMap and its projection.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if(isFistLoad){
                    isFistLoad=false;
                    showLoadingProgress(getString(R.string.info_wait), false);
                    loadData();
                }
            }
        });
    }

    /**
     * On API 23 and later a runtime grant is needed. With it, this builds the API client and shows
     * the my-location layer; without it, it sends a legacy request whose result arrives in
     * onRequestPermissionsResult. Below 23 it goes straight to the granted path.
     */
    private void enableUserLocation(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                mMap.setMyLocationEnabled(true);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_FINE_LOCATION);
            }
        } else {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Full-width disclosure dialog. With the TYPE_IRIS extra the message is the pebble text when
     * isPebble is set and the iris text otherwise; without it, the stabilizer text. Accept
     * requests background location on Android 10 or later and continues directly below that. Close
     * and Deny only dismiss, which ends the flow.
     */
    private void showDisclosureDialog(){
        final Dialog dialog=new Dialog(GeoFencingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclosure);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        TextView tvMessage=dialog.findViewById(R.id.tvDisclosure);
        tvMessage.setText(getIntent().hasExtra(VeranoConstants.TYPE_IRIS) ? isPebble ? R.string.location_disclosure_msg_pebble : R.string.location_disclosure_msg_iris : R.string.location_disclosure_msg_stabilizer);
        View ibClose=dialog.findViewById(R.id.ibClose);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View btnAccept=dialog.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bgLocationPermissionLauncherGeo.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else {
                    locationPermissionAccepted();
                }
            }
        });
        View btnDeny=dialog.findViewById(R.id.btnDeny);
        btnDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The extra text view is shown only from Android 10, where background location is a
        // separate permission.
        dialog.findViewById(R.id.tvTxtV10).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs once location access is settled, with the progress shown until a response callback in
     * submitRadius hides it. For rType 0 in settings mode it only posts the radius. Otherwise it
     * marks the home fragment, registers the geofence and posts. For rType 1 it posts first and
     * registers the fence after the user confirms the alert.
     */
    void locationPermissionAccepted() {
        if (rType == 0) {
            showLoadingProgress(getString(R.string.info_wait), false);
            if (fromSettings) {
                submitRadius(0);
            }else{
                if(type==0){
                    // Marks the fence as inside but not yet active; GEO_FENCING_STATUS becomes
                    // true only in the addGeofences success listener.
                    StabilizerHomeFragment.GEO_FENCING_INSIDE=true;
                    StabilizerHomeFragment.GEO_FENCING_STATUS=false;
                }else{
                    IrisHomeFragment.GEO_FENCING_INSIDE=true;
                    IrisHomeFragment.GEO_FENCING_STATUS=false;
                }
                initGeoFence();
                startGeoFencing();
                submitRadius(0);
            }

        } else if (rType == 1) {
            showLoadingProgress(getString(R.string.info_wait), false);
            submitRadius(1);
        }
    }


    /**
     * A non-cancelable alert whose single Cancel button only dismisses it, leaving the user on
     * this screen.
     */
    void showLocationNecessityMsg() {
        new AlertDialog.Builder(GeoFencingActivity.this)
                .setTitle(R.string.location_necessity_title)
                .setMessage(R.string.location_necessity_msg)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .show();
    }

    /**
     * An empty grantResults array, as after an interrupted request, counts as a denial. A denial
     * marks both settings fragments to go back and closes this screen; a grant turns on the
     * my-location layer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!mMap.isMyLocationEnabled()) {
                        mMap.setMyLocationEnabled(true);
                    }
                } else {
                    IrisSettingsFragment.BACK_TO_SETTINGS = true;
                    StabilizerSettingsFragment.BACK_TO_SETTINGS = true;
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Created once per instance; connect is asynchronous and location updates start in
     * onConnected.
     */
    private void buildGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * Asks for updates every second at balanced power. The permission is checked again because
     * requestLocationUpdates needs fine location granted.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("MAP___","CONNECTION_SUSPENED");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("MAP___","CONNECTION_FAILED");
    }

    /**
     * Only in settings mode, each update redraws marker and circle at the current map centre, so
     * after a pan the fence follows within about a second. Outside settings mode updates change
     * nothing.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("MAP___","LOCATION");

        if(fromSettings){
            setUpMarkerAndFence(mMap.getProjection().getVisibleRegion().latLngBounds.getCenter(),identifyRadius(selectedRadius));
        }
    }

    /**
     * Centres on latLng, the saved location from getRadius, zooms to 16 and stops location
     * updates, which also ends the per-second redraws in settings mode.
     */
    private void switchToCurrentLocation(){
        setUpMarkerAndFence(latLng,identifyRadius(selectedRadius));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
        }
    }

    /**
     * clear removes every marker and circle first, so the map shows only one marker and circle. A
     * marker failure is printed and the circle, in metres, is still drawn.
     */
    private void setUpMarkerAndFence(LatLng latLng,double radius){
        mMap.clear();
        try {
            mMap.addMarker(new MarkerOptions().position(latLng).title(latLng.toString()).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geo)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMap.addCircle(new CircleOptions().center(latLng).radius(radius).strokeColor(ContextCompat.getColor(this, R.color.marker_transparency)).fillColor(ContextCompat.getColor(this,R.color.marker_transparency)).strokeWidth(0));
    }

    /**
     * Taps less than 1000 ms after the last accepted one are ignored; for example, a second tap
     * 600 ms after the first returns here.
     */
    @Override
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.fbCurrentLocation:
                switchToCurrentLocation();
                break;
            // Opens the radius panel and syncs it with the current code: "2000" becomes the two_km
            // label, and getSeekbar turns that label into thumb position 75.
            case R.id.fbPlus:
                clGeoSettings.setVisibility(View.VISIBLE);
                fbCurrentLocation.setVisibility(View.GONE);
                fbPlus.setVisibility(View.GONE);

                tvKm.setText(setRadius(Double.parseDouble(selectedRadius)));
                if(clGeoSettings.getVisibility()==View.VISIBLE){
                    seekBar.getThumb(0).setValue(getSeekbar(tvKm.getText().toString()));
                }
                break;

            // Hides the panel but leaves fbPlus hidden; any radius picked on the slider stays in
            // selectedRadius.
            case R.id.tvCancel:
                clGeoSettings.setVisibility(View.GONE);
                fbCurrentLocation.setVisibility(View.VISIBLE);
                break;

            // Flags both settings fragments so they know the user came back, then closes with the
            // shared-element transition.
            case R.id.tvCancelMain:
                IrisSettingsFragment.BACK_TO_SETTINGS = true;
                StabilizerSettingsFragment.BACK_TO_SETTINGS = true;
                supportFinishAfterTransition();
                break;

            case R.id.tvContinue:
                rType = 0;
                checkFineLocPermission();
                break;

            case R.id.tvContinueSettings:
                rType = 1;
                checkFineLocPermission();
                break;
        }
    }

    /**
     * On Android 10 or later, missing background access leads to the disclosure first; if it is
     * held, the fine-location launcher runs. Below 10, a missing fine permission goes through the
     * legacy request, handled by onRequestPermissionsResult and not by the launcher; if it is
     * held, the launcher runs.
     */
    void checkFineLocPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(GeoFencingActivity.this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                showDisclosureDialog();
            } else {
                fineLocationPermissionLauncherGeo.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(GeoFencingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(GeoFencingActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_FINE_LOCATION);
            } else {
                fineLocationPermissionLauncherGeo.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * Registers the fence at latLng with the current radius. On Android 10 or later it does
     * nothing unless background location is granted, and exceptions are only printed.
     */
    private void startGeoFencing() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    addGeoFence(latLng, identifyRadius(selectedRadius), type);
                }
            } else {
                addGeoFence(latLng, identifyRadius(selectedRadius), type);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Label to slider position, the reverse of the snap steps in the tracking listener; an unknown
     * label gives 0.
     */
    private int getSeekbar(String distance){
        if(distance.equals(getString(R.string.hundred_mts))){
          return 0;
        }else if(distance.equals(getString(R.string.five_hundred_mts))){
           return 25;
        }else if(distance.equals(getString(R.string.one_km))){
           return 50;
        }else if(distance.equals(getString(R.string.two_km))){
            return 75;
        }else if(distance.equals(getString(R.string.five_km))){
            return 100;
        }
        return 0;
    }

    /**
     * Each device type uses one fixed id, and adding a geofence with an existing id replaces it,
     * so saving again moves that device's fence. It watches enter, dwell and exit transitions, and
     * the helper builds the PendingIntent from the product name.
     */
    private void addGeoFence(LatLng latLng, float radius, int device) {
        Log.d("RADIUS_____", radius + "*****");
        String geoFenceId;
        if(device==0){
            geoFenceId = "stabilizer_geo_fence_id";
        }else{
            geoFenceId = "iris_geo_fence_id";
        }
        Geofence geofence = geoFenceHelper.getGeoFence(geoFenceId, latLng, radius, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT);
        GeofencingRequest geofencingRequest = geoFenceHelper.getGeoFencingRequest(geofence);
        Constants.ProductName productName ;
        if(device==0){
            productName = Constants.ProductName.Stabilizer;
        }else{
            productName = Constants.ProductName.WaterHeater;
        }
        pendingIntent = geoFenceHelper.getPendingIntent(productName);
        geofencingClient.addGeofences(geofencingRequest, pendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // Success is saved in preferences and in the matching home fragment's static flag;
                // a failure only shows the helper's error text in a toast.
                getSharedPreferencesEditor().putBoolean("GEO_FENCE_STATUS",true).commit();
                if(device==0){
                    StabilizerHomeFragment.GEO_FENCING_STATUS = true;
                }else{
                    IrisHomeFragment.GEO_FENCING_STATUS = true;
                }
            }
        })
                .addOnFailureListener(e -> {
                    String errorMessage = geoFenceHelper.getErrorString(e);
                    Toast.makeText(GeoFencingActivity.this, "" + errorMessage, Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * The parameter is the caller's rType and hides the type field inside this method. It sends
     * the current radius code with the coordinate strings received in getRadius, and status "1".
     */
    private void submitRadius(int type){
        try {
            JSONObject jData = new JSONObject();
            jData.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            jData.put("radius", selectedRadius);
            jData.put("latitude", selectedLatitude);
            jData.put("longitude", selectedLongitude);
            jData.put("status", "1");
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token",mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token",product.getDeviceToken());
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            Log.d("RADIUS_SUB_GEO",""+jData);
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://backend.example/mobileapps/verano/index.php?submitRadiusSettings",refreshToken, headers, jData, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    // The radius is written to preferences only after the server accepts it.
                    getSharedPreferences().edit().putString("selectedRadius",selectedRadius).commit();
                    hideLoadingProgress();
                    // Settings mode closes without an alert.
                    if(fromSettings){
                        supportFinishAfterTransition();
                    }else{
                        // For rType 0 the fence was already registered before this request, so
                        // confirming the alert only closes the screen.
                        if(type==0){
                            IrisSettingsFragment.BACK_TO_SETTINGS = true;
                            StabilizerSettingsFragment.BACK_TO_SETTINGS = true;
                            mAlertHelper.showAlert(getString(R.string.geo_location_updated), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    supportFinishAfterTransition();
                                }
                            }, false);
                        }else if(type==1){
                            // For rType 1 the label is refreshed, and the fence is registered only
                            // when the user taps OK, just before closing.
                            tvRadius.setText(setRadius(Double.parseDouble(selectedRadius)));
                            IrisSettingsFragment.BACK_TO_SETTINGS = true;
                            StabilizerSettingsFragment.BACK_TO_SETTINGS = true;
                            mAlertHelper.showAlert(getString(R.string.geo_location_updated), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    initGeoFence();
                                    startGeoFencing();
                                    supportFinishAfterTransition();
                                }
                            }, false);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // As in loadData, errors are shown only while the activity is still on screen.
                    if (!isFinishing()) {
                        hideLoadingProgress();
                        handleVolleyError(error);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Location updates can only be removed on a connected client, so that is checked before
        // disconnecting.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sets the same return flags as tvCancelMain so a back press is handled the same way by
        // the settings fragments.
        IrisSettingsFragment.BACK_TO_SETTINGS = true;
        StabilizerSettingsFragment.BACK_TO_SETTINGS = true;
        super.onBackPressed();
    }
}
