/*
 * Drives a fan's LED lighting screen: standard colours from a snapping horizontal list or a
 * picker, an intensity slider, fade/flash mood buttons and a rhythm button that cycles through
 * three patterns. Each user action sends a command through LorriRoDataSender to the device id read
 * from the host DeviceController. It also records the choice in the LuminationModeState singleton,
 * updates the parent LorriRoControllerFragment's LED switch and fan image, and bumps a counter in
 * the FanLog that the parent owns. Colour, rhythm and mood override one another, and rhythm or
 * mood also raise intensity to 255. onCreateView restores these widgets from the singleton through
 * setData, and onDetach writes them back.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.LorriRo;
import com.lorriro.entity.FanLog;
import com.lorriro.product.fan.entities.LorriRoData;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.product.fan.utils.LuminationModeState;
import com.lorriro.product.fan.utils.LorriRoDataSender;
import com.lorriro.product.fan.utils.LorriRoLiminationMembers;
import com.lorriro.ui.fan.adapters.StandardColorSelectionAdaptor;
import com.lorriro.ui.fan.views.CenteringRecyclerView;

public class LorriRoLuminationModeFragment extends BaseFragment implements View.OnClickListener {
    private SeekBar mLightIntensity;
    private TextView mRhythm;
    private RadioButton mRhythmBtn;
    private ImageView mColorPicker, mIntensityIcon, mIntensityDot;
    public LinearLayout mLinearLayout;
    private  CenteringRecyclerView standardColorList;
    private TextView standard;
    private RadioGroup mMoodGroup;
    private RadioButton moodFade, moodFlash;
    /**
     * Current rhythm pattern: 0 is off and 1 to 3 are the patterns that the rhythm button cycles
     * through.
     */
    private int rhythm = 0;
    public int red, green, blue;
    /**
     * Id of the mood button checked before the latest click, or -1 for none. A second click on the
     * already checked button then turns the mood off, since a RadioButton cannot uncheck itself.
     */
    private int prevMoodId = -1;
    /**
     * Not changed anywhere in this class; its value is only handed to the adapter when the adapter
     * is built.
     */
    private boolean isSetColor = false;
    /**
     * Last intensity sent, with a floor of 10 (see onStopTrackingTouch).
     */
    private int progress1;
    private double setBrightness;
    private DeviceController mController;
    private StandardColorSelectionAdaptor adapter;
    /**
     * Read once from the controller in initView and used as the target of every command sent here.
     */
    private int deviceId;
    private FanLog mLog;
    public LorriRoLuminationModeFragment() {

    }

    public static LorriRoLuminationModeFragment newInstance() {
        return new LorriRoLuminationModeFragment();
    }

    public FanLog getmLog(){
        return mLog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast only runs when the context is an Activity, and a failed cast is rethrown with a
        // message naming the interface the host must implement.
        try {
            if (activity instanceof Activity){
                mController = (DeviceController) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DeviceController callback interface.");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initView needs mController from onAttach and the parent fragment, and
        // setData needs the views that initView has bound.
        View view = inflater.inflate(R.layout.fragment_light, container, false);
        initView(view);
        initHelpers();
        setData();
        return view;
    }



    /**
     * Called with a chosen colour, either from a standard-colour list entry or from the picker
     * (isPicker true). Any active rhythm is turned off first, because rhythm and a fixed colour
     * are mutually exclusive. A picker colour also clears the list's highlighted entry. The method
     * sends no command itself; it only tints the parent's fan image, resets the slider from the
     * stored intensity and counts the colour use.
     */
    public void setColor(int red, int green, int blue, boolean isPicker){
        if (rhythm != 0){
            rhythm = 0;
            LuminationModeState.getInstance().setRhythmProgress(0);
            setRhythmOff();
        }

        if (isPicker){
            adapter.clearSelection();
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
        ((LorriRoControllerFragment)getParentFragment()).setFanImageBackgroundColor(Color.rgb(this.red, this.green, this.blue));
        mLightIntensity.setProgress(LuminationModeState.getInstance().getLightIntensity());
        setColorLog();
    }

    /**
     * Chooses which colour counter to bump from the standard position stored in
     * LuminationModeState. A position with no case of its own, such as 2, increments the 65k
     * counter.
     */
    private void setColorLog(){
        Log.e("SetColor ", "set "+LuminationModeState.getInstance().getStandardPosition());
        switch (LuminationModeState.getInstance().getStandardPosition()){
            default:
                mLog.setLedColor65k(mLog.getLedColor65k()+1);
                break;
            case 0:
                mLog.setLedColorRed(mLog.getLedColorRed()+1);
                break;
            case 1:
                mLog.setLedColorGreen(mLog.getLedColorGreen() + 1);
                break;
            case 3:
                mLog.setLedColorBlue(mLog.getLedColorBlue()+1);
                break;
            case 4:
                mLog.setLedColorYellow(mLog.getLedColorYellow()+1);
                break;
            case 5:
                mLog.setLedColorPink(mLog.getLedColorPink()+1);
                break;
            case 6:
                mLog.setLedColorWhite(mLog.getLedColorWhite()+1);
                break;
        }
    }

    private void initView(View view){
        mRhythm = view.findViewById(R.id.tvrhythm);
        mRhythmBtn = view.findViewById(R.id.rbRhythm);
        mLinearLayout = view.findViewById(R.id.llLight);
        // The parent fragment must be a LorriRoControllerFragment. The log counters are shared with
        // it, not owned here.
        mLog = ((LorriRoControllerFragment)getParentFragment()).mFanLog;

        standard = view.findViewById(R.id.tvStdColor);
        standardColorList = view.findViewById(R.id.standard_color_list_view);
        // The snap helper settles the list with one item centred after a scroll or fling.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(standardColorList);
        standard.setOnClickListener(this);
        standardColorList.setOnFlingListener(snapHelper);

        mIntensityIcon = view.findViewById(R.id.ivIntensity);
        mIntensityDot = view.findViewById(R.id.ivDot);

        mColorPicker = view.findViewById(R.id.imColor);
        mColorPicker.setOnClickListener(this);


        mLightIntensity = view.findViewById(R.id.light_intensity_seekbar);
        mMoodGroup = view.findViewById(R.id.moodGroup);
        moodFlash = view.findViewById(R.id.rbFlash);
        moodFade = view.findViewById(R.id.rbFade);

        deviceId = mController.getSelectedDeviceId();

        moodFade.setOnClickListener(this);
        moodFlash.setOnClickListener(this);
        mRhythmBtn.setOnClickListener(this);
        view.findViewById(R.id.txtMood).setOnClickListener(this);
        view.findViewById(R.id.tvIntencity).setOnClickListener(this);

        adapter = new StandardColorSelectionAdaptor(getActivity(), deviceId, standardColorList, isSetColor, this);
        standardColorList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Starts the list at position Integer.MAX_VALUE/2, i.e. 1073741823, before the adapter is
        // attached.
        standardColorList.getLayoutManager().scrollToPosition(Integer.MAX_VALUE/2);
        standardColorList.setAdapter(adapter);

        /*Light intensity*/
        mLightIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls made by this code arrive with fromUser false and return here.
                // As a result, setData, setColor and the mood and rhythm paths can move the slider
                // without switching the LED on or clearing modes.
                if (!fromUser) return;
                Log.e("onProgressChanged ", " mLightIntensity onProgressChanged  " + progress + " " + fromUser);

                // Dragging the slider means the user wants a plain steady light. It switches the
                // parent's LED toggle on, clears any mood, and turns rhythm off locally. No
                // command is sent on each step; the value is sent once, when the drag ends.
                if (!((LorriRoControllerFragment) getParentFragment()).ledPower.isChecked()) {
                    ((LorriRoControllerFragment) getParentFragment()).ledPower.setChecked(true, false);
                    ((LorriRoControllerFragment) getParentFragment()).tvLed.setText(getString(R.string.led_on));
                }

                if (mMoodGroup.getCheckedRadioButtonId() != -1) {
                    mMoodGroup.clearCheck();
                    prevMoodId = -1;
                    LuminationModeState.getInstance().setMoodsMode(0);
                }

                if (rhythm != 0) {
                    rhythm = 0;
                    LuminationModeState.getInstance().setRhythmProgress(0);
                    setRhythmOff();
                }


            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                Log.e("onStopTrackingTouch ", "onStopTrackingTouch ");

                // The shared static gets the raw slider value, while the device gets a value
                // clamped to at least 10. For example, releasing at 4 sends 10 and sets the icon
                // alpha to 10/255 ≈ 0.039, while releasing at 200 sends 200 with alpha ≈ 0.784.
                LorriRoLiminationMembers.currentIntensity =  seekBar.getProgress();

                if (seekBar.getProgress() < 10)
                    progress1 = 10; else progress1 = seekBar.getProgress();

                setBrightness = progress1 / 255.0;
                mIntensityIcon.setAlpha((float) setBrightness);


                if (LorriRo.sendData) {
                    // The command is the INTENSITY prefix string with the decimal value appended,
                    // e.g. the prefix followed by "128". The stored intensity is only updated when
                    // sending is enabled, but the usage counter below is bumped either way.
                    LorriRoDataSender.sendData(deviceId, LorriRoData.INTENSITY.getDataValue() + progress1);
                    Log.d("dataShow", LorriRoData.INTENSITY.getDataValue() + progress1);
                    Log.d("device id", String.valueOf(deviceId));
                    LuminationModeState.getInstance().setLightIntensity(progress1);

                }
                mLog.setLedIntensity(mLog.getLedIntensity()+1);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Only patterns 1 to 3 are counted; turning rhythm off (0) leaves every counter unchanged.
     */
    private void setRhythmLog(int rhythm){
        switch (rhythm){
            case 1:
                mLog.setLedRhythm1(mLog.getLedRhythm1()+1);
                break;
            case 2:
                mLog.setLedRhythm2(mLog.getLedRhythm2()+1);
                break;
            case 3:
                mLog.setLedRhythm3(mLog.getLedRhythm3()+1);
                break;
        }

    }
    /**
     * Rebuilds the widgets from LuminationModeState and copies intensity and RGB into the
     * LorriRoLiminationMembers statics. Mood 1 checks fade and also forces the slider to 255 and
     * the icon to full alpha. Any other positive mood checks flash, and 0 or less clears both
     * buttons. prevMoodId is set to match, so the next click toggles correctly.
     */
    public void setData() {
        Log.e("receive", "light ");
        Log.e("receive", "rhythm "+LuminationModeState.getInstance().getRhythmProgress());
        Log.e("receive", "mLightIntensity1 "+LuminationModeState.getInstance().getLightIntensity());
        Log.e("receive", "savedMode "+LuminationModeState.getInstance().getMoodsMode());
        // The global send flag is cleared while widgets are restored and set back to true on the
        // last line, so sends made through this flag are suppressed during the restore.
        LorriRo.sendData = false;
        rhythm = LuminationModeState.getInstance().getRhythmProgress();

        if (rhythm == 0) setRhythmOff();
        else {
            mRhythm.setVisibility(View.VISIBLE);
            // Shows the active pattern as, e.g., "RHYTHM2", and swaps the button icon to its on
            // state.
            mRhythm.setText("RHYTHM" + rhythm);
            mRhythmBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rhythm_on, 0, 0);
        }

        mLightIntensity.setProgress(LuminationModeState.getInstance().getLightIntensity());
        mIntensityIcon.setAlpha(LuminationModeState.getInstance().getLightIntensity() / 255f);
        LorriRoLiminationMembers.currentIntensity =  LuminationModeState.getInstance().getLightIntensity();
        LorriRoLiminationMembers.currentR =  LuminationModeState.getInstance().getR();
        LorriRoLiminationMembers.currentG =  LuminationModeState.getInstance().getG();
        LorriRoLiminationMembers.currentB =  LuminationModeState.getInstance().getB();

        int moodsMode = LuminationModeState.getInstance().getMoodsMode();
        if (moodsMode > 0) {
            if (moodsMode == 1) {
                moodFade.setChecked(true);
                prevMoodId = moodFade.getId();
                mLightIntensity.setProgress(255);
                mIntensityIcon.setAlpha(1f);
            } else {
                moodFlash.setChecked(true);
                prevMoodId = moodFlash.getId();
            }
        } else {
            mMoodGroup.clearCheck();
            prevMoodId = -1;
        }
        LorriRo.sendData = true;   }

    @Override
    public void onDetach() {
        super.onDetach();
        // Saves the current widget state so the next setData can restore it. Mood uses the same
        // encoding that setData reads: fade 1, else flash 2, else 0.
        LuminationModeState.getInstance().setRhythmProgress(rhythm);
        LuminationModeState.getInstance().setLightIntensity(mLightIntensity.getProgress());
        int value = 0;
        value = moodFade.isChecked()?1:value;
        if (value == 0){
            value = moodFlash.isChecked()?2:value;
        }
        LuminationModeState.getInstance().setMoodsMode(value);
    }

    @Override
    public void onClick(View v) {
        // Fade and flash behave as toggles. A click on an unchecked mood sends its command, turns
        // rhythm off and maxes intensity. A click on the mood that is already checked goes to
        // clearMoodState and sends MOOD_MODE_OFF. prevMoodId is then re-read from the group, which
        // gives -1 after clearCheck.
        switch (v.getId()) {
            case R.id.rbFade:
                if (prevMoodId != moodFade.getId()) {
                    if (LorriRo.sendData) {
                        LorriRoDataSender.sendData(deviceId, LorriRoData.FADE_MODE.getDataValue());
                    }
                    setMoodState();
                    LuminationModeState.getInstance().setMoodsMode(1);
                    mLog.setLedFade(mLog.getLedFade()+1);
                } else clearMoodState();
                prevMoodId = mMoodGroup.getCheckedRadioButtonId();
                break;
            case R.id.rbFlash:
                if (prevMoodId != moodFlash.getId()) {
                    if (LorriRo.sendData) {
                        LorriRoDataSender.sendData(deviceId, LorriRoData.FLASH_MODE.getDataValue());
                    }
                    setMoodState();
                    LuminationModeState.getInstance().setMoodsMode(2);
                    mLog.setLedFlash(mLog.getLedFlash()+1);
                } else clearMoodState();
                prevMoodId = mMoodGroup.getCheckedRadioButtonId();
                break;
            case R.id.rbRhythm:
                // Each click advances 0→1→2→3→0. On the click after 3, the counter reaches 4,
                // skips the first block, and the second block resets it to 0, hides the label and
                // sends pattern 0.
                ++rhythm;
                if (rhythm <= 3) {
                    sendRhythm(rhythm);
                    if (rhythm == 0) setRhythmOff();
                    else {
                        mRhythm.setVisibility(View.VISIBLE);
                        mRhythm.setText("RHYTHM" + rhythm);
                        mRhythmBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rhythm_on, 0, 0);
                    }
                }
                if (rhythm > 3){
                    rhythm = 0;
                    setRhythmOff();
                    sendRhythm(rhythm);
                }
                break;
            case R.id.txtMood:
                // The remaining cases are the section labels, which only show an explanatory
                // dialog.
                setAlert(getString(R.string.mood_alert));
                break;
            case R.id.tvIntencity:
                setAlert(getString(R.string.intensity_dialog));
                break;
            case R.id.tvStdColor:
                setAlert(getString(R.string.led_color_dialog));
                break;
        }
    }

    /**
     * Prepares for and sends a rhythm pattern. It turns the LED switch on, clears any mood and
     * raises intensity to 255. It also resets the fan image to the initial colour and drops the
     * list selection, then sends RHYTHM_MODE followed by the pattern number. The stored rhythm is
     * only updated when sending is enabled. red, green and blue are zeroed because a rhythm
     * replaces any fixed colour.
     */
    private void sendRhythm(int rhythm) {
        Log.d("rhythm", "" + rhythm);

        if (!((LorriRoControllerFragment) getParentFragment()).ledPower.isChecked()){
            ((LorriRoControllerFragment) getParentFragment()).ledPower.setChecked(true, false);
            ((LorriRoControllerFragment) getParentFragment()).tvLed.setText(getString(R.string.led_on));
        }

        if (mMoodGroup.getCheckedRadioButtonId() != -1){
            mMoodGroup.clearCheck();
            prevMoodId = -1;
            LuminationModeState.getInstance().setMoodsMode(0);

        }

        // Intensity is stored as 255 whenever the slider is not at its maximum, and the icon alpha
        // becomes 255/255 = 1.
        if (mLightIntensity.getProgress()!=mLightIntensity.getMax()) {
            mLightIntensity.setProgress(255);
            LuminationModeState.getInstance().setLightIntensity(255);
            mIntensityIcon.setAlpha(LuminationModeState.getInstance().getLightIntensity() / 255f);
        }

        ((LorriRoControllerFragment) getParentFragment()).setFanImageBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fan_initial_color));


        adapter.clearSelection();
        if (LorriRo.sendData) {
            LorriRoDataSender.sendData(deviceId, LorriRoData.RHYTHM_MODE.getDataValue() + rhythm);
            LuminationModeState.getInstance().setRhythmProgress(rhythm);
        }
            setRhythmLog(rhythm);

        if (mMoodGroup.getCheckedRadioButtonId() != -1){
            mMoodGroup.clearCheck();
            prevMoodId = -1;
        }
        red = 0;
        green = 0;
        blue = 0;
    }

    /**
     * Only changes the label and icon; callers handle resetting the rhythm value and any command.
     */
    private void setRhythmOff(){
        mRhythm.setVisibility(View.GONE);
        mRhythmBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rhythm_off, 0,0);
    }
    /**
     * Used after a mood command has been sent. It turns rhythm off locally without sending a
     * rhythm-off command. The LED switch is only forced on while sending is enabled, and intensity
     * is raised to 255 as in sendRhythm.
     */
    private void setMoodState(){
        if (rhythm > 0){
            rhythm = 0;
            LuminationModeState.getInstance().setRhythmProgress(0);
            setRhythmOff();
        }
        if (LorriRo.sendData) {
            if (!((LorriRoControllerFragment) getParentFragment()).ledPower.isChecked()) {
                ((LorriRoControllerFragment) getParentFragment()).ledPower.setChecked(true, false);
                ((LorriRoControllerFragment) getParentFragment()).tvLed.setText(getString(R.string.led_on));
            }
        }
        if (mLightIntensity.getProgress()!=mLightIntensity.getMax()) {
            mLightIntensity.setProgress(255);
            LuminationModeState.getInstance().setLightIntensity(255);
            mIntensityIcon.setAlpha(LuminationModeState.getInstance().getLightIntensity() / 255f);
        }
    }

    /**
     * Unchecks both mood buttons, sends MOOD_MODE_OFF and stores mood 0. It also turns rhythm off
     * locally and stores intensity 255 if the slider was below its maximum.
     */
    private void clearMoodState(){
        mMoodGroup.clearCheck();
        prevMoodId = -1;
        if (LorriRo.sendData) {
            LorriRoDataSender.sendData(deviceId, LorriRoData.MOOD_MODE_OFF.getDataValue());
        }

        if (rhythm > 0) {
            rhythm = 0;
            LuminationModeState.getInstance().setRhythmProgress(0);
            setRhythmOff();
        }
        if (mLightIntensity.getProgress()!=mLightIntensity.getMax()) {
            mLightIntensity.setProgress(255);
            LuminationModeState.getInstance().setLightIntensity(255);
        }
        LuminationModeState.getInstance().setMoodsMode(0);
    }

    /**
     * Shows the message in a dialog with an OK button.
     */
    private void setAlert(String msg){
        mAlertHelper.showAlert(msg, getString(R.string.ok), false);
    }
    /**
     * Passes the request on to the parent controller fragment's onLED.
     */
    public void setLEDON(){
        ((LorriRoControllerFragment) getParentFragment()).onLED();
    }
}
