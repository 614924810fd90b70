/*
 * Base for inverter-screen fragments. It wires the shared helper actions, loads the inverter
 * selected by a stored serial number, and owns a text-to-speech engine and a single reusable
 * toast. speakText does nothing until initTextToSpeech has run, and onDestroy releases the engine
 * and any open dialog.
 */
package com.lorriro.ui.inverter;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorriro.entity.Inverter;

import java.util.Locale;

public class BaseFragment extends com.lorriro.BaseFragment {
    private TextToSpeech mTextToSpeech;
    private Toast mInstantToast;
    public Inverter mInverter;
    public AlertDialog alertDialog;

    @Override
    public void initActions() {
        initDataBaseHelper();
        initProductActions();
        initUserPreferenceActions();
        initInverterActions();
        initFanActions();
    }

    public void initInverter() {
        // The serial saved under selectedProductSN picks the inverter; if the key is unset, an
        // empty string is passed to getInverter.
        String inverterSerialNumber = getSharedPreferences().getString("selectedProductSN", "");
        mInverter = mInverterActions.getInverter(inverterSerialNumber);
    }

    @Override
    public void initTextToSpeech() {
        // Created once per fragment instance. UK English at 0.8 speed is set only when the engine
        // reports a non-error status.
        if (mTextToSpeech == null)
            mTextToSpeech = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    if (i != TextToSpeech.ERROR) {
                        mTextToSpeech.setLanguage(Locale.UK);
                        mTextToSpeech.setSpeechRate(0.8f);
                    }

                }
            });
    }

    @Override
    public void speakText(String text) {
        // Speaks only while the voice_alarm_status preference is on; QUEUE_FLUSH drops anything
        // still being spoken.
        if (mTextToSpeech != null && getSharedPreferences().getBoolean("voice_alarm_status", false)) {
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void cancelSpeech() {
        if (mTextToSpeech != null) mTextToSpeech.stop();
    }

    public void showInstantToast(String text) {
        // Cancelling the previous toast means rapid calls show only the latest text.
        if (mInstantToast != null) mInstantToast.cancel();
        mInstantToast = Toast.makeText(this.getActivity(), text, Toast.LENGTH_SHORT);
        mInstantToast.show();
    }

    @Override
    public void onDestroy() {

        if (alertDialog != null &&  alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // Shutting down and nulling the engine frees it, so later speakText calls do nothing.
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }

        super.onDestroy();
    }

}
