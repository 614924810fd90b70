/*
 * Presents a dialog that lets the user pick Bluetooth, WiFi or cancel, and forwards the choice to
 * an OnSelectListener. Before it reports WiFi on Android 12 and above, it checks the exact-alarm
 * permission. If that permission is missing, it shows a rationale that can open the system
 * settings page instead. While no listener is set, the buttons do nothing.
 */
package com.lorriro.ui.inverter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.weldavik.tookit.AlertHelper;
import com.lorriro.R;

public class ModeSelectionDialog extends AlertDialog implements View.OnClickListener {

    private Context mContext;

    public ModeSelectionDialog(Context context) {
        super(context);
        mContext = context;
    }

    protected ModeSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    protected ModeSelectionDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.bluetooth).setOnClickListener(this);
        findViewById(R.id.wifi).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // Back presses and outside touches no longer cancel it, and no button dismisses it here,
        // so closing is left to the listener.
        setCancelable(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bluetooth) {
            if (onSelectListener != null) {
                onSelectListener.onSelectBluetooth();
            }
        } else if (view.getId() == R.id.wifi) {
            if (onSelectListener != null) {
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // canScheduleExactAlarms exists from API 31 (S), so older versions skip the check
                // and go straight to onSelectWiFi.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    showAlarmPermissionAlert();
                    // The WiFi choice is not reported here; the user has to grant the permission
                    // and tap WiFi again.
                    return;
                }

                onSelectListener.onSelectWiFi();
            }
        } else if (view.getId() == R.id.cancel) {
            if (onSelectListener != null) {
                onSelectListener.onSelectCancel();
            }
        }
    }

    // API #31 feature
    private void showAlarmPermissionAlert() {
        new AlertHelper(mContext).showAlert(null,
                R.string.alarm_rationale,
                mContext.getString(R.string.enable_alarm_permission),
                mContext.getString(R.string.cancel_alarm_permission),
                (dialog1, which) -> {
                    dialog1.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    // Opens the system page where the user can allow exact alarms for this app.
                    mContext.startActivity(intent);
                },
                (dialog1, which) -> dialog1.dismiss(), false);
    }

    /**
     * Set by the caller before the dialog is shown; clicks are ignored while it is null.
     */
    private OnSelectListener onSelectListener;

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onSelectBluetooth();
        void onSelectWiFi();
        void onSelectCancel();
    }
}
