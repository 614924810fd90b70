/*
 * Hosts a three-tab fan screen (control, settings, analytics) and connects it to the device over
 * Bluetooth LE or over MQTT via Wi-Fi, chosen in a mode dialog. In Bluetooth mode it scans for the
 * stored MAC address, binds PumpBLService and writes an "SN:" handshake. It then runs chains of
 * read commands: handleOnDataAvailable matches each reply to lastSendCommand, stores the value in
 * the shared subscriberResponse VG029 and queues the next read through handleCommandDelays, with
 * one outstanding command at a time guarded by isWaiting. In Wi-Fi mode it fetches an access token
 * and a key pair over HTTP, then starts an MQTTHelper whose decrypted JSON messages replace
 * subscriberResponse and refresh the selected tab. Both paths save subscriberResponse as JSON in
 * shared preferences and pass fault codes to AlarmHandler, which drives the warning card and
 * speech; local broadcasts such as SCHEDULE_LIST trigger schedule reads and writes.
 */
package com.lorriro.ui.fan.fragments.bldc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.databinding.FragmentBldcFanHomeBinding;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.fan.FanConstants;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.inverter.ModeSelectionDialog;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.PumpBLService;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.helpers.AlarmHandler;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.util.OTAHelper;
import com.lorriro.util.Util;
import com.lorriro.view.FontCache;
import com.lorriro.view.TabLayout;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;

/**
 * Acts as the MQTTListener that receives Wi-Fi messages and as the AlarmListener whose callbacks
 * show or hide the draggable warning card.
 */
public class BldcFanHomeFragment extends BaseFragment implements
		MQTTHelper.MQTTListener, AlarmHandler.AlarmListener {

	/**
	 * Static, so other screens can read it; set when GATT services are discovered or a VG008 reply
	 * arrives, and cleared on disconnect or destroy. It picks the Bluetooth icon in glowBlIcon and
	 * decides whether choosing Bluetooth reuses the link or rescans.
	 */
	public static boolean BLUETOOTH_CONNECTION = false;
	/**
	 * Once the fan has echoed the "SN:" handshake, later connections skip it and start with
	 * read:VG003 (id 1601) instead of id 1620.
	 */
	public static boolean WRITE_SN_TO_FAN = false;
	private static final String ADDRESS = "ADDRESS";
	private FragmentBldcFanHomeBinding binding;
	private TextView mAlertWarning;
	private TextView mAlertWarningDesc;
	private TextView alertWarningDescNew;
	private boolean speakText = false;
	private boolean bluetoothSpeech = false;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True while an LE scan is running; the delayed stop in scanBluetoothDevice acts only if this
	 * is still true, which means the device was not found.
	 */
	private boolean mScanning;
	private BluetoothAdapter.LeScanCallback mBluetoothScanCallBack;
	/**
	 * In milliseconds: a scan that has not matched the device after 10 seconds is stopped and
	 * reported as not found.
	 */
	private static final long SCAN_PERIOD = 10000;
	private static final int REQUEST_ENABLE_BLUETOOTH = 1;
	public AppCompatImageView connectionMode;
	private float dx = 0, dy = 0;
	/**
	 * Set once the welcome speech has been built; fault titles are spoken only after this, so a
	 * fault never talks over or before the welcome.
	 */
	private boolean welcomeMessageInitiated;
	public Date currentTime = null;
	/**
	 * Set only by newInstance(String); it skips the stored fan lookup and makes initBldcFan scan
	 * the address passed in the arguments.
	 */
	private boolean skipConnection = false;
	/**
	 * Product details passed to the control tab and used for the toolbar title; filled in
	 * initBldcFan before setupViewPager hands it to BldcFanControlFragment.
	 */
	private final Bundle mProductInfo = new Bundle();
	public String name = "";
	public String modelName = "";
	private String sConvertedDate;
	private String currentDate;
	public String sn = "";
	public String macId = "";
	private String deviceAddress;
	public ViewPager bindingPager;
	private CardView mWarningContainer;
	/**
	 * Static switch between the normal polling screens and the schedule flow: when true,
	 * disconnects and scan timeouts are broadcast instead of alerted, and reads go to the schedule
	 * list chain (ids 991/992) rather than the tab chains.
	 */
	public static boolean TO_SCHEDULE;
	private int mCurrentSelectedScreen;
	private int mNextSelectedScreen;
	/**
	 * Static, so a client started here survives a new fragment instance; every path that leaves
	 * Wi-Fi publishes "stop" and destroys it before clearing the mode.
	 */
	public static MQTTHelper mqttHelper;
	private Timer publishTimer;
	/**
	 * Schedule write input split across two set commands: case 1631 sends its first 19 characters
	 * plus "@", case 1632 sends its last 3 characters and then clears it.
	 */
	public static String nextInput = "";
	public static boolean WRITE_FLAG;
	private BroadcastReceiver mGattUpdateReceiver;
	private final int LOCATION_REQUEST_CODE = 100;
	private PumpBLService mBluetoothLeService;
	private ServiceConnection mServiceConnection; // Code to manage Service
													// lifecycle.
	public static String nextHolidayInput = "";
	/**
	 * Status edit input used the same way as nextInput: mStatusReceiver sends its first 19
	 * characters plus "@", and case 1636 sends its last 3.
	 */
	public static String statusInput = "";
	private TabLayout mTabLayout;
	private TabViewPagerAdapter adapter;
	private final Handler handler = new Handler();
	/**
	 * Single slot for a set command that arrived while a read was outstanding; a second set
	 * command before the next reply overwrites pendingSetCommandId and pendingSetCommand.
	 */
	private boolean isSetCommandPending = false;
	private byte[] pendingSetCommand;
	private int pendingSetCommandId;
	/**
	 * True from a write until the next ACTION_DATA_AVAILABLE; read commands sent while it is true
	 * are dropped, not queued.
	 */
	private boolean isWaiting = false;
	/**
	 * Watchdog that treats a gap in replies as a lost link; created lazily after the first reply
	 * and nulled on disconnect so it can be rebuilt.
	 */
	private CountDownTimer syncTimer;
	private AlarmHandler mAlarmHandler;
	private boolean active;
	private View view;
	private boolean isOTAChecked;
	/**
	 * Counts consecutive "shutdown" or "online" MQTT messages; any other message resets it to 0.
	 */
	private int shutdownCount = 0;
	private ProgressDialog progressDialog = null;
	private ModeSelectionDialog modeSelectionDialog;
	/**
	 * One timer for the OTA progress watchdog; it is cancelled when OTA finishes and in onDestroy.
	 */
	private final Timer otaUpdateCheckerTimer = new Timer();
	/**
	 * Time of the last OTA progress; the watchdog fails the update once 70 seconds pass without it
	 * being refreshed.
	 */
	private long lastOTAUpdatedTime;
	private TimerTask otaTimerTask;
	/**
	 * Time of the last Bluetooth reply, or -1 before any reply, which keeps the watchdog from
	 * firing before data has arrived.
	 */
	private long lastDataAvailableOn = -1;
	/**
	 * Set when the tab changes while a reply is outstanding; the next reply then restarts the read
	 * chain for the new tab instead of being handled.
	 */
	public boolean needToInitialize = false;
	/**
	 * Id of the last written command; the next reply is interpreted according to this value, so
	 * replies carry no id of their own.
	 */
	private int lastSendCommand;
	/**
	 * Time of the last accepted tap on the connection icon, for a one-second debounce.
	 */
	private long mLastClickTime = 0;
	/**
	 * Set once the control tab has loaded; while false, a VG292 reply on the control chain shows
	 * the wait progress.
	 */
	private boolean loadControlAndSchedule = false;
	private boolean loadFanSettings = false;
	private int status;
	/**
	 * True when the mode dialog was opened from the icon rather than on entry; it suppresses the
	 * welcome speech for that switch.
	 */
	private boolean fanModeSelection;
	private Handler scheduleWifiHandler;
	private Runnable scheduleWifiRunnable;
	/**
	 * 0 means each Wi-Fi message refreshes the tab at once, 1 means a command was just sent, and 2
	 * means a refresh is already scheduled 5 seconds out.
	 */
	private int scheduleWifiTimer = 0;
	public boolean controlRestart = false;
	public boolean settingsRestart = false;
	public boolean analyticsRestart = false;
	/**
	 * Collects the parts of a multi-part VG136 reply until a part arrives without the continuation
	 * marker checked by hasMore.
	 */
	private StringBuffer vg136Buffer = new StringBuffer();
	private final StringBuffer vg273Buffer = new StringBuffer();
	/**
	 * -2 means no alarm is shown; onPumpFaultDetected ignores a code equal to this, so one alarm
	 * is displayed and spoken once.
	 */
	private long lastAlarmError = -2;
	/**
	 * Keeps the Wi-Fi welcome speech to one per fragment instance.
	 */
	private boolean voiceAlarmStatus = false;
	public Intent destroyService = null;
	private StringBuffer vg030ListBuffer = new StringBuffer();
	private StringBuffer vg004ListBuffer = new StringBuffer();
	private StringBuffer vg030CommandBuffer = new StringBuffer();
	private StringBuffer vg004CommandBuffer = new StringBuffer();
	private final StringBuffer pendingVg004Buffer = new StringBuffer();
	private StringBuffer vg004SettingsBuffer = new StringBuffer();
	private final StringBuffer vg269Buffer = new StringBuffer();
	private final StringBuffer vg004Buffer = new StringBuffer();
	private final StringBuffer vg004DeviceBuffer = new StringBuffer();
	private final StringBuffer vg030Buffer = new StringBuffer();
	private final StringBuffer vg030ScheduleBuffer = new StringBuffer();
	private final StringBuffer vg004ScheduleBuffer = new StringBuffer();
	private final StringBuffer vg270Buffer = new StringBuffer();
	private final StringBuffer vg273FallbackBuffer = new StringBuffer();
	private String strippedData;

	public BldcFanHomeFragment() {
		// Required empty public constructor
	}

	/**
	 * Arguments are empty, so the fan is resolved from saved preferences in onViewCreated.
	 */
	public static BldcFanHomeFragment newInstance() {
		BldcFanHomeFragment fragment = new BldcFanHomeFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * For a device given only by MAC address: name, model and serial show as unknown, and scanning
	 * starts at once in initBldcFan.
	 */
	public static BldcFanHomeFragment newInstance(String macId) {
		Bundle bundle = new Bundle();
		bundle.putString(ADDRESS, macId);
		BldcFanHomeFragment fragment = new BldcFanHomeFragment();
		fragment.skipConnection = true;
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * These five receivers are registered on the activity with RECEIVER_NOT_EXPORTED and are
	 * unregistered in onDestroy, so both methods must stay in step.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextCompat.registerReceiver(getActivity(), mNotificationReceiver,
				new IntentFilter("ADD_SCHEDULE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), mScheduleListReceiver,
				new IntentFilter("SCHEDULE_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), mDeleteScheduleReceiver,
				new IntentFilter("DELETE_SCHEDULE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), mStatusReceiver,
				new IntentFilter("SCHEDULE_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), mConnectReceiver,
				new IntentFilter("SCHEDULE_CONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// After a Wi-Fi command, the screens are refreshed again once this runs
		scheduleWifiHandler = new Handler();
		scheduleWifiRunnable = () -> {
			scheduleWifiTimer = 0;
			updateAllScreens();
		};
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_bldc_fan_home, container, false);
		((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
		return binding.getRoot();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: preferences and helpers must exist before the fan is resolved and before
		// views and tabs are built from it.
		initSharedPreference();
		initHelpers();
		initActions();
		initFanActions();
		initTextToSpeech();
		if (!skipConnection) {
			initFan();
			initProduct();
		}
		// With no stored fan and no address given, the screen switches the drawer to the product
		// menu and never builds tabs or connects.
		if ((mFan == null) && !skipConnection) {
			getSharedPreferencesEditor().putString("selectedProductCode", "SF1").apply();
			getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
			((MainActivity) requireActivity()).updateMenu(R.menu.menu_fan_enviro_drawer);
			((MainActivity) getActivity()).setSelectedMenu(R.id.nav_fan_enviro_home, false);
		}
		else {
			initBldcFan();
			initComponents(getView());
			setupTabIconsAndListeners();
		}
		// Holiday alarms in Wi-Fi mode are compared against this time in onPumpFaultDetected.
		currentTime = Calendar.getInstance().getTime();
		((MainActivity) requireActivity()).getToolbarTitleView().setText(
				mProductInfo.getString("name"));
	}

	/**
	 * Any other request code or result, including a refused Bluetooth request, leaves the screen.
	 */
	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
			startScan();
		}
		else {
			requireActivity().onBackPressed();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelSpeech();
	}

	/**
	 * Restarts the settings read chain when returning to the settings tab in Bluetooth mode,
	 * because onPageSelected does not fire on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getSelFrag() instanceof BldcFanSettingsFragment && PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
			initSendingSettingsCommands();
		}
	}

	/**
	 * Fills mProductInfo and the public name, model, serial and MAC fields, then starts a scan
	 * (address given) or shows the mode dialog (stored fan); it reads mFan in both branches.
	 */
	private void initBldcFan() {
		mProductInfo.putString("product_image", mFan
				.getProductUrl());
		// The unknown branch scans immediately with no mode dialog, so this path is Bluetooth
		// only.
		if (skipConnection) {
			deviceAddress = requireArguments().getString(ADDRESS);
			mProductInfo.putString("mac_id", deviceAddress);
			mProductInfo.putString("name", getActivity().getString(R.string.unknown));
			mProductInfo.putString("model_name", getActivity().getString(R.string.unknown));
			mProductInfo.putString("serial_number", getActivity().getString(R.string.unknown));
			macId = deviceAddress;
			name = getActivity().getString(R.string.unknown);
			modelName = getActivity().getString(R.string.unknown);
			sn = getActivity().getString(R.string.unknown);
			startScan();
		}
		else {
			deviceAddress = mFan.getMacAddress();
			mProductInfo.putString("serial_number", mFan.getSerialNumber());
			mProductInfo.putString("mac_id", deviceAddress);
			mProductInfo.putString("name", mFan.getName());
			macId = deviceAddress;
			sn = mFan.getSerialNumber();
			name = mFan.getName();
			if (null != mProduct) {
				mProductInfo.putString("model_name", mProduct.getModelName());
				modelName = mProduct.getModelName();
			}
			mProductInfo.putString("serial_number", mFan.getSerialNumber());
			mProductInfo.putString("mac_id", deviceAddress);
			sn = mFan.getSerialNumber();
			macId = deviceAddress;
			((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
			// false means cancelling the dialog leaves the screen, since no connection exists yet.
			showFanModeSelection(false);
			((MainActivity) requireActivity()).getToolbarTitleView().setText(
					mProductInfo.getString("name"));
		}
	}

	/**
	 * The alert cannot be cancelled; OK sends the user to the fan settings menu entry.
	 */
	private void redirectToConfiguration(final String message) {
		mAlertHelper.showAlert(message, requireActivity().getString(R.string.ok),
				(di, i) -> {
					di.dismiss();
					((MainActivity) requireActivity()).setSelectedMenu(
							R.id.nav_fan_enviro_settings, true);
				}, false);
	}

	/**
	 * The entry point for each Bluetooth (re)connect: Retry buttons, mConnectReceiver and
	 * stopService(1) all come back here.
	 */
	private void startScan() {
		// No MAC address means nothing to scan for, so the user is sent to configure the fan.
		if (TextUtils.isEmpty(deviceAddress)) {
			redirectToConfiguration(requireActivity().getString(R.string.error_ups_reset));
		}
		else {
			((MainActivity) requireActivity()).enableBluetooth(new BaseActivity.BluetoothEnableListener() {
				@Override
				public void onDeny() {
					requireActivity().onBackPressed();

				}

				@Override
				public void onRationale() {
					requireActivity().onBackPressed();

				}

				@Override
				public void onUnavailable() {
					Toast.makeText(getContext(),
							getString(R.string.error_bluetooth_not_supported),
							Toast.LENGTH_SHORT).show();
					requireActivity().onBackPressed();

				}

				// Receiver and scan callback are created once and reused; the scan starts only
				// after Bluetooth is confirmed on.
				@Override
				public void onEnable() {
					showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
					initGattUpdateReceiver();
					initBluetoothScanCallBack();
					scanBluetoothDevice(true);

				}
			});
		}
	}

	/**
	 * Created once; a match is any advertised address containing deviceAddress, compared trimmed
	 * and lower-cased, so case differences do not matter.
	 */
	private void initBluetoothScanCallBack() {
		if (mBluetoothScanCallBack != null) {
			return;
		}
		mBluetoothScanCallBack = (device, rssi, scanRecord) -> {
			if (getActivity() != null && !getActivity().isFinishing()) {
				// Scan results may come off the main thread, so the stop and bind are posted to
				// the UI thread.
				if (device.getAddress().trim().toLowerCase().contains(
						deviceAddress.trim().toLowerCase())) {
					getActivity().runOnUiThread(() -> {
						scanBluetoothDevice(false);
						startGattService();
					});
				}
			}
		};

	}


	/**
	 * Binds at most once per connection; disableServices nulls mServiceConnection so a later retry
	 * can bind again.
	 */
	private void startGattService() {
		if (mServiceConnection != null) {
			return;
		}
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(
					ComponentName componentName,
					IBinder service) {
				mBluetoothLeService = ((PumpBLService.LocalBinder) service)
						.getService();
				// If the service cannot initialise Bluetooth, the user gets an error alert and no
				// connect is attempted.
				if (!mBluetoothLeService.initialize()) {
					hideDataLoadingProgress();
					showAlertAndExit(requireActivity().getString(R.string.error_ble_connection));
					return;
				}
				showLoadingProgress(requireActivity().getString(R.string.info_wait), true);
				// The connect result comes back as GATT broadcasts to mGattUpdateReceiver, not
				// through this call.
				mBluetoothLeService.connect(deviceAddress, true);

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBluetoothLeService = null;
				hideDataLoadingProgress();
				showAlertAndExit(requireActivity().getString(R.string.error_ble_connection));
			}
		};

		Intent gattServiceIntent = new Intent(requireActivity(),
				PumpBLService.class);

		requireActivity().bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void showAlertAndExit(final String message) {
		mAlertHelper.showAlert(message, requireActivity().getString(R.string.ok),
				(di, i) -> di.dismiss(), false);
	}

	/**
	 * enable=true posts a timeout on mHandler and starts the legacy LE scan; enable=false stops it
	 * and clears mScanning so the timeout does nothing.
	 */
	@SuppressWarnings("deprecation")
	private void scanBluetoothDevice(final boolean enable) {
		if (enable) {
			// Runs SCAN_PERIOD later; if the callback already matched, mScanning is false and
			// nothing happens.
			mHandler.postDelayed(() -> {
				if (mScanning && isAdded()) {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
					if (TO_SCHEDULE) {
						hideDataLoadingProgress();
						Intent schedulePumpDisconnected = new Intent("PUMP_DISCONNECTED");
						requireActivity().sendBroadcast(schedulePumpDisconnected);

					}
					else {
						hideDataLoadingProgress();
						mAlertHelper.showAlert(
								null,
								requireActivity().getString(R.string.error_ups_not_found),
								getActivity().getString(R.string.retry),
								getActivity().getString(R.string.exit),
								(di, which) -> {
									di.dismiss();
									startScan();
								}, (di, which) -> {
									di.dismiss();
									requireActivity().onBackPressed();
								}, false);
					}
				}
			}, SCAN_PERIOD);
			// Set before starting the scan so the timeout sees it even if a result arrives at
			// once.
			mScanning = true;
			mBluetoothAdapter.startLeScan(mBluetoothScanCallBack);
		}
		else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
		}
	}

	private boolean checkBluetoothSupport() {
		return requireActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Returns false and asks the system to enable Bluetooth, with the answer handled in
	 * onActivityResult under REQUEST_ENABLE_BLUETOOTH.
	 */
	private boolean enableBlueTooth() {
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * On Android M and later, missing coarse or fine location requests both; the answer goes to
	 * onRequestPermissionsResult with LOCATION_REQUEST_CODE.
	 */
	private boolean checkLocationPermissions() {
		String[] permissions = {
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION };
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Android M Permission check
			if (ContextCompat
					.checkSelfPermission(
							requireActivity(),
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat
							.checkSelfPermission(
									requireActivity(),
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permissions, LOCATION_REQUEST_CODE);
				return false;

			}
		}
		return true;
	}

	/**
	 * Created and registered once per fragment; unregistered in onDestroy. Connected and no-UART
	 * actions are in the filter but have no branch here.
	 */
	private void initGattUpdateReceiver() {
		if (mGattUpdateReceiver != null) {
			return;
		}
		mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(
					Context context,
					Intent intent) {
				final String action = intent.getAction();
				// Disconnects are always handled locally; in the schedule flow they are also
				// broadcast as SCHEDULE_DISCONNECTED.
				if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
					if (TO_SCHEDULE) {
						onBluetoothDisconnected();
						Intent scheduleBluetoothDisconnected = new Intent("SCHEDULE_DISCONNECTED");
						requireActivity().sendBroadcast(scheduleBluetoothDisconnected);
					}
					else {
						onBluetoothDisconnected();

					}

				}
				else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					// Services discovered counts as connected; reads start only if the read
					// characteristic could be enabled, otherwise the link is torn down.
					BLUETOOTH_CONNECTION = true;
					glowBlIcon();
					if (mBluetoothLeService != null) {
						boolean rxServiceFound = mBluetoothLeService.enableReadCharacteristics();
						if (rxServiceFound) {
							// After 200 ms, the first connect writes the "SN:" handshake (id 1620)
							// as a set command; once it was accepted, later connects just read
							// VG003 (id 1601).
							handler.postDelayed(() -> {
								if (!WRITE_SN_TO_FAN) {
									showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
									sendSetCommandToDevice(1620, ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes());
								}
								else {
									showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
									sendCommandToDevice(1601, "read:VG003".getBytes());
								}
							},200);

						}
						else {
							onBluetoothDisconnected();
						}
					}

				}
				else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
					if (intent.hasExtra("data")) {
						String data = intent.getStringExtra("data");
						// Every "U" is removed from replies that do not contain "VG136"; VG136
						// replies are passed on whole.
						if (!data.contains("VG136") && data.contains("U")) {
							strippedData = data.replace("U", "");
							handleOnDataAvailable(strippedData);
						}
						else {
							handleOnDataAvailable(data);
						}

					}
				}
			}
		};
		ContextCompat.registerReceiver(requireActivity(), mGattUpdateReceiver,
				makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Every Bluetooth reply lands here. It clears isWaiting, lets a queued set command or a tab
	 * change take over, and otherwise interprets the reply by lastSendCommand. It then saves
	 * subscriberResponse and (re)arms the disconnect watchdog.
	 */
	private void handleOnDataAvailable(String data) {
		lastDataAvailableOn = System.currentTimeMillis();
		isWaiting = false;
		// A queued set command wins: the reply that just arrived is not interpreted and the queued
		// write is sent instead.
		if (isSetCommandPending) {
			sendSetCommandToDevice(pendingSetCommandId, pendingSetCommand);
			isSetCommandPending = false;
			return;
		}
		// A tab changed while this reply was outstanding, so the chain for the new tab starts
		// instead.
		if (needToInitialize && !TO_SCHEDULE) {
			initializeDataReading(getSelFrag());
			needToInitialize = false;
			return;
		}
		Log.d("Data", String.valueOf(lastSendCommand));
		Log.d("SwitchedData",data);
		// A reply is matched to the id of the last command sent; most replies queue the next read.
		// Multi-part values are buffered until a part arrives without an "@" or "?" marker.
		switch (lastSendCommand) {
			// Multi-part pattern used by the buffered cases: a part containing "@" or "?" means
			// more follows; the markers are stripped and the value is stored only when a part
			// without them arrives.
			case 771: {
				vg030CommandBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg030CommandBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG030(
							removeColon(value));
					// The buffer is trimmed by the length of the stripped value, and the VG004
					// buffer is reset before its read starts.
					vg030CommandBuffer.delete(0, value.length());
					vg004CommandBuffer = new StringBuffer();
					handleCommandDelays(772, "read:VG004");
				}
				break;
			}
			case 772: {
				vg004CommandBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg004CommandBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG004(
							removeColon(value));
					vg004CommandBuffer.delete(0, value.length());
					Intent scheduleList = new Intent("SCHEDULE_LIST_TRUE");
					requireActivity().sendBroadcast(scheduleList);
				}
				break;
			}
			// Ids 881 and 882 store VG030 and VG004 like 771 and 772, but 881 does not start a
			// follow-up read.
			case 881: {
				vg030ScheduleBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg030ScheduleBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG030(
							removeColon(value));
					vg030ScheduleBuffer.delete(0, value.length());
				}
				break;
			}
			case 882: {
				vg004ScheduleBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg004ScheduleBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG004(
							removeColon(value));
					vg004ScheduleBuffer.delete(0, value.length());
					Intent scheduleList = new Intent("SCHEDULE_LIST_TRUE");
					requireActivity().sendBroadcast(scheduleList);
				}
				break;
			}
			// Schedule list chain: 991 reads VG030, then 992 reads VG004, and SCHEDULE_LIST_TRUE
			// tells the schedule screen the list is ready.
			case 991: {
				vg030ListBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg030ListBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG030(
							removeColon(value));
					vg030ListBuffer.delete(0, value.length());
					vg004ListBuffer = new StringBuffer();
					handleCommandDelays(992, "read:VG004");
				}
				break;
			}
			case 992: {
				vg004ListBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg004ListBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG004(
							removeColon(value));
					vg004ListBuffer.delete(0, value.length());
					Intent scheduleList = new Intent("SCHEDULE_LIST_TRUE");
					requireActivity().sendBroadcast(scheduleList);
					vg030ListBuffer = new StringBuffer();
				}
				break;
			}
			// 1987 ignores its reply and continues at VG272 (id 1609).
			case 1987:
				handleCommandDelays(1609, "read:VG272");
				break;
			// VG271 here continues to VG005, VG177 and VG268, which joins the control chain at id
			// 2650.
			case 1988:
				if (data.contains("VG271")) {
					subscriberResponse.getVG029().setvG271(removeColon(data));
				}
				vg004SettingsBuffer = new StringBuffer();
				handleCommandDelays(1607, "read:VG005");
				break;
			// A reply echoing "VG008:" confirms the date write that followed the handshake; the
			// link is marked connected and the tab's chain starts.
			case 1526:
				if (data.contains("VG008:")) {
					BLUETOOTH_CONNECTION = true;
					WRITE_SN_TO_FAN = true;
					subscriberResponse.getVG029().setVG008(removeColon(data));
					identifyScreen();
				}
				break;
			// The VG003 reply is not stored; it only clears queued callbacks and starts the chain
			// for the current tab.
			case 1601:
				removeHandler();
				identifyScreen();
				break;
			case 1603:
				if (data.contains("VG094")) {
					subscriberResponse.getVG029().setVG094(removeColon(data));
				}
				handleCommandDelays(1659, "read:VG286");
				break;
			case 1640:
				if (data.contains("VG268")) {
					subscriberResponse.getVG029().setvG268(removeColon(data));
				}
				handleCommandDelays(1612, "read:VG269");
				break;
			case 1641:
				if (data.contains("VG094")) {
					subscriberResponse.getVG029().setVG094(removeColon(data));
				}
				handleCommandDelays(1644, "read:VG286");
				break;
			case 1642:
				if (data.contains("VG012")) {
					subscriberResponse.getVG029().setVG012(removeColon(data));
				}
				// Control chain order from 1615: VG292, VG268 (2650), VG012 (1642), VG010 (12100),
				// VG136 (1650), VG132 (1643), VG271 (2000), VG094 (1603), VG286 (1659), VG004
				// (1660), VG295 (1661), VG273 (1637).
				handleCommandDelays(12100, "read:VG010");
				break;
			case 1643:
				if (data.contains("VG132")) {
					subscriberResponse.getVG029().setVG132(removeColon(data));
				}
				handleCommandDelays(2000, "read:VG271");
				break;
			case 1644:
				if (data.contains("VG286")) {
					subscriberResponse.getVG029().setvg286(removeColon(data));
				}
				handleCommandDelays(1652, "read:VG291");
				break;
			// All of these ids handle a VG291 reply and continue to VG293 (id 1654), then VG273
			// (id 1606).
			case 1645:
			case 1646:
			case 1647:
			case 1648:
			case 1649:
			case 1651:
			case 1652:
			case 1653:
				if (data.contains("VG291")) {
					subscriberResponse.getVG029().setvg291(removeColon(data));
				}
				handleCommandDelays(1654, "read:VG293");
				break;
			// VG136 parts are joined after removeColon and removeMore; the joined value is stored
			// only on the last part, then VG132 is read 150 ms later.
			case 1650: {
				boolean status = hasMore(data);
				String value = data;
				if (data.contains("VG136")) {
					value = removeColon(data);
				}
				if (status) {
					vg136Buffer.append(removeMore(value));
				}
				else {
					vg136Buffer.append(value);
					subscriberResponse.getVG029().setVG136(vg136Buffer.toString());
					vg136Buffer = new StringBuffer();
					new Handler().postDelayed(() -> handleCommandDelays(1643, "read:VG132"), 150);
				}
				break;
			}
			// Uses sendCommandToDevice directly after 50 ms rather than the 90 ms
			// handleCommandDelays.
			case 1654:
				if (data.contains("VG293")) {
					subscriberResponse.getVG029().setvg293(removeColon(data));
				}
				new Handler().postDelayed(() -> sendCommandToDevice(1606, "read:VG273".getBytes()), 50);
				break;
			case 1655:
				if (data.contains("VG295")) {
					subscriberResponse.getVG029().setVg295(removeColon(data));
				}
				handleCommandDelays(1656, "read:VG296");
				break;
			case 1659:
				if (data.contains("VG286")) {
					subscriberResponse.getVG029().setvg286(removeColon(data));
				}
				handleCommandDelays(1660, "read:VG004");
				break;
			// Unlike the other buffered cases, this always moves on to VG295 (id 1661), even when
			// the VG004 part was not the last one.
			case 1660: {
				vg004DeviceBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg004DeviceBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG004(
							removeColon(value));
					vg004DeviceBuffer.delete(0, value.length());
				}
				// The next read is queued after each part, so a later part that arrives while
				// isWaiting is reset by that read's reply may be handled under id 1661.
				handleCommandDelays(1661, "read:VG295");
				break;
			}
			// Final step of the Insight-model chain: marks the control tab for a refresh and
			// restarts reading.
			case 1663:
				if (data.contains("VG160")) {
					subscriberResponse.getVG029().setvG160(removeColon(data));
				}
				controlRestart = true;
				initializeDataReading(getSelFrag());
				break;
			// VG004 read from the VG273 branch; when complete, models for which
			// Util.isInsightFan(modelName) is true read VG160, others read VG034, and both end by
			// refreshing the control tab.
			case 1687: {
				vg004SettingsBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String stripValue = vg004SettingsBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG004(
							removeColon(stripValue));
					vg004SettingsBuffer.delete(0, stripValue.length());
					if (Util.isInsightFan(modelName)) {
						handleCommandDelays(1663, "read:VG160");
					}
					else {
						handleCommandDelays(1662, "read:VG034");
					}
				}
				break;
			}
			case 2000:
				if (data.contains("VG271")) {
					subscriberResponse.getVG029().setvG271(removeColon(data));
				}
				handleCommandDelays(1603, "read:VG094");
				break;
			case 2650:
				if (data.contains("VG268")) {
					subscriberResponse.getVG029().setvG268(removeColon(data));
				}
				handleCommandDelays(1642, "read:VG012");
				break;
			case 3451:
				if (data.contains("VG177")) {
					subscriberResponse.getVG029().setVG177(removeColon(data));
				}
				handleCommandDelays(2650, "read:VG268");
				break;
			case 4000:
				if (data.contains("VG045")) {
					subscriberResponse.getVG029().setVg045(removeColon(data));
				}
				handleCommandDelays(4001, "read:VG258");
				break;
			case 4001:
				if (data.contains("VG258")) {
					subscriberResponse.getVG029().setVg258(removeColon(data));
				}
				handleCommandDelays(4002, "read:VG197");
				break;
			case 4002:
				if (data.contains("VG197")) {
					subscriberResponse.getVG029().setvG197(removeColon(data));
				}
				analyticsRestart = true;
				initializeDataReading(getSelFrag());
				break;
			case 12100:
				if (data.contains("VG010")) {
					subscriberResponse.getVG029().setVg010(removeColon(data));
				}
				handleCommandDelays(1650, "read:VG136");
				break;
			// A bare "VG273:0" reply is ignored entirely and starts no next read.
			case 1606:
				if (!data.equals("VG273:0")) {
					vg273Buffer.append(data);
					boolean complete = !data.contains("@") && !data.contains("?");
					String value = vg273Buffer.toString()
							.replace("@", "")
							.replace("?", "");
					if (complete) {
						// Only a value that is 29 characters long after removeColon is stored; any
						// other complete value is dropped but the chain still continues to VG004.
						if (removeColon(value).length() == 29) {
							subscriberResponse.getVG029().setvG273(removeColon(value));
							vg273Buffer.delete(0, value.length());
						}
						else {
							vg273Buffer.delete(0, value.length());
						}
						handleCommandDelays(1687, "read:VG004");
					}
				}
				break;
			case 1607:
				if (data.contains("VG005")) {
					subscriberResponse.getVG029().setVG005(removeColon(data));
				}
				handleCommandDelays(3451, "read:VG177");
				break;
			case 1608:
				if (data.contains("VG268")) {
					subscriberResponse.getVG029().setvG268(removeColon(data));
				}
				handleCommandDelays(1609, "read:VG272");
				break;
			case 1609:
				if (data.contains("VG272")) {
					subscriberResponse.getVG029().setvG272(removeColon(data));
				}
				handleCommandDelays(1610, "read:VG274");
				break;
			case 1610:
				if (data.contains("VG274")) {
					subscriberResponse.getVG029().setvG274(removeColon(data));
				}
				handleCommandDelays(1641, "read:VG094");
				break;
			case 1611: {
				vg270Buffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg270Buffer.toString().replace("@", "").replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setvG270(removeColon(value));
					vg270Buffer.delete(0, value.length());
					handleCommandDelays(1617, "read:VG197");
				}
				break;
			}
			case 1612: {
				vg269Buffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg269Buffer.toString().replace("@", "").replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setvG269(removeColon(value));
					vg269Buffer.delete(0, value.length());
					handleCommandDelays(1611, "read:VG270");
				}
				break;
			}
			case 1617:
				if (data.contains("VG197")) {
					subscriberResponse.getVG029().setvG197(removeColon(data));
				}
				initializeDataReading(getSelFrag());
				break;
			case 1618:
			case 1619:
				controlRestart = false;
				handleCommandDelays(1641, "read:VG094");
				break;
			// Handshake reply: an exact echo of "SN:" plus the stored serial is accepted; a reply
			// equal to the auth_failed string, ignoring case and spaces, shows an error that
			// leaves the screen.
			case 1620:
				if (data.equals("SN:" + getSharedPreferences().getString("selectedProductSN", ""))) {
					WRITE_SN_TO_FAN = true;
					// After 90 ms the current time in the VG008 format is written as id 1526,
					// whose reply case starts the tab's read chain.
					new Handler().postDelayed(() -> sendCommandToDevice(1526,
							("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)).trim().getBytes()), 90);
				}
				else if (data.toLowerCase().trim().equals(
						getActivity().getString(R.string.auth_failed).toLowerCase().trim())) {
					mAlertHelper.showAlert(getActivity().getString(R.string.fan_auth),
							getActivity().getString(R.string.ok), (dialog, which) -> {
								try {
									requireActivity().onBackPressed();
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}, false);
				}
				break;
			// Reply to the holiday-off write: hides the warning card and rereads VG273.
			case 1623:
				if (binding.warningContainer.getVisibility() == View.VISIBLE) {
					binding.warningContainer.setVisibility(View.INVISIBLE);
				}
				handleCommandDelays(1606, "read:VG273");
				break;
			// Sends nextHolidayInput 150 ms later only when the reply contains both "VG273:" and
			// "@"; any other reply ends the sequence here.
			case 1624:
				if (data.contains("VG273:") && data.contains("@")) {
					new Handler().postDelayed(() -> sendSetCommandToDevice(1625,
							nextHolidayInput.trim().getBytes()), 150);
				}
				break;
			case 1625:
				nextHolidayInput = "";
				handleCommandDelays(1641, "read:VG094");
				break;
			// Two-step schedule write: once the device answers with "VG030:", the first 19
			// characters of nextInput plus "@" are sent as id 1632.
			case 1631:
				if (data.contains("VG030:") && nextInput.contains("VG004")) {
					sendSetCommandToDevice(1632, nextInput.substring(0, 19).concat("@").trim().getBytes());
				}
				break;
			// The last 3 characters are captured before nextInput is cleared, then sent as id
			// 1633. Example: a 22-character input sends characters 0–18 plus "@", then characters
			// 19–21.
			case 1632: {
				String input = nextInput;
				String tail = input.substring(input.length() - 3);
				handler.postDelayed(() -> {
					nextInput = "";
					sendSetCommandToDevice(1633, tail.trim().getBytes());
				}, 0);
				break;
			}
			// After a schedule write, the list is reread through 771 and 772, which ends in
			// SCHEDULE_LIST_TRUE.
			case 1633:
				vg030CommandBuffer = new StringBuffer();
				handler.postDelayed(() -> sendCommandToDevice(771, "read:VG030".getBytes()), 0);
				break;
			// Reply to a delete from mDeleteScheduleReceiver; the list is reread 90 ms later.
			case 1634:
				handler.postDelayed(() -> sendCommandToDevice(771, "read:VG030".getBytes()), 90);
				break;
			// Reply to the "VG292:0" write: hides the card and restarts the chain for the control
			// or settings tab.
			case 1635:
				if (mWarningContainer.getVisibility() == View.VISIBLE) {
					mWarningContainer.setVisibility(View.INVISIBLE);
				}
				if (getSelFrag() instanceof BldcFanControlFragment) {
					handleCommandDelays(1615, "read:VG292");
				}
				else if (getSelFrag() instanceof BldcFanSettingsFragment) {
					initSendingSettingsCommands();
				}
				break;
			// Second step of a status edit started by mStatusReceiver; sends the last 3 characters
			// of statusInput as id 1633.
			case 1636:
				WRITE_FLAG = true;
				String statusTail = statusInput.substring(statusInput.length() - 3);
				handler.postDelayed(() -> sendSetCommandToDevice(1633, statusTail.trim().getBytes()), 90);
				break;
			// Shows progress only before the settings tab has first loaded; without a VG292 value
			// in the reply the chain stops here.
			case 1638:
				if (!loadFanSettings) {
					showLoadingProgress(getActivity().getString(R.string.info_wait), false);
				}
				if (data.contains("VG292")) {
					subscriberResponse.getVG029().setVg292(removeColon(data));
					handleCommandDelays(1655, "read:VG295");
				}
				break;
			// Shared by the control chain (1661 goes to 1637) and the settings chain (3000 goes to
			// 3001); lastSendCommand still holds the id being answered, so it picks the branch.
			case 1661:
			case 3000:
				if (data.contains("VG295")) {
					subscriberResponse.getVG029().setVg295(removeColon(data));
				}
				if (lastSendCommand == 1661) {
					handleCommandDelays(1637, "read:VG273");
				}
				else {
					handleCommandDelays(3001, "read:VG273");
				}
				break;
			// 1658 continues to VG271, 1662 ends the non-Insight control chain with a refresh, and
			// 3006 continues the settings chain at VG292 (3007).
			case 1658:
			case 1662:
			case 3006:
				if (data.contains("VG034")) {
					subscriberResponse.getVG029().setVg034(removeColon(data));
				}
				if (lastSendCommand == 1658) {
					handleCommandDelays(1988, "read:VG271");
				}
				else if (lastSendCommand == 1662) {
					controlRestart = true;
					initializeDataReading(getSelFrag());
				}
				else {
					handleCommandDelays(3007, "read:VG292");
				}
				break;
			// 1657 continues to VG034 (1658); 3003 is the settings chain and continues to VG030
			// (3004).
			case 1657:
			case 3003:
				if (data.contains("VG290")) {
					subscriberResponse.getVG029().setVg290(removeColon(data));
				}
				if (lastSendCommand == 1657) {
					handleCommandDelays(1658, "read:VG034");
				}
				else {
					handleCommandDelays(3004, "read:VG030");
				}
				break;
			// Settings chain order from 3000: VG295, VG273 (3001), VG296 (3002), VG290 (3003),
			// VG030 (3004), VG004 (3005), VG034 (3006), VG292 (3007).
			case 1656:
			case 3002:
				if (data.contains("VG296")) {
					subscriberResponse.getVG029().setVg296(removeColon(data));
				}
				handleCommandDelays((lastSendCommand == 1656) ? 1657 : 3003, "read:VG290");
				break;
			// 1615 starts the control chain at VG268 (2650); 3007 ends the settings chain by
			// flagging a refresh.
			case 1615:
			case 3007:
				if (!loadControlAndSchedule) {
					showLoadingProgress(getActivity().getString(R.string.info_wait), false);
				}
				if (data.contains("VG292")) {
					subscriberResponse.getVG029().setVg292(removeColon(data));
				}
				if (this.lastSendCommand == 1615) {
					handleCommandDelays(2650, "read:VG268");
				}
				else {
					settingsRestart = true;
					initializeDataReading(getSelFrag());
				}
				break;
			// Here the buffer is cleared to its full length, then 1614 continues to 1613 and 3004
			// to 3005.
			case 1614:
			case 3004: {
				vg030Buffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String strippedPendingData = vg030Buffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG030(
							removeColon(strippedPendingData));
					vg030Buffer.delete(0, vg030Buffer.length());
					handleCommandDelays((lastSendCommand == 1614) ? 1613 : 3005, "read:VG004");
				}
				break;
			}
			// 1613 loops back to VG030 (1614) after 90 ms; 3005 continues to VG034 (3006).
			case 1613:
			case 3005: {
				vg004Buffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg004Buffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					subscriberResponse.getVG029().setVG004(
							removeColon(value));
					vg004Buffer.delete(0, value.length());
					if (lastSendCommand == 1613) {
						new Handler().postDelayed(() -> handleCommandDelays(1614, "read:VG030"), 90);
					}
					else {
						handleCommandDelays(3006, "read:VG034");
					}
				}
				break;
			}
			// Last VG273 step of both the control chain (1637) and the settings chain (3001).
			case 1637:
			case 3001: {
				vg273FallbackBuffer.append(data);
				boolean complete = !data.contains("@") && !data.contains("?");
				String value = vg273FallbackBuffer.toString()
						.replace("@", "")
						.replace("?", "");
				if (complete) {
					vg273FallbackBuffer.delete(0, vg273FallbackBuffer.length());
					// Only a 29-character value is stored and marks the control tab for a refresh;
					// a shorter or longer value is skipped but the chain still moves on.
					if (removeColon(value).length() == 29) {
						subscriberResponse.getVG029().setvG273(removeColon(value));
						if (lastSendCommand == 1637) {
							controlRestart = true;
						}
					}
					if (lastSendCommand == 1637) {
						initializeDataReading(getSelFrag());
					}
					else {
						handleCommandDelays(3002, "read:VG296");
					}
					// The first complete VG273 on a Bluetooth connection triggers the welcome
					// speech, unless the mode dialog was opened from the icon.
					if (!bluetoothSpeech && !fanModeSelection) {
						initiateVoiceMessage();
						bluetoothSpeech = true;
					}
				}
				break;
			}
		}
		// Runs after every handled reply, including partial ones, so saved data always reflects
		// the latest VG029; commit writes synchronously on the main thread.
		gson = new Gson();
		subscriberData = gson.toJson(subscriberResponse);
		getSharedPreferencesEditor().putString("subscriber_data",
				subscriberData).commit();
		// The schedule flow stops the disconnect watchdog; otherwise it is started once and keeps
		// checking reply gaps.
		if (TO_SCHEDULE) {
			if (syncTimer != null) syncTimer.cancel();
		}
		else {
			disconnectBleTimer();
		}
	}

	/**
	 * Called at the end of a chain or on a tab change. If the tab's restart flag is set, it first
	 * pushes the collected values into that tab and clears the flag, then starts the tab's chain
	 * again, which makes reading a continuous loop.
	 */
	private void initializeDataReading(final Fragment selectedFragment) {
		if (getSelFrag() instanceof BldcFanControlFragment) {
			// controlRestart is set by the last step of the control chain; without it the tab is
			// only polled, not redrawn.
			if (controlRestart) {
				handleErrorPopUpCode(subscriberResponse.getVG029().getVg292());
				BldcFanControlFragment fragment = (BldcFanControlFragment) selectedFragment;
				fragment.handleSubscriberResponse();
				fragment.setData();
				controlRestart = false;
			}
			hideDataLoadingProgress();
			loadControlAndSchedule = true;
			// 90 ms later the control chain restarts at VG292, or the schedule list is read in the
			// schedule flow.
			if (!TO_SCHEDULE) {
				new Handler().postDelayed(() -> handleCommandDelays(1615, "read:VG292"), 90);
			}
			else {
				new Handler().postDelayed(() -> handleCommandDelays(991, "read:VG030"), 90);
			}
		}
		else if (getSelFrag() instanceof BldcFanSettingsFragment) {
			// After a refresh the settings chain restarts; if the flag is not set, the chain
			// simply starts.
			if (settingsRestart) {
				handleErrorPopUpCode(subscriberResponse.getVG029().getVg292());
				BldcFanSettingsFragment fragment = (BldcFanSettingsFragment) selectedFragment;
				fragment.getSettings();
				hideDataLoadingProgress();
				settingsRestart = false;
				loadFanSettings = true;
				if (!TO_SCHEDULE) {
					initSendingSettingsCommands();
				}
				else {
					new Handler().postDelayed(() -> handleCommandDelays(991, "read:VG030"), 150);
				}
			}
			else {
				initSendingSettingsCommands();
			}
		}
		else if (getSelFrag() instanceof  BldcAnalyticsFragment) {
			// After an analytics refresh the 3000 chain is started; if the flag is not set, the
			// analytics chain (4000) starts.
			if (analyticsRestart) {
				handleErrorPopUpCode(subscriberResponse.getVG029().getVg292());
				BldcAnalyticsFragment fragment = (BldcAnalyticsFragment) selectedFragment;
				fragment.updateAnalyticsData();
				hideDataLoadingProgress();
				analyticsRestart = false;
				if (!TO_SCHEDULE) {
					initSendingSettingsCommands();
				}
				else {
					new Handler().postDelayed(() -> handleCommandDelays(991, "read:VG030"), 150);
				}
			}
			else {
				initSendingAnalyticsCommands();
			}
		}
		else {
			// No known tab is selected; in the schedule flow, pending callbacks are cleared and
			// the schedule list is read.
			if (TO_SCHEDULE) {
				removeHandler();
				new Handler().postDelayed(() -> handleCommandDelays(991, "read:VG030"), 90);
			}
			else {
				if (getSelFrag() instanceof BldcFanControlFragment) {
					handleCommandDelays(1615, "read:VG292");
				}
				else if (getSelFrag() instanceof BldcFanSettingsFragment) {
					initSendingSettingsCommands();
				}
				else {
					hideDataLoadingProgress();
				}

			}
		}
	}

	/**
	 * Every chained read waits 90 ms on `handler`, so removeHandler cancels it; the read is still
	 * dropped if a command is outstanding at send time.
	 */
	private void handleCommandDelays(final int commandId, final String command) {
		handler.postDelayed(() -> sendCommandToDevice(commandId, command.trim().getBytes()), 90);
	}

	/**
	 * Starts the chain for the current tab after the handshake or VG003 reply; the analytics tab
	 * starts nothing here outside the schedule flow.
	 */
	private void identifyScreen() {
		if (getSelFrag() instanceof BldcFanControlFragment) {
			handleCommandDelays(1615, "read:VG292");
		}
		else if (getSelFrag() instanceof BldcFanSettingsFragment) {
			initSendingSettingsCommands();
		}
		else {
			if (TO_SCHEDULE) {
				removeHandler();
				new Handler().postDelayed(
						() -> handleCommandDelays(991, "read:VG030"),
						90);
			}
		}
	}

	/**
	 * Created only once until onBluetoothDisconnected nulls it. Ticks every 2 seconds for
	 * Integer.MAX_VALUE ms, so it effectively never finishes.
	 */
	private void disconnectBleTimer() {
		if (syncTimer != null) {
			return;
		}
		syncTimer = new CountDownTimer(Integer.MAX_VALUE, 2000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Example: a reply at t and a tick at t+1500 ms gives a gap over 1000 ms, so the
				// link is treated as lost unless the schedule flow is active.
				if (lastDataAvailableOn != -1
						&& System.currentTimeMillis()
						- lastDataAvailableOn > 1000) {
					if (!TO_SCHEDULE) {
						onBluetoothDisconnected();
					}
				}
			}

			@Override
			public void onFinish() {
			}
		};
		syncTimer.start();
	}

	/**
	 * Set commands have priority: they cancel all queued reads, are written at once when the link
	 * is idle, and otherwise wait in the single pending slot until the next reply arrives.
	 */
	public void sendSetCommandToDevice(
			final int command,
			final byte[] value) {
		// Clears every callback on `handler`, so chained reads queued by handleCommandDelays do
		// not interleave with the write.
		removeHandler();
		if (mBluetoothLeService != null) {
			pendingSetCommandId = command;
			pendingSetCommand = value;
			// The command is stored as pending before the check; when written directly,
			// lastSendCommand is set so its reply is interpreted correctly.
			if (!isWaiting) {
				isWaiting = true;
				lastSendCommand = command;
				mBluetoothLeService.writeRXCharacteristic(value);
			}
			else {
				// Only the latest set command survives; handleOnDataAvailable sends it on the next
				// reply.
				isSetCommandPending = true;
			}
		}
	}

	/**
	 * Writes only when connected, idle and no set command is queued; otherwise the read is
	 * discarded.
	 */
	public void sendCommandToDevice(
			final int command,
			final byte[] value) {
		if (mBluetoothLeService != null && !isWaiting && !isSetCommandPending) {
			isWaiting = true;
			lastSendCommand = command;
			mBluetoothLeService.writeRXCharacteristic(value);
		}
	}

	/**
	 * Affects only the `handler` field; delays posted on new Handler instances or on mHandler are
	 * not cancelled.
	 */
	public void removeHandler() {
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Granted location restarts the scan; denial leaves the screen.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LOCATION_REQUEST_CODE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startScan();
			}
			else {
				requireActivity().onBackPressed();
			}
		}
	}

	/**
	 * Tears down in order: timers, GATT receiver, service binding, Bluetooth link, dialogs, the
	 * five onCreate receivers, and any MQTT session, then clears both mode flags.
	 */
	@Override
	public void onDestroy() {
		hideDataLoadingProgress();
		otaUpdateCheckerTimer.cancel();
		if (syncTimer != null) {
			syncTimer.cancel();
		}
		if (mGattUpdateReceiver != null) {
			requireActivity().unregisterReceiver(mGattUpdateReceiver);
		}

		// Unbinds only if disableServices has not already cleared the connection.
		if (mServiceConnection != null) {
			requireActivity().unbindService(mServiceConnection);
		}

		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
			BLUETOOTH_CONNECTION = false;
			WRITE_SN_TO_FAN = false;
		}
		if (modeSelectionDialog != null && modeSelectionDialog.isShowing()) {
			modeSelectionDialog.dismiss();
		}
		requireActivity().unregisterReceiver(mNotificationReceiver);
		getActivity().unregisterReceiver(mScheduleListReceiver);
		getActivity().unregisterReceiver(mDeleteScheduleReceiver);
		getActivity().unregisterReceiver(mStatusReceiver);
		getActivity().unregisterReceiver(mConnectReceiver);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
			mAlertHelper.getAlertDialog().dismiss();
		}
		// Publishing "stop" and destroying the client happen only if Wi-Fi mode was on.
		if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
			stopService(0);
		}
		PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
		PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
		super.onDestroy();
	}

	/**
	 * The static schedule inputs outlive this view, so they are cleared here to avoid resending
	 * them on a new screen.
	 */
	@Override
	public void onDestroyView() {
		nextInput = "";
		nextHolidayInput = "";
		if (publishTimer != null) {
			publishTimer.cancel();
		}
		super.onDestroyView();
	}

	/**
	 * Resets the command state and tears down the service. Retry publishes "stop" to any MQTT
	 * client and rescans through stopService(1); Exit leaves the screen.
	 */
	private void onBluetoothDisconnected() {
		if (syncTimer != null) {
			syncTimer.cancel();
			syncTimer = null;
		}
		isSetCommandPending = false;
		isWaiting = false;
		WRITE_SN_TO_FAN = false;
		disableServices();
		hideDataLoadingProgress();
		mAlertHelper.showAlert(null,
				getActivity().getString(R.string.error_ble_connection),
				getActivity().getString(R.string.retry),
				getActivity().getString(R.string.exit), (di, which) -> {
					di.dismiss();
					stopService(1);
				}, (di, which) -> {
					di.dismiss();
					requireActivity().onBackPressed();
				}, false);
	}

	/**
	 * Nulls both the service and the connection so startGattService will bind afresh on the next
	 * scan match.
	 */
	private void disableServices() {
		if (mBluetoothLeService != null) {
			BLUETOOTH_CONNECTION = false;
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
			mBluetoothLeService = null;
		}
		if (mServiceConnection != null) {
			requireActivity().unbindService(mServiceConnection);
		}
		mServiceConnection = null;
	}

	/**
	 * Picks the glowing icon when BLUETOOTH_CONNECTION is true and the off icon otherwise.
	 */
	public void glowBlIcon() {
		if (BLUETOOTH_CONNECTION) {
			connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_glow));
		}
		else {
			connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_off));
		}
	}

	/**
	 * These action strings must match those broadcast by PumpBLService for mGattUpdateReceiver to
	 * see them.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	/**
	 * Any call stops and destroys an MQTT session; pro == 1 also rescans over Bluetooth if the
	 * fragment is still attached.
	 */
	private void stopService(final int pro) {
		if (mqttHelper != null) {
			mqttHelper.publish("stop", "SF1");
			mqttHelper.destroy();
		}
		if (pro == 1) {
			if (!isAdded()) {
				return;
			}
			showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
			startScan();
		}
	}

	/**
	 * active lets completeSubscription speak the Wi-Fi welcome only after views exist; an
	 * AlarmHandler failure is only logged, leaving mAlarmHandler null.
	 */
	private void initComponents(View view) {
		this.view = view;
		active = true;
		setUpBluetooth();
		initProduct();
		initializeViews(view);
		try {
			mAlarmHandler = new AlarmHandler(getActivity(), this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts each connection with an empty SubscriberResponse and VG029 and creates mHandler,
	 * which scanBluetoothDevice needs for its timeout.
	 */
	private void setUpBluetooth() {
		subscriberResponse = new SubscriberResponse();
		VG029 vg029 = new VG029();
		subscriberResponse.setVG029(vg029);
		mHandler = new Handler();
		BluetoothManager bluetoothManager = (BluetoothManager) requireActivity()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Stores a troubleshoot interval of 5 in preferences each time the views are built.
		getSharedPreferencesEditor()
				.putLong("preference_troubleshoot_interval", 5).commit();
	}

	/**
	 * setupViewPager must run before the tab layout is attached, because the tabs come from the
	 * adapter.
	 */
	private void initializeViews(final View view) {
		connectionMode = view.findViewById(R.id.connectionMode);
		bindingPager = view.findViewById(R.id.pager);
		setupViewPager(bindingPager);
		mTabLayout = view.findViewById(R.id.tabLayout);
		mTabLayout.setupWithViewPager(bindingPager);
		mWarningContainer = view.findViewById(R.id.warningContainer);
		mAlertWarning = view.findViewById(R.id.alertWarning);
		mAlertWarningDesc = view.findViewById(R.id.alertWarningDesc);
		alertWarningDescNew = view.findViewById(R.id.alertWarningDescnew);
		FrameLayout rootLayout = view.findViewById(R.id.fl);
		// Margin in pixels that the dragged warning card is kept inside the root layout.
		float margin = Util.dpToPixels(requireActivity(), 8);
		// DOWN saves the offset between card and finger; MOVE follows the finger; UP clamps the
		// card back inside the margin on each edge.
		mWarningContainer.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dx = mWarningContainer.getX() - event.getRawX();
					dy = mWarningContainer.getY() - event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
					if (mWarningContainer.getX() < margin) {
						mWarningContainer.animate().x(margin).setDuration(0)
								.start();
					}
					// Example: with a 24 px margin, a 1080 px wide root and a 300 px card dropped
					// at x=800, the card is moved to 1080-(300+24)=756.
					if (mWarningContainer.getX() > rootLayout.getWidth()
							- (mWarningContainer.getWidth() + margin)) {
						mWarningContainer
								.animate()
								.x(rootLayout.getWidth()
										- (mWarningContainer.getWidth() + margin))
								.setDuration(0).start();
					}
					if (mWarningContainer.getY() > rootLayout.getHeight()
							- (mWarningContainer.getHeight() + margin)) {
						mWarningContainer
								.animate()
								.y(rootLayout.getHeight()
										- (mWarningContainer.getHeight() + margin))
								.setDuration(0).start();
					}
					if (mWarningContainer.getY() < margin) {
						mWarningContainer.animate().y(margin).setDuration(0)
								.start();
					}
					return false;
				case MotionEvent.ACTION_MOVE:
					mWarningContainer.animate().x(event.getRawX() + dx)
							.y(event.getRawY() + dy).setDuration(0).start();
					return true;
				default:
					return false;
			}
		});
		connectionMode.setOnClickListener(view1 -> {
			// Taps within one second of the last accepted tap are ignored, and only the control
			// tab opens the mode dialog.
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			if (getSelFrag() instanceof BldcFanControlFragment) {
				showFanModeSelection(true);
			}
		});
	}

	/**
	 * cancelCheckStatus true (opened from the icon) means Cancel only closes the dialog; false (on
	 * entry) means Cancel leaves the screen.
	 */
	public void showFanModeSelection(final boolean cancelCheckStatus) {
		((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
		fanModeSelection = cancelCheckStatus;
		modeSelectionDialog = new ModeSelectionDialog(requireActivity());
		modeSelectionDialog.setCancelable(false);
		modeSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		modeSelectionDialog.setOnSelectListener(new ModeSelectionDialog.OnSelectListener() {
			// Bluetooth selection
			@Override
			public void onSelectBluetooth() {
				macId = deviceAddress;
				connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireContext(),
						R.drawable.ic_bluetooth_off));
				modeSelectionDialog.dismiss();
				PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
				if (mqttHelper != null) {
					// notify the device
					mqttHelper.publish("stop", "SF1");
					mqttHelper.destroy();
				}
				PumpPref.getInstance(getActivity()).setPumpInBleMode(true);
				// Without a live link Bluetooth starts from a fresh scan; with one, restart flags
				// are reset and the handshake or VG003 read is repeated 150 ms later.
				if (!BLUETOOTH_CONNECTION) {
					stopService(1);
				}
				else {
					TO_SCHEDULE = false;
					loadControlAndSchedule = false;
					loadFanSettings = false;
					controlRestart = false;
					settingsRestart = false;
					analyticsRestart = false;
					glowBlIcon();
					if (!PumpPref.getInstance(getActivity())
							.isPumpInWiFiMode()) {
						handler.postDelayed(() -> {
							if (!WRITE_SN_TO_FAN) {
								showLoadingProgress(getActivity().getString(R.string.info_wait), false);
								sendSetCommandToDevice(1620, ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes());
							}
							else {
								showLoadingProgress(getActivity().getString(R.string.info_wait), false);
								sendCommandToDevice(1601, "read:VG003".getBytes());
							}
						},  150);
					}
				}
			}

			// WiFi selection
			@Override
			public void onSelectWiFi() {
				// The MQTT target becomes the VG132 value when it is known; otherwise macId keeps
				// its last value.
				if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029().getVG132() != null) {
					macId = BaseFragment.subscriberResponse.getVG029().getVG132();
				}
				connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_wifi_range_0));
				modeSelectionDialog.dismiss();
				PumpPref.getInstance(requireActivity()).setPumpInWiFiMode(true);
				PumpPref.getInstance(requireActivity()).setPumpInBleMode(false);
				if (syncTimer != null) {
					syncTimer.cancel();
					syncTimer = null;
				}
				// The Bluetooth link and its watchdog are torn down before Wi-Fi starts, so no
				// disconnect alert fires during the switch.
				disconnectBLE();
				if (Util.isNetworkConnected(requireActivity())) {
					getAccessToken();
				}
				else {
					mAlertHelper
							.showAlert(
									getString(R.string.error_network),
									getString(R.string.ok),
									(dialog, which) -> {
										if (isAdded()) {
											requireActivity().onBackPressed();
										}
									}, false);
				}
			}

			// On entry, cancelling also leaves the screen, because no connection mode has been
			// chosen.
			@Override
			public void onSelectCancel() {
				// Cancel selection
				if (cancelCheckStatus) {
					modeSelectionDialog.dismiss();
				}
				else {
					modeSelectionDialog.dismiss();
					requireActivity().onBackPressed();
				}

			}
		});
		modeSelectionDialog.show();
	}

	/**
	 * A stored access token skips the login request and goes straight to fetching the keys.
	 */
	private void getAccessToken() {
		showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
		if (getSharedPreferences().getString("access_token", "").equals("")) {
			getFanAccessToken();
		}
		else {
			getKeyList();
		}
	}

	/**
	 * Form-encoded password grant using the stored email and password; the response access token
	 * is saved, then the keys are fetched. A failed request hides progress and passes the error to
	 * handleError.
	 */
	private void getFanAccessToken() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://www.fanbox.example/authorizationserver/oauth/token",
				s -> {
					gson = new Gson();
					AccessToken accessToken = gson.fromJson(s,
							AccessToken.class);
					getSharedPreferencesEditor().putString("access_token",
							accessToken.getAccessToken()).commit();
					getKeyList();
				}, volleyError -> {
					hideDataLoadingProgress();
					handleError(volleyError);
				})

		{
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put(FanConstants.USERNAME, getSharedPreferences().getString("email", ""));
				params.put("password", getSharedPreferences().getString("password", ""));
				params.put(FanConstants.GRANT_TYPE, "password");
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-type",
						"application/x-www-form-urlencoded");
				// The Authorization header is built from string resources, joined with ":" and
				// Base64-encoded.
				headers.put(
						"Authorization",
						getString(R.string.basic)
								+ " "
								+ Base64.encode(getString(R.string.basic_auth_username) + ":"
										+ getString(R.string.basic_auth_pwd)));
				return headers;
			}

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded";
			}

		};
		VolleyHelper.getInstance(requireContext()).addToRequestQueue(
				stringRequest);
	}

	private void disconnectBLE() {
		isSetCommandPending = false;
		isWaiting = false;
		loadControlAndSchedule = false;
		loadFanSettings = false;
		WRITE_SN_TO_FAN = false;
		disableServices();
	}

	/**
	 * The email is URL-encoded with "@" left as is; the serial and token come from preferences.
	 */
	private void getKeyList() {
		mRequestHelper.simpleStringRequest(Request.Method.GET,
				"https://fanbox.example:8443/resourceserver/DeviceCloud/webapi/generatekey/"
						+ getSharedPreferences().getString("selectedProductSN", "")
						+ "?email=" + Uri.encode(getSharedPreferences().getString("email", ""), "@") + "&access_token=" + getSharedPreferences().getString("access_token", ""),
				new RequestHelper.SimpleListener() {
					@Override
					public void onResponse(String response) {
						// Braces and quotes are stripped and the rest split on commas. Example:
						// {"a","b"} becomes a,b, so KEY1 is "a" and KEY2 is "b".
						String keyList = response.replace("{", "").replace("}", "").trim().replace("\"", "");
						String[] keyValue = keyList.split(",");
						FanConstants.KEY1 = keyValue[0];
						FanConstants.KEY2 = keyValue[1];
						onUserSelectInternetMode();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						hideDataLoadingProgress();
						handleError(error);
					}
				});

	}

	/**
	 * Both keys must be set first: the "start" payload is encrypted with them and Base64-encoded,
	 * and the helper reports back through this fragment's MQTT callbacks.
	 */
	public void onUserSelectInternetMode() {
		//send subscribe
		showLoadingProgress(getString(R.string.info_wait), false);
		mqttHelper = new MQTTHelper(requireContext(), mFan.getSerialNumber(),
				mFan.getModelCode(), "SF1", android.util.Base64
				.encodeToString(Crypto
						.encrypt(FanConstants.KEY1, FanConstants.KEY2, "start"
						.getBytes()), android.util.Base64.DEFAULT));
		mqttHelper.setMQTTCallback(this);
	}

	/**
	 * Needs the three tabs from setupViewPager; tab 0 starts tinted with the primary color, the
	 * others white, and an indicator color of 0.
	 */
	private void setupTabIconsAndListeners()
	{

		Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_power_fan,null ));
		Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings,null ));
		Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_data_analytics,null ));

		final int activeColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);

		Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		mTabLayout.setSelectedTabIndicatorColor(0);
		for (int i = 1; i < 3; i++) {
			Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(i)).getIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		}
		mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
		mTabLayout.changeTabsFont();
	}


	/**
	 * Holds all three tab fragments, each given this fragment so it can send commands; an
	 * offscreen limit of 3 keeps them all alive.
	 */
	private void setupViewPager(ViewPager viewPager) {
		adapter = new TabViewPagerAdapter(getChildFragmentManager());
		adapter.addFragment(BldcFanControlFragment.newInstance(this, mProductInfo), "FAN");
		adapter.addFragment(BldcFanSettingsFragment.newInstance(this), "SMART SETTINGS");
		adapter.addFragment(BldcAnalyticsFragment.newInstance(this), "ANALYTICS");
		viewPager.setAdapter(adapter);
		bindingPager.setOffscreenPageLimit(3);
		bindingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Icons switch once a swipe passes halfway. Example: from tab 0, an offset of 0.6
				// makes tab 1 the next screen; back below 0.5 it returns to tab 0.
				// mNextSelectedScreen prevents repeat updates.
				if (position == mCurrentSelectedScreen) {
					// Swiping from currently selected tab to the right
					if (positionOffset > 0.5) {
						if (position + 1 != mNextSelectedScreen) {
							mNextSelectedScreen = position + 1;
							updateStaticViewsForScreen(mNextSelectedScreen);
						}
					}
					else if (position != mNextSelectedScreen) {
						mNextSelectedScreen = position;
						updateStaticViewsForScreen(mNextSelectedScreen);
					}
				}
				else {
					// Swiping from currently selected tab to the left
					if (positionOffset > 0.5) {
						if (position + 1 != mNextSelectedScreen) {
							mNextSelectedScreen = position + 1;
							updateStaticViewsForScreen(mNextSelectedScreen);
						}
					}
					else if (position != mNextSelectedScreen) {
						mNextSelectedScreen = position;
						updateStaticViewsForScreen(mNextSelectedScreen);
					}
				}
			}

			// Bluetooth only: if no reply is outstanding the new tab's chain starts now, otherwise
			// needToInitialize defers it to the next reply.
			@Override
			public void onPageSelected(int position) {
				updateStaticViewsForScreen(position);

				mCurrentSelectedScreen = position;
				mNextSelectedScreen = position;
				if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
					if (!isWaiting) {
						if (!TO_SCHEDULE && isAdded()) {
							if (syncTimer != null)
								syncTimer.start();
							initializeDataReading(getSelFrag());
						}
					}
					else {
						needToInitialize = true;
					}
				}
				// Each tab also starts its own chain directly, and only the control tab keeps the
				// connection icon clickable.
				switch (position) {
					case 0:
						if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
							if (!controlRestart) {
								showLoadingProgress(getActivity().getString(R.string.info_wait), false);
							}
							// Reads posted while a command is outstanding are dropped by
							// sendCommandToDevice.
							new Handler().postDelayed(() -> handleCommandDelays(1615, "read:VG292"), 100);
						}
						handleConnectionMode(1);
						break;
					case 1:
						if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
							if (!settingsRestart) {
								showLoadingProgress(getActivity().getString(R.string.info_wait), false);
							}
							initSendingSettingsCommands();
						}
						handleConnectionMode(0);
						cancelSpeech();
						break;
					case 2:
						if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
							if (!analyticsRestart) {
								showLoadingProgress(getActivity().getString(R.string.info_wait), false);
							}
							initSendingAnalyticsCommands();
						}
						handleConnectionMode(0);
						cancelSpeech();
						break;
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Clears the waiting and pending flags before the first read, forcing the settings chain to
	 * start even if a reply is outstanding; any queued set command is lost.
	 */
	private void initSendingSettingsCommands() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isWaiting = false;
				isSetCommandPending = false;
				sendCommandToDevice(3000,
						"read:VG295".getBytes());
			}
		}, 90);
	}

	/**
	 * Same forced restart as initSendingSettingsCommands, for the analytics chain that starts with
	 * VG045 (4000).
	 */
	private void initSendingAnalyticsCommands() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isWaiting = false;
				isSetCommandPending = false;
				sendCommandToDevice(4000,
						"read:VG045".getBytes());
			}
		}, 90);
	}

	/**
	 * Mode 0 disables the connection icon and mode 1 enables it; any other value leaves it as it
	 * is.
	 */
	public void handleConnectionMode(final int mode) {
		if (mode == 0) {
			connectionMode.setEnabled(false);
			connectionMode.setClickable(false);
		}
		else if (mode == 1) {
			connectionMode.setEnabled(true);
			connectionMode.setClickable(true);
		}
	}

	/**
	 * Selecting a tab tints its icon and moves the pager, which in turn fires onPageSelected.
	 */
	final TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			if (tab.getIcon() != null) {
				tab.getIcon().setColorFilter(ContextCompat.getColor(requireActivity(),R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
			}
			bindingPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			if (tab.getIcon() != null) {
				tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			}
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}
	};

	/**
	 * The active icon is tinted and the other two are recreated from their vector drawables, which
	 * clears their tint.
	 */
	private void updateStaticViewsForScreen(int screen) {
		switch (screen)
		{
			case 0:
				final int activeColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);

				Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				mTabLayout.setSelectedTabIndicatorColor(0);
				Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings,null ));
				Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_data_analytics,null ));
				break;
			case 1:
				final int activeColor1 = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);

				Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(1)).getIcon()).setColorFilter(activeColor1, PorterDuff.Mode.SRC_IN);
				mTabLayout.setSelectedTabIndicatorColor(0);
				Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_power_fan,null ));
				Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_data_analytics,null ));
				break;
			case 2:
				final int activeColor2 = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);

				Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(2)).getIcon()).setColorFilter(activeColor2, PorterDuff.Mode.SRC_IN);
				mTabLayout.setSelectedTabIndicatorColor(0);
				Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_power_fan,null ));
				Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings,null ));
				break;
		}
	}

	/**
	 * Encrypts the message with KEY1 and KEY2, Base64-encodes it and publishes it. It then cancels
	 * any pending refresh and sets scheduleWifiTimer to 1, so the next JSON message schedules a
	 * refresh in 5 seconds instead of refreshing at once.
	 */
	public synchronized void sendCommandThroughMQTT(final String message) {
		if (null != mqttHelper) {
			mqttHelper.publish(android.util.Base64.encodeToString(Crypto
					.encrypt(FanConstants.KEY1, FanConstants.KEY2,
							message.getBytes()), android.util.Base64.DEFAULT), "SF1");
		}
		scheduleWifiHandler.removeCallbacks(scheduleWifiRunnable);
		scheduleWifiTimer = 1;
	}

	/**
	 * Routes a tab's command: Wi-Fi sends the text over MQTT; Bluetooth sends it as a set command
	 * with the given id.
	 */
	public void handleCommands(final String message, final Integer command) {
		if (isAdded()) {
			if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
				sendCommandThroughMQTT(message);
				Log.d("Value", message);
			}
			else {
				sendSetCommandToDevice(command, message.trim().getBytes());
				Log.d("Value",command + " " + message);
			}
			hideDataLoadingProgress();
		}
	}

	/**
	 * OK leaves the screen; the second button opens InternetSettingsActivity for the fan and also
	 * leaves.
	 */
	private void showErrorInitially() {
		mAlertHelper.showAlert(
				null,
				requireActivity().getString(R.string.error_fan_connection),
				requireActivity().getString(R.string.ok),
				requireActivity().getString(R.string.wifi_settings),
				(dialog, which) -> {
					dialog.dismiss();
					requireActivity().onBackPressed();
				},
				(dialog, which) -> {
					Intent intent = new Intent(getActivity(),
							InternetSettingsActivity.class);
					intent.putExtra("product_config_code", "FAN");
					startActivity(intent);
					requireActivity().onBackPressed();
				}, false);
	}

	/**
	 * Levels 1–4 pick matching signal icons; anything else shows the empty icon.
	 */
	private void changeWifiStatus(final int status) {
		switch (status) {
			case 1:
				connectionMode.setImageResource(R.drawable.ic_wifi_range_1);
				break;
			case 2:
				connectionMode.setImageResource(R.drawable.ic_wifi_range_2);
				break;
			case 3:
				connectionMode.setImageResource(R.drawable.ic_wifi_range_3);
				break;
			case 4:
				connectionMode.setImageResource(R.drawable.ic_wifi_range_4);
				break;
			default:
				connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
				break;
		}
	}

	/**
	 * Example: -55 dBm gives level 3 and -85 dBm gives level 1.
	 */
	private void handleWifiStrength(final int rssi) {
		if (rssi >= -40) {
			changeWifiStatus(4);
		}
		else if (rssi >= -60) {
			changeWifiStatus(3);
		}
		else if (rssi >= -80) {
			changeWifiStatus(2);
		}
		else if (rssi > -89) {
			changeWifiStatus(1);
		}
		else if (rssi < -89) {
			changeWifiStatus(1);
		}
	}

	/* Call Back - Start */
	@Override
	public void onMQTTMessageArrived(
			String topic,
			MqttMessage message) {
		if (!isAdded()) {
			return;
		}
		// These two messages are counted; the sixth in a row shows the connection error with a
		// Wi-Fi settings option and resets the count.
		if (message.toString().equals("shutdown") || message.toString().equals("online")) {
			shutdownCount++;
			Log.d("wifiMessage", message.toString());
			if (shutdownCount > 5) {
				hideDataLoadingProgress();
				changeWifiStatus(0);
				showErrorInitially();
				shutdownCount = 0;
			}
		}
		else {
			// Other payloads are decrypted with the shared keys: VG990 carries OTA progress, and a
			// JSON object replaces subscriberResponse.
			shutdownCount = 0;
			String wifiSubscriberData = Crypto.decrypt(FanConstants.KEY1, FanConstants.KEY2,
					org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));
			Log.d("wifiMessage", wifiSubscriberData);
			if (wifiSubscriberData != null && wifiSubscriberData.contains("VG990:")) {
				String data = removeColon(wifiSubscriberData.trim().split("VG990:")[1]);
				try {
					status = Integer.parseInt(data.trim());
					updatedOTA(status);
				}
				catch (NumberFormatException e) {
					// A VG990 value that is not a whole number but starts with "1" is treated as a
					// successful update.
					if (data.startsWith("1")) {
						updatedOTA(1);
					}
				}
				hideDataLoadingProgress();
			}
			else if (wifiSubscriberData != null && wifiSubscriberData.startsWith("{")){
				// The JSON replaces the shared subscriberResponse, is saved, and then drives
				// alarms, speech and the signal icon from VG011.
				gson = new Gson();
				subscriberResponse = gson.fromJson(wifiSubscriberData,
						SubscriberResponse.class);
				subscriberData = gson.toJson(subscriberResponse);
				getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
				getModel();
				Log.d("Value", subscriberData);
				handleErrorPopUpCode(subscriberResponse.getVG029().getVg292());
				completeSubscription();
				handleWifiStrength(Integer.parseInt(subscriberResponse.getVG029().getVG011()));

				hideDataLoadingProgress();
				// Example: after a command (state 1) this message schedules a refresh in 5 seconds
				// and moves to state 2; further messages change nothing until the runnable resets
				// to 0.
				if (scheduleWifiTimer == 1) {
					scheduleWifiHandler.postDelayed(scheduleWifiRunnable, 5000);
					scheduleWifiTimer = 2;
				}
				else if (scheduleWifiTimer == 0) {
					updateAllScreens();
				}
				// Only the first JSON message of this fragment checks for a firmware update, using
				// VG012 as the current version.
				if (!isOTAChecked) {
					isOTAChecked = true;
					showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
					checkOTAversion(subscriberResponse.getVG029().getVG012());
				}
			}
		}
	}


	/**
	 * Speaks the welcome once in Wi-Fi mode, only after views exist and when the dialog was not
	 * opened from the icon.
	 */
	private void completeSubscription() {
		if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode() && active && !fanModeSelection) {
			if (!voiceAlarmStatus) {
				initiateVoiceMessage();
				voiceAlarmStatus = true;
			}
		}
	}

	/**
	 * Builds the welcome from VG292 (fault or auto cleaning), VG094, VG004, VG295 and VG273, then
	 * speaks it; it also sets welcomeMessageInitiated so later faults may be spoken.
	 */
	private void initiateVoiceMessage() {
		welcomeMessageInitiated = true;
		String speechMessage = "Welcome,  ";
		boolean isScheduled = false;
		if (subscriberResponse != null) {
			if (subscriberResponse.getVG029() != null) {
				int error = getAlarmDataCode(subscriberResponse
						.getVG029().getVg292());
				// Codes 0 and 1 both say "Fault", code 15 says "Auto cleaning", and no code adds
				// nothing.
				switch (error) {
					case 0:
					case 1:
						speechMessage += "Fault";
						break;
					case 15:
						speechMessage += "Auto cleaning";
						break;
				}
				if (subscriberResponse.getVG029().getVG094().length() > 0) {
					if (subscriberResponse.getVG029().getVG094().charAt(0) == '1') {
						speechMessage += " , Your Fan is on, ";
					}
					else {
						speechMessage += " , Your Fan is off, ";
					}
				}
				// The schedule counts as enabled if any comma-separated VG004 entry longer than 12
				// characters has '1' at index 12.
				if (subscriberResponse.getVG029().getVG004() != null) {
					for (String value : subscriberResponse.getVG029().getVG004()
							.split(",")) {
						if (value.length() > 12) {
							if (value.charAt(12) == '1') {
								isScheduled = true;
								break;
							}
						}
					}
					if (isScheduled) {
						speechMessage += " , Schedule is enabled, ";
					}
					else {
						speechMessage += " , Schedule is disabled, ";
					}
				}
				else {
					speechMessage += " , Schedule is disabled, ";
				}
				currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
				if (subscriberResponse.getVG029().getVg295() != null) {
					if (subscriberResponse.getVG029().getVg295().charAt(0) == '1') {
						speechMessage += " , Timer is enabled, ";
					}
					else {
						speechMessage += " , Timer is disabled, ";
					}
				}

				// Holiday mode is reported enabled only when VG273 starts with '1' and its date
				// equals today's date.
				if (!TextUtils.isEmpty(subscriberResponse.getVG029().getvG273())) {
					if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
						saveStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
						if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE)) {
							speechMessage += " , Holiday Mode is enabled, ";
						}
						else {
							speechMessage += " , Holiday Mode is disabled, ";
						}
					}
					else {
						speechMessage += " , Holiday Mode is disabled, ";
					}
				}
			}
		}

		speakText(speechMessage);
	}

	/**
	 * Reads fixed positions: 1–4 year, 5–6 month, 7–8 day, 9–10 hour, 11–12 minute, 13–14 second.
	 * Example: "1YYYYMMDDhhmmss..." becomes "YYYY/MM/DD hh:mm:ss" before conversion. Needs at
	 * least 15 characters.
	 */
	private void saveStartTimeAndEndTime(final String holiday) {
		String year = holiday.substring(1, 5);
		String month = holiday.substring(5, 7);
		String day = holiday.substring(7, 9);
		String hour = holiday.substring(9, 11);
		String minute = holiday.substring(11, 13);
		String second = holiday.substring(13, 15);
		String sDate = year.concat("/").concat(month + "/").concat(day + " ").concat(hour + ":").concat(minute + ":").concat(second);
		sConvertedDate = DateConversion.getConvertedTime(sDate, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
	}

	/**
	 * OTAHelper compares the current version for this model and calls updateOTAversion with the
	 * message to publish when an update is offered.
	 */
	private void checkOTAversion(final String currentVersion) {
		new OTAHelper(getContext(), currentVersion, "FAN", mFan.getModelCode(), this::updateOTAversion)
				.checkOTAVersion();
	}

	/**
	 * Update publishes the message, shows a progress dialog and starts a watchdog every 10
	 * seconds; progress in updatedOTA refreshes lastOTAUpdatedTime.
	 */
	private void updateOTAversion(final String otaPubMessage) {
		mAlertHelper.showAlert(null, getString(R.string.want_to_update_ota), getString(R.string.update),
				getString(R.string.exit), new AlertHelper.PositiveCallBack() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendCommandThroughMQTT(otaPubMessage);
						dialog.dismiss();
						progressDialog = new ProgressDialog(getContext());
						progressDialog.setMessage("0% updated");
						progressDialog.setCancelable(false);
						progressDialog.show();
						lastOTAUpdatedTime = System.currentTimeMillis();
						// Reports a failure once no progress has arrived for 70 seconds
						otaTimerTask = new TimerTask() {
							@Override
							public void run() {
								// Example: with progress last seen at 0, the check at 70 s finds
								// exactly 70000 ms, which is not more, so the failure shows at the
								// 80 s check.
								if (System.currentTimeMillis() - lastOTAUpdatedTime > 70000 && isAdded()) {
									progressDialog.dismiss();
									requireActivity().runOnUiThread(() -> mAlertHelper.showAlert(null,
											"OTA update failed", getString(R.string.exit),
											(di, i) -> di.dismiss(), false));
									otaTimerTask.cancel();
									otaUpdateCheckerTimer.purge();
								}
							}
						};
						otaUpdateCheckerTimer.schedule(otaTimerTask, 0, 10000);
					}
				}, (di, i) -> di.dismiss(), false);
	}

	@Override
	public void onMQTTDeliveryComplete(final IMqttDeliveryToken token) {
	}

	/**
	 * Only in Wi-Fi mode: code 4 offers Wi-Fi settings, and codes other than 2 and 4 show a server
	 * error; code 2 only hides progress.
	 */
	@Override
	public void onMQTTFailure(Throwable cause, final int code) {
		if (!isAdded()) {
			return;
		}
		hideDataLoadingProgress();
		if (code != 2) {
			if (PumpPref
					.getInstance(getActivity()).isPumpInWiFiMode()) {
				if (code == 2) {
					showErrorAndExitToHome(false,
							getString(R.string.error_connection));
				}
				else if (code == 4) {
					showErrorAndExitToHome(true,
							getString(R.string.error_fan_connection));
				}
				else {
					showErrorAndExitToHome(false,
							getString(R.string.error_server_connection));
				}
			}
		}
	}

	/**
	 * Shows "connecting" unless an alert is open, and republishes the encrypted "start" when not
	 * on Bluetooth and the client exists.
	 */
	@Override
	public void onMQTTReconnecting() {
		if (!isAdded()) {
			return;
		}
		if (mAlertHelper == null  || mAlertHelper.getAlertDialog() == null || !mAlertHelper.getAlertDialog().isShowing()) {
			showLoadingProgress(getString(R.string.info_connecting), false);
		}
		if (mqttHelper != null && !BLUETOOTH_CONNECTION
				&& !mqttHelper.isMqttClientNull()) {
			if (mAlertHelper == null  || mAlertHelper.getAlertDialog() == null || !mAlertHelper.getAlertDialog().isShowing()) {
				mqttHelper.publish(android.util.Base64
						.encodeToString(Crypto.encrypt(FanConstants.KEY1, FanConstants.KEY2,
								"start".getBytes()),
								android.util.Base64.DEFAULT), "SF1");
			}
		}
	}

	/**
	 * Refreshes only the selected tab from the current subscriberResponse; the others update when
	 * selected.
	 */
	private void updateAllScreens() {
		if (getSelFrag() instanceof BldcFanControlFragment) {
			BldcFanControlFragment controlFragment = (BldcFanControlFragment) getSelFrag();
			controlFragment.handleSubscriberResponse();
		}
		if (getSelFrag() instanceof BldcFanSettingsFragment) {
			BldcFanSettingsFragment settingsFragment = (BldcFanSettingsFragment) getSelFrag();
			settingsFragment.getSettings();
		}
		if (getSelFrag() instanceof BldcAnalyticsFragment) {
			BldcAnalyticsFragment analyticsFragment = (BldcAnalyticsFragment) getSelFrag();
			analyticsFragment.updateAnalyticsData();
		}
	}

	/**
	 * Status 1 is success and -1 to -5 are named failures; any other value is shown as a
	 * percentage, for example 42 gives "42% updated".
	 */
	public void updatedOTA(final int status) {
		lastOTAUpdatedTime = System.currentTimeMillis();
		String warning = "";
		switch (status) {
			case 1:
				warning = "Updated successfully";
				break;
			case -1:
				warning = "OTA update failed due to " + "OTAU data read failure";
				break;
			case -2:
				warning = "OTA update failed due to " + "OTAU data write failure";
				break;
			case -3:
				warning = "OTA update failed due to " + "OTAU Start to fail";
				break;
			case -4:
				warning = "OTA update failed due to " + "OTA_END failed";
				break;
			case -5:
				warning = "OTA update failed due to " + "Boot partition set failed";
				break;
		}
		if (!warning.isEmpty()) {
			progressDialog.dismiss();
			otaUpdateCheckerTimer.cancel();
			mAlertHelper.showAlert(null, warning,
					requireActivity().getString(R.string.exit), (dialog, which) -> {
						// After success the callback is detached; 25 seconds later plus a 1-second
						// timer, a new MQTT session sends "start" again, provided the fragment is
						// still attached.
						if (status == 1) {
							dialog.dismiss();
							showLoadingProgress(requireActivity().getString(R.string.restarting), false);
							mqttHelper.setMQTTCallback(null);
							new Handler().postDelayed(() -> {
								if (!isAdded()) {
									return;
								}
								publishTimer = new Timer();
								publishTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										if (!isAdded()) {
											return;
										}
										mqttHelper = new MQTTHelper(requireContext(),
												mFan.getSerialNumber(), mFan.getModelCode(), "SF1",
												android.util.Base64
														.encodeToString(Crypto.encrypt(FanConstants.KEY1, FanConstants.KEY2,
																"start"
																		.getBytes()), android.util.Base64.DEFAULT));
										mqttHelper.setMQTTCallback(BldcFanHomeFragment.this);
									}
								}, 1000);
							}, 25000);
						}
						else {
							dialog.dismiss();
						}

					}, false);
		}
		else {
			progressDialog.setMessage(status + "% updated");
		}
	}
	
	/**
	 * Closes the selected tab's own alert first so only one error is shown; the settings button
	 * opens InternetSettingsActivity without leaving.
	 */
	private void showErrorAndExitToHome(
			final boolean showInternetOption,
			final String message) {
		Fragment fragment = getSelFrag();
		if (fragment != null && fragment instanceof BaseFragment) {
			AlertDialog alertDialog = ((BaseFragment) fragment).alertDialog;
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
		if (!isAdded() && getActivity() == null) {
			return;
		}
		if (showInternetOption) {
			mAlertHelper.showAlert(null, message, getString(R.string.ok),
					getString(R.string.wifi_settings), (dialog, which) -> {
						dialog.dismiss();
						requireActivity().onBackPressed();
					}, (dialog, which) -> {
						Intent intent = new Intent(getActivity(),InternetSettingsActivity.class);
						intent.putExtra("product_config_code", "FAN");
						startActivity(intent);
					}, false);
		}
		else {
			mAlertHelper.showAlert(message, getString(R.string.ok),
					(dialog, which) -> {
						dialog.dismiss();
						requireActivity().onBackPressed();
					}, false);
		}
	}

	/**
	 * Returns the fragment of the current pager page, or the first tab before the pager is set.
	 */
	private Fragment getSelFrag() {
		if (bindingPager != null) {
			return (adapter.getItem(bindingPager.getCurrentItem()));
		}
		return (adapter.getItem(0));
	}

	/**
	 * Only codes 0, 1 and 15 raise an alarm; any other code hides the warning card and allows the
	 * next fault to be spoken.
	 */
	public void handleErrorPopUpCode(final String value) {
		int error = getAlarmDataCode(value);
		Log.d("ErrorValue", String.valueOf(error));

		List<Integer> list = new ArrayList<>();
		list.add(0);
		list.add(1);
		list.add(15);
		if (!list.contains(error)) {
			error = -1;
		}
		if (error == -1) {
			speakText = false;
			if (mWarningContainer.getVisibility() == View.VISIBLE) {
				mWarningContainer.setVisibility(View.INVISIBLE);
			}
		}
		else {
			// Resetting lastAlarmError lets onPumpFaultDetected show the alarm again even if the
			// code is unchanged.
			lastAlarmError = -2;
			mAlarmHandler.handleAlarmData(
					error, mProduct,
					4);
		}
	}

	/**
	 * The value is an integer whose low 16 bits are fault flags; bit 0 gives 0, else bit 1 gives
	 * 1, else bit 15 gives 15, else -1.
	 */
	private int getAlarmDataCode(final String value) {
		try {
			// ORing 0x10000 and dropping the first character gives exactly 16 digits for values
			// 0–65535, so index 15 is bit 0. Example: "2" becomes "0000000000000010", and index 14
			// gives 1.
			String valueFaults = Integer.toBinaryString(Integer.parseInt(value) | 0x10000).substring(1);
			Log.d("BinaryValue", valueFaults);
			if (valueFaults.charAt(15) == '1') {
				return 0;
			}
			else if (valueFaults.charAt(14) == '1') {
				return 1;
			}
			else if (valueFaults.charAt(0) == '1') {
				return 15;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// A null or non-numeric value returns 0, so it is treated like the bit 0 fault.
			return 0;
		}
		return -1;
	}

	/**
	 * Tapping the description asks to disable holiday mode: OK clears VG273 and VG292, Cancel
	 * clears only VG292, over MQTT or Bluetooth by mode.
	 */
	private void holidayModeError() {
		mAlertWarningDesc.setVisibility(View.VISIBLE);
		mAlertWarningDesc.setOnClickListener(v -> mAlertHelper.showAlert(
				null,
				getActivity().getString(
						R.string.disable_holiday),
				getActivity().getString(R.string.ok),
				getActivity().getString(
						R.string.cancel_btn_label), (dialog, which) -> {
					if (PumpPref
							.getInstance(getActivity())
							.isPumpInWiFiMode()) {
						currentTime = Calendar.getInstance().getTime();
						disableHolidayMode();
					}
					else {
						// The first write goes out at once and marks the link waiting, so the
						// second is held as pending until the first reply arrives.
						WRITE_FLAG = true;
						sendSetCommandToDevice(1623, "VG273:0".getBytes());
						sendSetCommandToDevice(1635, "VG292:0".getBytes());
					}
					if (mWarningContainer.getVisibility() == View.VISIBLE) {
						mWarningContainer.setVisibility(View.INVISIBLE);
					}
				}, (dialog, which) -> {
					if (PumpPref
							.getInstance(getActivity())
							.isPumpInWiFiMode()) {
						currentTime = Calendar.getInstance().getTime();
						sendCommandThroughMQTT("VG292:0");
					}
					else {
						sendSetCommandToDevice(1635, "VG292:0".getBytes());
					}
					if (mWarningContainer.getVisibility() == View.VISIBLE) {
						mWarningContainer.setVisibility(View.INVISIBLE);
					}
				}, false));
	}

	/**
	 * Both messages are published back to back; each call also pushes back the screen refresh.
	 */
	private void disableHolidayMode() {
		sendCommandThroughMQTT("VG273:0");
		sendCommandThroughMQTT("VG292:0");
	}

	/**
	 * Shows the alarm title and message on the warning card, with special handling for holiday
	 * mode, and speaks the title once after the welcome.
	 */
	@Override
	public void onPumpFaultDetected(Product product, int errorCode, String title,
									String message) {
		if (!isAdded()) {
			return;
		}

		// Repeats of the code already shown are ignored until it is reset to -2.
		if (lastAlarmError == errorCode) {
			return;
		}
		lastAlarmError = errorCode;
		mAlertWarningDesc.setVisibility(View.GONE);
		mAlertWarning.setTypeface(FontCache.getTypeface(
				requireActivity().getString(R.string.fontName_bold),getActivity()));
		mAlertWarning.setText(title);
		alertWarningDescNew.setText(message);
		// 12 is the holiday mode alarm
		if (errorCode == 12) {
			// In Wi-Fi mode the holiday card appears only when the VG008 date is after
			// currentTime, or when currentTime is unset.
			if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
				if (currentTime != null) {
					if (DateConversion.getConvertedDate(subscriberResponse.getVG029().getVG008()).after(currentTime)) {
						holidayModeError();
						mWarningContainer.setVisibility(View.VISIBLE);
					}
				}
				else {
					holidayModeError();
					mWarningContainer.setVisibility(View.VISIBLE);
				}
			}
			else {
				holidayModeError();
				mWarningContainer.setVisibility(View.VISIBLE);
				// Over Bluetooth the holiday alarm is shown but set to -1, so it is never spoken.
				errorCode = -1;
			}
		}
		else {
			mWarningContainer.setVisibility(View.VISIBLE);
		}
		Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
		mWarningContainer.findViewById(R.id.warningIcon).startAnimation(pulse);

		// A fault is spoken only once the welcome has run, no fault was already spoken and the
		// engine is idle; the device also vibrates.
		if (errorCode != -1) {
			if (!speakText && welcomeMessageInitiated) {
				if (!mTextToSpeech.isSpeaking()) {
					speakText = true;
					vibrateTheDevice();
					initTextToSpeech();
					speakText(title);
				}
			}
		}
		else {
			speakText = false;
			getSharedPreferencesEditor().putInt("error_code", errorCode);
		}
	}

	/**
	 * Resets the last code so a recurring alarm is shown again, and hides the card.
	 */
	@Override
	public void onPumpFaultCleared(Product product) {
		if (!isAdded()) {
			return;
		}
		lastAlarmError = -2;
		if (mWarningContainer.getVisibility() == View.VISIBLE) {
			mWarningContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPumpDoDiagnose() {
	}
	/* Call Back - End */

	/* Broadcast Receivers - Start */
	private final BroadcastReceiver mScheduleListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Clears the list buffer and queued reads, then reads the schedule list 200 ms later,
			// ending in SCHEDULE_LIST_TRUE.
			vg030ListBuffer = new StringBuffer();
			removeHandler();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					sendCommandToDevice(991, "read:VG030".getBytes());
				}
			}, 200);
		}
	};

	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d("TEST_TAG", statusInput);
			// Only a status input containing "VG004" is sent; its first 19 characters plus "@" go
			// out as id 1636, and the reply sends the last 3 characters.
			if (statusInput.contains("VG004")) {
				String vg030Data = statusInput.substring(0, 19).concat("@");
				sendSetCommandToDevice(1636, vg030Data.trim().getBytes());
			}
		}
	};

	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The command id defaults to 0 when the extra is missing; the write is delayed 700 ms.
			final int commandId = intent.getIntExtra("commandId", 0);
			final String command = intent.getStringExtra("command");
			handler.postDelayed(() -> sendSetCommandToDevice(commandId,
					command.trim().getBytes()), 700);
		}
	};

	private final BroadcastReceiver mDeleteScheduleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String data = intent.getStringExtra("command");
			// Sent as id 1634, whose reply rereads the schedule list.
			handler.postDelayed(() -> sendSetCommandToDevice(1634, data.trim().getBytes()), 90);
		}
	};

	/**
	 * Lets the schedule screen ask for a fresh Bluetooth scan and connect.
	 */
	private final BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			startScan();
		}
	};
	/* Broadcast Receivers - End */

}
