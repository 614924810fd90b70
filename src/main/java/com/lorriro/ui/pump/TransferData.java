/*
 * Sends commands to TransferService and routes its replies back to a caller-supplied listener.
 * Each public method builds a fresh ServiceResultReceiver bound to a new Handler, puts it in the
 * intent under "receiverTag" together with an "action" code from VeranoAction and up to two values
 * under "param1" and "param2", then starts the service. The service answers through the receiver,
 * whose onReceiveResult turns the result code into a success or error callback. Calls share no
 * state, so several may be in flight at once, each with its own listener.
 */
package com.lorriro.ui.pump;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class TransferData {

    /**
     * Because new Handler() binds to the calling thread's Looper, every method here must be called
     * from a thread that has one, and the listener is called back on that same thread.
     */
    public void initSocket(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_INIT_SOCKET);
        // The receiver travels inside the intent as a Parcelable; the service sends its result
        // through it.
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void closeSocket(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_CLOSE_SOCKET);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    /**
     * The SSID and password go as String extras in param1 and param2, in that order.
     */
    public void resetWiFiCredentials(Context context, String ssidName, String pwd,
                                     OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_SET_SSID);
        i.putExtra("receiverTag", mReceiver);
        i.putExtra("param1", ssidName);
        i.putExtra("param2", pwd);
        context.startService(i);
    }

    /**
     * Read requests carry only the action code and the receiver; the value read comes back as the
     * response string.
     */
    public void getEnergy(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_READ_ENERGY);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);

    }

    public void getTemperature(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_READ_TEMPERATURE);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);

    }

    /**
     * param1 is an int here, so the service must read it as an int; reading it as a string would
     * get nothing.
     */
    public void resetEnergy(Context context, int mSerialType, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("param1", mSerialType);
        i.putExtra("action", VeranoAction.ACTION_RESET_ENERGY);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void updateDeviceTime(Context context, String[] timeDateValues, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        // The whole String array is passed as one extra; its length and order are left to the
        // service.
        i.putExtra("param1", timeDateValues);
        i.putExtra("action", VeranoAction.ACTION_UPDATE_DEVICE_TIME);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);

    }

    /**
     * "action" in the signature is a separate value sent as param2; the intent's "action" extra
     * always holds ACTION_SET_SCHEDULE.
     */
    public void setSchedule(Context context, String action, String[] scheduleValues,
                            OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("param1", scheduleValues);
        i.putExtra("param2", action);
        i.putExtra("action", VeranoAction.ACTION_SET_SCHEDULE);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void getSchedule(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_READ_SCHEDULE);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);

    }

    /**
     * The temperature goes as a float extra and the mode as a String; the reply reports whether
     * the device accepted them.
     */
    public void setManualTemperature(Context context,
                                     float temperature, String mode, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_SET_MANUAL_TEMPERATURE);
        i.putExtra("receiverTag", mReceiver);
        i.putExtra("param1", temperature);
        i.putExtra("param2", mode);
        context.startService(i);
    }

    /**
     * The status travels as a String, not a boolean, as do the schedule two and manual mode
     * statuses below.
     */
    public void setScheduleOneStatusUpdate(Context context,
                                           String scheduleOneStatus, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("param1", scheduleOneStatus);
        i.putExtra("action", VeranoAction.ACTION_UPDATE_SCHEDULE_ONE_STATUS);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void setScheduleTwoStatusUpdate(Context context,
                                           String scheduleTwoStatus, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("param1", scheduleTwoStatus);
        i.putExtra("action", VeranoAction.ACTION_UPDATE_SCHEDULE_TWO_STATUS);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void setManualModeStatusUpdate(Context context,
                                          String status, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS);
        i.putExtra("receiverTag", mReceiver);
        i.putExtra("param1", status);
        context.startService(i);
    }


    /**
     * Unlike the other status updates, the standby status is a boolean extra, sent with the button
     * name as param2.
     */
    public void setStandByStatusUpdate(Context context,
                                       boolean status, String btnName, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_UPDATE_STANDBY_STATUS);
        i.putExtra("receiverTag", mReceiver);
        i.putExtra("param1", status);
        i.putExtra("param2", btnName);
        context.startService(i);
    }

    /**
     * The token is sent as a String in param1 and confirmed or rejected through the listener.
     */
    public void setDeviceToken(Context context, String token, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_SET_DEVICE_TOKEN);
        i.putExtra("receiverTag", mReceiver);
        i.putExtra("param1", token);
        context.startService(i);
    }

    /**
     * As with setSchedule, actionSet travels in param2, apart from the intent's own action code.
     */
    public void setScheduleWeekDays(Context context, String weekDaysString, String actionSet,
                                    OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_SET_SCHEDULE_WEEK_DAYS);
        i.putExtra("receiverTag", mReceiver);
        i.putExtra("param1", weekDaysString);
        i.putExtra("param2", actionSet);
        context.startService(i);
    }

    /**
     * Mirrors resetWiFiCredentials with a different action code, so the two are told apart only by
     * that code.
     */
    public void setInternetCredentials(Context context, String internetSsidName, String pwd, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_SET_INTERNET_SSID);
        i.putExtra("receiverTag", mReceiver);
        i.putExtra("param1", internetSsidName);
        i.putExtra("param2", pwd);
        context.startService(i);
    }

    /**
     * Carries no parameters; the mode to switch to is left to the service.
     */
    public void switchMode(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_UPDATE_CONNECTION_MODE);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void getScheduleWeekDays(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_GET_SCHEDULE_WEEK_DAYS);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void sendDryHeat(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_SEND_DRY_HEAT);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }

    public void readSSID(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);

        Intent i = new Intent(context, TransferService.class);
        i.putExtra("action", VeranoAction.ACTION_READ_INTERNET_SSID);
        i.putExtra("receiverTag", mReceiver);
        context.startService(i);
    }


    /**
     * Exactly one of the two methods is called for each result the service sends.
     */
    public interface OnResponseListener {
        void onSuccessResponse(String responseMessage);

        void onErrorResponse(String errorMessage);
    }


    /**
     * custom receiver implementation
     */
    public class ServiceResultReceiver extends ResultReceiver {
        /**
         * Set right after construction by each TransferData method; while it is null, results are
         * dropped.
         */
        private OnResponseListener onResponseListener;

        public ServiceResultReceiver(Handler handler) {
            super(handler);
        }

        public void setListener(OnResponseListener onResponseListener) {
            this.onResponseListener = onResponseListener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (onResponseListener != null) {
                if (resultCode == 0) {
                    onResponseListener.onSuccessResponse(resultData.getString("response"));
                } else if (resultCode == 1) {
                    onResponseListener.onErrorResponse(resultData.getString("error"));
                } else {
                    onResponseListener.onErrorResponse("Error");
                }
            }
        }
    }
}
