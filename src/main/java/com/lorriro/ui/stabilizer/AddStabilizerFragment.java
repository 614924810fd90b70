/*
 * Provides a screen for registering a new stabilizer or editing one that already exists, and
 * submits the entered details to a backend before storing them locally. In add mode the model list
 * comes from newInstance, and a scanned QR code can fill in the serial number and model after a
 * product-info lookup. The edit-mode factory stores a serial number, and initData uses it to
 * prefill the form from the local product and stabilizer records. While the screen is open, a
 * Google Play services client tries to get one location fix, and addProducts attaches it to the
 * submission. On a successful response, addProductToLocal saves the product and stabilizer
 * entities and finishes the host activity.
 */
package com.lorriro.ui.stabilizer;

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
import com.lorriro.entity.Stabilizer;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.BarcodeScannerActivity;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.ConfigInfoActivity;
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
 * Class helps to add and configure new stabilizer
 */
public
class
AddStabilizerFragment
	extends BaseFragment
	implements
	View.OnClickListener,
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	LocationListener
{
	private final Random mSecureRandom = new SecureRandom();

	private final static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Request code for the location-settings resolution dialog. Its value is 1, the same code
	 * showImagePicker passes to the picker, so onActivityResult sees image results in this branch
	 * too.
	 */
	public static final int REQUEST_CHECK_SETTINGS = 1;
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


	private EditText mModel;
	private EditText mSerialNumber;
	private EditText mPurchaseDate;
	private EditText mDealerName;
	private EditText mDealerNumber;
	private TextInputLayout mModelLayout;
	private TextInputLayout mSerialNumberLayout;
	private TextInputLayout mPurchaseDateLayout;
	private TextInputLayout mDealerNumberLayout;
	private TextInputLayout mDealerNameLayout;
	private TextInputLayout mBatteryBrandLayout;
	private TextInputLayout mBatteryCapacityLayout;
	private TextInputLayout mNickNameLayout;
	private TextInputLayout mBatteryTypeLayout;

	private AppCompatImageView mScanSerialNumber;
	private NestedScrollView mScrollView;
	private EditText mNickName;
	private EditText mWarranty;
	private AppCompatImageView mBrowse;
	private TextInputLayout mWarrantyLayout;

	/**
	 * Parallel to modelsId: the display name at index i goes with the id at the same index, and
	 * handleModelClick relies on both arrays having the same length.
	 */
	private String[] models;
	private String[] modelsId;

	/**
	 * The selected model name and id, plus the product code, are sent in the submission and copied
	 * into the local Product, so they must be set before addProducts runs.
	 */
	private String mSelectedProductModelName;
	private String mSelectedProductCode;
	private String mSelectedNickname;
	private String mSelectedProductModelId;
	/**
	 * Captured from the serial field when addProducts starts, so the response callback uses the
	 * same serial even if the field changes while the request is in flight.
	 */
	private String mSelectedSerialNumber;

	private RelativeLayout warrantyContainer;
	private List<Product> mProductList;
	private Product product;
	private Stabilizer stabilizer;
	/**
	 * Choices offered by the nickname picker; when this is null or empty, tapping the field does
	 * nothing.
	 */
	private
	String[] nicknames;

	private
	final int SCAN_SERIAL_NUMBER_REQUEST = 5010;

	private
	final int CAMERA_PERMISSION = 6010;

	private
	final int SCAN_PRODUCT_SERIAL = 0;

	/**
	 * Set only by the serial-number factory; it switches validation, the submitted operation and
	 * the local save between edit and add behaviour.
	 */
	private
	boolean isEdit = false;

	protected LocationRequest mLocationRequest;
	protected LocationSettingsRequest mLocationSettingsRequest;
	private int LOCATION_REQUEST_CODE = 5001;
	/**
	 * Holds the last known location or the first live fix; it stays null if no fix arrives before
	 * submission, and then no coordinates are sent.
	 */
	private
	Location mCurrentLocation;
	/**
	 * Provides the entry point to Google Play services.
	 */
	protected GoogleApiClient mGoogleApiClient;
	/**
	 * Base64 JPEG of the picked warranty image, sent as "image" when present.
	 */
	private String warrantyString;

	public
	static
	AddStabilizerFragment newInstance(
			String[] models,
			String[] modelsId,
			HashMap<String, Integer> batteryCountMap,
			String productCode,
			String[] nicknames
	)
	{
		// The bundle stays empty in this factory; models, ids, product code and nicknames are held
		// only in instance fields.
		final Bundle bundle = new Bundle();
		AddStabilizerFragment fragment = new AddStabilizerFragment();
		fragment.models = models;
		fragment.modelsId = modelsId;
		fragment.mSelectedProductCode = productCode;
		fragment.batteryCountMap = batteryCountMap;
		fragment.nicknames = nicknames;
		fragment.setArguments(bundle);
		return fragment;
	}

	public
	static
	AddStabilizerFragment newInstance(String serialNumber, String[] nicknames)
	{
		final Bundle bundle = new Bundle();
		bundle.putString("serial_number", serialNumber);
		AddStabilizerFragment fragment = new AddStabilizerFragment();
		fragment.nicknames = nicknames;
		fragment.setArguments(bundle);
		// Edit mode is switched on after setArguments, so onViewCreated runs initData, which reads
		// "serial_number" from this bundle.
		fragment.isEdit = true;
		return fragment;
	}

	private
	HashMap<String, Integer> batteryCountMap = new HashMap<>();

	/**
	 * Records what the camera scan is for; onActivityResult sends the scanned text to getPumpInfo
	 * only when this equals SCAN_PRODUCT_SERIAL.
	 */
	private
	int scanOption;

	@Override
	public
	View onCreateView(
			LayoutInflater inflater,
			@Nullable
			ViewGroup container,
			@Nullable
			Bundle savedInstanceState
	)
	{
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_add_stabilizer, container, false);
		// The location client is built and connected here, before the view exists, so a fix may
		// already be available by the time the user submits.
		initLocationComponents();
		return view;
	}

	private
	void initLocationComponents()
	{
		//Init Google Service for location fetch
		buildGoogleApiClient();

		//Prepare the location request and the settings check
		createLocationRequest();
		// Depends on mLocationRequest, so createLocationRequest must run first.
		buildLocationSettingsRequest();

		// Connects right away when either fine or coarse location is already granted; only when
		// both are missing does it go through the permission request, which connects in
		// onRequestPermissionsResult if the first entry is granted.
		if ( ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
		{
			checkLocationPermission();
		}
		else
		{
			mGoogleApiClient.connect();
		}

	}

	@Override
	public
	void onViewCreated(
			@NonNull
			View view,
			@Nullable
			Bundle savedInstanceState
	)
	{
		super.onViewCreated( view, savedInstanceState );

		// The helper and stabilizer-action objects must exist before initData, which reads
		// products and stabilizers through them.
		initHelpers();
		initStActions();

		// Views must be bound before initData fills them and before the nickname filter is
		// applied.
		initComponents( view );

		if ( isEdit )
		{
			initData();
		}

		setNicknameInputFilter( mNickName );

	}

	private
	void initComponents( View view )
	{
		mModel = view.findViewById( R.id.model );
		mSerialNumber = view.findViewById( R.id.serialNumber );
		mPurchaseDate = view.findViewById( R.id.purchaseDate );
		mDealerName = view.findViewById( R.id.dealerName );
		mDealerNumber = view.findViewById( R.id.dealerPhone );
		mNickName = view.findViewById( R.id.nickname );
		mWarranty = view.findViewById( R.id.warranty );
		warrantyContainer = view.findViewById( R.id.warrantyContainer );

		mModelLayout = view.findViewById( R.id.modelLayout );
		mSerialNumberLayout = view.findViewById( R.id.serialNumberLayout );
		mPurchaseDateLayout = view.findViewById( R.id.purchaseDateLayout );
		mDealerNumberLayout = view.findViewById( R.id.dealerPhoneLayout );
		mDealerNameLayout = view.findViewById( R.id.dealerPhoneLayout );
		mBatteryBrandLayout = view.findViewById( R.id.batteryBrandLayout );
		mBatteryCapacityLayout = view.findViewById( R.id.batteryCapacityLayout );
		mNickNameLayout = view.findViewById( R.id.nicknameLayout );
		mBatteryTypeLayout = view.findViewById( R.id.batteryTypeLayout );
		mWarrantyLayout = view.findViewById( R.id.warrantyLayout );

		// The scroll view is looked up in the host activity rather than in this fragment's layout,
		// so it can be null; focusOnView checks for that.
		mScrollView = getActivity().findViewById( R.id.scrollView );

		mScanSerialNumber = view.findViewById( R.id.scan );
		mBrowse = view.findViewById( R.id.browse );


		mModel.setOnClickListener( this );
		mPurchaseDate.setOnClickListener( this );
		mScanSerialNumber.setOnClickListener( this );
		mBrowse.setOnClickListener( this );
		mNickName.setOnClickListener( this );
	}

	private
	void initData()
	{
		try
		{
			// Any failure in the lookups or in filling the fields, for example no product stored
			// for this serial, is caught below and leaves the form partly filled.
			final String serialNumber = getArguments().getString( "serial_number" );
			                                                        stabilizer = mStabilizerActions.getStabilizer(serialNumber);
			product = mProductActions.getProductBySerialNumber( serialNumber );
			mModel.setText( product.getModelName() );
			mSelectedProductModelName = product.getModelName();
			mSelectedProductModelId = product.getModelId();
			mSelectedProductCode = product.getProductCode();
			mSerialNumber.setText( product.getSerialNumber() );
			mPurchaseDate.setText( product.getPurchaseDate() );
			mDealerName.setText( product.getDealerName() );
			mDealerNumber.setText( product.getDealerNumber() );
			mNickName.setText( stabilizer.getName() );

			// Model, serial and purchase date are locked in edit mode, and the warranty attachment
			// is hidden because validateFields only requires it when adding.
			mModelLayout.setEnabled( false );
			mSerialNumber.setEnabled( false );
			mPurchaseDate.setEnabled( false );
			mScanSerialNumber.setVisibility( View.GONE );

			warrantyContainer.setVisibility( View.GONE );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public
	void onClick( View view )
	{
		switch ( view.getId() )
		{
			case R.id.purchaseDate:
			{
				showDatePickerDialog( mPurchaseDate );
				break;
			}

			case R.id.model:
			{
				handleModelClick();
				break;
			}

			case R.id.scan:
			{
				// The scan purpose is stored first because the scan can start later, after the
				// permission callback.
				scanOption = SCAN_PRODUCT_SERIAL;
				checkCameraPermission();
				break;
			}

			case R.id.browse:
				showImagePicker();
				break;

			case R.id.nickname:
				handleNicknameClick();
				break;
		}
	}


	private void showImagePicker() {
		// Request code 1 routes the picked image back to onActivityResult, where it is compressed
		// and encoded; images are cropped square and limited to 1080 by 1920.
		ImagePicker.Companion.with(getActivity())
				.cropSquare()
				.maxResultSize(1080, 1920)
				.galleryMimeTypes(new String[]{"image/png","image/jpg","image/jpeg"})
				.maxResultSize(1080, 1920)
				.start(1);
	}

	private
	void handleNicknameClick()
	{
		if ( nicknames != null && nicknames.length > 0 )
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

			// Choosing an entry clears any earlier nickname error and copies the choice into the
			// field.
			builder.setItems( nicknames, ( dialogInterface, i ) ->
			{
				mNickNameLayout.setError( null );
				mSelectedNickname = nicknames[i];
				mNickName.setText( mSelectedNickname );
			} );

			AlertDialog dialog = builder.create();

			dialog.show();
		}


	}

	private
	String[] splitNickname( String mSelectedNickname )
	{
		return mSelectedNickname.split( "" );
	}

	public
	void addProduct( String action )
	{
		// Nothing is sent unless every check passes; validateFields shows the first failing field
		// and stops there.
		if ( validateFields( action ) )
		{
			addProducts();
		}
	}

	private
	void scanBarCode()
	{
		Intent intent = new Intent( getActivity(), BarcodeScannerActivity.class );
		// The scanner returns its text in the "data" extra, which onActivityResult hands to
		// getPumpInfo.
		startActivityForResult( intent, SCAN_SERIAL_NUMBER_REQUEST );
	}

	private
	void checkCameraPermission()
	{
		// Runtime camera permission exists only from Android M on; on older releases the
		// install-time grant is enough, so scanning starts directly.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			if ( ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.CAMERA ) !=
					PackageManager.PERMISSION_GRANTED )
			{
				requestPermissions( new String[]{Manifest.permission.CAMERA},
						CAMERA_PERMISSION );
			}
			else
			{
				scanBarCode();
			}
		}
		else
		{
			scanBarCode();
		}
	}

	public
	void showDatePickerDialog( final EditText mTxtPurchaseDate )
	{

		final Calendar myCalendar = Calendar.getInstance();
		// The picker gives a zero-based month, which is stored as is in the Calendar; the
		// formatter then prints it one-based, so monthOfYear 0 appears as "01".
		DatePickerDialog.OnDateSetListener date = ( view, year, monthOfYear, dayOfMonth ) ->
		{
			myCalendar.set( Calendar.YEAR, year );
			myCalendar.set( Calendar.MONTH, monthOfYear );
			myCalendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );
			String myFormat = "MM/dd/yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat( myFormat, Locale.getDefault() );
			mTxtPurchaseDate.setText( sdf.format( myCalendar.getTime() ) );
		};

		final DatePickerDialog dpd = new DatePickerDialog( getActivity(), date, myCalendar
				.get( Calendar.YEAR ), myCalendar.get( Calendar.MONTH ), myCalendar.get( Calendar.DAY_OF_MONTH ) );
		// Limits the picker to today or earlier, because myCalendar still holds the current time
		// when the dialog is built.
		dpd.getDatePicker().setMaxDate( myCalendar.getTimeInMillis() );
		dpd.show();
	}


	private
	void handleModelClick()
	{
		if ( models != null && models.length > 0 )
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

			// The tapped index picks both the name and the id, relying on models and modelsId
			// being parallel.
			builder.setItems( models, ( dialogInterface, i ) ->
			{
				mModelLayout.setError( null );
				mSelectedProductModelId = modelsId[i];
				mSelectedProductModelName = models[i];
				mModel.setText( mSelectedProductModelName );
			} );

			AlertDialog dialog = builder.create();

			dialog.show();
		}
	}

	private
	boolean validateFields( String action )
	{
		// Checks run in screen order and return at the first failure, each setting an error on its
		// layout and scrolling to its field: serial, model, duplicate serial, warranty, purchase
		// date, dealer phone, nickname, then duplicate nickname.
		if ( mSerialNumber.getText().toString().isEmpty() )
		{
			mSerialNumberLayout.setError( getString( R.string.error_enter_serial_number ) );
			focusOnView( mSerialNumber );
			return false;
		}
		else
		{
			mSerialNumberLayout.setError( null );
		}

		if ( mModel.getText().toString().isEmpty() )
		{
			mModelLayout.setError( getString( R.string.error_select_model ) );
			focusOnView( mModel );
			return false;
		}
		else
		{
			mModelLayout.setError( null );
		}

		// The duplicate-serial and warranty checks apply only when adding; in edit mode the serial
		// is the stored product's own and the warranty field is hidden.
		if ( !isEdit && checkSerialNumber( mSerialNumber.getText().toString() ) )
		{
			mSerialNumberLayout.setError( getString( R.string.error_serial_number_exist ) );
			focusOnView( mSerialNumber );
			return false;
		}

		if ( !isEdit && mWarranty.getText().toString().isEmpty() )
		{
			mWarrantyLayout.setError( getString( R.string.error_attach_warranty ) );
			focusOnView( mWarranty );
			return false;
		}
		else
		{
			mWarrantyLayout.setError( null );
		}

		// A purchase date equal to the placeholder text counts as empty as well.
		if ( mPurchaseDate.getText().toString().isEmpty() || mPurchaseDate.getText().toString().equals( getString(
				R.string.purchase_date ) ) )
		{
			mPurchaseDateLayout.setError( getString( R.string.error_select_purchase_date ) );
			focusOnView( mPurchaseDate );
			return false;
		}
		else
		{
			mPurchaseDateLayout.setError( null );
		}


		// An empty dealer number is allowed, but a number that is given must be at least 10
		// characters; for example, "98765" fails.
		if ( !mDealerNumber.getText().toString().isEmpty() && mDealerNumber.getText().toString().length() < 10 )
		{
			mDealerNumberLayout.setError( getString( R.string.error_phone_length ) );
			focusOnView( mDealerNumber );
			return false;
		}
		else
		{
			mDealerNameLayout.setError( null );
		}

		if ( mNickName.getText().toString().isEmpty() )
		{
			mNickNameLayout.setError( getString( R.string.error_nickname_pump ) );
			focusOnView( mNickName );
			return false;
		}
		else
		{
			mNickNameLayout.setError( null );
		}

		// This validation only applies when we are adding stabilizer
		if ( action.equalsIgnoreCase( "ACTION_ADD" ) )
		{
			if ( mProductList == null )
			{
				mProductList = mProductActions.getAllProduct();
			}

			final String nickName = mNickName.getText().toString();
			for ( Product product : mProductList )
			{
				if ( product.getProductName().equalsIgnoreCase( nickName ) )
				{
					mNickNameLayout.setError( getString( R.string.error_product_duplicate ) );
					return false;
				}
			}
		}

		return true;
	}

	private
	void focusOnView( final View view )
	{
		if ( mScrollView != null )
		{
			// Posted so the scroll runs after pending layout, when the view's bottom is known; the
			// scroll view is moved so that coordinate sits at its top edge.
			mScrollView.post( () -> mScrollView.scrollTo( 0, view.getBottom() ) );
		}
	}

	private
	boolean checkSerialNumber( String serialNumber )
	{
		// A serial counts as taken when the local store already has a product for it.
		final Product product = mProductActions.getProductBySerialNumber( serialNumber );
		return product != null;
	}

	private
	void addProducts()
	{
		mSelectedSerialNumber = mSerialNumber.getText().toString();
		try
		{
			final JSONObject jsonObject = new JSONObject();

			jsonObject.put( "user_id", mUserPreferenceActions.getKeyValue( "user_id" ) );
			jsonObject.put( "product_code", mSelectedProductCode );
			jsonObject.put( "product_id", mSelectedProductModelId );
			jsonObject.put( "purchase_date", mPurchaseDate.getText().toString() );
			jsonObject.put( "dealer_name", mDealerName.getText().toString() );
			jsonObject.put( "dealer_contact", mDealerNumber.getText().toString() );
			jsonObject.put( "serial_number", mSelectedSerialNumber );
			jsonObject.put( "ssid_name", mNickName.getText().toString() );
			jsonObject.put( "ssid_password", "1234" );
			jsonObject.put( "model_name", mSelectedProductModelName );

			// Coordinates are sent only when a fix was obtained; otherwise the request goes
			// without them.
			if ( mCurrentLocation != null )
			{
				jsonObject.put( "longitude", mCurrentLocation.getLongitude() );
				jsonObject.put( "latitude", mCurrentLocation.getLatitude() );
			}

			// An edit sends the stored product's device token so the backend can identify the
			// existing record; an add sends no token.
			if ( isEdit )
			{
				jsonObject.put( "device_token", product.getDeviceToken() );
				jsonObject.put( "operation", "edit" );
			}
			else
			{
				jsonObject.put( "operation", "add" );
			}

			if ( warrantyString != null )
			{
				jsonObject.put( "image", warrantyString );
			}

			// The HUD cannot be cancelled, which keeps the form from being resubmitted while the
			// request is pending; both callbacks below dismiss it.
			progressHUD = KProgressHUD.create( getActivity() )
			                          .setStyle( KProgressHUD.Style.SPIN_INDETERMINATE )
			                          .setCancellable( false )
			                          .setAnimationSpeed( 2 )
			                          .setCustomView( new SpinView( getActivity() ) )
			                          .setLabel( getString( R.string.info_wait ) )
			                          .setDimAmount( 0.5f )
			                          .show();

			final Map<String, String> loginHeader = Util.getSimpleJsonRequestHeader();
			// Each call sends the stored access token as a header and passes the refresh token to
			// the request helper.
			loginHeader.put( "Access-Token", mUserPreferenceActions.getKeyValue( "access_token" ) );
			String refreshToken = mUserPreferenceActions.getKeyValue( "refresh_token" );

			mRequestHelper.simpleJsonAuthRequest(
					Request.Method.POST, "https://backend.example/mobileapps/verano/index.php?Products/submitProductProfile", refreshToken,
					loginHeader, jsonObject, new RequestHelper.Listener()
					{
						@Override
						public
						void onResponse( JSONObject response )
						{
							Log.e( "jsonObject", response.toString() );
							if ( progressHUD != null && progressHUD.isShowing() )
							{
								progressHUD.dismiss();
							}
							// The local records are written only after the backend accepts the
							// submission, using values the response returns such as the device
							// token and device code.
							addProductToLocal( response );
						}

						@Override
						public
						void onErrorResponse( VolleyError error )
						{
							Log.e( "jsonObject", error.toString() );
							if ( progressHUD != null && progressHUD.isShowing() )
							{
								progressHUD.dismiss();
							}
							Util.handleResponse( getActivity(), error );
						}
					}
			);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private
	void addProductToLocal( JSONObject jsonObject )
	{
		try
		{
			Product product;
			// An add creates a fresh Product, while an edit reloads the stored one so fields not
			// set here keep their values.
			if ( !isEdit )
			{
				product = new Product();
			}
			else
			{
				product = mProductActions.getProductBySerialNumber( mSelectedSerialNumber );
			}
			product.setProductName( mNickName.getText().toString() );
			product.setProductCode( mSelectedProductCode );
			product.setSerialNumber( mSelectedSerialNumber );

			if ( jsonObject != null )
			{
				product.setDeviceToken( jsonObject.getString( "device_token" ) );
			}
			product.setPurchaseDate( mPurchaseDate.getText().toString() );
			product.setDealerName( mDealerName.getText().toString() );
			product.setDealerNumber( mDealerNumber.getText().toString() );
			// Prefers the backend's product_id when the response has one and falls back to the
			// model id the user selected.
			product.setModelId( jsonObject != null && jsonObject.has( "product_id" ) ? jsonObject.getString( "product_id" ) : mSelectedProductModelId );
			product.setModelName( mSelectedProductModelName );
			// A response without "device_code" throws here, and the catch below then skips the
			// stabilizer save, the navigation and finish.
			product.setDeviceCode(jsonObject.getString("device_code"));

			mProductActions.updateProduct( product );

			final Stabilizer stabilizer;
			// Maintain stabilizer entity
			if (!isEdit) {
				stabilizer = new Stabilizer();
			} else {
				stabilizer = mStabilizerActions.getStabilizer(mSelectedSerialNumber);
			}

			stabilizer.setName(product.getProductName());
			stabilizer.setSerialNumber(product.getSerialNumber());
			// A new stabilizer starts as not configured; an edit leaves the stored configured flag
			// alone.
			if ( ! isEdit ) {
				stabilizer.setConfigured(false);
			}

			mStabilizerActions.updateStabilizer(stabilizer);

			// After an add the user goes on to configuration for this serial; in both modes this
			// screen's activity is then closed.
			if ( !isEdit )
			{
				final Intent intent = new Intent( getActivity(), ConfigInfoActivity.class );
				intent.putExtra( "serial_number", mSelectedSerialNumber );
				intent.putExtra( "title", getActivity().getString( R.string.configure ) );
				intent.putExtra( "product_config_code", "STABILIZER" );
				getActivity().startActivity( intent );
			}

			getActivity().finish();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private
	char randomChar()
	{
		return ALPHABET.charAt( mSecureRandom.nextInt( ALPHABET.length() ) );
	}

	@Override
	public
	void onRequestPermissionsResult(
			int requestCode,
			@NonNull
					String permissions[], @NonNull
			int[] grantResults
	)
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		if ( requestCode == CAMERA_PERMISSION )
		{
			// Scanning starts only if the first result is a grant; a denial shows an explanation
			// dialog whose Allow button runs the permission check again.
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				scanBarCode();
			}
			else
			{
				showCameraPermissionRequest();
			}
		}
		else if ( requestCode == LOCATION_REQUEST_CODE )
		{
			// Location permission was requested in checkLocationPermission; the client connects
			// only when the first listed permission, coarse location, is granted.
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				mGoogleApiClient.connect();
			}

		}
	}

	@Override
	public
	void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Request code 1 comes from showImagePicker; any outcome other than OK or a picker error
		// is shown as cancelled.
		if (requestCode == 1) {
			if ( resultCode == Activity.RESULT_OK )
			{
				Uri uri  =  data.getData();
				Bitmap bitmap = null;
				try {
					bitmap = MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(), uri);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if ( bitmap != null )
				{
				mWarranty.setText( uri.getPath() );
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The image is re-encoded as JPEG at quality 50 to shrink the upload, then
				// Base64-encoded without line breaks so it fits in one JSON string.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
				warrantyString = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
				}
				else
				{
					Toast.makeText( getActivity(), "Unable to pick image", Toast.LENGTH_SHORT ).show();
				}


			}
			else if ( resultCode == ImagePicker.RESULT_ERROR )
			{
				Toast.makeText( getActivity(), "Unable to pick image", Toast.LENGTH_SHORT ).show();
			}
			else
			{
				Toast.makeText( getActivity(), "Task Cancelled", Toast.LENGTH_SHORT ).show();
			}
		}

		// Location updates start again only when the user accepted the settings-resolution dialog.
		if ( requestCode == REQUEST_CHECK_SETTINGS )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				startLocationUpdates();
			}
		}
		else if ( requestCode == SCAN_SERIAL_NUMBER_REQUEST )
		{
			if ( resultCode == Activity.RESULT_OK && data != null )
			{
				final String qrCodeData = data.getStringExtra( "data" );

				// The scanned text is the QR payload that is sent for product lookup.
				if ( scanOption == SCAN_PRODUCT_SERIAL )
				{
					getPumpInfo( qrCodeData );
				}
			}
		}
		else
		{
			getActivity().setResult( Activity.RESULT_OK );
			getActivity().finish();
		}

	}

	/**
	 * Sends two requests: product info for the scanned code, then nicknames. The HUD is dismissed
	 * on the first request's error, or when the second request ends.
	 */
	private
	void getPumpInfo( final String qrCodeData )
	{
		try
		{
			final JSONObject jsonObject = new JSONObject();
			// The lookup is keyed by the raw QR text and the stored user id.
			jsonObject.put( "QRcode", qrCodeData );
			jsonObject.put( "user_id", mUserPreferenceActions.getKeyValue( "user_id" ) );
			System.out.print( jsonObject.toString() );
			final Map<String, String> loginHeader = Util.getSimpleJsonRequestHeader();
			loginHeader.put( "Access-Token", mUserPreferenceActions.getKeyValue( "access_token" ) );
			String refreshToken = mUserPreferenceActions.getKeyValue( "refresh_token" );

			progressHUD = KProgressHUD.create( getActivity() )
			                          .setStyle( KProgressHUD.Style.SPIN_INDETERMINATE )
			                          .setCancellable( false )
			                          .setAnimationSpeed( 2 )
			                          .setCustomView( new SpinView( getActivity() ) )
			                          .setLabel( getString( R.string.info_loading ) )
			                          .setDimAmount( 0.5f )
			                          .show();

			mRequestHelper.simpleJsonAuthRequest(
					Request.Method.POST,
					"https://backend.example/mobileapps/verano/index.php?getProductInfo",
					refreshToken,
					loginHeader,
					jsonObject,
					new RequestHelper.Listener()
					{
						@Override
						public
						void onResponse( JSONObject jsonObject )
						{
							try
							{
								System.out.print( jsonObject.toString() );
								// The scan is accepted only if the response has a MaterialCode and
								// its product field names a stabilizer; serial and model are then
								// locked so they stay consistent with the code.
								if ( jsonObject.has( "MaterialCode" ) && isValidStabilizerCode(jsonObject) )
								{
									mSerialNumber.setText( qrCodeData );
									mSelectedProductModelName = jsonObject.optString( "ModelName" );
									mSelectedProductModelId = jsonObject.optString( "product_id" );
									mModel.setText( mSelectedProductModelName );
									mSerialNumber.setEnabled( false );
									mModel.setEnabled( false );
								}
								else
								{
									Toast.makeText(
											getActivity(), R.string.error_invalid_qr_code, Toast.LENGTH_LONG
									)
									     .show();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public
						void onErrorResponse( VolleyError error )
						{
							if ( progressHUD != null && progressHUD.isShowing() )
							{
								progressHUD.dismiss();
							}
							Util.handleResponse( getActivity(), error );
						}
					}
			);

			// The nickname request runs alongside the lookup and does not wait for it; its fixed
			// category id of 4 is sent under PumpConstants.CATEGORY_ID.
			final JSONObject jsonObject1 = new JSONObject();
			jsonObject1.put( "user_id", mUserPreferenceActions.getKeyValue( "user_id" ) );
			jsonObject1.put(PumpConstants.CATEGORY_ID, "4");

			final Map<String, String> loginHeader1 = Util.getSimpleJsonRequestHeader();
			loginHeader1.put( "Access-Token", mUserPreferenceActions.getKeyValue( "access_token" ) );
			String refreshToken1 = mUserPreferenceActions.getKeyValue( "refresh_token" );

			mRequestHelper.simpleJsonAuthRequest(
					Request.Method.POST,
					"https://backend.example/mobileapps/verano/index.php?getNicknames",
					refreshToken1,
					loginHeader1,
					jsonObject1,
					new RequestHelper.Listener()
					{
						@Override
						public
						void onResponse( JSONObject jsonObject )
						{
							if ( progressHUD != null && progressHUD.isShowing() )
							{
								progressHUD.dismiss();
							}
							// The response body is not read; the callback only ends the loading
							// state and clears any model error.
							mModelLayout.setError( null );
						}

						@Override
						public
						void onErrorResponse( VolleyError error )
						{
							if ( progressHUD != null && progressHUD.isShowing() )
							{
								progressHUD.dismiss();
							}
						}
					}
			);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private
	boolean isValidPumpCode( JSONObject jsonObject )
	{
		return jsonObject.optString( "product" ).toLowerCase().contains( "Pump".toLowerCase() );
	}

	private
	boolean isValidStabilizerCode( JSONObject jsonObject )
	{
		// Lower-cases the "product" value and looks for "stabilizer" in it, so "Voltage
		// STABILIZER" passes; a missing field gives an empty string and fails.
		return jsonObject.optString( "product" ).toLowerCase().contains( "Stabilizer".toLowerCase() );
	}


	private
	void showCameraPermissionRequest()
	{
		new AlertDialog.Builder( getActivity() )
				.setPositiveButton( R.string.allow, ( dialogInterface, i ) ->
				{
					checkCameraPermission();
				} )
				.setNegativeButton( R.string.deny, ( dialogInterface, which ) ->
				{
					dialogInterface.dismiss();
				} )
				.setMessage( R.string.permission_request )
				.create()
				.show();
	}

	/**
	 * This method checks runtime permissions for the location services.
	 */
	private
	void checkLocationPermission()
	{

		// Both location permissions are requested together, but the client connects right away
		// only when both are already granted.
		final String[] permissions = new String[]{
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION
		};
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			if ( ContextCompat.checkSelfPermission(
					getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
			) ==
					PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
					getActivity(), Manifest.permission.ACCESS_FINE_LOCATION
			) ==
					PackageManager.PERMISSION_GRANTED )
			{
				mGoogleApiClient.connect();
			}
			else
			{
				requestPermissions( permissions, LOCATION_REQUEST_CODE );
			}
		}
		else
		{
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
	 */
	protected
	synchronized void buildGoogleApiClient()
	{
		// This fragment receives the connection and failure callbacks; onConnected starts the fix
		// request once the client is up.
		mGoogleApiClient = new GoogleApiClient.Builder( getActivity() )
				.addConnectionCallbacks( this )
				.addOnConnectionFailedListener( this )
				.addApi( LocationServices.API )
				.build();
	}

	/**
	 * Requests location updates from the FusedLocationApi.
	 */
	protected
	void startLocationUpdates()
	{
		// Checks the device's location settings against the high-accuracy request before asking
		// for updates.
		PendingResult<LocationSettingsResult> result =
				LocationServices.SettingsApi.checkLocationSettings(
						mGoogleApiClient,
						mLocationSettingsRequest
				);
		result.setResultCallback( locationSettingsResult ->
		{
			Status status = locationSettingsResult.getStatus();
			switch ( status.getStatusCode() )
			{
				case LocationSettingsStatusCodes.SUCCESS:
					// Permission is checked again here because the result arrives asynchronously;
					// without fine or coarse location no updates are requested.
					if ( ContextCompat.checkSelfPermission(
							getActivity(), Manifest.permission.ACCESS_FINE_LOCATION
					) !=
							PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(
									getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
							) !=
									PackageManager.PERMISSION_GRANTED )
					{
						return;
					}
					// Fixes are delivered to onLocationChanged, which keeps the first one and
					// stops further updates.
					LocationServices.FusedLocationApi.requestLocationUpdates(
							mGoogleApiClient, mLocationRequest, AddStabilizerFragment.this
					);
					break;
				// The system dialog's outcome comes back through onActivityResult with
				// REQUEST_CHECK_SETTINGS. Any other status, such as settings that cannot be
				// changed, is ignored and no location is gathered.
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					// Location settings are off, but can be fixed by showing the user a dialog.
					try
					{
						// Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
						status.startResolutionForResult(
								getActivity(), REQUEST_CHECK_SETTINGS
						);
					}
					catch (IntentSender.SendIntentException e)
					{
						// Ignore the error.
					}
					break;
			}
		} );
	}

	/**
	 * Uses a {@link LocationSettingsRequest.Builder} to build
	 * a {@link LocationSettingsRequest} that is used for checking
	 * if a device has the needed location settings.
	 */
	protected
	void buildLocationSettingsRequest()
	{
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest( mLocationRequest );
		mLocationSettingsRequest = builder.build();
	}

	/**
	 * Sets up a high accuracy location request with the update intervals defined above.
	 */
	protected
	void createLocationRequest()
	{
		mLocationRequest = new LocationRequest();

		// Sets the desired interval for active location updates. This interval is
		// inexact. You may not receive updates at all if no location sources are available, or
		// you may receive them slower than requested. You may also receive updates faster than
		// requested if other applications are requesting location at a faster interval.
		mLocationRequest.setInterval( UPDATE_INTERVAL_IN_MILLISECONDS );

		// Sets the fastest rate for active location updates. This interval is exact, and your
		// application will never receive updates faster than this value.
		mLocationRequest.setFastestInterval( FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS );

		// High accuracy favours GPS, which fits a one-off fix that may be sent with the
		// submission.
		mLocationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
	}

	/**
	 * Removes location updates from the FusedLocationApi.
	 */
	protected
	void stopLocationUpdates()
	{
		// Removing updates needs a connected client; if it never connected there are none to
		// remove.
		if ( mGoogleApiClient.isConnected() )
		{
			LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient, this );
		}
	}

	@Override
	public
	void onConnected( @Nullable Bundle bundle )
	{
		// The connection callback can arrive after the fragment is detached, when getActivity
		// would return null.
		if ( !isAdded() )
		{
			return;
		}

		if ( ContextCompat.checkSelfPermission(
				getActivity(), Manifest.permission.ACCESS_FINE_LOCATION
		) !=
				PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
				getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
		) !=
				PackageManager.PERMISSION_GRANTED )
		{
			return;
		}

		// Gets the best and most recent location currently available, which may be null
		// when a location is not available.
		Location location = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
		// The last location may be null, so a previous fix is kept; live updates are requested
		// next in either case.
		if ( location != null )
		{
			mCurrentLocation = location;
		}
		startLocationUpdates();
	}

	@Override
	public
	void onConnectionSuspended( int i )
	{

	}

	@Override
	public
	void onConnectionFailed( @NonNull ConnectionResult connectionResult )
	{

	}

	@Override
	public
	void onLocationChanged( Location location )
	{
		// Only one fix is needed for the submission, so updates stop after the first arrives.
		mCurrentLocation = location;
		stopLocationUpdates();
	}

	@Override
	public
	void onDestroyView()
	{
		super.onDestroyView();
		// A new client is built and connected in onCreateView, so this one is released here.
		if ( mGoogleApiClient != null )
		{
			stopLocationUpdates();
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public
	void onDestroy()
	{
		super.onDestroy();
		stopLocationUpdates();
	}
}
