/*
 * Shows a modal choice between Bluetooth, Wi-Fi and cancel, reports the pick to an optional
 * OnSelectListener, and then closes. Taps are debounced to at most one per second. On Android 12
 * (API 31) or later, the Wi-Fi choice first checks that exact alarms may be scheduled. If they may
 * not, a rationale alert offers the system settings screen and this dialog stays open so the user
 * can pick again.
 */
package com.lorriro.ui.verano.iris;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.weldavik.tookit.AlertHelper;
import com.lorriro.R;

public class IrisModeSelectionDialog extends AlertDialog implements View.OnClickListener {


    private OnSelectListener onSelectListener;

    private long mLastClickTime = 0;

    /**
     * Used later by the click handlers for the alarm service, strings and the permission alert.
     */
    private Context mContext;

    public IrisModeSelectionDialog(Context context) {
        super(context);
        mContext = context;
    }

    protected IrisModeSelectionDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected IrisModeSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iris_custom_dialog);
        findViewById(R.id.bluetooth).setOnClickListener(this);
        findViewById(R.id.wifi).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // The back key and outside taps cannot close it, so the user leaves only through the three
        // buttons.
        setCancelable(false);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that comes less than 1000 ms after the last accepted one. An accepted tap
        // at 5000 ms makes a tap at 5600 ms return early, while one at 6000 ms goes through.
        // mLastClickTime starts at 0, so a first tap made more than a second after boot passes.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
            return;

        mLastClickTime = SystemClock.elapsedRealtime();

        if (v.getId() == R.id.bluetooth) {
            if (onSelectListener != null) {
                onSelectListener.onSelectBluetooth();
            }
            dismiss();

        } else if (v.getId() == R.id.wifi) {

            // With no listener set, the Wi-Fi choice just closes the dialog and skips the alarm
            // check.
            if (onSelectListener != null) {

                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    // Returns without dismissing, so after granting the permission the user can
                    // tap Wi-Fi again in this same dialog.
                    if (!alarmManager.canScheduleExactAlarms()) {
                        showAlarmPermissionAlert();
                        return;
                    }
                }
                onSelectListener.onSelectWiFi();
                dismiss();
            } else {
                dismiss();
            }

        } else if (v.getId() == R.id.cancel) {
            if (onSelectListener != null) {
                onSelectListener.onSelectCancel();
            }
            dismiss();

        }
    }

    /**
     * The positive button closes the alert and opens the system screen for the exact-alarm
     * permission; the negative button only closes the alert.
     */
    private void showAlarmPermissionAlert() {


        AlertHelper alertHelper = new AlertHelper(mContext);
        alertHelper.showAlert(null,
                R.string.alarm_rationale,
                mContext.getString(R.string.enable_alarm_permission),
                mContext.getString(R.string.cancel_alarm_permission),
                (dialog, which) -> {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    mContext.startActivity(intent);
                },
                (dialog, which) -> dialog.dismiss(),
                false);


    }


    /**
     * Each callback runs before dismiss(); onSelectWiFi is held back until the exact-alarm check
     * passes.
     */
    public interface OnSelectListener {
        void onSelectBluetooth();

        void onSelectWiFi();

        void onSelectCancel();
    }

}
