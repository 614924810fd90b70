package com.lorriro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.action.FanActions;
import com.lorriro.action.FanLogActions;
import com.lorriro.action.InverterActions;
import com.lorriro.action.PlugActions;
import com.lorriro.action.ProductActions;
import com.lorriro.action.PumpActions;
import com.lorriro.action.StabilizerActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Product;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.view.SpinView;
import com.weldavik.tookit.AlertHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base class for all fragments, the fragment-side twin of BaseActivity. Each fragment keeps its
 * own helpers, database actions, preferences and progress HUD; behaviour that needs no fragment
 * state (keyboard, view disabling, vibration, country check, Volley error alerts) is handed to the
 * hosting BaseActivity.
 */
public class BaseFragment extends Fragment {

    /**
     * Raised by MainActivity before it leaves a pump in Wi-Fi mode; the product list clears it.
     */
    public static boolean STOP_FLAG = false;

    public DatabaseHelper mDatabaseHelper;

    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mEditor;

    public ProductActions mProductActions;
    public UserPreferenceActions mUserPreferenceActions;
    public AlertHelper mAlertHelper;
    public RequestHelper mRequestHelper;

    public VeranoActions mVeranoActions;
    public InverterActions mInverterActions;
    public FanActions mFanActions;
    public FanLogActions mFanLogActions;
    public PumpActions mPumpActions;
    public PlugActions mPlugActions;
    public StabilizerActions mStabilizerActions;
    public KProgressHUD progressHUD;

    public Product mProduct;

    private TextToSpeech mTextToSpeech;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are ready before any subclass reads them, as in BaseActivity.onCreate.
        initSharedPreference();
    }

    /**
     * Both are created once, from the same "lorriro" file the activities use, and the single
     * editor is shared by every caller.
     */
    public void initSharedPreference() {
        if (mSharedPreferences == null) {
            mSharedPreferences = requireActivity().getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        }
        if (mEditor == null) {
            mEditor = mSharedPreferences.edit();
        }
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public SharedPreferences.Editor getSharedPreferencesEditor() {
        return mEditor;
    }

    public void initHelpers() {
        initDataBaseHelper();
        initAlertHelper();
        if (mRequestHelper == null) {
            mRequestHelper = new RequestHelper(getActivity());
        }
    }

    protected void initAlertHelper() {
        if (mAlertHelper == null) {
            mAlertHelper = new AlertHelper(getActivity());
        }
    }

    public void initDataBaseHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(getActivity());
        }
    }

    public void initProductActions() {
        if (mProductActions == null) {
            mProductActions = new ProductActions(mDatabaseHelper);
        }
    }

    public void initUserPreferenceActions() {
        if (mUserPreferenceActions == null) {
            initDataBaseHelper();
            mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        }
    }

    public void initVeranoActions() {
        if (mVeranoActions == null) {
            mVeranoActions = new VeranoActions(mDatabaseHelper);
        }
    }

    public void initInverterActions() {
        if (mInverterActions == null) {
            mInverterActions = new InverterActions(mDatabaseHelper);
        }
    }

    public void initFanActions() {
        if (mFanActions == null) {
            mFanActions = new FanActions(mDatabaseHelper);
        }
    }

    public void initFanLogActions() {
        if (mFanLogActions == null) {
            mFanLogActions = new FanLogActions(mDatabaseHelper);
        }
    }

    public void initPumpActions() {
        if (mPumpActions == null) {
            mPumpActions = new PumpActions(mDatabaseHelper);
        }
    }

    public void initPlugActions() {
        if (mPlugActions == null) {
            mPlugActions = new PlugActions(mDatabaseHelper);
        }
    }

    public void initStabilizerActions() {
        if (mStabilizerActions == null) {
            mStabilizerActions = new StabilizerActions(mDatabaseHelper);
        }
    }

    /**
     * The database helper has to exist first, because every action initializer except the
     * user-preference one uses mDatabaseHelper without creating it. Product screens override this
     * with the subset they need.
     */
    public void initActions() {
        initDataBaseHelper();
        initProductActions();
        initUserPreferenceActions();

        initVeranoActions();
        initInverterActions();
        initFanActions();
        initPumpActions();
        initPlugActions();
        initStabilizerActions();
    }

    /**
     * Looks up the selected product by the serial stored as "selectedProductSN" ("" when none is
     * stored). Leaves mProduct unchanged when the product actions are not set up.
     */
    public void initProduct() {
        if (mProductActions != null) {
            mProduct = mProductActions.getProductBySerialNumber(getSharedPreferences().getString("selectedProductSN", ""));
        }
    }

    /**
     * Creates the HUD lazily, non-cancellable and not shown, like BaseActivity.getProgressHUD.
     */
    public KProgressHUD getProgressHUD() {
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(requireActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setDimAmount(0.5f);
        }
        return progressHUD;
    }

    public void hideProgressHead() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) requireActivity();
    }

    public void closeKeyBoardOnClick(View rootView) {
        getBaseActivity().closeKeyBoardOnClick(rootView);
    }

    public void hideKeyBoard(View viewToHide) {
        getBaseActivity().hideKeyBoard(viewToHide);
    }

    public void disableView(View view, int timeInMillis) {
        getBaseActivity().disableView(view, timeInMillis);
    }

    /**
     * Vibrates when the "VIBRATE" preference is on (default on).
     */
    public void vibrateDevice() {
        getBaseActivity().vibrateDevice();
    }

    /**
     * Vibrates when the "vibration_status" preference is on (default off).
     */
    public void vibrateTheDevice() {
        getBaseActivity().vibrateTheDevice();
    }

    public boolean isCountryIndia() {
        return getBaseActivity().isCountryIndia();
    }

    /**
     * Shows the alert for a Volley error through the hosting activity, whose alert helper is made
     * first if that activity has not made it yet.
     */
    public void handleVolleyError(final VolleyError error) {
        BaseActivity activity = getBaseActivity();
        activity.initAlertHelper();
        activity.handleVolleyError(error);
    }

    /**
     * Keeps the field's existing filters (such as a length limit from the layout) and adds one
     * that lets only letters, digits and spaces into a nickname.
     */
    public void setNicknameInputFilter(EditText editText) {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
        filters.add((source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c) || c == ' ') {
                    kept.append(c);
                }
            }
            // null accepts the input unchanged.
            return kept.length() == end - start ? null : kept.toString();
        });
        editText.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * Starts the speech engine once, in UK English at 0.8 speed. Product bases may use their own
     * engine instead.
     */
    public void initTextToSpeech() {
        if (mTextToSpeech == null) {
            mTextToSpeech = new TextToSpeech(requireActivity().getApplicationContext(), status -> {
                if (status != TextToSpeech.ERROR) {
                    mTextToSpeech.setLanguage(Locale.UK);
                    mTextToSpeech.setSpeechRate(0.8f);
                }
            });
        }
    }

    /**
     * Speaks only when "voice_alarm_status" is on (default off); speech still queued is dropped.
     */
    public void speakText(String text) {
        if (mTextToSpeech != null && getSharedPreferences().getBoolean("voice_alarm_status", false)) {
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "");
        }
    }

    public void cancelSpeech() {
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
        }
    }

    /**
     * Dismisses the HUD so its window is not left attached once the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        super.onDestroy();
    }
}
