/*
 * Starts TransferService for device operations and turns each one's outcome into a callback. Every
 * public method creates a ServiceResultReceiver bound to the caller's listener. It puts an
 * "action" code, the receiver under "receiverTag" and any arguments into an explicit Intent, then
 * starts the service with it. The service replies through the receiver: code 0 gives
 * onSuccessResponse with the "response" string, code 1 gives onErrorResponse with the "error"
 * string, and any other code gives onErrorResponse("Error"). If startService throws, the method
 * sends code 2 to its own receiver, so the listener still gets one error callback. No state is
 * shared between calls.
 */
package com.lorriro.product.verano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * The class has no fields, so one instance can serve any number of overlapping requests. Each
 * request is kept apart only by the receiver it creates.
 */
public class TransferData {
    public void initSocket(Context context, OnResponseListener onResponseListener) {
        // The no-argument Handler binds to the calling thread's Looper, and listener callbacks run
        // on that thread. On a thread without a Looper this constructor throws, and because it
        // sits outside the try, that exception reaches the caller rather than the listener.
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        // The listener is attached before the Intent leaves, so no reply can arrive while the
        // field is still null.
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_INIT_SOCKET);
        // ResultReceiver is Parcelable, so the service receives a proxy whose send() calls back
        // into this instance. The service must read it from the "receiverTag" key.
        intent.putExtra("receiverTag", mReceiver);
        try {
            // startService can throw, for example the IllegalStateException Android raises when a
            // background app starts a service. The catch below turns that into a listener error.
            context.startService(intent);
        } catch (Exception e) {
            // With code 2 and a null Bundle, onReceiveResult takes its last branch, which never
            // reads the Bundle, and reports "Error". Because the receiver has a Handler, even this
            // call is posted and reaches the listener after this method returns.
            mReceiver.send(2, null);
        }

    }

    /**
     * Uses the same action as closeIrisSocket but without the TYPE_IRIS extra, which is how the
     * service can tell the two requests apart.
     */
    public void closeSocket(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_CLOSE_SOCKET);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    //Iris
    public void closeIrisSocket(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_CLOSE_SOCKET);
        intent.putExtra("receiverTag", mReceiver);
        // TYPE_IRIS is used as both the key and the value. This extra is the only difference from
        // closeSocket's Intent.
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    /**
     * Sends the SSID as "param1" and the password as "param2", both as Strings.
     * setInternetCredentials uses the same keys under a different action.
     */
    public void resetWiFiCredentials(Context context, String wifiSSID, String wifiPassword, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_SET_SSID);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra("param1", wifiSSID);
        intent.putExtra("param2", wifiPassword);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    /**
     * No arguments are sent. Any reading comes back as the "response" string of a code-0 reply.
     */
    public void getEnergy(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_READ_ENERGY);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    /**
     * Same shape as getEnergy, differing only in the action code.
     */
    public void getTemperature(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_READ_TEMPERATURE);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    /**
     * Same shape as getEnergy, differing only in the action code.
     */
    public void getProductDetails(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_READ_PRODUCT_DETAILS);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void resetEnergy(Context context, int id, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // The id is stored as an int extra, so the service has to read it as an int. Reading it as
        // a String returns null.
        intent.putExtra("param1", id);
        intent.putExtra("action", VeranoAction.ACTION_RESET_ENERGY);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void updateDeviceTime(Context context, String[] deviceTime, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // The whole array goes under "param1" as a String[] extra, so the service has to read it
        // as a String array.
        intent.putExtra("param1", deviceTime);
        intent.putExtra("action", VeranoAction.ACTION_UPDATE_DEVICE_TIME);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setSchedule(Context context, String temperature, String[] schedule, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // The extras are stored in the reverse order of the parameters: the schedule array goes in
        // "param1" and the temperature string in "param2".
        intent.putExtra("param1", schedule);
        intent.putExtra("param2", temperature);
        intent.putExtra("action", VeranoAction.ACTION_SET_SCHEDULE);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    /**
     * Read request with no arguments. The schedule comes back as one "response" string.
     */
    public void getSchedule(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_READ_SCHEDULE);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setManualTemperature(Context context, float manualTemperature, String status, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_SET_MANUAL_TEMPERATURE);
        intent.putExtra("receiverTag", mReceiver);
        // Stored as a float extra, for example 21.5f, so reading it as a String or int returns
        // nothing useful. The status string goes in "param2".
        intent.putExtra("param1", manualTemperature);
        intent.putExtra("param2", status);

        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setScheduleOneStatusUpdate(Context context, String scheduleOneStatus, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // The status is passed as given. No value is checked here, so any string, including null,
        // reaches the service.
        intent.putExtra("param1", scheduleOneStatus);
        intent.putExtra("action", VeranoAction.ACTION_UPDATE_SCHEDULE_ONE_STATUS);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setScheduleTwoStatusUpdate(Context context, String scheduleTwoStatus, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // Mirrors setScheduleOneStatusUpdate with its own action code.
        intent.putExtra("param1", scheduleTwoStatus);
        intent.putExtra("action", VeranoAction.ACTION_UPDATE_SCHEDULE_TWO_STATUS);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setManualModeStatusUpdate(Context context, String manualMode, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS);
        intent.putExtra("receiverTag", mReceiver);
        // The manual mode string is the only argument, under "param1".
        intent.putExtra("param1", manualMode);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setStandByStatusUpdate(Context context, boolean isActive, String scheduleStatus, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_UPDATE_STANDBY_STATUS);
        intent.putExtra("receiverTag", mReceiver);
        // The boolean goes in "param1" and the schedule status string in "param2", so the two keys
        // carry different extra types.
        intent.putExtra("param1", isActive);
        intent.putExtra("param2", scheduleStatus);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setDeviceToken(Context context, String deviceToken, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_SET_DEVICE_TOKEN);
        intent.putExtra("receiverTag", mReceiver);
        // The token is placed unchanged under "param1".
        intent.putExtra("param1", deviceToken);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setScheduleWeekDays(Context context, String schedule1Week, String schedule2Week, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_SET_SCHEDULE_WEEK_DAYS);
        intent.putExtra("receiverTag", mReceiver);
        // Each week value is a single String, one per schedule, under "param1" and "param2".
        intent.putExtra("param1", schedule1Week);
        intent.putExtra("param2", schedule2Week);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void setInternetCredentials(Context context, String ssid, String password, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // Same keys as resetWiFiCredentials, but a different action selects the handling in the
        // service.
        intent.putExtra("action", VeranoAction.ACTION_SET_INTERNET_SSID);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra("param1", ssid);
        intent.putExtra("param2", password);

        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void switchMode(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // No arguments are sent; the action code alone selects the operation.
        intent.putExtra("action", VeranoAction.ACTION_UPDATE_CONNECTION_MODE);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void getScheduleWeekDays(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // Read counterpart of setScheduleWeekDays, with no arguments.
        intent.putExtra("action", VeranoAction.ACTION_GET_SCHEDULE_WEEK_DAYS);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void sendDryHeat(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // A command with no parameters; only the action and receiver are sent.
        intent.putExtra("action", VeranoAction.ACTION_SEND_DRY_HEAT);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    //IRIS
    public void sendStart(String status, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_SEND_START);
        // This method uses the "start" key instead of the "param1"/"param2" scheme used by most
        // methods above.
        intent.putExtra("start", status);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    //IRIS
    public void sendPowerStatus(String status, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_POWER);
        // The status travels under "power" and is marked with the TYPE_IRIS extra.
        intent.putExtra("power", status);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }

    public void readSSID(Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // No arguments are sent; the SSID comes back as the "response" string.
        intent.putExtra("action", VeranoAction.ACTION_READ_INTERNET_SSID);
        intent.putExtra("receiverTag", mReceiver);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }


    /**
     * Builds exactly the Intent that sendStart builds, with the command string under "start". Both
     * methods reach the same handling in the service.
     */
    public void executeCommand(String command, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_SEND_START);
        intent.putExtra("start", command);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }

    }


    //PLUG
    public void sendPlugConfig(String deviceCode, String serialNumber, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("receiverTag", mReceiver);
        // Plug requests use descriptive keys ("serial_number", "device_code") rather than
        // "param1"/"param2".
        intent.putExtra("serial_number", serialNumber);
        intent.putExtra("device_code", deviceCode);
        // A literal "PLG" under "product" marks the plug requests; they never set the TYPE_IRIS
        // extra.
        intent.putExtra("product", "PLG");
        intent.putExtra("action", VeranoAction.ACTION_PLUG_SEND_CONFIG);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }


    }

    //PLUG
    public void sendPlugSSID(String serialNumber, String ssidName, String password, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra("serial_number", serialNumber);
        intent.putExtra("ssid_name", ssidName);
        // The plug password uses the "password" key, while sendSSIDAndPWD uses "ssid_password", so
        // the service must read each under its own key.
        intent.putExtra("password", password);
        intent.putExtra("product", "PLG");
        intent.putExtra("action", VeranoAction.ACTION_PLUG_SEND_SSID);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }


    }

    //IRIS
    public void sendSSID(String deviceCode, String serialNumber, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        // Same action as sendSSIDForSmartConfig; here the TYPE_IRIS extra carries the constant
        // itself.
        intent.putExtra("action", VeranoAction.ACTION_IRIS_SEND_SSID);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra("serial_number", serialNumber);
        intent.putExtra("device_code", deviceCode);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }


    }

    //IRIS
    public void sendSSIDForSmartConfig(String ipAddress, String deviceCode, String serialNumber, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_IRIS_SEND_SSID);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra("serial_number", serialNumber);
        intent.putExtra("device_code", deviceCode);
        // The IP address is the one extra sendSSID does not send.
        intent.putExtra("ip_address", ipAddress);
        // Same key as in sendSSID, but the value "FROM_SMART_CONFIG" replaces the constant. The
        // service can use that value to tell the two paths apart.
        intent.putExtra(VeranoConstants.TYPE_IRIS, "FROM_SMART_CONFIG");
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }


    }

    //IRIS
    public void sendSSIDAndPWD(String ssidName, String password, String serialNumber, Context context, OnResponseListener onResponseListener) {
        ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setListener(onResponseListener);
        Intent intent = new Intent(context, TransferService.class);
        intent.putExtra("action", VeranoAction.ACTION_IRIS_SEND_SSID_PWD);
        intent.putExtra("ssid_name", ssidName);
        // The password is stored under "ssid_password", and the serial number goes alongside it.
        intent.putExtra("ssid_password", password);
        intent.putExtra("serial_number", serialNumber);
        intent.putExtra("receiverTag", mReceiver);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        try {
            context.startService(intent);
        } catch (Exception e) {
            mReceiver.send(2, null);
        }


    }

    /**
     * Callers get exactly one of these two methods per reply, on the thread that created the
     * receiver. Either string can be null if the service's Bundle lacks the key.
     */
    public interface OnResponseListener {
        void onSuccessResponse(String response);

        void onErrorResponse(String error);


    }

    /**
     * A non-static inner class, so each instance holds a reference to the TransferData that
     * created it. It lives as long as the service keeps the proxy.
     */
    public class ServiceResultReceiver extends ResultReceiver {
        /**
         * Stays null until setListener is called. While null, every reply is dropped.
         */
        private OnResponseListener onResponseListener;


        /**
         * The Handler decides the thread onReceiveResult runs on. Passing null would run it on
         * whichever thread the service calls send() from.
         */
        public ServiceResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Can be called again to replace the listener. The latest one set when a reply arrives is
         * the one notified.
         */
        public void setListener(OnResponseListener onResponseListener) {
            this.onResponseListener = onResponseListener;
        }

        /**
         * Maps the result code to a callback: 0 is success, 1 is an error with a message, and
         * anything else, such as the 2 sent after a failed start, becomes a plain "Error".
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Replies that arrive with no listener are dropped without any callback.
            if (this.onResponseListener != null) {
                if (resultCode == 0) {
                    // Codes 0 and 1 read from resultData, so the service must send a non-null
                    // Bundle with them, or getString would throw here.
                    this.onResponseListener.onSuccessResponse(resultData.getString("response"));
                } else if (resultCode == 1) {
                    this.onResponseListener.onErrorResponse(resultData.getString("error"));
                } else {
                    // Catches every code other than 0 and 1, negative values included, without
                    // touching resultData, so a null Bundle is fine here.
                    this.onResponseListener.onErrorResponse("Error");
                }
            }
        }
    }

}
