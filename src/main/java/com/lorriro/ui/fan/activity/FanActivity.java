/*
 * Hosts the fan-control screens, connects the phone to a mesh bridge through a bound MeshService,
 * and relays the service's messages to whichever fragment listener is waiting for them. initData
 * binds the service; once it is bound, onServiceConnected restores the stored network setting and
 * attaches MeshHandler and the scan callback. A later setDeviceList call arms a retry timeout and
 * tries candidate bridges in turn until MeshHandler's bridge-connected message calls onConnected.
 * Each request method, such as group assignment, removal, firmware or data queries, stores a
 * listener and the target id in shared fields, and the matching MeshHandler case or timeout
 * Runnable reads and clears them. Fused location updates run beside this and stop after the first
 * fix.
 */
package com.lorriro.ui.fan.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calterex.mesh.AttentionModelApi;
import com.calterex.mesh.ConfigModelApi;
import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.FirmwareModelApi;
import com.calterex.mesh.GroupModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.MeshService;
import com.calterex.mesh.PowerModelApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.FanLog;
import com.lorriro.product.fan.DeviceInfoProtocol;
import com.lorriro.product.fan.DeviceState;
import com.lorriro.product.fan.DeviceStore;
import com.lorriro.product.fan.LightState;
import com.lorriro.product.fan.PowState;
import com.lorriro.product.fan.entities.Device;
import com.lorriro.product.fan.entities.GroupDevice;
import com.lorriro.product.fan.entities.Setting;
import com.lorriro.product.fan.entities.SingleDevice;
import com.lorriro.product.fan.interfaces.AssociationListener;
import com.lorriro.product.fan.interfaces.AssociationStartedListener;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.product.fan.interfaces.DataListener;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.product.fan.interfaces.GroupListener;
import com.lorriro.product.fan.interfaces.InfoListener;
import com.lorriro.product.fan.interfaces.RemovedListener;
import com.lorriro.product.fan.utils.DefaultDevice;
import com.lorriro.ui.fan.fragments.AssociationFragment;
import com.lorriro.ui.fan.fragments.ConnectingFragment;
import com.lorriro.ui.fan.fragments.ConnectingFragmentNewAPI;
import com.lorriro.ui.fan.fragments.ManagePasswordFragment;
import com.lorriro.ui.fan.fragments.SecuritySettingsFragment;
import com.lorriro.ui.fan.fragments.LorriRoControllerFragment;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Fragments drive the activity through the DeviceController and Communicator methods below, while
 * the Google API client calls back into it for location.
 */
public class FanActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, DeviceController, Communicator, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in initLocationComponents in this order: client, request, then the settings request
     * that wraps the request.
     */
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Request code passed to startResolutionForResult when the location settings need changing.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half of the 10000 ms interval, so location fixes are delivered no faster than every 5000 ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    static final int ATTRACTION_DURATION_MS = 2000;
    /**
     * Attention duration used both before association and for associated devices.
     */
    static final int ATTENTION_DURATION_MS = 5000;
    private static final String TAG = "FanActivity";   //TAG for Log
    /**
     * Key in the activity's private preferences holding the id of the last Setting;
     * onServiceConnected reads it and restoreSettings writes it.
     */
    private static final String SETTING_LAST_ID = "lastID";
    /**
     * Gap between bridge connection attempts made by connectTimeout.
     */
    private static final int CONNECT_WAIT_TIME_MS = 15000;
    /**
     * A bridge disconnect within this time of mConnectTime only re-attaches to the service; a
     * later one shows the retry/exit alert.
     */
    private static final long DISCONNECT_WATCH_TIME_MS = 10000;
    /**
     * transmitCallback reposts itself at this period, so a pending colour goes out at most about
     * four times a second.
     */
    private static final int TRANSMIT_PERIOD_MS = 240;
    /**
     * startUITimeOut fires progressTimeOut after this delay unless stopUITimeOut removes it first.
     */
    private static final int PROGRESS_DIALOG_TIME_MS = 20000;
    /**
     * Time removeDevice waits for the reset device to be seen again before reporting failure.
     */
    private static final int REMOVE_ACK_WAIT_TIME_MS = 10000;
    /**
     * Receives the service's messages once connect runs, and also runs every timeout and the
     * colour loop, so stopService clears all of them with one call.
     */
    private final Handler mMeshHandler = new MeshHandler(this);
    /**
     * Registered in initData and unregistered in stopService; only the Bluetooth-off transition
     * reacts.
     */
    private final BroadcastReceiver mBluetoothStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                // The receiver is registered on this activity, so the context is the activity
                // itself. The alert cannot be dismissed without pressing its button, and pressing
                // it finishes the screen.
                if (context instanceof Activity) {
                    ((FanActivity) context).mAlertHelper.showAlert(getString(R.string.app_name), "Turn on Bluetooth to retain connectivity", getString(R.string.ok), (alertDialog, which) -> ((FanActivity) context).supportFinishAfterTransition(), false);
                }
            }
        }
    };
    /**
     * connect counts each attempt. The service connection makes attempt 1, and timeouts make
     * attempts 2 and 3. The timeout after attempt 3 sees 3 < 3 as false and gives up.
     */
    private static final int CONNECT_RETRIES = 3;
    /**
     * Size of mData, the buffer where message 214 segments are placed at their DATASQN offset.
     */
    private static final int DATA_BUFFER_SIZE = 200;
    /**
     * Target id for group, attention, firmware, info, data and removal commands. Both setters set
     * it together with selectedDeviceId, but the removal methods reset only this field to 0.
     */
    public int mSendDeviceId = 0x10000;
    public MeshService mService = null;
    /**
     * Copied from the "PasswordSet" shared preference when the service binds. restoreSettings
     * reuses the stored setting only when this is true.
     */
    public boolean networkKeyPhraseSet = false;
    public DeviceStore mDeviceStore;
    public Location mCurrentLocation;
    private FragmentManager mFragmentManager;
    private AssociationStartedListener mAssStartedListener;
    /**
     * Candidate bridges supplied by setDeviceList; connectDevice walks them in a round-robin
     * order.
     */
    private ArrayList<BluetoothDevice> mBluetoothDevices = new ArrayList<>();
    /**
     * Index of the next candidate to try. connectDevice advances it right after picking a device,
     * so onConnected steps back one.
     */
    private int mDeviceIndex = 0;
    private long mConnectTime = 0;
    /**
     * getBridgeAddress returns an address only after this is set by onConnected.
     */
    private boolean mConnected = false;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    /**
     * Set by connectDevice before the attempt, then replaced by the DEVICEADDRESS sent with the
     * bridge-connected message.
     */
    private String mConnectedAddress;
    /**
     * Set by setLightColor and cleared by transmitCallback. Several colour changes inside one 240
     * ms period collapse into a single send of the latest colour.
     */
    private boolean mNewColor = false;
    private int mColorToSend = Color.rgb(0, 0, 0);
    /**
     * Device ids reported associated (message 102) that still wait for their MODEL_LOW reply
     * (message 210), mapped to their uuid hash.
     */
    private SparseIntArray mDeviceIdtoUuidHash = new SparseIntArray();
    /**
     * Short names from appearance messages, kept until the device with that hash is added.
     */
    private SparseArray<String> mUuidHashToAppearance = new SparseArray<>();
    /**
     * Uuid strings keyed by their 31-bit hash, filled by message 101 and read by getUuid.
     */
    private ArrayMap<Integer, String> mUUIDDiscovered = new ArrayMap<>();
    private AssociationListener mAssListener;
    private InfoListener mInfoListener;
    /**
     * A pending removal is described by this hash, mRemovedDeviceId and mRemovedListener; 0 and
     * null mean no removal is in progress.
     */
    private int mRemovedUuidHash;
    private int mRemovedDeviceId;
    private Button mDoneButton;
    private Button mBackButton;
    private RemovedListener mRemovedListener;
    /**
     * Models whose group capacity is still unknown. The head is the model the next message 204
     * must match.
     */
    private Queue<Integer> mModelsToQueryForGroups = new LinkedList<>();
    /**
     * Group ids still to be placed on the device; assignGroups removes each id as it keeps or
     * sends it.
     */
    private ArrayList<Integer> mNewGroups = new ArrayList<>();
    /**
     * Set back to true by every sendGroupCommands call, and set false when an ack names a slot
     * outside the device's group table.
     */
    private boolean mGroupSuccess = true;
    /**
     * Number of setModelGroupId commands not yet acknowledged. Message 205 counts it down, and
     * reaching 0 reports the result.
     */
    private int mGroupAcksWaiting = 0;
    private List<Integer> mGroupsToSend;
    /**
     * Segments overwrite only their own byte range, so bytes from an earlier response stay
     * wherever a new one does not reach.
     */
    private byte[] mData = new byte[DATA_BUFFER_SIZE];
    private DataListener mDataListener;
    /**
     * Main-thread handler used only to close the drawer after a short delay.
     */
    private Handler mHandler = new Handler();
    private GroupListener mGroupAckListener;
    /**
     * Fragment that onBackPressed returns to. Fragments set it through setPreviousFragment, and
     * initData and setNewSecurity set it too.
     */
    private Fragment prevFragment;
    private boolean isConnected = false;
    /**
     * Target of colour and power commands. getDeviceId returns it, while getSelectedDeviceId
     * returns mSendDeviceId.
     */
    int selectedDeviceId;
    /**
     * Lets the data listener close its progress UI if no result arrives within 20 s.
     */
    private Runnable progressTimeOut = new Runnable() {
        @Override
        public void run() {
            if (mDataListener != null) {
                mDataListener.UITimeout();
            }
        }
    };
    /**
     * Runs 10 s after removeDevice. The listener check makes it do nothing when MeshHandler
     * already confirmed the removal and cleared the listener. Otherwise it reports failure and
     * clears the pending removal state.
     */
    private Runnable removeDeviceTimeout = new Runnable() {
        @Override
        public void run() {
            if (mRemovedListener != null) {
                mRemovedListener.onDeviceRemoved(mRemovedDeviceId, false);
                mRemovedListener = null;
                mRemovedUuidHash = 0;
                mRemovedDeviceId = 0;
                mService.setDeviceDiscoveryFilterEnabled(false);
            }
        }
    };
    /**
     * Colour loop started by onConnected. It sends the latest colour from setLightColor, mirrors
     * it into the stored LightState, and reposts itself.
     */
    private Runnable transmitCallback = new Runnable() {
        @Override
        public void run() {
            if (mNewColor) {
                // No colour is sent to id 0x10000, but mNewColor is still cleared below, so that
                // colour is dropped.
                if (selectedDeviceId != 0x10000) {
                    // Color.red gives 0 to 255, and the byte cast keeps the bit pattern. For
                    // example, 200 becomes -56, which is what the log line prints.
                    byte red = (byte) (0xff & Color.red(mColorToSend));
                    byte green = (byte) (0xff & Color.green(mColorToSend));
                    byte blue = (byte) (0xff & Color.blue(mColorToSend));
                    Log.d("Color: ", "Red " + ((int) red));
                    Log.d("Color: ", "Green " + ((int) green));
                    Log.d("Color: ", "Blue " + ((int) blue));
                    LightModelApi.setRgb(selectedDeviceId, red, green, blue, (byte) 0xff, 0, false);
                    // The local state is updated right after sending, without waiting for any
                    // reply from the device.
                    Device device = mDeviceStore.getDevice(selectedDeviceId);

                    if (device != null) {
                        // The LIGHT state of a stored device is assumed to be a LightState.
                        LightState state = (LightState) device.getState(DeviceState.StateType.LIGHT);

                        state.setRed(red);
                        state.setGreen(green);
                        state.setBlue(blue);
                        state.setStateKnown(true);
                        device.setState(state);
                        // The updated device is written back to the store.
                        mDeviceStore.addDevice(device);
                    }
                }

                mNewColor = false;

            }

            // Reposts whether or not anything was sent, so the loop runs until stopService removes
            // the handler's callbacks.
            mMeshHandler.postDelayed(this, TRANSMIT_PERIOD_MS);
        }
    };
    /**
     * Each BLE advert seen while scanning goes to the service, which turns it into the discovery
     * and appearance messages handled by MeshHandler.
     */
    private BluetoothAdapter.LeScanCallback mScanCallBack = (device, rssi, scanRecord) -> mService.processMeshAdvert(device, scanRecord, rssi);
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs once the bind from initData completes. No connection attempt can start before
        // mService is set here.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {

            FanActivity.this.mService = ((MeshService.LocalBinder) rawBinder).getService();
            // Read before restoreSettings, which decides on this flag whether to reuse the stored
            // network key.
            networkKeyPhraseSet = getSharedPreferences().getBoolean("PasswordSet", false);


            if (FanActivity.this.mService != null) {
                // Falls back to Setting.UKNOWN_ID, and restoreSettings then skips loading and
                // creates a fresh setting.
                int lastId = getPreferences(MODE_PRIVATE).getInt(SETTING_LAST_ID, Setting.UKNOWN_ID);
                restoreSettings(lastId);
                // Only attaches the handler here; the connect timeout is armed later by
                // setDeviceList.
                connect();
            }

        }

        public void onServiceDisconnected(ComponentName classname) {
            FanActivity.this.mService = null;
        }
    };
    /**
     * Fires 15 s after an attempt. While retries remain it re-arms itself before retrying, so it
     * keeps firing every 15 s until onConnected removes it.
     */
    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (mNumConnectAttempts < CONNECT_RETRIES) {
                mMeshHandler.postDelayed(connectTimeout, CONNECT_WAIT_TIME_MS);
                connect();
                // Tries the next candidate in round-robin order rather than repeating the one that
                // failed.
                connectDevice();
            } else {
                // Out of retries: the progress HUD is hidden, a failure toast is shown and the
                // activity finishes.
                hideProgressHead();
                Toast.makeText(getApplicationContext(), getString(R.string.connect_faiL), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };
    /**
     * Incremented by every connect call, including the ones from a quick bridge disconnect, so
     * those also use up retries.
     */
    private int mNumConnectAttempts = 0;
    private boolean isHomeBtnPressed = false;
    /**
     * Last VID, PID and version bytes from a message 210 reply; getVID_PID_VERSION clears them
     * before each query.
     */
    byte[] vid, pid, version;
    private String mSerialNo;
    private ActionBarDrawerToggle toggle;
    private ImageView mLogo;
    private boolean isSent = false;
    private int LOCATION_REQUEST_CODE = 5001;

    

    /**
     * Dispatches a message 201 timeout by the message code the service was waiting for; several
     * codes match the case labels in MeshHandler.
     */
    private void onMessageTimeout(int expectedMessage, int id, int tid) {
        // Codes 102 and 203 are treated as a failed association and a failed config query.
        if (expectedMessage == 102 || expectedMessage == 203) {
            if (mAssListener != null) {
                mAssListener.deviceAssociated(false);
            }

            if (mInfoListener != null) {
                mInfoListener.onDeviceConfigReceived(false);
            }
        } else if (expectedMessage == 210) {
            // SparseIntArray keeps keys sorted, so keyAt(0) is the lowest pending id. For example,
            // with 0x8002 and 0x8001 pending, 0x8001 is dropped from the pending map and reported
            // as added anyway.
            if (mDeviceIdtoUuidHash.size() > 0) {
                Device device = mDeviceStore.getDevice(mDeviceIdtoUuidHash.keyAt(0));
                mDeviceIdtoUuidHash.removeAt(0);
                if (device != null) {
                    Toast.makeText(getApplicationContext(), device.getName() + " " + getString(R.string.added), Toast.LENGTH_SHORT).show();
                }
                if (mAssListener != null)
                    mAssListener.deviceAssociated(true);

            }
            // The info listener still gets a failed config result and an empty VID/PID/version
            // result for device 0.
            if (mInfoListener != null)
                mInfoListener.onDeviceConfigReceived(false);

            if (mInfoListener != null)
                mInfoListener.onDeviceInfoReceived(new byte[0], new byte[0], new byte[0], 0, false);

        } else if (expectedMessage == 204) {
            if (mGroupAckListener != null) {
                mGroupAckListener.groupsUpdated(mSendDeviceId, false, getString(R.string.group_query_fail));
            }
        } else if (expectedMessage == 207) {
            if (mInfoListener != null) {
                mInfoListener.onFirmwareVersion(0, 0, 0, false);
            }
        } else if (expectedMessage == 205) {
            // A timeout is reported only while acks are outstanding. Setting the count to 0 makes
            // case 205 ignore any late ack through its greater-than-0 check.
            if (mGroupAcksWaiting > 0) {
                if (mGroupAckListener != null)
                    mGroupAckListener.groupsUpdated(mSendDeviceId, false, getString(R.string.group_timeout));
                mGroupAcksWaiting = 0;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initData and setupDrawer look up their views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.incExitDemoMode).setVisibility(View.GONE);
        initToolBar(null, false);
        initSharedPreference();
        // Binds the mesh service and shows the first fragment, before the drawer and location
        // setup.
        initData();
        initHelpers();
        initFanActions();
        setupDrawer();
        // Adds one to the stored launch count. commit writes it synchronously.
        getSharedPreferencesEditor().putInt("app_use_count", getSharedPreferences().getInt("app_use_count",0)+1).commit();
        initLocationComponents();
    }

    /**
     * Connects the Google client only when fine or coarse location is already granted; otherwise
     * checkLocationPermission may ask for both.
     */
    private void initLocationComponents() {
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
        // The request branch runs only when both location permissions are missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();
        }else {
            mGoogleApiClient.connect();
        }
    }

    
    /**
     * Registers this activity for connect and failure callbacks. The connect callback,
     * onConnected(Bundle), starts the updates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Checks the device's location settings before asking for updates. SUCCESS starts updates,
     * RESOLUTION_REQUIRED shows the system dialog, and any other status is ignored.
     */
    protected void startLocationUpdates() {
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest).setResultCallback(result -> {
            final Status status = result.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // Permission is checked again right before requestLocationUpdates, and the
                    // request is silently skipped when both permissions are missing.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // Show the dialog for changing the location settings.
                        status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                    }
                    break;
            }
        });
    }

    /**
     * Must run after createLocationRequest, because it wraps mLocationRequest.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * 10 s interval, 5 s fastest and high accuracy; onLocationChanged stops updates after the
     * first fix, so these matter only until then.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * From API 23 both permissions must be granted before connecting, and otherwise both are
     * requested. Before API 23 permissions are granted at install, so the client connects
     * directly.
     */
    private void checkLocationPermission() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED) {
                mGoogleApiClient.connect();
            } else {
                requestPermissions(permissions, LOCATION_REQUEST_CODE);
            }
        } else {
            mGoogleApiClient.connect();
        }
    }

    
    /**
     * Called from onLocationChanged, stopAll and onDestroy. Removing updates is attempted only
     * while the client is connected, and any exception is printed.
     */
    public void stopLocationUpdates() {
        try {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    

    private void initData() {
        // The HUD cannot be cancelled, so the user waits for scanning or connecting to finish.
        getProgressHUD().setLabel(getString(R.string.Scanning));
        getProgressHUD().setCancellable(false);
        mDeviceStore = new DeviceStore(this);
        mDoneButton = findViewById(R.id.btDone);
        mLogo = findViewById(R.id.logo);
        Intent intent = getIntent();
        try {
            // With no extras, getExtras returns null, the NullPointerException is caught, and
            // mSerialNo stays null.
            mSerialNo = intent.getExtras().getString("serial_number");

        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // BIND_AUTO_CREATE starts the service if needed; mService is set later in
        // onServiceConnected.
        bindService(new Intent(this, MeshService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        isSent = true;
        Log.d("FanActivity", "IS SENT: "+isSent);
        String mUser = intent.getExtras().getString("user_id");
        Fragment fragment= null;
        // A stored "Connected" flag skips the security screen and goes to the connecting fragment.
        // That fragment becomes prevFragment, so Back finishes the activity.
        if (getSharedPreferences().getBoolean("Connected",false)) {
            mDeviceStore.loadAllDevices();
            // API 21 and later use ConnectingFragmentNewAPI; older versions use
            // ConnectingFragment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fragment = ConnectingFragmentNewAPI.newInstance("V-GUARD SMART");
            } else {
                fragment = ConnectingFragment.newInstance("V-GUARD SMART");
            }
            prevFragment = fragment;
        } else {
            fragment = SecuritySettingsFragment.newInstance(mUser);
        }

        mFragmentManager = getSupportFragmentManager();
        mFragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        // The receiver watches Bluetooth state for as long as the activity lives, until
        // stopService unregisters it.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateChangedReceiver, filter);
       
    }

    /**
     * Builds the drawer toggle on the toolbar and fills the navigation menu. toggleDrawer(false)
     * calls it again, and clearing the menu first keeps menu_fan from being added twice.
     */
    private void setupDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard whenever the drawer opens.
                hideKeyBoard(getWindow().getCurrentFocus());
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.navView);
        navigationView.setItemBackground(ContextCompat.getDrawable(this, R.drawable.drawer_background_selector));
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.menu_fan);
    }

    /**
     * Reuses the stored setting only when it exists and the pass-phrase flag is set. Otherwise it
     * creates a new setting with an "all lights" group at id 0 and saves that setting's id.
     */
    private void restoreSettings(int settingsID) {
        if (settingsID != Setting.UKNOWN_ID) {
            mDeviceStore.loadSetting(settingsID);
        }

        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

        if (mDeviceStore.getSetting() != null && networkKeyPhraseSet) {
            // The stored network key is given to the service before any devices are loaded.
            mService.setNetworkPassPhrase(mDeviceStore.getSetting().getNetworkKey());
            editor.putInt(SETTING_LAST_ID, settingsID);
            editor.commit();
            mDeviceStore.loadAllDevices();
            // New devices continue after the highest stored index; for example, a last index of 5
            // makes the next id 6.
            mService.setNextDeviceId(mDeviceStore.getSetting().getLastDeviceIndex() + 1);
        } else {
            Setting setting = new Setting();
            // Group index 1 is stored for the fresh setting, next to the "all lights" group
            // created below at id 0.
            setting.setLastGroupIndex(1);
            mDeviceStore.setSetting(setting, true);
            mDeviceStore.addGroupDevice(new GroupDevice(0,getString(R.string.all_lights)), true);
            editor.putInt(SETTING_LAST_ID, mDeviceStore.getSetting().getId());
            editor.commit();
        }
    }

    /**
     * Counts an attempt and re-attaches the handler and scan callback to the service; opening a
     * bridge connection is done by connectDevice.
     */
    private void connect() {
        mNumConnectAttempts++;
        mService.setHandler(mMeshHandler);
        mService.setLeScanCallback(mScanCallBack);


    }


    /**
     * Called from MeshHandler's bridge-connected case. It cancels the retry timeout, records the
     * connection time and starts the colour loop.
     */
    private void onConnected() {
        mMeshHandler.removeCallbacks(connectTimeout);
        hideProgressHead();

        // connectDevice already advanced mDeviceIndex, so this steps back one. With 3 devices and
        // the index wrapped to 0, (0 + 3 - 1) % 3 = 2, the last device tried.
        DefaultDevice.getInstance().setDevice(mBluetoothDevices.get((mDeviceIndex + mBluetoothDevices.size() - 1) % mBluetoothDevices.size()));

        mConnectTime = SystemClock.elapsedRealtime();
        mConnected = true;

        mFragmentManager= getSupportFragmentManager();
        // Opens the association screen in list mode 0 once the bridge is up.
        replaceFragment(AssociationFragment.newInstance(0));

        startPeriodicColorTransmit();
    }

    private void startPeriodicColorTransmit() {
        mMeshHandler.postDelayed(transmitCallback, TRANSMIT_PERIOD_MS);
    }

    @Override
    public void setPreviousFragment(Fragment prevFragment) {
        this.prevFragment= prevFragment;
    }

    /**
     * Skipped while finishing. commitAllowingStateLoss lets MeshHandler switch screens even after
     * the activity's state has been saved.
     */
    @Override
    public void replaceFragment(Fragment fragment) {
        if (!isFinishing()) {
           mFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment).commitAllowingStateLoss();
        }

    }

    @Override
    public void setPageTitle(String title) {
        getToolbarTitleView().setText(title);
    }

    /**
     * true shows the up arrow and locks the drawer closed; false unlocks it and rebuilds the
     * drawer and menu.
     */
    @Override
    public void toggleDrawer(boolean isToggle) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(isToggle);
        getSupportActionBar().setHomeButtonEnabled(isToggle);
        mDrawerLayout.setDrawerLockMode(isToggle ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        if (!isToggle)
            setupDrawer();
    }

    @Override
    public void setDeviceList(List<BluetoothDevice> device) {
        // The 15 s timeout is armed before the first attempt. The list must be an ArrayList, or
        // the cast fails.
        mMeshHandler.postDelayed(connectTimeout, CONNECT_WAIT_TIME_MS);
        mBluetoothDevices = (ArrayList<BluetoothDevice>) device;
        connectDevice();
    }

    /**
     * Picks the current candidate and advances the index with wrap-around, so 3 devices go 0, 1,
     * 2, 0. It then asks the service to connect and shows the connecting HUD. An empty list throws
     * here.
     */
    private void connectDevice() {
        BluetoothDevice device = mBluetoothDevices.get(mDeviceIndex);

        mConnectedAddress = device.getAddress();
        if (mDeviceIndex < mBluetoothDevices.size() - 1) {
            mDeviceIndex++;
        } else {
            mDeviceIndex = 0;
        }



        mService.connectBridge(device);
        // Any open retry/exit alert from an earlier disconnect is closed before the new attempt.
        hideAlertDialog();
        getProgressHUD().setLabel(getString(R.string.info_connecting));
        getProgressHUD().show();

    }

    private void hideAlertDialog() {
        if(mAlertHelper != null && mAlertHelper.getAlertDialog()!=null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
    }

    @Override
    public int getDeviceId() {
        return selectedDeviceId;
    }

    /**
     * Sets the same two fields as setSelectedDeviceId.
     */
    @Override
    public void setDeviceId(int deviceId) {
        Log.d(TAG, String.format("Device id is now 0x%x", deviceId));
        mSendDeviceId = deviceId;
        selectedDeviceId = deviceId;
    }

    @Override
    public void setDoneButtonTxtnVisibility(String txt, int visibility) {
        mDoneButton.setVisibility(visibility);
        // The logo is shown exactly when the done button is not visible.
        mLogo.setVisibility((mDoneButton.getVisibility()==View.VISIBLE)?View.GONE:View.VISIBLE);

        mDoneButton.setText(txt);
    }

    @Override
    public FragmentManager getCurrentFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public String getSerialNumber() {
        return mSerialNo;
    }

    /**
     * Returns a log only while a LorriRoControllerFragment fills the container; any other screen
     * gives null.
     */
    @Override
    public FanLog getFanLog()
    {
        if(mFragmentManager.findFragmentById(R.id.container) instanceof LorriRoControllerFragment)
            return ((LorriRoControllerFragment)mFragmentManager.findFragmentById(R.id.container)).mFanLog;
        else
            return null;
    }

    @Override
    public View getDoneView() {
        return mDoneButton;
    }

    /**
     * Returns null both before any discovery and for a hash that was never discovered.
     */
    @Override
    public String getUuid(Integer uuidHash) {

        if (mUUIDDiscovered.size() > 0) {

            Log.e("MSG_MAC_ASSOCIATED_UUID", uuidHash + " : " + mUUIDDiscovered.get(uuidHash));
            return mUUIDDiscovered.get(uuidHash);
        }
        return null;
    }


    /**
     * Matches the connected address case-insensitively against the candidate list, and gives null
     * when not connected or not found.
     */
    @Override
    public BluetoothDevice getBridgeDevice() {
        if (mConnectedAddress != null) {
            for (BluetoothDevice device : mBluetoothDevices) {
                if (device.getAddress().equalsIgnoreCase(mConnectedAddress)) {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * Static, holding the activity through a WeakReference, so queued service messages do not keep
     * the activity reachable.
     */
    private static class MeshHandler extends Handler {
        private final WeakReference<FanActivity> mActivity;

        private boolean debugRemote = false;
        public MeshHandler(FanActivity activity) {
            mActivity = new WeakReference<>(activity);

        }

        /**
         * Logs every bundle key, forwards state and light-stage data to a visible controller
         * fragment, then dispatches on msg.what.
         */
        public void handleMessage(Message msg) {
            FanActivity activity = mActivity.get();
            Bundle bundle;

            bundle = msg.getData();
            byte[] values = null;
            // Keeps (byte)0xff, which is -1, unless a DATA array supplies its first byte.
            byte data = (byte)0xff;
            String message ="";
            String desc ="";
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Log.e(key, bundle.get(key)+"");
                    if(key.equals("DATA"))
                    {
                        values = bundle.getByteArray(key);
                        data = values==null?-1:values[0];
                        message += key + " :" + (values==null? "NULL" : new String(values))+"\n";
                        desc+= key+" :" + (values==null? "NULL" : new String(values));
                    }else
                    message += key+" :" +(bundle.getByte(key) & 0xff) +"\n";
                }



            }


            // The controller fragment receives message 215 and 208 data before the switch below
            // runs its own handling.
            if(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LorriRoControllerFragment)
            {
                LorriRoControllerFragment mFragment = ((LorriRoControllerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container));
                if(msg.what== 215) {
                    // While it is fetching previous state, the fragment gets the first data byte
                    // and its text form; otherwise it gets the raw DATA array.
                    if(mFragment.fetchingPreviousState) {
                        Log.e("Data", data + "");
                        mFragment.receiveStateData(data, desc);
                    }else
                    {
                        // debugRemote starts false and nothing here changes it, so the raw array
                        // is always passed.
                        if(!debugRemote)
                            mFragment.receiveStateData(msg.getData().getByteArray("DATA"));
                    }
                }else if(msg.what== 208)
                    mFragment.receiveLightStage(msg.getData());
            }

            switch (msg.what) {

                // bridge connected
                case 1:
                    Log.e("MSG_LE_CONNECTED", msg.getData().toString());
                    // The address reported by the service replaces the one connectDevice recorded.
                    activity.mConnectedAddress = msg.getData().getString("DEVICEADDRESS");
                    activity.isConnected = true;
                    activity.onConnected();
                    activity.hideProgressHead();
                    break;
                // bridge disconnected
                case 2:
                    Log.e("MSG_LE_CONNECTED", msg.getData().toString());
                    // Before any connection mConnectTime is 0, so the elapsed value is the time
                    // since boot and the alert is nearly always shown. After a connection, a drop
                    // within 10 s only re-attaches through connect.
                    if (SystemClock.elapsedRealtime() - activity.mConnectTime < DISCONNECT_WATCH_TIME_MS) {
                        activity.connect();
                    } else {
                        if (!activity.isFinishing()) {
                            activity.hideProgressHead();
                            // Retry tries the next candidate in the rotation, and Exit finishes
                            // the activity.
                            activity.mAlertHelper.showAlert(null, activity.getString(R.string.error_unable_to_connect), activity.getString(R.string.retry), activity.getString(R.string.exit), (dialog, which) -> {
                                dialog.dismiss();
                                activity.connectDevice();
                            }, (dialog, which) -> {
                                dialog.dismiss();
                                activity.supportFinishAfterTransition();
                            }, false);
                        }
                    }
                    break;
                // device appearance
                case 100: {
                    Log.e("MSG_DEVICE_APPEARANCE", msg.getData().toString());
                    byte[] appearance = msg.getData().getByteArray("APPEARANCE");


                    String shortName = msg.getData().getString("SHORTNAME");
                    String deviceId = msg.getData().getString("DEVICEID");
                    int uuidHash = msg.getData().getInt("UUIDHASH31");
                    // An appearance carrying the hash of the device being removed is taken as
                    // proof the reset worked. The removal is confirmed, the state cleared, the
                    // filter turned off and the timeout cancelled.
                    if (activity.mRemovedListener != null && activity.mRemovedUuidHash == uuidHash) {
                        activity.mDeviceStore.removeDevice(activity.mRemovedDeviceId);
                        activity.mRemovedListener.onDeviceRemoved(activity.mRemovedDeviceId, true);
                        activity.mRemovedListener = null;
                        activity.mRemovedUuidHash = 0;
                        activity.mRemovedDeviceId = 0;
                        activity.mService.setDeviceDiscoveryFilterEnabled(false);
                        removeCallbacks(activity.removeDeviceTimeout);
                    } else {
                        if (activity.mAssListener != null) {

                            // During discovery the short name is kept by hash, so case 210 can
                            // later hand it to addDevice.
                            activity.mUuidHashToAppearance.put(uuidHash, shortName);
                            activity.mAssListener.newAppearance(uuidHash, appearance, shortName);
                        }
                    }
                }
                break;

                // device discovered
                case 101: {

                    Log.e("MSG_DEVICE_DISCOVERED", msg.getData().toString());
                    ParcelUuid uuid = msg.getData().getParcelable("UUID");
                    int uuidHash = msg.getData().getInt("UUIDHASH31");
                    int rssi = msg.getData().getInt("RSSI");
                    int touchTtl = msg.getData().getInt("TTL");

                    // The uuid string is stored even when the message completes a pending removal.
                    if (uuid != null)
                        activity.mUUIDDiscovered.put(uuidHash, uuid.getUuid().toString());

                    // Same removal check as for appearance messages, so either kind of message can
                    // confirm a reset.
                    if (activity.mRemovedListener != null && activity.mRemovedUuidHash == uuidHash) {
                        activity.mDeviceStore.removeDevice(activity.mRemovedDeviceId);
                        activity.mRemovedListener.onDeviceRemoved(activity.mRemovedDeviceId, true);
                        activity.mRemovedListener = null;
                        activity.mRemovedUuidHash = 0;
                        activity.mRemovedDeviceId = 0;
                        activity.mService.setDeviceDiscoveryFilterEnabled(false);
                        removeCallbacks(activity.removeDeviceTimeout);
                    } else {
                        if (activity.mAssListener != null) {
                            activity.mAssListener.newUuid(uuid.getUuid(), uuidHash, rssi, touchTtl);
                        }
                    }
                }
                break;

                // device associated
                case 102: {
                    Log.e("MSG_DEVICE_ASSOCIATED", msg.getData().toString());
                    int deviceId = msg.getData().getInt("DEVICEID");
                    int uuidHash = msg.getData().getInt("UUIDHASH31");

                    // Only ids unknown to the store are handled. The id is marked pending, a
                    // provisional entry is added without a toast when the hash is non-zero, and
                    // MODEL_LOW info is requested, which arrives as case 210.
                    if (activity.mDeviceStore.getDevice(deviceId) == null) {
                        activity.mDeviceIdtoUuidHash.put(deviceId, uuidHash);
                        if (uuidHash != 0) {
                            activity.addDevice(deviceId, uuidHash, null, 0, false);
                        }

                        ConfigModelApi.getInfo(deviceId, ConfigModelApi.DeviceInfo.MODEL_LOW);
                    }


                }
                break;
                // device configuration info
                case 210: {
                    Log.e("MSG_CONFIG_DEVICE_INFO", msg.getData().toString());
                    int deviceId = msg.getData().getInt("DEVICEID");
                    // SparseIntArray.get gives 0 for an id that is not pending, which sends the
                    // reply to the requestModelsSupported path below.
                    int uuidHash = activity.mDeviceIdtoUuidHash.get(deviceId);
                    // DEVICEINFO holds the ordinal of the DeviceInfo enum.
                    ConfigModelApi.DeviceInfo info = ConfigModelApi.DeviceInfo.values()[msg.getData().getByte("DEVICEINFO")];


                    // For a pending id, the entry is removed and the saved short name is taken.
                    // The device is then stored again with its model support, and association
                    // success is reported.
                    if (info == ConfigModelApi.DeviceInfo.MODEL_LOW) {
                        long modelSupport = msg.getData().getLong("DEVICEINFORMATION");
                        if (uuidHash != 0) {
                            activity.mDeviceIdtoUuidHash.removeAt(activity.mDeviceIdtoUuidHash.indexOfKey(deviceId));
                            String appearance = activity.mUuidHashToAppearance.get(uuidHash);
                            if (appearance != null) {
                                activity.mUuidHashToAppearance.remove(uuidHash);
                            }
                            activity.addDevice(deviceId, uuidHash, appearance, modelSupport, true);
                            if (activity.mAssListener != null) {


                                activity.mAssListener.deviceAssociated(true);
                            }
                        } else if (activity.mDeviceIdtoUuidHash.size() == 0) {
                            if (activity.mInfoListener != null) {
                                SingleDevice singleDevice = activity.mDeviceStore.getSingleDevice(deviceId);

                                if (singleDevice != null) {
                                    singleDevice.setModelSupport(modelSupport, 0);
                                    activity.mDeviceStore.addDevice(singleDevice);
                                    activity.mInfoListener.onDeviceConfigReceived(true);
                                } else {
                                    activity.mInfoListener.onDeviceConfigReceived(false);
                                }
                            }
                        }
                    } else if (info == ConfigModelApi.DeviceInfo.VID_PID_VERSION) {
                        activity.vid = msg.getData().getByteArray("VIDINFORMATION");
                         activity.pid = msg.getData().getByteArray("PIDINFORMATION");
                         activity.version = msg.getData().getByteArray("VERSIONINFORMATION");
                        if (activity.mInfoListener != null) {
                           activity.mInfoListener.onDeviceInfoReceived(activity.vid, activity.pid, activity.version, deviceId, true);
                        }
                        else {
                            activity.hideProgressHead();
                        }
                    }

                }

                break;

                // group model capacity
                case 204: {

                    if (activity.mGroupAckListener != null) {
                        byte numGroups = msg.getData().getByte("NUMGROUPIDS");
                        byte modelNo = msg.getData().getByte("MODELNO");
                        int expectedModelNo = activity.mModelsToQueryForGroups.peek();


                        int deviceId = msg.getData().getInt("DEVICEID");
                        if (expectedModelNo == modelNo) {
                            SingleDevice singleDevice = activity.mDeviceStore.getSingleDevice(deviceId);
                            if (singleDevice != null) {
                                singleDevice.setNumSupportedGroups(numGroups, modelNo);
                                activity.mDeviceStore.addDevice(singleDevice);
                                activity.mModelsToQueryForGroups.remove();
                                if (activity.mModelsToQueryForGroups.isEmpty())
                                    activity.assignGroups(singleDevice.getMinimumSupportedGroups());
                                else
                                    GroupModelApi.getNumModelGroupIds(activity.mSendDeviceId, activity.mModelsToQueryForGroups.peek());
                            } else {
                                // A missing device fails the whole group update.
                                activity.mGroupAckListener.groupsUpdated(activity.mSendDeviceId, false, activity.getString(R.string.group_query_fail));
                            }
                        }
                    }
                }
                break;

                // group model id set
                case 205: {
                    // Each ack counts down the outstanding commands and records the group id in
                    // the slot it names. An index outside the table marks the update as having
                    // problems.
                    if (activity.mGroupAckListener != null && activity.mGroupAcksWaiting > 0) {
                        activity.mGroupAcksWaiting--;
                        byte groupIndex = msg.getData().getByte("GROUPINDEX");
                        int groupId = msg.getData().getInt("GROUPID");
                        SingleDevice singleDevice = activity.mDeviceStore.getSingleDevice(activity.mSendDeviceId);
                        try {
                            singleDevice.setGroupId(groupIndex, groupId);
                        } catch (IndexOutOfBoundsException e) {
                            activity.mGroupSuccess = false;
                        }

                        activity.mDeviceStore.addDevice(singleDevice);
                        // Three commands sent by sendGroupCommands need three acks before the
                        // listener hears the result.
                        if (activity.mGroupAcksWaiting == 0) {
                            if (activity.mGroupAckListener != null) {
                                activity.mGroupAckListener.groupsUpdated(activity.mSendDeviceId, true, activity.getString(activity.mGroupSuccess ? R.string.group_update_ok : R.string.group_update_with_problems));
                            }
                        }
                    }
                }
                break;
                // firmware version
                case 207:
                    // mInfoListener is cleared after the version is delivered, so a later VID/PID
                    // reply with no new listener only hides the HUD.
                    activity.mInfoListener.onFirmwareVersion(msg.getData().getInt("DEVICEID"), msg.getData().getInt("FWVERMAJ"), msg.getData().getInt("FWVERMIN"), true);
                    activity.mInfoListener = null;

                    break;
                // message timeout
                case 201:

                    // The uuid hash is passed when present, since association timeouts refer to a
                    // device that has no id yet; otherwise the device id is passed.
                    activity.onMessageTimeout(msg.getData().getInt("EXPECTEDMESSAGE"), msg.getData().containsKey("UUIDHASH31") ? msg.getData().getInt("UUIDHASH31") : msg.getData().getInt("DEVICEID"), msg.getData().getInt("MESHREQUESTID"));
                    break;
                // device data complete
                case 216: {
                    if (activity.mDataListener != null) {
                        int deviceId = msg.getData().getInt("DEVICEID");

                        // A completion for the selected id delivers the whole 200-byte buffer; any
                        // other id is reported as group data.
                        if (deviceId == activity.mSendDeviceId) {
                            activity.mDataListener.dataReceived(deviceId, activity.mData);

                        } else {

                            activity.mDataListener.dataGroupReceived(deviceId);
                        }
                    }
                }
                break;
                // device data segment
                case 214: {
                    if (activity.mDataListener != null) {
                        int deviceId = msg.getData().getInt("DEVICEID");
                        byte[] buffer = msg.getData().getByteArray("DATA");
                        int sqn = msg.getData().getInt("DATASQN");
                        if (deviceId == activity.mSendDeviceId) {
                            // A segment is copied only when it ends at or below 200 bytes. A
                            // segment at sqn 180 with 16 bytes ends at 196 and is copied. One
                            // ending past 200 is dropped whole.
                            if(sqn + buffer.length <= DATA_BUFFER_SIZE)
                                System.arraycopy(buffer, 0, activity.mData, sqn, buffer.length);
                        }
                    }
                }
                break;
                // association progress
                case 217: {
                    if (activity.mAssListener != null) {
                        int tid = msg.getData().getInt("PROGRESSINFO");
                        String err = msg.getData().getString("PROGRESSMESSAGE");
                        activity.mAssListener.associationProgress(tid, err);
                    }
                }
                break;
                // Only logs; the controller fragment already received this data above.
                case 208: {
                    Log.e("Got device state", "Yes");
                    bundle = msg.getData();
                    for (String key : bundle.keySet()) {
                        Log.e(key, bundle.getByte(key)+"");

                    }
                    break;
                }
                // Only logs each value's type; any forwarding happened before the switch.
                case 215: {
                    Bundle bundle2 = msg.getData();
                    for (String key : bundle2.keySet()) {
                        Log.e(key, bundle2.get(key).getClass().getCanonicalName() + " " + bundle2.get(key));
                    }
                    Log.e("Fetching", "Got data");
                }

            }
        }
    }

    /**
     * Stops location updates, tears the service down and closes the screen; any exception is
     * printed.
     */
    public void stopAll() {
        try {
            stopLocationUpdates();
            stopService();
            supportFinishAfterTransition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every added device is named after the fan found by the serial number passed to this
     * activity. The toast appears only when report is true.
     */
    private void addDevice(int id, int uuidHash, String shortName, long modelSupport, boolean report) {
        String name = mFanActions.getFan(getSerialNumber()).getName();
        SingleDevice singleDevice = new SingleDevice(id, name, uuidHash, modelSupport, 0);
        mDeviceStore.addDevice(singleDevice);
        if (report) {
            Toast.makeText(getApplicationContext(), singleDevice.getName() + " " + getString(R.string.added), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * stopService may run a second time here after stopAll; its own per-step try blocks absorb the
     * errors from unbinding or unregistering twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
            stopService();
        }catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Each step has its own try block, so one failure does not skip the later ones.
     */
    public void stopService() {
        try {
            // Detaching the handler first stops new service messages from reaching this activity.
            mService.setHandler(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mService.stopSelf();
        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            // Clears the colour loop, every timeout Runnable and any queued mesh messages at once.
            mMeshHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Unbinding a service that is not bound throws IllegalArgumentException, which is
            // caught here.
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            unregisterReceiver(mBluetoothStateChangedReceiver);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Id 0x10000 returns without telling the listener. Otherwise the requested group count is
     * checked against the device capacity. When it fits, each slot keeps a group that is still
     * wanted, takes a new group, or is cleared, and each change is sent.
     */
    private void assignGroups(int numSupportedGroups) {
        if (mSendDeviceId == 0x10000) {
            return;
        }
        if (numSupportedGroups >= mNewGroups.size()) {
            // The ack count is reset before any command is sent for this update.
            mGroupAcksWaiting = 0;
            mGroupsToSend = mDeviceStore.getSingleDevice(mSendDeviceId).getGroupMembershipValues();
            for (int i = 0; i < mGroupsToSend.size(); i++) {
                int groupIdinDeviceId = mGroupsToSend.get(i);

                // First pass: a group still wanted stays in its slot and is removed from the new
                // list, while an unwanted group's slot is marked -1. For example, slots [5, 0, 7]
                // with new groups [7, 9] become [-1, 0, 7] with [9] left.
                if (groupIdinDeviceId != 0) {
                    int index = mNewGroups.indexOf(groupIdinDeviceId);
                    if (index > -1)
                        mNewGroups.remove(index);
                    else
                        // mark slot for deletion
                        mGroupsToSend.set(i, -1);
                }
            }

            boolean groupSent = false;
            // Second pass: -1 or empty slots take the remaining new groups in order. A -1 slot
            // left over is cleared with group 0, and an empty slot with nothing to take is
            // skipped. In the example, slot 0 gets 9 and slot 1 stays empty.
            for (int i = 0; i < mGroupsToSend.size(); i++) {
                int groupIdinDeviceId = mGroupsToSend.get(i);
                if (groupIdinDeviceId == -1 || groupIdinDeviceId == 0) {
                    if (mNewGroups.size() > 0) {
                        int groupId = mNewGroups.get(0);
                        mNewGroups.remove(0);
                        sendGroupCommands(mSendDeviceId, i, groupId);
                    } else if (groupIdinDeviceId == -1) {
                        sendGroupCommands(mSendDeviceId, i, 0);
                    } else {
                        continue;
                    }

                    groupSent = true;
                }
            }

            // No slot changed, so success is reported at once with the no-changes message.
            if (!groupSent) {
                if (mGroupAckListener != null) {
                    mGroupAckListener.groupsUpdated(mSendDeviceId, true, getString(R.string.group_no_changes));
                }
            }
        } else {
            if (mGroupAckListener != null) {

                // Too many groups requested: the message names the device's capacity.
                mGroupAckListener.groupsUpdated(mSendDeviceId, false, getString(R.string.group_max_fail) + " " + numSupportedGroups + " " + getString(R.string.groups));
            }
        }
    }

    /**
     * Sends the group id for one slot to every applicable model. Model 19 is set only alongside
     * model 20, model 21 only when model 20 is not set, and the data model independently. Each
     * model must be supported with a non-zero capacity, and each command adds one expected ack.
     */
    private void sendGroupCommands(int deviceId, int list, int groupId) {
        mGroupSuccess = true;
        SingleDevice singleDevice = mDeviceStore.getSingleDevice(deviceId);
        if (singleDevice.isModelSupported(20) && singleDevice.getNumSupportedGroups(20) != 0) {
            mGroupAcksWaiting++;
            GroupModelApi.setModelGroupId(deviceId, 20, list, 0, groupId);

            if (singleDevice.isModelSupported(19) && singleDevice.getNumSupportedGroups(19) != 0) {
                mGroupAcksWaiting++;
                GroupModelApi.setModelGroupId(deviceId, 19, list, 0, groupId);
            }
        }else if (singleDevice.isModelSupported(21) && singleDevice.getNumSupportedGroups(21) != 0) {
            mGroupAcksWaiting++;
            GroupModelApi.setModelGroupId(deviceId, 21, list, 0, groupId);
        }

        if (singleDevice.isModelSupported(DataModelApi.MODEL_NUMBER) && singleDevice.getNumSupportedGroups(DataModelApi.MODEL_NUMBER) != 0) {
            mGroupAcksWaiting++;
            GroupModelApi.setModelGroupId(deviceId, DataModelApi.MODEL_NUMBER, list, 0, groupId);
        }

    }

    public Handler getMeshHandler() {
        return mMeshHandler;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_available) {
            replaceFragment(AssociationFragment.newInstance(0));
        }else if(item.getItemId() == R.id.nav_manage)
        {
            replaceFragment(ManagePasswordFragment.newInstance(getIntent().getExtras().getString("user_id")));
        }

        // The drawer closes 250 ms after the new screen is swapped in.
        mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(Gravity.START), 250);
        return true;
    }

    /**
     * Back depends on prevFragment and the visible screen. It finishes from the first screens and
     * from the association and password screens when they are showing. From the controller it
     * saves the log and goes back to association in group or single mode. With no prevFragment it
     * disconnects the bridge and finishes.
     */
    @Override
    public void onBackPressed() {
        if(prevFragment!=null)
        {
            boolean replace = false;
            if (prevFragment instanceof AssociationFragment) {
                if (mFragmentManager.findFragmentById(R.id.container) instanceof AssociationFragment)
                    supportFinishAfterTransition();
                else
                    replace = true;
            }
            else if (prevFragment instanceof LorriRoControllerFragment) {
                if(mFragmentManager.findFragmentById(R.id.container) instanceof LorriRoControllerFragment) {
                    ((LorriRoControllerFragment) prevFragment).updateDeviceLog();
                    // The controller's group flag picks association mode 1 for groups and 0 for
                    // single devices.
                    prevFragment = AssociationFragment.newInstance(((LorriRoControllerFragment) prevFragment).isGroup ? 1 : 0);
                }

                replace = true;
            }
            else if (prevFragment instanceof ManagePasswordFragment) {
                if(mFragmentManager.findFragmentById(R.id.container) instanceof ManagePasswordFragment)
                    supportFinishAfterTransition();
                else
                    replace = true;
            }
            else if((prevFragment instanceof SecuritySettingsFragment))
            {
                supportFinishAfterTransition();
            }
            else if((prevFragment instanceof ConnectingFragment) || (prevFragment instanceof ConnectingFragmentNewAPI))
            {
                supportFinishAfterTransition();
            }else
                replace = true;

            if (replace)
                mFragmentManager.beginTransaction().replace(R.id.container, prevFragment).commit();
        }else {
            mService.disconnectBridge();
            supportFinishAfterTransition();
        }
    }

    /**
     * Updates or creates the setting with the new key and auth flag, stores it, and gives the key
     * to the service. It then returns to prevFragment, using a fresh association fragment if that
     * was the previous screen.
     */
    public void setNewSecurity(String key, boolean authRequired) {
        Setting setting = mDeviceStore.getSetting();

        if (setting != null) {
            setting.setNetworkKey(key);
            setting.setAuthRequired(authRequired);
        } else {
            setting = new Setting();
            setting.setNetworkKey(key);
            setting.setAuthRequired(authRequired);
        }
        mDeviceStore.setSetting(setting, true);
        mService.setNetworkPassPhrase(mDeviceStore.getSetting().getNetworkKey());
        if (prevFragment instanceof AssociationFragment) {
            prevFragment = AssociationFragment.newInstance(0);

        }

        mFragmentManager.beginTransaction().replace(R.id.container, prevFragment).commit();

    }

    /**
     * The association listener is held only while discovery runs. The service filter is switched
     * only when the service is bound.
     */
    @Override
    public void discoverDevices(boolean start, AssociationListener listener) {
        if (start) {
            mAssListener = listener;
        } else {
            mAssListener = null;
        }
        if (mService != null)
            mService.setDeviceDiscoveryFilterEnabled(start);
    }

    @Override
    public void associateDevice(int uuidHash) {
        // Association without a short code uses authorization code 0.
        mService.associateDevice(uuidHash, 0, false);
    }

    @Override
    public boolean associateDevice(int uuidHash, String shortCode) {
        // The short code must hash to the same uuid hash as the chosen device; on a mismatch
        // nothing is sent and false is returned.
        int uuidHashShortCode = MeshService.getDeviceHashFromShortcode(shortCode);
        if (uuidHashShortCode == uuidHash) {
            long authcode = MeshService.getAuthorizationCode(shortCode);
            mService.associateDevice(uuidHash, authcode, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void activateAttentionMode(final int uuidHash, boolean activate) {
        mService.setAttentionPreAssociation(uuidHash, activate, ATTENTION_DURATION_MS);
    }

    /**
     * Returns a new list holding only single devices; groups come from getGroups.
     */
    @Override
    public List<com.lorriro.product.fan.entities.Device> getDevices(int... deviceType) {
        ArrayList<com.lorriro.product.fan.entities.Device> devices = new ArrayList<com.lorriro.product.fan.entities.Device>();

        for (com.lorriro.product.fan.entities.Device device : mDeviceStore.getAllSingleDevices()) {
            devices.add(device);
        }

        return devices;
    }

    @Override
    public List<com.lorriro.product.fan.entities.Device> getGroups() {
        return mDeviceStore.getAllGroups();
    }

    @Override
    public com.lorriro.product.fan.entities.Device getDevice(int deviceId) {
        return this.mDeviceStore.getDevice(deviceId);
    }

    @Override
    public void setDeviceName(int id, String name) {
        mDeviceStore.updateDeviceName(id, name);
    }

    /**
     * Returns mSendDeviceId, which the removal methods reset to 0 even though getDeviceId still
     * returns the old selection.
     */
    @Override
    public int getSelectedDeviceId() {
        return mSendDeviceId;
    }

    @Override
    public void setSelectedDeviceId(int deviceId) {
        Log.d(TAG, String.format("Device id is now 0x%x", deviceId));
        mSendDeviceId = deviceId;
        selectedDeviceId = deviceId;
    }

    @Override
    public void setDeviceGroups(List<Integer> groups, GroupListener listener) {
        // Id 0x10000 returns without notifying the listener.
        if(mSendDeviceId== 0x10000)
            return;
        mNewGroups.clear();
        mGroupAckListener = listener;
        for (Integer group : groups) {
            int groupId = group;
            mNewGroups.add(groupId);
        }
        boolean sent = false;
        SingleDevice singleDevice = mDeviceStore.getSingleDevice(mSendDeviceId);

        // Models 20, 21 and the data model with unknown capacity are queued. The queue drains
        // through message 204 replies, which end in assignGroups.
        if (singleDevice.isModelSupported(20) && !singleDevice.isNumSupportedGroupsKnown(20)) {
            mModelsToQueryForGroups.add(20);
            sent = true;
        }

        if (singleDevice.isModelSupported(21) && !singleDevice.isNumSupportedGroupsKnown(21)) {
            mModelsToQueryForGroups.add(21);
            sent = true;
        }

        if (singleDevice.isModelSupported(DataModelApi.MODEL_NUMBER) && !singleDevice.isNumSupportedGroupsKnown(DataModelApi.MODEL_NUMBER)) {
            mModelsToQueryForGroups.add(DataModelApi.MODEL_NUMBER);
            sent = true;
        }


        // Only the first model is queried now; case 204 queries the rest one by one.
        if (sent) {
            GroupModelApi.getNumModelGroupIds(mSendDeviceId, mModelsToQueryForGroups.peek());
        } else {
            assignGroups(singleDevice.getMinimumSupportedGroups());
        }
    }

    @Override
    public com.lorriro.product.fan.entities.Device addLightGroup(String name) {
        // The new group's id is the setting's next group index.
        GroupDevice device = new GroupDevice(mDeviceStore.getSetting().getNextGroupIndex(), name);
        mDeviceStore.addGroupDevice(device, true);

        return device;
    }

    /**
     * Keeps hue and saturation and replaces brightness with (brightness + 1) / 100. For example,
     * 49 gives 0.5 and 99 gives 1.0. The colour loop sends it within 240 ms.
     */
    @Override
    public void setLightColor(int color, int brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (brightness + 1) / 100.0f;
        mColorToSend = Color.HSVToColor(hsv);
        mNewColor = true;
    }

    @Override
    public void setLightPower(PowerModelApi.PowerState powerState) {
        // The command goes to selectedDeviceId, while setLocalLightPower updates the stored entry
        // for mSendDeviceId; both setters keep the two ids equal.
        PowerModelApi.setState(selectedDeviceId, powerState, false);
        setLocalLightPower(powerState);
    }

    @Override
    public void setLocalLightPower(PowerModelApi.PowerState powerState) {
        com.lorriro.product.fan.entities.Device device = mDeviceStore.getDevice(mSendDeviceId);
        if (device != null) {
            // The POWER state is assumed to be a PowState and is changed in place before the
            // device is written back.
            PowState state = (PowState) device.getState(DeviceState.StateType.POWER);

            state.setPowerState(powerState);

            mDeviceStore.addDevice(device);
        }
    }

    /**
     * Records the pending removal and enables the discovery filter so the reset device can be seen
     * again. It then resets the device and arms the 10 s timeout. MeshHandler case 100 or 101, or
     * the timeout, reports the outcome.
     */
    @Override
    public void removeDevice(int deviceId, RemovedListener removedListener) {
        SingleDevice singleDevice = mDeviceStore.getSingleDevice(deviceId);
        mRemovedUuidHash = singleDevice.getUuidHash();
        mRemovedDeviceId = deviceId;
        mRemovedListener = removedListener;
        mService.setDeviceDiscoveryFilterEnabled(true);

        ConfigModelApi.resetDevice(deviceId);
        // Clearing the target stops further commands from going to the device being reset.
        mSendDeviceId = 0;
        mMeshHandler.postDelayed(removeDeviceTimeout, REMOVE_ACK_WAIT_TIME_MS);
    }

    /**
     * Groups exist only in the local store, so removal succeeds at once with no mesh traffic.
     */
    @Override
    public void removeGroup(int deviceId, RemovedListener removedListener) {
        mDeviceStore.removeDevice(deviceId);
        removedListener.onDeviceRemoved(deviceId, true);
    }

    @Override
    public void removeDeviceLocally(RemovedListener removedListener) {

        // Removes only the stored entry, with no reset command, and reports success at once.
        mDeviceStore.removeDevice(mSendDeviceId);
        removedListener.onDeviceRemoved(mSendDeviceId, true);
        mSendDeviceId = 0;
    }

    /**
     * The reply is message 207; a timeout of that request reports version 0.0 as failed.
     */
    @Override
    public void getFwVersion(InfoListener infoListener) {
        mInfoListener = infoListener;
        FirmwareModelApi.getVersionInfo(mSendDeviceId);
    }

    /**
     * Same key update as setNewSecurity, but it then moves to the connecting screen instead of
     * prevFragment.
     */
    @Override
    public void setSecurity(String key, boolean authRequired) {
        Setting setting = mDeviceStore.getSetting();

        if (setting != null) {
            setting.setNetworkKey(key);
            setting.setAuthRequired(authRequired);
        } else {
            setting = new Setting();
            setting.setNetworkKey(key);
            setting.setAuthRequired(authRequired);
        }
        mDeviceStore.setSetting(setting, true);
        mService.setNetworkPassPhrase(mDeviceStore.getSetting().getNetworkKey());
        BaseFragment fragment = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment = ConnectingFragmentNewAPI.newInstance("V-GUARD SMART");
        } else {
            fragment = ConnectingFragment.newInstance("V-GUARD SMART");
        }
        mFragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Gives false when no setting is loaded.
     */
    @Override
    public boolean isAuthRequired() {
        if (mDeviceStore.getSetting() != null) {
            return mDeviceStore.getSetting().isAuthRequired();
        }
        return false;
    }

    /**
     * Gives null when no setting is loaded.
     */
    @Override
    public String getNetworkKeyPhrase() {
        if (mDeviceStore.getSetting() != null) {
            return mDeviceStore.getSetting().getNetworkKey();
        }
        return null;
    }

    /**
     * Starts an external QR scan with request code 0. If launching it throws, for example because
     * no app handles the action, the store page for the scanner is opened instead.
     */
    @Override
    public void associateWithQrCode(AssociationStartedListener associationListener) {
        this.mAssStartedListener = associationListener;
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        }
    }

    @Override
    public void setAttentionEnabled(boolean enable) {
        // Attention is switched for mSendDeviceId, using the same duration as pre-association
        // attention.
        AttentionModelApi.setState(mSendDeviceId, enable, ATTENTION_DURATION_MS);
    }

    @Override
    public String getBridgeAddress() {

        // Gives the address only after onConnected; before that it returns null even though
        // connectDevice has recorded one.
        if (mConnected)
            return mConnectedAddress;

        return null;
    }

    @Override
    public ArrayList<String> getModelsLabelSupported(int deviceId) {
        com.lorriro.product.fan.entities.Device device = mDeviceStore.getDevice(deviceId);
        // Groups and unknown ids give null.
        if (device instanceof SingleDevice) {
            return ((SingleDevice) device).getModelsLabelSupported();
        }
        return null;
    }

    @Override
    public void getVID_PID_VERSION(InfoListener infoListener) {
            // The fields are cleared before the query, so only this request's reply fills them,
            // through the case 210 VID_PID_VERSION branch.
            mInfoListener = infoListener;
            vid = null;
            pid= null;
            version = null;
            ConfigModelApi.getInfo(mSendDeviceId, ConfigModelApi.DeviceInfo.VID_PID_VERSION);
    }

    @Override
    public void getDeviceData(DataListener dataListener) {
        mDataListener = dataListener;
        // Continuous scanning is turned on before the request. The reply arrives as 214 segments
        // and a 216 completion.
        mService.setContinuousLeScanEnabled(true);
        DeviceInfoProtocol.requestDeviceInfo(mSendDeviceId);
    }

    @Override
    public void startUITimeOut() {
        mMeshHandler.postDelayed(progressTimeOut,PROGRESS_DIALOG_TIME_MS);
    }

    @Override
    public void stopUITimeOut() {
        mMeshHandler.removeCallbacks(progressTimeOut);
    }

    @Override
    public void setContinuousScanning(boolean on) {
        mService.setContinuousLeScanEnabled(on);
    }

    @Override
    public void postRunnable(Runnable checkScanInfoRunnable) {
        // Runs on the mesh handler, so stopService's clear also removes anything posted here.
        getMeshHandler().post(checkScanInfoRunnable);
    }

    @Override
    public void removeRunnable(Runnable checkScanInfoRunnable) {
        getMeshHandler().removeCallbacks(checkScanInfoRunnable);
    }

    @Override
    public void requestModelsSupported(InfoListener listener) {
        mInfoListener = listener;
        // Answered by the case 210 MODEL_LOW branch only when no association is pending.
        ConfigModelApi.getInfo(mSendDeviceId, ConfigModelApi.DeviceInfo.MODEL_LOW);
    }

    

    @Override
    protected void onResume() {
        super.onResume();
        // isHomeBtnPressed is true from onPause or onUserLeaveHint until the next onResume.
        isHomeBtnPressed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isHomeBtnPressed = true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        isHomeBtnPressed = true;
    }

    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 0, the QR scan, is forwarded, and only to a visible
        // ConnectingFragmentNewAPI.
        if (requestCode == 0) {
            Fragment visibleFragment = getVisibleFragment();
            if (visibleFragment != null && visibleFragment instanceof ConnectingFragmentNewAPI) {
                visibleFragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Returns the first visible fragment in the manager's order, or null when none is visible.
     */
    private Fragment getVisibleFragment() {
        if (mFragmentManager == null) return null;

        List<Fragment> fragments = mFragmentManager.getFragments();
        if (fragments != null) {

            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }

        return null;
    }

    /**
     * Google client connected: needs one of the location permissions. The last known location,
     * which may be null, is stored before updates start.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Keeps the fix, logs it through Util.GPRMCEncode and stops updates, so only the first fix
     * after each start arrives here.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;

        Log.e("onLocationChanged ","onLocationChanged "+Util.GPRMCEncode(mCurrentLocation));
        stopLocationUpdates();
    }
}
