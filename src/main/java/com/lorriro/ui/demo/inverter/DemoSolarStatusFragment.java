/*
 * Fills a solar status screen from resource string arrays: a consumption table, a five-day
 * forecast row, and a sun-position arc set to the current hour. onViewCreated runs the base-class
 * setup, binds views, loads the arrays and only then builds the two tables, since both builders
 * index into those arrays. Unless the skip flag from newInstance is set, a tariff label opens a
 * rate picker whose value is saved locally and posted to the server. A refresh icon reads the last
 * known device location, posts it, and has the host fragment refetch forecast data, spinning and
 * ignoring taps while that runs.
 */
package com.lorriro.ui.demo.inverter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.ui.fan.views.SunPositionArc;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.FontCache;
import com.lorriro.view.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the tariff label and the refresh icon, dispatching on view
 * id in onClick.
 */
public class DemoSolarStatusFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The arrays are parallel by row index: createDynamicTableRow reads mTotalPowerConsumption,
     * mSolarPrice and mCo2Reduction at each index of mEnergyConsumptionSection, so each needs at
     * least as many entries; mWeatherForecast needs at least five, one per forecast day.
     */
    private String[] mEnergyConsumptionSection,
            mTotalPowerConsumption, mSolarPrice, mCo2Reduction, mWeatherForecast;
    private TableLayout mTableLayoutPowerConsumption, mTableLayoutSolarStatus;
    private TextView mTextViewCo2Reduction, mTariff, mInstallationLocation;
    private SunPositionArc mSunPositionArc;
    private FusedLocationProviderClient mFusedLocationClient;
    private ImageView mRefreshLocation;
    private View mForecastDataNotAvailable;
    /**
     * Set only by newInstance and not kept in the arguments bundle, so a fragment rebuilt through
     * the no-argument constructor has it null; the location path and createDynamicTableRow check
     * it before use.
     */
    private DemoInverterHomeFragment mInverterHomeFragment;
    /**
     * Tariff rate chosen in the dialog: 1 to 20 from the list, or a typed value of at most 20 that
     * has passed the input filter.
     */
    private float mSelectedTariffRate;
    /**
     * When true, bindViewActions returns at once, so the tariff label and refresh icon get no
     * listeners and mTariff stays unassigned.
     */
    private boolean skipConnection = true;
    /**
     * Upper-cased, trimmed model code, refreshed on each createDynamicTableRow call; empty when
     * there is no host or inverter, so no model comparison then matches.
     */
    private String modelName;

    /**
     * The bundle stays empty; both inputs go straight into fields rather than arguments.
     */
    public static DemoSolarStatusFragment newInstance(DemoInverterHomeFragment inverterHomeFragment, boolean skipServerCall) {
        Bundle args = new Bundle();
        DemoSolarStatusFragment fragment = new DemoSolarStatusFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.skipConnection = skipServerCall;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status_solar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Base-class setup must run first: later request and database calls use mRequestHelper,
        // mUserPreferenceActions, mProductActions and mInverterActions, which this class never
        // assigns.
        initSharedPreference();
        initActions();
        initHelpers();
        initInverter();
        initInverterActions();
        initView(view);
        bindViewActions(view);
        // Arrays must be loaded before the two table builders below, which read them by index.
        mEnergyConsumptionSection = getResources().getStringArray(R.array.solar_energy_consumption_section);
        mTotalPowerConsumption = getResources().getStringArray(R.array.demo_solar_total_consumption);
        mSolarPrice = getResources().getStringArray(R.array.demo_solar_price);
        mCo2Reduction = getResources().getStringArray(R.array.demo_co2_reduction);
        mWeatherForecast = getResources().getStringArray(R.array.demo_weather_forecast);

        createSolarForecastDynamicTableRow();
        setData();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The icon is shown when the page becomes visible and the inverter is not in Wi-Fi mode;
        // the activity check skips calls made before attachment. Nothing here hides it again.
        if (getActivity() != null && menuVisible && !InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mRefreshLocation.setVisibility(View.VISIBLE);
        }
    }

    private void initView(View view) {
        mTableLayoutPowerConsumption = view.findViewById(R.id.layoutPowerConsumption);
        mTableLayoutSolarStatus = view.findViewById(R.id.layoutWeatherForeCast);
        mSunPositionArc = view.findViewById(R.id.seekArc);
        mInstallationLocation = view.findViewById(R.id.text_view_installation_location);
        mTextViewCo2Reduction = view.findViewById(R.id.text_view_co2_reduction);
        mForecastDataNotAvailable = view.findViewById(R.id.forecast_unavailable);
        mRefreshLocation = view.findViewById(R.id.refresh_location);

        TextView mTvColumn1Title = view.findViewById(R.id.tv_column_1_title);
        // Header wording depends on country, matching the extra price column createDynamicTableRow
        // adds for India.
        mTvColumn1Title.setText(getString(isCountryIndia() ? R.string.solar_generated_power_savings : R.string.solar_generated_power));

        // The "HH" format gives 0 to 23; at 14:30 the arc progress is 14. If the device clock is
        // not set automatically, the arc is pinned at 18.
        String currentHour = Util.formatDate(new Date(), "HH");
        boolean isAutomatic = Util.isTimeAutomatic(getActivity());
        mSunPositionArc.setProgress(isAutomatic ? Integer.parseInt(currentHour) : 18);

        mTextViewCo2Reduction.setText(Util.getHtmlString(getString(R.string.co2_reduction)));
    }

    private void bindViewActions(View view) {

        if (skipConnection)
            return;

        // mTariff is only assigned here, after the skip check, so with skipConnection set it is
        // never bound.
        mTariff = view.findViewById(R.id.text_view_tariff);
        //Default value 5
        mSelectedTariffRate = 5;
        // Only India gets a clickable tariff; elsewhere the label is removed from the layout.
        if (isCountryIndia())
            mTariff.setOnClickListener(this);
        else
            mTariff.setVisibility(View.GONE);
        mRefreshLocation.setOnClickListener(this);
    }

    protected void setData() {
        // Building rows needs getString and the activity, so nothing runs while detached.
        if (!isAdded()) {
            return;
        }
        // Clears old rows first so repeated calls rebuild rather than append duplicates.
        mTableLayoutPowerConsumption.removeAllViews();
        createDynamicTableRow(mEnergyConsumptionSection);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_view_tariff:
                showTariffPopup(v);
                break;
            case R.id.refresh_location:
                // With GPS off, newer platforms show the settings request with refreshLocation as
                // its callback; older ones get a plain dialog. With GPS on, the refresh starts at
                // once.
                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Util.displayLocationSettingsRequest(getActivity(), () -> refreshLocation());
                    } else {
                        buildAlertMessageNoGps();
                    }
                } else {
                    refreshLocation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Yes opens the system location settings screen, and No just closes; neither path calls
     * refreshLocation, so the icon must be tapped again afterwards.
     */
    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("No", (dialog, which) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void refreshLocation() {
        // Both fine and coarse permission are required; if either is missing they are requested
        // with code 1 and the method returns without starting the spinner.
        String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!Util.hasPermissions(getActivity(), locationPermissions)) {
            ActivityCompat.requestPermissions(getActivity(), locationPermissions, 1);
            return;
        }
        // One full turn about the icon's centre every 900 ms, repeated until cleared.
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(900);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // Removing the listener blocks repeat taps while a refresh is in flight.
        mRefreshLocation.setOnClickListener(null);
        mRefreshLocation.startAnimation(rotateAnimation);
        // Fallback after 15 s restores the icon even when no response ever arrives, as when the
        // last location is null, the host has no inverter, or an exception is caught below.
        mRefreshLocation.postDelayed(() -> {
            mRefreshLocation.clearAnimation();
            mRefreshLocation.setOnClickListener(DemoSolarStatusFragment.this);
        }, 15000);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // getLastLocation can yield null when no fix is cached; then nothing is sent and only the
        // 15 s fallback stops the spinner.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), location -> {
            if (location == null) {
                return;
            }
            // JSON and other runtime failures are printed and swallowed, leaving the timeout to
            // restore the icon.
            try {
                Log.d("Location", location.getLatitude() + ".." + location.getLongitude());
                updateInverterLocation(location);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts the user id and coordinates with access and device tokens; the device token comes from
     * the product stored under the host inverter's serial number. On success it updates the host
     * inverter's coordinates, asks the host to refetch forecast data, saves the inverter, then
     * stops the spinner; on error it only stops the spinner. The 15 s runnable later repeats the
     * restore, which is harmless.
     */
    private void updateInverterLocation(final Location location) throws JSONException {
        // Returns before any request, so the spinner keeps going until the timeout.
        if (mInverterHomeFragment == null || mInverterHomeFragment.mInverter == null) {
            return;
        }
        String userId = mUserPreferenceActions.getKeyValue("user_id");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);
        // Coordinates are sent as strings, unlike the numeric unit in setTariffText.
        jsonObject.put("latitude", String.valueOf(location.getLatitude()));
        jsonObject.put("longitude", String.valueOf(location.getLongitude()));
        Map<String, String> header = Util.getSimpleJsonRequestHeader();
        Product product = mProductActions.getProductBySerialNumber(mInverterHomeFragment.mInverter.getSerialNumber());
        header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        header.put("Device-Token", product.getDeviceToken());
        mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://appserver.example/mobileapps/app/index.php?editLocation", header, jsonObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Location Updated", response.toString());
                mInverterHomeFragment.mInverter.setLatitude(location.getLatitude());
                mInverterHomeFragment.mInverter.setLongitude(location.getLongitude());
                // Forecast refresh is asked for before the local save, using the coordinates just
                // set in memory.
                mInverterHomeFragment.getWeatherForeCastData(true);

                //Update local db
                mInverterActions.updateInverter(mInverterHomeFragment.mInverter);
                mRefreshLocation.clearAnimation();
                mRefreshLocation.setOnClickListener(DemoSolarStatusFragment.this);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mRefreshLocation.clearAnimation();
                mRefreshLocation.setOnClickListener(DemoSolarStatusFragment.this);
            }
        });
    }

    private void createDynamicTableRow(String[] section) {
        // Example: a model code " c001 " becomes " C001 " and then "C001".
        modelName = mInverterHomeFragment != null && mInverterHomeFragment.mInverter != null ? mInverterHomeFragment.mInverter.getModelCode().toUpperCase().trim() : "";
        // One row per section label; the label column has weight 0.5 and each value column weight
        // 1, so values get twice the label's share of spare width.
        for (int i = 0; i < section.length; i++) {
            TableRow tableRow = new TableRow(getActivity());
            tableRow.setPadding(0, 10, 0, 10);

            TextView sectionData = new TextView(getActivity());
            sectionData.setText(section[i]);
            sectionData.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f));

            TextView powerConsumption = new TextView(getActivity());
            powerConsumption.setText(mTotalPowerConsumption[i]);
            powerConsumption.setGravity(Gravity.CENTER);
            powerConsumption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));

            TextView powerPrice = new TextView(getActivity());
            // The price entry is parsed as a float before formatting, so a non-numeric entry
            // throws NumberFormatException here; "12.5" is passed as 12.5 to the price format.
            powerPrice.setText(getString(R.string.price_in_rs, Float.parseFloat(mSolarPrice[i])));
            powerPrice.setGravity(Gravity.CENTER);
            powerPrice.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));

            TextView co2Reduction = new TextView(getActivity());
            co2Reduction.setText(Util.getHtmlString(getString(R.string.kg_suffix, Float.parseFloat(mCo2Reduction[i]))));
            co2Reduction.setGravity(Gravity.CENTER);
            co2Reduction.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));

            setColTextStyle(sectionData);
            setColTextStyle(powerConsumption);
            setColTextStyle(co2Reduction);
            setColTextStyle(powerPrice);

            tableRow.addView(sectionData);
            tableRow.addView(powerConsumption);
            // The price column exists only for India, so other countries get three columns per row
            // instead of four.
            if (isCountryIndia())
                tableRow.addView(powerPrice);
            tableRow.addView(co2Reduction);
            mTableLayoutPowerConsumption.addView(tableRow);

        }

    }

    /**
     * Scales a raw saving reading from the bundle by model and battery data. The extra factor of
     * 10 applies when there is one battery, the model is C002, or the model is C001 without the
     * 0x4000 alarm bit (faultyCell). Example: today 25000 with one battery gives 2.5, otherwise
     * 25.0. For the total, 12345 gives 1234.5 under the same condition, or 12345.0 otherwise, then
     * is rounded to two decimals.
     */
    private float getWattHourResult(int indexColumn, Bundle dataWrapper) {
        float wattHourTotal;
        int solarAlarm, solarNoOfBattery;
        switch (indexColumn) {
            case 0: // TODAY
            case 1: // YESTERDAY
                wattHourTotal = getReadingsColumnIndex(indexColumn, dataWrapper);
                solarAlarm = dataWrapper.getInt("SOLAR_ALARM ");
                solarNoOfBattery = dataWrapper.getInt("NO_OF_BATTERIES_SOLAR");
                boolean faultyCell = ((solarAlarm & 0x4000) == 0x4000);
                wattHourTotal = ((solarNoOfBattery == 1) || (modelName.equals("C002")) || ((modelName.equals("C001")) && !faultyCell)) ? wattHourTotal / 10000 : wattHourTotal / 1000;
                break;
            case 2: // TOTAL
                wattHourTotal = getReadingsColumnIndex(indexColumn, dataWrapper);
                solarAlarm = dataWrapper.getInt("SOLAR_ALARM ");
                solarNoOfBattery = dataWrapper.getInt("NO_OF_BATTERIES_SOLAR");
                faultyCell = ((solarAlarm & 0x4000) == 0x4000);
                wattHourTotal = ((solarNoOfBattery == 1) || (modelName.equals("C002")) || ((modelName.equals("C001")) && !faultyCell)) ? wattHourTotal / 10 : wattHourTotal;
                wattHourTotal = roundTo2Decimal(wattHourTotal);
                break;
            default:
                wattHourTotal = 0;
        }
        return wattHourTotal;
    }

    /**
     * Compares against modelName, so it reflects the last createDynamicTableRow call.
     */
    private boolean isCOO3orCOO6orCOO7() {
        return modelName.equals("C003") || modelName.equals("C006") || modelName.equals("C007");
    }

    /**
     * Works in double: 1.236 becomes 123.6, rounds to 124, then 1.24.
     */
    private float roundTo2Decimal(float solarCo2Total) {
        return (float) ((Math.round(solarCo2Total * 100.0)) / 100.0);
    }

    /**
     * Maps column 0, 1 and 2 to the today, yesterday and total keys; Bundle.getInt returns 0 for a
     * missing key, and any other column also gives 0.
     */
    private int getReadingsColumnIndex(int indexColumn, Bundle indexReadings) {

        int readingsTotal;
        switch (indexColumn) {
            case 0: //TODAY
                readingsTotal = indexReadings.getInt("SOLAR_SAVINGS_TODAY");
                break;
            case 1: //YESTERDAY
                readingsTotal = indexReadings.getInt("SOLAR_SAVINGS_YESTERDAY");
                break;
            case 2: //TOTALS
                readingsTotal = indexReadings.getInt("SOLAR_SAVINGS_TOTAL");
                break;
            default:
                readingsTotal = 0;

        }
        return readingsTotal;
    }

    /**
     * Builds one table row of five day cells, today plus the next four. Each cell has a grey date
     * label and a grey box holding the temperature from mWeatherForecast and a weather icon. The
     * old row is cleared first, so calling this again replaces the row.
     */
    public void createSolarForecastDynamicTableRow() {
        mTableLayoutSolarStatus.removeAllViews();
        TableRow tableRow = new TableRow(getActivity());
        Resources r = getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < 5; i++) {
            // A new Calendar each pass, moved forward i days; Calendar.add rolls over month and
            // year ends.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, i);
            Date date = c.getTime();

            LinearLayout innerLinearLayout = new LinearLayout(getActivity());
            innerLinearLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            innerLinearLayout.setOrientation(LinearLayout.VERTICAL);
            innerLinearLayout.setGravity(Gravity.CENTER);

            TextView sectionData = new TextView(getActivity());
            // The date is written as yyyy-MM-dd and handed to Util for conversion to "dd MMM yy".
            sectionData.setText(Util.formatDate(dateFormat.format(date), "yyyy-MM-dd", "dd MMM yy"));
            sectionData.setGravity(Gravity.CENTER);
            setColTextStyle(sectionData);
            // Overrides the black set by setColTextStyle just above, so this call must stay after
            // it.
            sectionData.setTextColor(ContextCompat.getColor(getActivity(), (R.color.md_grey_500)));
            sectionData.setPadding(5, 0, 5, 0);
            sectionData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            LinearLayout forecastLinearLayout = new LinearLayout(getActivity());
            forecastLinearLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            forecastLinearLayout.setOrientation(LinearLayout.VERTICAL);
            forecastLinearLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), (R.color.md_grey_300)));
            forecastLinearLayout.setGravity(Gravity.CENTER);
            forecastLinearLayout.setPadding(0, 10, 0, 30);

            TextView weatherData = new TextView(getActivity());
            // Entries are parsed as int, so a decimal value such as "31.5" throws
            // NumberFormatException.
            weatherData.setText(Util.getHtmlString(getString(R.string.temperature_in_celsius, Integer.parseInt(mWeatherForecast[i]))));
            weatherData.setGravity(Gravity.CENTER);
            weatherData.setPadding(0, 10, 0, 5);
            setColTextStyle(weatherData);
            weatherData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            ImageView iconWeather = new ImageView(getActivity());
            // The description is fixed, so getWeatherDrawableIndicator finds neither "rain" nor
            // "cloud" and every day gets the clear-sky icon.
            String description = "clear sky";

            iconWeather.setImageResource(getWeatherDrawableIndicator(description));
            iconWeather.setColorFilter(ContextCompat.getColor(getActivity(), R.color.md_grey_500), PorterDuff.Mode.SRC_ATOP);
            // getDimension returns pixels, used for both sides of a square icon.
            int px = (int) r.getDimension(R.dimen.margin_padding_width_height_1);
            iconWeather.setLayoutParams(new ViewGroup.LayoutParams(px, px));

            forecastLinearLayout.addView(weatherData);
            forecastLinearLayout.addView(iconWeather);
            innerLinearLayout.addView(sectionData);
            innerLinearLayout.addView(forecastLinearLayout);

            tableRow.addView(innerLinearLayout);
        }

        // "clear sky" matches neither keyword, so the arc shows the sun drawable.
        mSunPositionArc.setSunImage(ContextCompat.getDrawable(getContext(), getSunArcIndicator("clear sky")));
        mTableLayoutSolarStatus.addView(tableRow);
        // Location text is fixed, and the unavailable notice is always hidden once the row is
        // built.
        mInstallationLocation.setText("Kochi");
        mForecastDataNotAvailable.setVisibility(View.GONE);
    }

    @DrawableRes
    private int getWeatherDrawableIndicator(final String description) {
        // Case-sensitive, unlike getSunArcIndicator: "Rain" would get the clear-sky icon here.
        // Rain is tested first, so "cloud and rain" gives the rain icon.
        if (description.contains("rain")) {
            return R.drawable.ic_rain;
        } else if (description.contains("cloud")) {
            return R.drawable.ic_cloud;
        }
        return R.drawable.ic_clear_sky;
    }

    @DrawableRes
    private int getSunArcIndicator(final String description) {
        // Lower-cases first, so "Light RAIN" or "Cloudy" both give the cloudy drawable.
        if (description.toLowerCase().contains("rain") || description.toLowerCase().contains("cloud")) {
            return R.drawable.ic_cloudy;
        }
        return R.drawable.ic_sun_view;
    }

    /**
     * Sets black text and the regular font; callers wanting another colour or size set it after
     * this call.
     */
    private void setColTextStyle(TextView txtView) {
        txtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBlack));
        txtView.setTypeface(FontCache.getTypeface(getString(R.string.fontName_regular), getActivity()));
    }

    private void showTariffPopup(View view) {

        // List entries are "1" to "20", matching the cap applied to typed values.
        String[] tariff = new String[20];
        for (int i = 0; i < tariff.length; i++) {
            tariff[i] = String.valueOf(i + 1);
        }

        Dialog unitDialog = new Dialog(getActivity());
        unitDialog.setContentView(R.layout.dialog_list_edittext);

        final ListView optionsList = unitDialog.findViewById(R.id.optionsList);
        TextView tvTitle = unitDialog.findViewById(R.id.title);
        final AppCompatEditText input = unitDialog.findViewById(R.id.input);
        input.setHint(getString(R.string.sm_enter_custom_value_max_20));
        // Limits typed input to two integer digits and two decimal places.
        setOnTextChangeListener(input);

        AppCompatButton mBtnDialog = unitDialog.findViewById(R.id.dialog_button);
        AppCompatButton mBtnDialogCancel = unitDialog.findViewById(R.id.dialog_cancel);

        tvTitle.setText(R.string.sm_tariff_unit);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                tariff);

        optionsList.setAdapter(arrayAdapter);
        optionsList.setOnItemClickListener((parent, view1, position, id) -> {
            // Parses the tapped entry, "7" giving 7.0, then saves and sends it before closing.
            mSelectedTariffRate = Float.parseFloat((parent.getItemAtPosition(position)).toString());
            setTariffText();
            unitDialog.dismiss();
        });

        // A typed value above 20 clears the field and keeps the dialog open; unparsable text such
        // as "" or "." shows the same hint. Only a value that parses and is at most 20 reaches
        // setTariffText.
        mBtnDialog.setOnClickListener(v -> {
            if (input.getText() != null) {
                if (input.getText() != null) {
                    try {
                        mSelectedTariffRate = Float.parseFloat(input.getText().toString());
                        if (mSelectedTariffRate > 20) {
                            input.setText(null);
                            Toast.makeText(getActivity(), R.string.sm_enter_custom_value_max_20, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), R.string.sm_enter_custom_value_max_20, Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                setTariffText();
                unitDialog.dismiss();
            }
        });

        mBtnDialogCancel.setOnClickListener(v -> unitDialog.dismiss());
        unitDialog.show();
    }

    /**
     * Stops with a toast if the base-class mInverter is missing. Otherwise it updates the label,
     * stores the rate as a string on the inverter, saves it locally, then posts the user id and
     * rate with access and device tokens. The server response is ignored either way.
     */
    private void setTariffText() {
        if (mInverter == null) {
            Toast.makeText(getActivity(), "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
            return;
        }
        mTariff.setText(getString(R.string.price_tariff, mSelectedTariffRate));
        mInverter.setUnitRate(String.valueOf(mSelectedTariffRate));
        mInverterActions.updateInverter(mInverter);

        //Update tariff to server
        String userId = mUserPreferenceActions.getKeyValue("user_id");
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", userId);
            // Rate goes in as a JSON number, so 7.5 is sent as 7.5, not "7.5".
            body.put("unit", mSelectedTariffRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> header = Util.getSimpleJsonRequestHeader();

        Product product = mProductActions.getProductBySerialNumber(mInverterHomeFragment.mInverter.getSerialNumber());

        String accessToken = mUserPreferenceActions.getKeyValue("access_token");

        header.put("Access-Token", accessToken);
        header.put("Device-Token", product.getDeviceToken());

        mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://appserver.example/mobileapps/app/index.php?submitProductUnits", header, body, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void setOnTextChangeListener(final AppCompatEditText mNumberET) {
        // Replaces any filters set in the layout with this single one.
        mNumberET.setFilters(new InputFilter[]{new DemoSolarStatusFragment.DemoDecimalDigitsInputFilter(2, mNumberET)});

    }

    /**
     * Returning null keeps the typed text as is, and returning "" drops it. It caps digits after
     * the first '.' or ',' and allows at most two digits before the point.
     */
    private class DemoDecimalDigitsInputFilter implements InputFilter {
        private final int decimalDigits;
        private final AppCompatEditText editText;

        DemoDecimalDigitsInputFilter(int decimalDigits, AppCompatEditText editText) {
            this.decimalDigits = decimalDigits;
            this.editText = editText;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Find the first decimal separator already in the field
            int indexOfPeriod = -1;
            // Locates the first separator already in the field, whether dot or comma.
            for (int i = 0; i < dest.length(); i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    indexOfPeriod = i;
                    break;
                }
            }

            if (indexOfPeriod >= 0) {
                // A second separator is rejected when typed on its own.
                if (source.equals(".") || source.equals(",")) {
                    return "";
                }
                // Edits before the separator are always accepted
                if (dend <= indexOfPeriod) {
                    return null;
                }
                // Example with decimalDigits 2: "12.34" has the point at 2 and length 5, and 5 - 2
                // = 3 > 2 rejects a third decimal; "12.3" gives 2 and accepts one more digit.
                if (dest.length() - indexOfPeriod > decimalDigits) {
                    return "";
                }
            }

            // At most two digits before the decimal point
            String value = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            // value is the field text as it would be after the edit. Example: "12" plus "3" gives
            // "123", which is over two digits and is rejected; "12" plus "." gives "12.", with
            // "12" before the dot, and is accepted.
            if (value.contains(".")) {
                int indexOfDot = value.indexOf(".");
                String beforeDot = value.substring(0, indexOfDot);
                if (beforeDot.length() > 2) {
                    return "";
                }
            } else {
                if (value.length() > 2) {
                    return "";
                }
            }

            return null;
        }
    }

    /**
     * Adds a trailing zero after a bare point, "5." becoming "5.0"; other strings are returned
     * unchanged.
     */
    private String getValidFloat(String data) {
        if (data.charAt(data.length() - 1) == '.') {
            return data + "0";
        }
        return data;
    }
}
