/*
 * Shows a fan's analytics and lets the user pick the electricity tariff used to price the savings.
 * onViewCreated finds the views, runs the inherited init steps, loads the fan's stored unit rate
 * and calls setTariffText. setTariffText is the one path every tariff change goes through: it
 * shows the rate, recomputes the figures from subscriberResponse, saves the rate on the fan and
 * posts it to the server. The tariff can come from a list of 1 to 20 or from a typed value of at
 * most 20 with two decimals.
 */
package com.lorriro.ui.fan.fragments.bldc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BldcAnalyticsFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvBillSaved, tvPowerConsumption, tvAvgRunTime, tvTotalUnitSaved, tvCo2Saved, tvAvgIdleTime;
    private TextInputEditText etTariffRate;
    private ImageView ivInfoPowerConsumption, ivInfoBillSaved, ivInfoTotalUnitsSaved, ivInfoAvgRunTime, ivInfoAvgIdleTime;
    private AlertDialog alertInfoDialog;
    /**
     * Tariff per unit that multiplies the units saved in updateAnalyticsData; each setTariffText
     * writes it to mFan and sends it to the server.
     */
    private float mSelectedTariffRate;

    public BldcAnalyticsFragment() {
    }

    /**
     * The argument is ignored; each call returns a new fragment with no arguments.
     */
    public static BldcAnalyticsFragment newInstance(Fragment homeFragment) {
        return new BldcAnalyticsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bldc_analytics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initComponent runs before initClickListener because the listeners are set on the views
        // it finds; mFan is read right after these calls.
        initComponent(view);
        initSharedPreference();
        initActions();
        initFan();
        initClickListener();
        // A stored unit rate is parsed to a float; an empty one falls back to 5.0.
        if (!TextUtils.isEmpty(mFan.getUnitRate()))
            mSelectedTariffRate = Float.parseFloat(mFan.getUnitRate());
        else
            mSelectedTariffRate = 5.0f;
        // This call also updates and posts the rate at startup, even when it has not changed.
        setTariffText();
    }

    private void initClickListener() {
        ivInfoBillSaved.setOnClickListener(this);
        ivInfoAvgIdleTime.setOnClickListener(this);
        ivInfoAvgRunTime.setOnClickListener(this);
        ivInfoPowerConsumption.setOnClickListener(this);
        ivInfoTotalUnitsSaved.setOnClickListener(this);
        etTariffRate.setOnClickListener(this);
    }

    private void initComponent(View view) {
        ivInfoBillSaved = view.findViewById(R.id.ivInfoBillSaved);
        ivInfoAvgIdleTime = view.findViewById(R.id.ivInfoAvgIdleTime);
        ivInfoAvgRunTime = view.findViewById(R.id.ivInfoAvgRunTime);
        ivInfoPowerConsumption = view.findViewById(R.id.ivInfoPowerConsumption);
        ivInfoTotalUnitsSaved = view.findViewById(R.id.ivInfoTotalUnitsSaved);
        etTariffRate = view.findViewById(R.id.et_tariff_rate);
        tvBillSaved = view.findViewById(R.id.tvBillSaved);
        tvPowerConsumption = view.findViewById(R.id.tvPowerConsumption);
        tvAvgRunTime = view.findViewById(R.id.tvAvgRunTime);
        tvAvgIdleTime = view.findViewById(R.id.tvAvgIdleTime);
        tvTotalUnitSaved = view.findViewById(R.id.tvTotalUnitSaved);
        tvCo2Saved = view.findViewById(R.id.tvCo2Saved);
    }

    private void showFanInfo(int id) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bldc_analytics_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(v -> alertInfoDialog.dismiss());
        TextView tvInfo = view.findViewById(R.id.tvInfo);
        switch (id) {
            case 1:
                tvInfo.setText(requireActivity().getString(R.string.bldc_info_electricity_bill_saved));
                break;
            case 2:
                tvInfo.setText(requireActivity().getString(R.string.bldc_info_power_consumption));
                break;
            case 3:
                tvInfo.setText(requireActivity().getString(R.string.bldc_info_average_run_time));
                break;
            case 4:
                tvInfo.setText(requireActivity().getString(R.string.bldc_info_average_idle_time));
                break;
            case 5:
                tvInfo.setText(requireActivity().getString(R.string.bldc_info_total_unit_saved));
                break;
        }
        alertInfoDialog = builder.create();
        alertInfoDialog.show();
    }

    @Override
    public void onClick(View view) {
        // The info codes do not follow icon order: run time is 3 and idle time is 4. Tapping the
        // tariff field opens the tariff popup.
        switch (view.getId()) {
            case R.id.ivInfoBillSaved:
                showFanInfo(1);
                break;
            case R.id.ivInfoAvgIdleTime:
                showFanInfo(4);
                break;
            case R.id.ivInfoAvgRunTime:
                showFanInfo(3);
                break;
            case R.id.ivInfoPowerConsumption:
                showFanInfo(2);
                break;
            case R.id.ivInfoTotalUnitsSaved:
                showFanInfo(5);
                break;
            case R.id.et_tariff_rate:
            showTariffPopup();
                break;
        }
    }

    private void showTariffPopup() {
        int length = 20;
        String[] listArray = new String[length];
        // Fills the labels "1" to "20": i = 0 gives "1" and i = 19 gives "20".
        for (int i = 0; i < length; i++) {
            listArray[i] = String.valueOf(i + 1);
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list_edittext);
        ListView optionsList = dialog.findViewById(R.id.optionsList);
        TextView title = dialog.findViewById(R.id.title);
        final AppCompatEditText input = dialog.findViewById(R.id.input);
        input.setHint(getString(R.string.sm_enter_custom_value_max_20));
        setOnTextChangeListener(input);
        AppCompatButton btnDialog = dialog.findViewById(R.id.dialog_button);
        AppCompatButton btnDialogCancel = dialog.findViewById(R.id.dialog_cancel);

        title.setText(R.string.sm_tariff_unit);
        optionsList.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listArray));
        // The chosen label is parsed as the rate, so position 4 gives "5" and a rate of 5.0.
        optionsList.setOnItemClickListener((parent, view, position, id) -> {
            mSelectedTariffRate = Float.parseFloat(parent.getItemAtPosition(position).toString());
            setTariffText();
            dialog.dismiss();
        });
        // Commas become dots, so "7,5" gives 7.5. A value over 20 clears the input, shows a toast
        // and keeps the dialog open. Empty or unparsable text throws NumberFormatException, which
        // is swallowed, so the dialog closes without calling setTariffText.
        btnDialog.setOnClickListener(v -> {
            if (input.getText() != null) {
                if (input.getText() != null) {
                    try {
                        mSelectedTariffRate = Float.parseFloat(input.getText().toString().replace(',', '.'));
                        if (mSelectedTariffRate > 20) {
                            input.setText(null);
                            Toast.makeText(getActivity(), R.string.sm_enter_custom_value_max_20, Toast.LENGTH_SHORT).show();
                            return;
                        } else
                            setTariffText();
                    } catch (NumberFormatException e) {
                    }
                }

                dialog.dismiss();
            }
        });
        btnDialogCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Order: show the rate, recompute analytics with it, save it on the fan, then post user_id and
     * unit. The server's response and any error are ignored.
     */
    private void setTariffText() {
        etTariffRate.setText(getString(R.string.price_tariff, mSelectedTariffRate));
        updateAnalyticsData();
        mFan.setUnitRate(String.valueOf(mSelectedTariffRate));
        mFanActions.updateFan(mFan);
        final String userId = mUserPreferenceActions.getKeyValue("user_id");
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("unit", mSelectedTariffRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> header = Util.getSimpleJsonRequestHeader();
        // The Device-Token header is read from the product that has the fan's serial number.
        Product product = mProductActions.getProductBySerialNumber(mFan.getSerialNumber());
        header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        header.put("Device-Token", product.getDeviceToken());
        mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?submitProductUnits", header, jsonObject, new RequestHelper.Listener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(JSONObject response) {
            }
        });
    }

    /**
     * InputFilter that allows at most two integer digits and decimalDigits digits after a '.' or
     * ','. Returning null accepts the typed source unchanged; returning "" rejects it.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        private final int decimalDigits;
        private final AppCompatEditText editText;

        DecimalDigitsInputFilter(int decimalDigits, AppCompatEditText editText) {
            this.decimalDigits = decimalDigits;
            this.editText = editText;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Finds the first separator in the current text dest; dotPos stays -1 if there is
            // none.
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
                // protects against many dots
                if (source.equals(".") || source.equals(","))
                    return "";
                // An edit that ends at or before the separator is accepted here, so the
                // integer-length check below does not apply to it.
                if (dend <= dotPos) {
                    return null;
                }
                // len - dotPos counts the separator plus the decimals: with decimalDigits 2, "1.2"
                // gives 3 - 1 = 2 and allows one more digit, while "1.25" gives 4 - 1 = 3 and
                // rejects more.
                if (len - dotPos > decimalDigits) {
                    return "";
                }
            }
            // The candidate text is the current text with the new input appended at the end,
            // wherever the cursor is. A '.' or ',' splits off the integer part, which may be at most
            // two digits, so "12" + "3" is blocked.
            String text = editText.getText() + source.toString();
            // Turning commas into dots lets a single indexOf find the integer part for either
            // separator.
            text = text.replace(',', '.');
            if (text.contains(".")) {
                if (text.substring(0, text.indexOf(".")).length() > 2) {
                    return "";
                }
            } else {
                if (text.length() > 2) {
                    return "";
                }
            }
            return null;
        }
    }

    private void setOnTextChangeListener(final AppCompatEditText input) {
        // Two decimal places, matched to tariff values such as 7.25.
        input.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2, input)});
    }

    public void updateAnalyticsData() {
        // Nothing changes unless the fragment is added, visible and has VG029 data, so calls made
        // before the data arrives do nothing.
        if (isAdded() && isVisible() && subscriberResponse != null && subscriberResponse.getVG029() != null) {
            // units saved = 2/3 * Vflow
            String vg045 = subscriberResponse.getVG029().getVg045();
            if (!TextUtils.isEmpty(vg045)) {
                float vflow = Float.valueOf(vg045);
                // Values of 1 or more use the kWh format: 0.75 gives 750 and the Wh text, while
                // 1.2 gives 1200 and the kWh text with 1.2.
                int watt = (int) (1000 * vflow);
                if (watt >= 1000)
                    tvPowerConsumption.setText(getString(R.string.power_consumption_kwh, vflow));
                else
                    tvPowerConsumption.setText(getString(R.string.power_consumption_wh, watt));
                // For example, vflow 30 gives 20 units saved, shown as 20 because of the long
                // cast. At a rate of 5 the bill saved is 100, and the CO2 figure is 20 * 0.85 =
                // 17.
                float totalUnitSaved = (vflow * 2) / 3;
                tvTotalUnitSaved.setText(String.valueOf((long) totalUnitSaved));
                final double billSaved = (totalUnitSaved * mSelectedTariffRate);
                tvBillSaved.setText(Util.getFormattedRupees(billSaved));
                tvCo2Saved.setText(getString(R.string.co2_saved_format, totalUnitSaved * 0.85f));
            }
            // Stays 1 when vg197 is empty, and then the average times are not updated.
            long days = 1;
            String vg197 = subscriberResponse.getVG029().getvG197();
            if (!TextUtils.isEmpty(vg197)) {
                // Splits the value after 4 and 6 characters and joins the parts with dashes for
                // Util.dateDifference.
                String date = vg197.substring(0, 4) + "-" + vg197.substring(4, 6) + "-" + vg197.substring(6);
                long diff = Util.dateDifference(date);
                // The +1 counts both the first day and today, and the clamp to 1 keeps days from
                // being 0 or negative, so the divisions below never divide by zero.
                days = diff + 1;
                if (days < 1) {
                    days = 1;
                }
                String vg258 = subscriberResponse.getVG029().getVg258();
                if (!TextUtils.isEmpty(vg258)) {
                    // speed mode,running time mode
                    if (vg258.contains(",")) {
                        // The second comma field is divided by 60. For "3,600" that gives 10; over
                        // 2 days, run time is 10 / 2 = 5 and idle time is (48 - 10) / 2 = 19.
                        String runningTime = vg258.split(",")[1];
                        float iRunningTime = Float.valueOf(runningTime) / 60;
                        tvAvgIdleTime.setText(getString(R.string.average_time, (days * 24 - iRunningTime) / days));
                        tvAvgRunTime.setText(getString(R.string.average_time, iRunningTime / days));
                    }
                }
            }
        }
    }
}
