/*
 * Shows the solar side of an inverter: an energy table with one row per period, a forecast strip
 * of up to five days read from stored JSON, a sun-position arc set to the current hour, and a
 * tariff control. The parent InverterHomeFragment is passed in through newInstance, and its
 * mInverter supplies the model code, serial number and location. setData takes a Bundle of
 * readings and rebuilds the energy table. Tapping the refresh icon reads the last known device
 * location, posts it to the backend and, once that succeeds, asks the parent for a new forecast.
 * Tariff changes are stored on the inverter, posted to the backend, and used to scale the cost
 * column.
 */
package com.lorriro.ui.inverter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.lorriro.util.Util;
import com.lorriro.view.FontCache;
import com.lorriro.view.TextView;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the refresh icon and the tariff label; onClick dispatches on
 * the view id.
 */
public class SolarStatusFragment extends BaseFragment implements View.OnClickListener {

    private TextView mInstallationLocation;
    /**
     * Parent screen set only by newInstance; it is never read back from the arguments.
     */
    private InverterHomeFragment mInverterHomeFragment;
    private TableLayout mTableLayoutPowerConsumption;
    private TableLayout mTableLayoutSolarStatus;
    /**
     * Row labels loaded in onViewCreated; the energy table gets one row per entry, and indices 0,
     * 1 and 2 map to the today, yesterday and total readings.
     */
    private String[] mEnergyConsumptionSection;
    private TextView mTextViewCo2Reduction;
    private View mForecastDataNotAvailable;
    private SunPositionArc mSunPositionArc;
    private ImageView mRefreshLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set from isNotify; when true, bindViewActions returns early, so the tariff label and refresh
     * icon get no click handlers and no tariff is loaded or posted.
     */
    private boolean skipConnection = false;
    private TextView mTariff;
    /**
     * Rate per unit used for the cost column. It is loaded from the inverter's stored unit rate,
     * defaults to 5.0 when none is stored, and is replaced from the tariff dialog.
     */
    private float mSelectedTariffRate;
    /**
     * Upper-cased, trimmed model code. It is set at the start of createDynamicTableRow and read by
     * getWattHourResult, so the scaling rules see the current model only once a table build has
     * begun.
     */
    private String modelName;

    /**
     * The arguments Bundle stays empty; the parent and the flag are held only in fields.
     */
    public static SolarStatusFragment newInstance(InverterHomeFragment mInverterHomeFragment, boolean isNotify) {
        Bundle args = new Bundle();
        SolarStatusFragment fragment = new SolarStatusFragment();
        fragment.mInverterHomeFragment = mInverterHomeFragment;
        fragment.skipConnection = isNotify;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status_solar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSharedPreference();
        initActions();
        initHelpers();
        initInverter();
        initInverterActions();
        initView(view);
        setUpRefreshIconVisibility();
        bindViewActions(view);
        // Loaded last, after initView has already built the forecast strip; setData needs these
        // labels to build any energy rows.
        mEnergyConsumptionSection = getResources().getStringArray(R.array.solar_energy_consumption_section);
    }

    /**
     * Shows the icon only when the parent's static BLUETOOTH_CONNECTION flag is set; otherwise the
     * layout's own visibility stands.
     */
    private void setUpRefreshIconVisibility() {
        if (InverterHomeFragment.BLUETOOTH_CONNECTION) {
            mRefreshLocation.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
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
        TextView tvSolarColumnTitle = view.findViewById(R.id.tv_column_1_title);
        tvSolarColumnTitle.setText(getString(isCountryIndia() ? R.string.solar_generated_power_savings : R.string.solar_generated_power));
        // Hour of day as two digits, 00 to 23; at 14:35 the arc progress becomes 14.
        String currentTime = Util.formatDate(new Date(), "HH");
        mSunPositionArc.setProgress(Integer.parseInt(currentTime));
        mTextViewCo2Reduction.setText(Util.getHtmlString(getString(R.string.co2_reduction)));
        createSolarForecastDynamicTableRow();
    }

    private void bindViewActions(final View view) {
        if (skipConnection) return;
        mTariff = view.findViewById(R.id.text_view_tariff);
        // The stored unit rate is text and is parsed to a float; an empty or null value falls back
        // to 5.0.
        mSelectedTariffRate = !TextUtils.isEmpty(mInverter.getUnitRate()) ? Float.parseFloat(mInverter.getUnitRate()) : 5.0f;
        // Besides setting the label, setTariffText saves the rate on the inverter and posts it to
        // the backend, so each view creation sends one tariff request when its guards pass.
        setTariffText();
        // The tariff is editable only when isCountryIndia is true; otherwise the label is hidden,
        // and the energy rows also leave out the cost column.
        if (isCountryIndia()) {
            mTariff.setOnClickListener(this);
        } else {
            mTariff.setVisibility(View.GONE);
        }
        mRefreshLocation.setOnClickListener(this);
    }

    /**
     * Ignored while the fragment is not attached. Old rows are removed first, so repeated calls
     * replace the table instead of adding to it.
     */
    protected void setData(final Bundle dataBundle) {
        if (isAdded()) {
            mTableLayoutPowerConsumption.removeAllViews();
            createDynamicTableRow(mEnergyConsumptionSection, dataBundle);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Refresh needs the GPS provider on. When it is off, on API 23 and up
        // Util.displayLocationSettingsRequest gets a callback that runs refreshLocation; below
        // that, a dialog sends the user to system settings and the icon must be tapped again.
        if (id == R.id.refresh_location) {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Util.displayLocationSettingsRequest(getActivity(), () -> {
                        refreshLocation();
                    });
                } else {
                    buildAlertMessageNoGps();
                }
            } else {
                refreshLocation();
            }
        } else if (id == R.id.text_view_tariff) {
            showTariffPopup(v);
        }
    }

    /**
     * Prompt used below API 23. Yes opens the location source settings, No only closes the dialog,
     * and tapping outside does not dismiss it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton("No", (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void refreshLocation() {
        // Without both location permissions, it requests them with request code 1 and returns; the
        // icon does not spin, and refresh must be tapped again after granting.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!Util.hasPermissions(getActivity(), permissions)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
            return;
        }
        // Spins the icon around its centre, 900 ms per turn, until the animation is cleared.
        Animation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(900);
        rotation.setRepeatCount(Animation.INFINITE);
        // The listener is removed while the icon spins, so repeated taps start no second request.
        // It is restored by the 15 s timeout below, or earlier by the backend response or error.
        mRefreshLocation.setOnClickListener(null);
        mRefreshLocation.startAnimation(rotation);
        mRefreshLocation.postDelayed(() -> {
            mRefreshLocation.clearAnimation();
            mRefreshLocation.setOnClickListener(this);
        }, 15000);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // getLastLocation can deliver null, for example when no fix is cached; then nothing is
        // sent, and only the timeout stops the spinner.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), location -> {
                    if (location == null)
                        return;
                    // Any exception from building or sending the update, JSONException included,
                    // is logged and swallowed.
                    try {
                        Log.d("Location", location.getLatitude() + ".." + location.getLongitude());
                        updateInverterLocation(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    private void updateInverterLocation(final Location location) throws JSONException {
        // The parent's inverter is needed for its serial number; without it the method returns,
        // and the spinner runs until the timeout.
        if (mInverterHomeFragment == null || mInverterHomeFragment.mInverter == null) return;
        String userId = mUserPreferenceActions.getKeyValue("user_id");
        JSONObject jsonReqObject = new JSONObject();
        jsonReqObject.put("user_id", userId);
        // Coordinates go in the body as strings; the headers carry the stored access token and the
        // device token of the product found by serial number.
        jsonReqObject.put("latitude", String.valueOf(location.getLatitude()));
        jsonReqObject.put("longitude", String.valueOf(location.getLongitude()));
        Map<String, String> jsonHeader = Util.getSimpleJsonRequestHeader();
        Product product = mProductActions.getProductBySerialNumber(mInverterHomeFragment.mInverter.getSerialNumber());
        jsonHeader.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        jsonHeader.put("Device-Token", product.getDeviceToken());
        mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://backend.example/mobileapps/api/index.php?editLocation", jsonHeader, jsonReqObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(final JSONObject response) {
                Log.d("Location Updated", response.toString());
                // The new position is written to the inverter only after the backend accepts it;
                // then the parent refetches the forecast and the inverter is persisted.
                mInverterHomeFragment.mInverter.setLatitude(location.getLatitude());
                mInverterHomeFragment.mInverter.setLongitude(location.getLongitude());
                mInverterHomeFragment.getWeatherForeCastData(true);
                mInverterActions.updateInverter(mInverterHomeFragment.mInverter);
                // Stops the spinner and restores the listener before the 15 s timeout would.
                mRefreshLocation.clearAnimation();
                mRefreshLocation.setOnClickListener(SolarStatusFragment.this);
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                // On failure the inverter keeps its old position; only the icon is reset.
                mRefreshLocation.clearAnimation();
                mRefreshLocation.setOnClickListener(SolarStatusFragment.this);
            }
        });
    }

    private void createDynamicTableRow(String[] rowSection, final Bundle dataBundle) {
        // Set here because getWattHourResult reads it. With no inverter it is empty, so no model
        // rule matches and only the battery count can pick the larger divisor.
        modelName = mInverterHomeFragment.mInverter != null ? mInverterHomeFragment.mInverter.getModelCode().toUpperCase().trim() : "";
        // Each row holds the label, the units, an optional cost and the units times 0.82.
        // getWattHourResult is called once per value column with the same index.
        for (int i = 0; i < rowSection.length; i++) {
            TableRow tr = new TableRow(getActivity());
            tr.setPadding(0, 10, 0, 10);

            TextView sectionName = new TextView(getActivity());
            sectionName.setText(rowSection[i]);
            sectionName.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));

            TextView energyConsumption = new TextView(getActivity()); // Units
            // Units are rounded to two decimals for display, so 1.2345 shows as 1.23 Units.
            energyConsumption.setText(roundTo2Decimal(getWattHourResult(i, dataBundle)) + " Units");
            energyConsumption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            energyConsumption.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView powerGenerated = new TextView(getActivity()); // Cost
            // Cost uses the unrounded units times the tariff: 2.5 units at 5.0 gives 12.5 before
            // price_in_rs formats it.
            powerGenerated.setText(getString(R.string.price_in_rs, getWattHourResult(i, dataBundle) * mSelectedTariffRate));
            powerGenerated.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            powerGenerated.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView carbonEmission = new TextView(getActivity()); // CO2
            // Units times 0.82, formatted through kg_suffix and rendered as HTML; 2.5 units gives
            // about 2.05.
            carbonEmission.setText(Util.getHtmlString(getString(R.string.kg_suffix, getWattHourResult(i, dataBundle) * 0.82)));
            carbonEmission.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            carbonEmission.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));


            setColTextStyle(sectionName);
            setColTextStyle(energyConsumption);
            setColTextStyle(carbonEmission);
            setColTextStyle(powerGenerated);
            // add TextView to TableRow
            tr.addView(sectionName);
            tr.addView(energyConsumption);
            // The cost cell sits between units and the last column, so rows built when
            // isCountryIndia is false have three cells.
            if (isCountryIndia()) {
                tr.addView(powerGenerated);
            }
            tr.addView(carbonEmission);
            mTableLayoutPowerConsumption.addView(tr);
        }
    }

    /**
     * Turns a raw reading into units for one row index. Indices 0 and 1 divide by 10000 when the
     * battery count is 1, the model is C002, or the model is C001 with bit 0x4000 of the alarm
     * value clear; otherwise they divide by 1000, so 25000 gives 2.5 or 25. Index 2 applies the
     * same test but divides by 10 or not at all, then rounds. Any other index gives 0.
     */
    private float getWattHourResult(int colIndex, final Bundle dataBundle) {
        switch (colIndex) {
            case 0:
            case 1:
                float result = getReadingsColumnIndex(colIndex, dataBundle);
                // A Bundle returns 0 for a missing int key, so an absent battery count never
                // equals 1.
                int _solar_status = dataBundle.getInt("SOLAR_ALARM ");
                int NO_BATT = dataBundle.getInt("NO_OF_BATTERIES_SOLAR");
                // True only when bit 0x4000 is set in the alarm value.
                boolean solar_status = ((_solar_status & 0x4000) == 0x4000);
                if (NO_BATT == 1 || modelName.equals("C002") || (modelName.equals("C001") && !solar_status)) {
                    result = result / 10000;
                } else {
                    result = result / 1000;
                }
                return result;
            case 2:
                float wH = getReadingsColumnIndex(colIndex, dataBundle);
                int __solar_status = dataBundle.getInt("SOLAR_ALARM ");
                int _NO_BATT = dataBundle.getInt("NO_OF_BATTERIES_SOLAR");
                boolean __solar_status_flag = ((__solar_status & 0x4000) == 0x4000);
                if (_NO_BATT == 1 || modelName.equals("C002") || (modelName.equals("C001") && !__solar_status_flag)) {
                    // A total of 12345 becomes 1234.5 under the rule and stays 12345 otherwise.
                    wH = wH / 10;
                }
                return roundTo2Decimal(wH);
            default:
                return 0;
        }
    }

    private boolean isCOO3orCOO6orCOO7() {
        return modelName.equals("C003") || modelName.equals("C006") || modelName.equals("C007");
    }

    /**
     * Scales by 100, rounds half up to a whole number, then scales back: 1.2345 gives 123.45, then
     * 123, then 1.23.
     */
    private float roundTo2Decimal(float solarCo2Total) {
        return (float) (Math.round(solarCo2Total * 100.0) / 100.0);
    }

    /**
     * Maps a row index to the Bundle key of its raw reading; a missing key, or an index past 2,
     * gives 0.
     */
    private int getReadingsColumnIndex(final int colIndex, final Bundle dataBundle) {
        switch (colIndex) {
            case 0:
                return dataBundle.getInt("SOLAR_SAVINGS_TODAY");
            case 1:
                return dataBundle.getInt("SOLAR_SAVINGS_YESTERDAY");
            case 2:
                return dataBundle.getInt("SOLAR_SAVINGS_TOTAL");
            default:
                return 0;
        }
    }

    @SuppressLint("SetTextI18n")
    public void createSolarForecastDynamicTableRow() {
        if (!isAdded() || getActivity() == null) return;
        String forecastValue = getSharedPreferences().getString("preference_weather_forecast_data", null);
        // With nothing stored yet, the unavailable notice is shown and any earlier strip stays in
        // place.
        if (forecastValue == null) {
            mForecastDataNotAvailable.setVisibility(View.VISIBLE);
            return;
        }
        // The strip is cleared before parsing, so a parse failure leaves it empty with the notice
        // shown.
        mTableLayoutSolarStatus.removeAllViews();
        try {
            JSONObject weatherObject = new JSONObject(forecastValue);
            JSONArray forecastArray = weatherObject.getJSONArray("forecast");
            TableRow tr = new TableRow(getActivity());
            Resources resources = getResources();
            // At most the first five entries become columns of one TableRow. An empty array adds
            // no columns, and the first-day lookup after the loop then throws, which the catch
            // turns into the unavailable notice.
            int dayLimit = forecastArray.length() > 5 ? 5 : forecastArray.length(); // show max 5 days of forecast
            for (int i = 0; i < dayLimit; i++) {
                JSONObject currentDayObj = forecastArray.getJSONObject(i);
                TextView txtView = new TextView(getActivity());
                LinearLayout linearLayoutContent = new LinearLayout(getActivity());
                TableRow.LayoutParams childOneParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayoutContent.setLayoutParams(childOneParams);
                linearLayoutContent.setOrientation(LinearLayout.VERTICAL);
                linearLayoutContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // The date is reformatted from yyyy-MM-dd to dd MMM yy for the column header.
                txtView.setText(Util.formatDate(currentDayObj.getString("dt_txt"), "yyyy-MM-dd", "dd MMM yy"));
                txtView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                setColTextStyle(txtView);
                txtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_grey_500));
                txtView.setPadding(5, 0, 5, 0);
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                LinearLayout linearLayoutSubContent = new LinearLayout(getActivity());
                linearLayoutSubContent.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayoutSubContent.setOrientation(LinearLayout.VERTICAL);
                linearLayoutSubContent.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.md_grey_300));
                linearLayoutSubContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                linearLayoutSubContent.setPadding(0, 10, 0, 30);
                TextView txtTempView = new TextView(getActivity());
                // Temperature is rounded to the nearest whole degree, so 23.6 shows as 24.
                txtTempView.setText(Util.getHtmlString(getString(R.string.temperature_in_celsius, Math.round(currentDayObj.getDouble("temp")))));
                txtTempView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                txtTempView.setPadding(0, 10, 0, 5);
                setColTextStyle(txtTempView);
                txtTempView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                ImageView imageView = new ImageView(getActivity());
                // Keywords are lower-cased before matching, so Rain and rain pick the same icon.
                imageView.setImageResource(getWeatherDrawableIndicator(currentDayObj.getString("weather_keywords").toLowerCase()));
                imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.md_grey_500), PorterDuff.Mode.SRC_ATOP);
                int layoutWidthHeight = (int) resources.getDimension(R.dimen.margin_padding_width_height_1);
                // A square icon whose side is read from a dimension resource, already in pixels.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(layoutWidthHeight, layoutWidthHeight)); // value is in pixels
                linearLayoutSubContent.addView(txtTempView);
                linearLayoutSubContent.addView(imageView);
                linearLayoutContent.addView(txtView);
                linearLayoutContent.addView(linearLayoutSubContent);
                tr.addView(linearLayoutContent);
            }
            // Update Arc arrow with current day weather info
            JSONObject weatherInfoObject = forecastArray.getJSONObject(0);
            // The arc's sun image changes only when the first day has keywords; otherwise the
            // previous image stays.
            if (weatherInfoObject.has("weather_keywords")) {
                Drawable sunDrawableIndicator = ContextCompat.getDrawable(getContext(),
                        getSunArcIndicator(weatherInfoObject.getString("weather_keywords")));
                mSunPositionArc.setSunImage(sunDrawableIndicator);
            }
            mTableLayoutSolarStatus.addView(tr);
            // A missing location key throws here after the row was added, so the notice shows
            // alongside the strip.
            mInstallationLocation.setText(weatherObject.getString("location"));
            mForecastDataNotAvailable.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
            mForecastDataNotAvailable.setVisibility(View.VISIBLE);
        }
    }

    @DrawableRes
    private int getWeatherDrawableIndicator(final String weatherKeywords) {
        if (weatherKeywords.contains("rain")) {
            return R.drawable.ic_rain;
        } else if (weatherKeywords.contains("cloud")) {
            return R.drawable.ic_cloud;
        } else {
            return R.drawable.ic_clear_sky;
        }
    }

    @DrawableRes
    private int getSunArcIndicator(final String weatherKeywords) {
        if (weatherKeywords.toLowerCase().contains("rain") || weatherKeywords.toLowerCase().contains("cloud")) {
            return R.drawable.ic_cloudy;
        } else {
            return R.drawable.ic_sun_view;
        }
    }

    /**
     * Black colour and the regular font from FontCache for every generated cell; callers that want
     * another colour set it afterwards, as the date header does.
     */
    private void setColTextStyle(TextView txtView) {
        txtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBlack));
        txtView.setTypeface(FontCache.getTypeface(getString(R.string.fontName_regular), getActivity()));
    }


    private void showTariffPopup(View v) {
        // The preset choices are the whole rates 1 to 20, as strings.
        String[] priceList = new String[20];
        for (int i = 0; i < priceList.length; i++) {
            priceList[i] = String.valueOf(i + 1);
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list_edittext);
        ListView listView = dialog.findViewById(R.id.optionsList);
        TextView title = dialog.findViewById(R.id.title);
        final AppCompatEditText input = dialog.findViewById(R.id.input);
        input.setHint(getString(R.string.sm_enter_custom_value_max_20));
        // Limits the custom field to two digits before the dot and two after it.
        setOnTextChangeListener(input);
        AppCompatButton nextStep = dialog.findViewById(R.id.dialog_button);
        AppCompatButton cancel = dialog.findViewById(R.id.dialog_cancel);

        title.setText(R.string.sm_tariff_unit);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, priceList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A preset is applied at once through setTariffText and closes the dialog.
            mSelectedTariffRate = Float.parseFloat(parent.getItemAtPosition(position).toString());
            setTariffText();
            dialog.dismiss();
        });

        nextStep.setOnClickListener(v1 -> {
            if (input.getText() != null) {
                if (input.getText() != null) {
                    try {
                        // Empty or malformed text such as a lone dot throws NumberFormatException,
                        // which is ignored, so the dialog closes with the rate unchanged.
                        float customRate = Float.parseFloat(input.getText().toString());
                        // Rates above 20 clear the field, show the hint text as a toast and keep
                        // the dialog open; 20 itself is accepted.
                        if (customRate > 20) {
                            input.setText(null);
                            Toast.makeText(getActivity(), R.string.sm_enter_custom_value_max_20, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mSelectedTariffRate = customRate;
                        setTariffText();
                    } catch (NumberFormatException ignored) {

                    }
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(v12 -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Needs both the parent's inverter and this fragment's mInverter; if either is missing, it
     * shows a toast and changes nothing, not even the label.
     */
    private void setTariffText() {
        if (mInverterHomeFragment == null || mInverterHomeFragment.mInverter == null || mInverter == null) {
            Toast.makeText(getActivity(), "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
            return;
        }
        mTariff.setText(getString(R.string.price_tariff, mSelectedTariffRate));
        // The rate is saved on the inverter as text, which is what bindViewActions parses the next
        // time the view is created.
        mInverter.setUnitRate(String.valueOf(mSelectedTariffRate));
        mInverterActions.updateInverter(mInverter);
        String userId = mUserPreferenceActions.getKeyValue("user_id");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            // The body carries the user id and the rate as a number; a JSONException here is only
            // logged, and the request is still sent.
            jsonObject.put("unit", mSelectedTariffRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> jsonHeader = Util.getSimpleJsonRequestHeader();
        // Headers are built as in updateInverterLocation: the stored access token and the device
        // token of the product with the parent inverter's serial number.
        Product product = mProductActions.getProductBySerialNumber(mInverterHomeFragment.mInverter.getSerialNumber());
        jsonHeader.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        jsonHeader.put("Device-Token", product.getDeviceToken());
        mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://backend.example/mobileapps/api/index.php?submitProductUnits", jsonHeader, jsonObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(final JSONObject response) {
            }

            @Override
            public void onErrorResponse(final VolleyError error) {

            }
        });
    }

    private void setOnTextChangeListener(final AppCompatEditText editText) {
        // Allows two decimal digits; the two-digit limit before the dot is fixed inside the
        // filter.
        editText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2, editText)});
    }

    private String getValidFloat(final String value) { // "1." -> "1.0"
        return value.charAt(value.length() - 1) == '.' ? value.concat("0") : value;
    }

    /**
     * Input filter for the custom tariff field. It allows one separator, dot or comma, at most
     * decimalDigits characters after it, and at most two digits before a dot in the resulting
     * text. Returning null keeps the edit; returning an empty string drops the typed text.
     */
    private class DecimalDigitsInputFilter implements InputFilter {
        final private int decimalDigits;
        final private AppCompatEditText editText;

        DecimalDigitsInputFilter(int decimalDigits, AppCompatEditText editText) {
            this.decimalDigits = decimalDigits;
            this.editText = editText;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Finds the first separator already in the field, if there is one.
            int dotPos = -1;
            int len = dest.length();
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }
            if (dotPos >= 0) {
                // A second separator is refused.
                if (source.equals(".") || source.equals(",")) {
                    return "";
                }
                // Edits that end at or before the separator are accepted at once, without the
                // checks below.
                if (dend <= dotPos) {
                    return null;
                }
                // Counts the separator plus the digits after it in the current text: for 1.50 that
                // is 3, more than 2, so a further digit after the dot is refused.
                if (len - dotPos > decimalDigits) {
                    return "";
                }
            }
            // The new text replaces the edited range of dest. For example, "12" plus "3" at the
            // end gives "123", which fails the two-digit integer limit.
            String finalText = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, len);
            // With a dot, only the part before it is limited, so 12.5 passes and 123.5 is refused.
            if (finalText.contains(".")) {
                if (finalText.substring(0, finalText.indexOf(".")).length() > 2) {
                    return "";
                }
            } else {
                if (finalText.length() > 2) {
                    return "";
                }
            }
            return null;
        }

    }
}
