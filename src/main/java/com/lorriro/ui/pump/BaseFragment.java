/*
 * Shared base for pump, plug, fan and stabilizer screens. It loads the selected device entity
 * using the serial number stored under "selectedProductSN", keeps one loading HUD, turns Volley
 * failures into alerts, and speaks or vibrates only when the matching user preference is on. The
 * init* loaders do nothing while the inherited action object is null, so they only have an effect
 * after the matching actions are set up. Teardown in onDestroyView, onDestroy and onDetach cancels
 * Volley requests and releases the receiver, dialog and speech engine. A set of string helpers
 * splits and reformats short text data.
 */
package com.lorriro.ui.pump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.weldavik.tookit.VolleyHelper;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.view.SpinView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;

public class BaseFragment extends com.lorriro.BaseFragment {
    public AlertDialog alertDialog;
    public Pump mPump;
    public Plug mPlug;
    /**
     * Static, so the last value parsed by getModel is seen by every instance of this class and its
     * subclasses.
     */
    public static SubscriberResponse subscriberResponse;
    public static String subscriberData;
    public static Gson gson;
    public Stabilizer mStabilizer;
    public Fan mFan;
    public Handler mHandler;
    private final String oldTimestamp = "";
    private final List<String> tsList = new ArrayList<>();
    public static Timer scheduleTimer;
    public TextToSpeech mTextToSpeech;
    private BroadcastReceiver mWiFiReceiver;
    /**
     * Tracks registration so the receiver is unregistered at most once, because unregisterReceiver
     * throws for a receiver that is not registered.
     */
    private boolean mWifiReceiverRegistered = false;
    private final int BLE_DATA_MAX_LENGTH = 20;

    @Override
    public void initActions() {
        initHelpers();
        initProductActions();
        initUserPreferenceActions();
        initPumpActions();
        initFanActions();
        initStabilizerActions();
        initPlugActions();
    }

    /**
     * Same setup as initActions, but without the pump, fan and plug action sets.
     */
    public void initStActions() {
        initHelpers();
        initProductActions();
        initUserPreferenceActions();
        initStabilizerActions();
    }

    public void initPump() {
        if (mPumpActions != null) {
            // The key defaults to an empty string when no product has been selected, and that
            // empty string is passed to getPump as it is.
            mPump = mPumpActions.getPump(getSharedPreferences().getString("selectedProductSN", ""));
        }
    }

    public void initFan() {
        if (mFanActions != null) {
            mFan = mFanActions.getFan(getSharedPreferences().getString("selectedProductSN", ""));
        }
    }

    public void initPlug() {
        if (mPlugActions != null) {
            mPlug = mPlugActions.getPlug(getSharedPreferences().getString("selectedProductSN", ""));
        }
    }

    private void unRegisterWifiReceiver() {
        if (mWiFiReceiver != null && mWifiReceiverRegistered) {
            // The flag is cleared first, so when onDestroyView and then onDestroy both call this
            // method, only the first call unregisters.
            mWifiReceiverRegistered = false;
            requireActivity().unregisterReceiver(mWiFiReceiver);
        }
    }

    public void initStabilizer() {
        if (mStabilizerActions != null) {
            mStabilizer = mStabilizerActions.getStabilizer(getSharedPreferences().getString("selectedProductSN", ""));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests are cancelled through the shared VolleyHelper here, and again in onDestroy and
        // onDetach, so whichever teardown step runs first stops them.
        VolleyHelper.getInstance(getActivity()).cancelAll();
        unRegisterWifiReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing an open dialog before the fragment is destroyed keeps its window from
        // leaking.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (mTextToSpeech != null) {
            // Releases the speech engine created in initTextToSpeech.
            mTextToSpeech.shutdown();
        }
        super.onDestroy();
        VolleyHelper.getInstance(getActivity()).cancelAll();
        unRegisterWifiReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks the alert by Volley error type. NoConnectionError is a subclass of NetworkError, so it
     * is tested first. ServerError gets an alert with no click action. Every other type, including
     * unmatched ones such as ParseError, gets an alert whose OK button navigates back.
     */
    public void handleError(final VolleyError error) {
        if (error instanceof NoConnectionError) {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> {
                try {
                    // requireActivity throws IllegalStateException if the fragment has been
                    // detached by the time OK is pressed, and this catch stops that from crashing.
                    requireActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, false);
        } else if (error instanceof TimeoutError) {
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, which) -> {
                try {
                    requireActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, false);
        } else if (error instanceof ServerError) {
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), true);
        } else if (error instanceof NetworkError) {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> {
                try {
                    requireActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, false);
        } else {
            mAlertHelper.showAlert(getString(R.string.error_common), getString(R.string.ok), (dialog, which) -> {
                try {
                    requireActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, false);
        }
    }

    public void hideDataLoadingProgress() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    /**
     * from is a number chosen by the caller and written to the log so the calling site can be
     * identified.
     */
    public void hideDataLoadingProgress(String tag, int from) {
        writeLog(tag,"hideDataLoadingProgress from:"+from,false);
        Log.i(tag,"hideDataLoadingProgress "+from);
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    public void getModel() {
        gson = new Gson();
        // The value is an empty string when nothing is stored. In that case subscriberResponse
        // keeps whatever it held before, possibly null.
        subscriberData = getSharedPreferences().getString("subscriber_data", "");
        if (!Objects.equals(subscriberData, "")) {
            // Gson throws JsonSyntaxException if the stored text is not valid JSON for
            // SubscriberResponse.
            subscriberResponse = gson.fromJson(subscriberData, SubscriberResponse.class);
        }
    }

    public void showLoadingProgress(String label, boolean cancelable) {
        // The HUD is created once and then reused. The builder's setCancellable(true) is
        // overridden by the cancelable argument a few calls later.
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(requireActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setDimAmount(0.5f);
            progressHUD.setLabel(label);
            progressHUD.setCancellable(cancelable);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(cancelable);
            progressHUD.setLabel(label);
            // Shows only when hidden, so repeated calls just update the label and cancelability.
            if (!progressHUD.isShowing()) {
                progressHUD.show();
            }
        }
    }

    /**
     * Works like the two-argument overload, and also logs the caller number and the label.
     */
    public void showLoadingProgress(int from, String label, boolean cancelable) {
        writeLog("BaseFragment","showLoadingProgress from:"+from+" label:"+label,false);
        Log.i("StabilizerHome","showLoadingProgress "+from);
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(requireActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setDimAmount(0.5f);
            progressHUD.setLabel(label);
            progressHUD.setCancellable(cancelable);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(cancelable);
            progressHUD.setLabel(label);
            if (!progressHUD.isShowing()) {
                progressHUD.show();
            }
        }
    }

    @Override
    public void initTextToSpeech() {
        if (mTextToSpeech == null) {
            // TextToSpeech initializes asynchronously. The listener sets UK English and a 0.8
            // speech rate only when the status is not ERROR.
            mTextToSpeech = new TextToSpeech(requireActivity().getApplicationContext(), i -> {
                if (i != TextToSpeech.ERROR) {
                    mTextToSpeech.setLanguage(Locale.UK);

                    mTextToSpeech.setSpeechRate((float) 0.8);
                }
            });
        }
    }

    @Override
    public void speakText(String msg) {
        if (mTextToSpeech != null) {
            if (getSharedPreferences().getBoolean("voice_alarm_status", false)) {
                // QUEUE_FLUSH drops whatever is currently being spoken. Nothing is spoken unless
                // "voice_alarm_status" is true, and it defaults to false.
                mTextToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "");
            }
        }
    }

    @Override
    public void cancelSpeech() {
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
        }
    }

    public void writeLog(String TagName,String Msg,boolean isInit) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        VolleyHelper.getInstance(getActivity()).cancelAll();
    }

    public String removeColon(String data) {
        // Returns the trimmed text after the first colon, so "temp: 24 " gives "24". With no
        // colon, indexOf returns -1 and the whole string comes back trimmed.
        return (data.substring(data.indexOf(":") + 1).trim());
    }

    public String removeMore(String data) {
        // Drops the last character. An empty string throws StringIndexOutOfBoundsException.
        return (data.substring(0, (data.length() - 1)));
    }

    public Boolean hasMore(String data) {
        // True only for a string of exactly 20 characters ending in '@'. removeMore then strips
        // that '@'.
        return (data.length() == 20 && data.endsWith("@") ? true : false);
    }

    @Override
    public void vibrateTheDevice() {
        if (getSharedPreferences() == null) {
            // Shared preferences are set up on demand before the flag is read.
            initSharedPreference();
        }
        if (getSharedPreferences().getBoolean("vibration_status", false)) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 100 ms, and only when "vibration_status" is true, which defaults to
            // false.
            vibrator.vibrate(100);
        }
    }

    public String getConverted(String resultHEx) {
        // Adds ':' after each pair of characters that still has a character after it, so "A1B2C3"
        // becomes "A1:B2:C3" and the odd-length "ABC" becomes "AB:C".
        return resultHEx.replaceAll(".{2}(?=.)", "$0:");
    }

    public char charAt(String string, int index)
    {
        // An index past the end returns a space instead of throwing. A negative index still
        // throws.
        if ( string.length() <= index )return ' ';
        return string.charAt(index);
    }

    public String insertChar(String str ,String small , int pos , int pos1 ,int type)
    {
        // Overwrites rather than inserts, so the length stays the same. insertChar("0000", "12",
        // 1, 3, 1) gives "0102". With any other type, only small's first character is written, at
        // pos.
        StringBuilder editStr = new StringBuilder(str);
        editStr.setCharAt(pos, small.charAt(0));
        if(type==1)
        {
            editStr.setCharAt(pos1, small.charAt(1));
        }
        return editStr.toString();
    }

    public String getFormattedLoopTime(int hours,int minutes) {
        // The "00" pattern pads to at least two digits, so 5 and 7 become "05" and "07", while 123
        // stays "123".
        NumberFormat numberFormat = new DecimalFormat("00");
        return String.format(getString(R.string.loop_method_time_format),numberFormat.format(hours), numberFormat.format(minutes));
    }
}
