/*
 * Runs pump commands one intent at a time on the IntentService worker thread. Each intent carries
 * a VeranoAction under "action", a ResultReceiver under "receiverTag" and, for some actions,
 * "param1" and "param2" extras. onHandleIntent opens a fresh NetworkConnectivity and hands the
 * action to one private helper. Each helper builds a command string, mostly through
 * CommandProcessor, sends it with the blocking executeCommand and checks the shape of the reply.
 * It then returns a string prefixed with one of two marker constants. onHandleIntent closes the
 * connection, strips the marker and reports result code 0 with "response" or code 1 with "error".
 */
package com.lorriro.ui.pump;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * An {@link IntentService} subclass for transferring data to pump
 */

public class TransferService extends IntentService {
    private static final String TAG = "TransferService";

    /**
     * Marker put in front of successful helper results. onHandleIntent tests for it before the
     * other marker. It removes every occurrence with replaceAll, which reads it as a regex; it
     * holds no regex metacharacters.
     */
    private static final String SUCCESS_TAG = "ERROR_TAG";
    /**
     * Marker put in front of failed helper results. It is only looked for when the success marker
     * is absent.
     */
    private static final String ERROR_TAG = "SUCCESS_TAG";

    /* Declare a NetworkConnectivity instance*/
    private NetworkConnectivity networkConnectivity;

    /**
     * IntentService needs a name for its worker thread. The public no-argument constructor lets
     * Android create the service itself.
     */
    public TransferService() {
        super("TransferService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = new Bundle();
            String response = null;
            // A missing "action" extra or "receiverTag" extra gives null here. Both values are
            // used below without a null check.
            VeranoAction action = (VeranoAction) intent.getSerializableExtra("action");
            ResultReceiver receiver = intent.getParcelableExtra("receiverTag");
            /*Initialize the network connectivity*/
            networkConnectivity = new NetworkConnectivity();
            /* Check socket connection */
            if (!networkConnectivity.connectSocket()) {
                // A failed connect reports code 1 with the text "error" and skips the action.
                // There is nothing to close yet.
                bundle.putString("error", "error");
                receiver.send(1, bundle);
                return;
            }
            // Each helper reads the networkConnectivity field, so it only works between the
            // connect above and the close below.
            switch (action) {
                // The INIT and CLOSE cases leave response null. They therefore end in the "no
                // response" error branch with code 1.
                case ACTION_INIT_SOCKET:
                    networkConnectivity.init();
                    break;
                case ACTION_CLOSE_SOCKET:
                    networkConnectivity.stop();
                    break;
                case ACTION_SET_SSID:
                    String ssId = intent.getStringExtra("param1");
                    String password = intent.getStringExtra("param2");
                    response = resetWiFiCredentials(ssId, password);
                    break;
                case ACTION_READ_ENERGY:
                    response = getEnergy();
                    break;
                case ACTION_READ_TEMPERATURE:
                    response = getTemperature();
                    break;
                case ACTION_RESET_ENERGY:
                    // A missing device id defaults to 0.
                    int deviceId = intent.getIntExtra("param1", 0);
                    response = resetEnergy(deviceId);
                    break;
                case ACTION_UPDATE_DEVICE_TIME:
                    String[] map = intent.getStringArrayExtra("param1");
                    response = setManualTime(map);
                    break;
                case ACTION_SET_SCHEDULE:
                    String[] slotData = intent.getStringArrayExtra("param1");
                    String scheduleId = intent.getStringExtra("param2");
                    response = setSchedule(scheduleId, slotData);
                    break;
                case ACTION_READ_SCHEDULE:
                    response = getSchedule();
                    break;
                case ACTION_SET_MANUAL_TEMPERATURE:
                    // A missing temperature defaults to 35.
                    float temperature = intent.getFloatExtra("param1", 35);
                    String switchStatus = intent.getStringExtra("param2");
                    response = setManualTemperature(temperature, switchStatus);
                    break;
                case ACTION_UPDATE_SCHEDULE_ONE_STATUS:
                    String scheduleOneStatus = intent.getStringExtra("param1");
                    response = setSchedule1Status(scheduleOneStatus);
                    break;
                case ACTION_UPDATE_SCHEDULE_TWO_STATUS:
                    String scheduleTwoStatus = intent.getStringExtra("param1");
                    response = setSchedule2Status(scheduleTwoStatus);
                    break;
                case ACTION_UPDATE_MANUAL_MODE_STATUS:
                    String manualStatus = intent.getStringExtra("param1");
                    response = setManualModeStatus(manualStatus);
                    break;
                case ACTION_UPDATE_STANDBY_STATUS:
                    // A missing standby flag defaults to false, which selects the standby-off
                    // command.
                    boolean standByStatus = intent.getBooleanExtra("param1", false);
                    String switchStatusOne = intent.getStringExtra("param2");
                    response = setStandByStatus(standByStatus, switchStatusOne);
                    break;
                case ACTION_UPDATE_CONNECTION_MODE:
                    response = switchMode();
                    break;
                case ACTION_SET_DEVICE_TOKEN:
                    String userToken = intent.getStringExtra("param1");
                    response = setDeviceToken(userToken);
                    break;
                case ACTION_SET_INTERNET_SSID:
                    String internetSsid = intent.getStringExtra("param1");
                    String internetPassword = intent.getStringExtra("param2");
                    response = resetInternetCredentials(internetSsid, internetPassword);
                    break;
                case ACTION_SET_SCHEDULE_WEEK_DAYS:
                    String scheduleIdWeek = intent.getStringExtra("param1");
                    String dayTime = intent.getStringExtra("param2");
                    response = setScheduleWeekDays(scheduleIdWeek, dayTime);
                    break;
                case ACTION_GET_SCHEDULE_WEEK_DAYS:
                    response = getScheduleWeekDays();
                    break;
                case ACTION_SEND_DRY_HEAT:
                    response = sendDryHeat();
                    break;
                case ACTION_READ_INTERNET_SSID:
                    response = readSSID();
                    break;
                default:
                    break;
            }
            // The connection is closed and dropped after every intent, so each intent works on its
            // own connection. Socket timeouts set by helpers do not carry over to the next intent.
            networkConnectivity.close();
            /*Finalizing network connectivity*/
            networkConnectivity = null;
            /*Construct the response*/
            if (response != null) {
                // Both branches test with contains, so the marker may sit anywhere in the text. A
                // result that holds neither marker sends nothing to the receiver.
                if (response.contains(SUCCESS_TAG)) {
                    bundle.putString("response", response.replaceAll(SUCCESS_TAG, ""));
                    receiver.send(0, bundle);
                } else if (response.contains(ERROR_TAG)) {
                    bundle.putString("error", response.replaceAll(ERROR_TAG, ""));
                    receiver.send(1, bundle);
                }
            } else {
                bundle.putString("error", "Read error,no response received.");
                receiver.send(1, bundle);
            }

        }
    }

    /**
     * Call the blocking executeCommand of network connectivity for desired operation
     *
     * @param ssId The internal network ssid
     * @param password The password for the network
     */
    private String resetWiFiCredentials(String ssId, String password) {
        // The result starts as the error-marked "error" string. It is replaced only when the reply
        // passes the check below.
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateSSIDCommand(ssId, password);
            String response = networkConnectivity.executeCommand(command);
            // The reply must be non-empty and have 'v' at index 18. A reply shorter than 19
            // characters throws, is caught, and falls through to the error result.
            if (response != null && !response.isEmpty() && response.charAt(18) == 'v') {
                // On success the caller receives the SSID it sent, not the pump's reply.
                return SUCCESS_TAG + ssId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResponse;
    }

    private String getTemperature() {
        String returnResponse = ERROR_TAG + "error";
        try {
            String response = networkConnectivity.executeCommand("xwwwz");

            // Requires 'x' at index 0 and 'z' at index 7. A null or shorter reply throws, the
            // exception is swallowed, and the error result is returned. A matching reply is passed
            // back whole.
            if (response.charAt(0) == 'x' && response.charAt(7) == 'z') {
                returnResponse = SUCCESS_TAG + response;
            }

        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }

        return returnResponse;
    }

    private String getEnergy() {
        String returnResponse = ERROR_TAG + "error";
        // Fixed read command with no parameters.
        String command = "x#################wz";
        try {
            String response = networkConnectivity.executeCommand(command);
            // Any non-null reply counts as success and is returned unparsed.
            if (response != null) {
                return SUCCESS_TAG + response;
            }


        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }

        return returnResponse;
    }

    private String resetEnergy(int deviceId) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateEnergyCommand(deviceId);
            String response = networkConnectivity.executeCommand(command);
            // Any non-null reply counts as success. Its content is not inspected.
            if (response != null)
                return SUCCESS_TAG + "Energy consumption reset successfully";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResponse;
    }

    private String setManualTime(String[] map) {
        String returnResponse = ERROR_TAG + "error";
        // A null time array skips the device call entirely and returns the error result.
        if (map != null) {
            try {
                String command = CommandProcessor.generateManualTimeCommand(map);
                String response = networkConnectivity.executeCommand(command);
                // Success requires 'u' at index 18 of the reply. A null or short reply throws and
                // ends in the error result.
                if (response.charAt(18) == 'u') {
                    return SUCCESS_TAG + "Device date and time updated successfully";
                }
            } catch (Exception e) {
                /* Do nothing here all calls have been returned with error*/
            }
        }
        return returnResponse;
    }

    private String setSchedule(String scheduleId, String[] slotsData) {
        String returnResponse = ERROR_TAG + "error";
        if (slotsData != null) {
            try {
                String command = CommandProcessor.generateSetScheduleCommand(scheduleId, slotsData);
                String response = networkConnectivity.executeCommand(command);
                // Any reply containing "yy" counts as acceptance of the schedule.
                if (response.contains("yy")) {
                    return SUCCESS_TAG + "Schedule updated successfully";
                }
            } catch (Exception e) {
                /* Do nothing here all calls have been returned with error*/
            }
        }
        return returnResponse;
    }

    private String getSchedule() {
        String returnResponse = ERROR_TAG + "error";
        try {
            // Spaces are removed before the position checks below. A null reply throws here, so
            // the null test on the next line never sees null.
            String response = networkConnectivity.executeCommand("x121234345678##TT##z").replaceAll(" ", "");
            if (response != null) {
                if (response.charAt(0) == 'x') {
                    if (response.charAt(19) == 'z') {
                        int xCharIndex = response.indexOf("x");
                        // Index 0 is already 'x', so this keeps the first 20 characters. For
                        // example, a 23-character reply with 'z' at index 19 loses its last 3
                        // characters.
                        response = response.substring(xCharIndex, 20);
                        return SUCCESS_TAG + response;
                    }
                }
            }

        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }

        return returnResponse;
    }

    private String setManualTemperature(float temperature, String switchStatus) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateManualTempCommand(temperature, switchStatus);
            String response = networkConnectivity.executeCommand(command);
            // Same acceptance rule as setSchedule: the reply only has to contain "yy".
            if (response.contains("yy")) {
                return SUCCESS_TAG + "updated";
            }
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return returnResponse;
    }

    private String setSchedule1Status(String scheduleOneStatus) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateSchedule1StatusCommand(scheduleOneStatus);
            String response = networkConnectivity.executeCommand(command);
            int statusCharIndex = 12;
            // The pump is taken to agree when the character at index 12 of its reply equals the
            // one in the sent command. The reply is then cut from its first 'x' up to index 20. If
            // there is no 'x' or the reply is shorter than 20 characters, it throws and ends in
            // the error result.
            if (response.charAt(statusCharIndex) == command.charAt(statusCharIndex)) {
                return SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
            }
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return returnResponse;
    }

    private String setSchedule2Status(String scheduleTwoStatus) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateSchedule2StatusCommand(scheduleTwoStatus);
            String response = networkConnectivity.executeCommand(command);
            int statusCharIndex = 12;
            // Same index-12 echo check and 20-character cut as setSchedule1Status.
            if (response.charAt(statusCharIndex) == command.charAt(statusCharIndex)) {
                return SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
            }
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return returnResponse;
    }

    private String setManualModeStatus(String manualStatus) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateManualModeStatusCommand(manualStatus);
            String response = networkConnectivity.executeCommand(command);
            int statusCharIndex = 12;
            // Same index-12 echo check and 20-character cut as the schedule status setters.
            if (response.charAt(statusCharIndex) == command.charAt(statusCharIndex)) {
                return SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
            }
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return returnResponse;
    }

    private String setStandByStatus(boolean standByStatus, String switchStatus) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command;
            // The boolean chooses between the standby-on and standby-off command builders. Both
            // take the same switch status.
            if (standByStatus) {
                command = CommandProcessor.generateStandByOnCommand(switchStatus);
            } else {
                command = CommandProcessor.generateStandByOffCommand(switchStatus);
            }
            String response = networkConnectivity.executeCommand(command);
            int statusCharIndex = 12;
            // Same index-12 echo check and 20-character cut as the other status setters.
            if (response.charAt(statusCharIndex) == command.charAt(statusCharIndex)) {
                return SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
            }
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return returnResponse;
    }

    private String switchMode() {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateActivateInternetModeCommand();
            String response = networkConnectivity.executeCommand(command);
            // Success means the reply contains the command verbatim. The bare marker is returned,
            // so the caller receives an empty "response" string.
            if (response.contains(command)) {
                return SUCCESS_TAG;
            }

        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return returnResponse;
    }

    private String setDeviceToken(String userToken) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateDeviceTokenCommand(userToken);
            String response = networkConnectivity.executeCommand(command);
            // Success again requires the command to appear unchanged inside the reply.
            if (response.contains(command)) {
                return SUCCESS_TAG + "Device Token updated successfully";
            }
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return returnResponse;
    }

    /**
     * Call the blocking executeCommand of network connectivity for desired operation
     *
     * @param ssId The internal network ssid
     * @param password The password for the network
     */
    private String resetInternetCredentials(String ssId, String password) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateInternetSSIDCommand(ssId, password);
            // Sets the timeout on the connectivity's socket before sending. This affects only this
            // connection, which is closed after the intent.
            networkConnectivity.socket.setSoTimeout(5000);
            String response = networkConnectivity.executeCommand(command);
            if (response != null)
                if (response.equals("xsuccesspz")) {
                    return SUCCESS_TAG + "Internet credentials updated successfully";
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResponse;
    }


    private String setScheduleWeekDays(String scheduleId, String dayTime) {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateWeekDaysCommand(scheduleId, dayTime);
            String response = networkConnectivity.executeCommand(command);
            if (response != null)
                if (response.equals(command)) {
                    return SUCCESS_TAG + response;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResponse;
    }


    private String getScheduleWeekDays() {
        String returnResponse = ERROR_TAG + "error";
        try {
            String command = CommandProcessor.generateGetWeekDaysCommand();
            String response = networkConnectivity.executeCommand(command);
            if (response != null) {
                if (response.charAt(0) == 'x') {
                    /* Replace # with 0 */
                    response = response.replaceAll("#", "0");
                    /* Replace $ with 1 */
                    response = response.replaceAll("\\$", "1");
                    // Drops the leading 'x' and keeps the 14 characters after it. Each '#' or '$'
                    // becomes 0 or 1, so "x#$#..." yields "010...". The '$' is escaped above
                    // because replaceAll treats a bare '$' as an end anchor.
                    return SUCCESS_TAG + response.substring(1,15);
                }
            }

        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }

        return returnResponse;
    }

    private String sendDryHeat() {
        try {
            // Fixed command with no parameters.
            String command = "xw#wz";
            // The reply is ignored. Success is reported whenever executeCommand returns without
            // throwing.
            networkConnectivity.executeCommand(command);
            return SUCCESS_TAG + "Dry heat added";
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        return ERROR_TAG + "error";
    }

    private String readSSID() {
        try {
            // Sets the socket timeout before the read. Whatever executeCommand returns is appended
            // to the success marker unchecked.
            networkConnectivity.socket.setSoTimeout(3000);
            return SUCCESS_TAG + networkConnectivity.executeCommand("x#################qz");
        } catch (Exception e) {
            /* Do nothing here all calls have been returned with error*/
        }
        // Reached only when setting the timeout or executeCommand throws.
        return ERROR_TAG + "error";
    }

}
