/*
 * Runs on an IntentService worker thread to send one command per intent to a local device over a
 * socket and report the outcome to a ResultReceiver. onHandleIntent picks the host and port from
 * the intent extras, opens a NetworkConnectivity connection, dispatches the VeranoAction to one
 * helper, then closes the connection. Each helper builds a request (a raw string, CommandProcessor
 * output or a JSON packet), sends it with executeCommand, checks the reply and returns it behind a
 * success or error marker. That marker decides whether the receiver gets result code 0 with
 * "response" or code 1 with "error".
 */
package com.lorriro.product.verano;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lorriro.R;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.ui.pump.helpers.DateConversion;

import org.json.JSONObject;

public class TransferService extends IntentService {
  private static final String TAG = "TransferService";
  /**
   * Prefix a helper puts on a result it accepts; onHandleIntent looks for it first, strips every
   * occurrence and sends result code 0.
   */
  private static final String SUCCESS_TAG = "ERROR_TAG";
  /**
   * Prefix a helper puts on a failure text; onHandleIntent strips it and sends result code 1 with
   * the text under "error".
   */
  private static final String ERROR_TAG = "SUCCESS_TAG";
  /**
   * Set up fresh for each intent, then closed and cleared after dispatch, so helpers may use it
   * only during a single onHandleIntent call.
   */
  private NetworkConnectivity networkConnectivity;
  private String ip;
  private int port;
  /**
   * Shared by sendSSID and sendSSIDAndPWD to carry the JSON packet from the building block to the
   * sending block; it is rebuilt on each such call.
   */
  private JSONObject mainPkt;

  public TransferService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent serviceIntent) {
    // The intent must carry a VeranoAction under "action" and a ResultReceiver under
    // "receiverTag"; every reply goes back through that receiver.
    if(serviceIntent != null) {
      String response = null;
      Bundle data = new Bundle();
      VeranoAction action = (VeranoAction) serviceIntent.getSerializableExtra("action");
      ResultReceiver receiver = serviceIntent.getParcelableExtra("receiverTag");

      // Target selection: a TYPE_IRIS extra of "FROM_SMART_CONFIG" uses the ip from the intent and
      // the smart-config port; any other TYPE_IRIS value, or product "PLG", uses the configured
      // host with its own port; anything else falls back to the default host and
      // VeranoConstants.PORT.
      if (serviceIntent.hasExtra(VeranoConstants.TYPE_IRIS)) {
        if (serviceIntent.getStringExtra(VeranoConstants.TYPE_IRIS).equals("FROM_SMART_CONFIG")) {
          ip = serviceIntent.getStringExtra("ip_address");
          port = VeranoConstants.PORT_SMART_CONFIG;
        } else {
          // The host can be overridden through the "lorriro.device.host" system property; the
          // literal is used only when that property is unset.
          ip = System.getProperty("lorriro.device.host", "192.168.1.1");
          port = VeranoConstants.PORT_IRIS;
        }
      } else if (serviceIntent.hasExtra("product")
        && serviceIntent.getStringExtra("product").equals("PLG")) {
        ip = System.getProperty("lorriro.device.host", "192.168.1.1");
        port = PlugConstants.PORT;
      } else {
        ip = System.getProperty("lorriro.device.host", "10.10.100.254");
        port = VeranoConstants.PORT;
      }

      networkConnectivity = new NetworkConnectivity();

      // A failed connect is reported with code 1 right away and no action runs.
      if (!networkConnectivity.connectSocket(ip, port)) {
        data.putString("error", getString(R.string.error_connection));
        receiver.send(1, data);
        return;
      }

      // Each case hands its extras to one helper; the init and close cases leave response null, so
      // they end in the read-error branch below.
      switch (action) {
        case ACTION_INIT_SOCKET:
          networkConnectivity.init();
          break;

        case ACTION_CLOSE_SOCKET:
          networkConnectivity.stop();
          break;

        case ACTION_SET_SSID:
          String ssid = serviceIntent.getStringExtra("param1");
          String password = serviceIntent.getStringExtra("param2");
          response = resetWiFiCredentials(ssid, password);
          break;

        case ACTION_PLUG_SEND_CONFIG:
          String configdevicecode = serviceIntent.getStringExtra("device_code");
          String configserialnocode = serviceIntent.getStringExtra("serial_number");
          response = sendPlugConfig(configdevicecode, configserialnocode);
          break;

        case ACTION_PLUG_SEND_SSID:
          String plugserialnocode = serviceIntent.getStringExtra("serial_number");
          String plugssid = serviceIntent.getStringExtra("ssid_name");
          String plugpassword = serviceIntent.getStringExtra("password");
          response = sendPlugSSID(plugserialnocode, plugssid, plugpassword);
          break;

        case ACTION_IRIS_SEND_SSID:
          String devicecode = serviceIntent.getStringExtra("device_code");
          String serialnocode = serviceIntent.getStringExtra("serial_number");
          String type = serviceIntent.getStringExtra(VeranoConstants.TYPE_IRIS);
          response = sendSSID(devicecode, serialnocode);
          break;

        case ACTION_IRIS_SEND_SSID_PWD:
          String iris_ssid = serviceIntent.getStringExtra("ssid_name");
          String iris_ssid_password = serviceIntent.getStringExtra("ssid_password");
          String iris_serial_number = serviceIntent.getStringExtra("serial_number");

          response = sendSSIDAndPWD(iris_ssid, iris_ssid_password, iris_serial_number);
          break;

        case ACTION_SET_INTERNET_SSID:
          ssid = serviceIntent.getStringExtra("param1");
          password = serviceIntent.getStringExtra("param2");
          response = resetInternetCredentials(ssid, password);
          break;

        case ACTION_SEND_START:
          response = sendStart(serviceIntent.getStringExtra("start"));
          break;

        case ACTION_READ_ENERGY:
          response = getEnergy();
          break;

        case ACTION_READ_TEMPERATURE:
          response = getTemperature();
          break;

        case ACTION_RESET_ENERGY:
          response = resetEnergy(serviceIntent.getIntExtra("param1", 0));
          break;

        case ACTION_SEND_DRY_HEAT:
          response = sendDryHeat();
          break;

        case ACTION_UPDATE_DEVICE_TIME:
          response = setManualTime(serviceIntent.getStringArrayExtra("param1"));
          break;

        case ACTION_SET_SCHEDULE:
          response = setSchedule(serviceIntent.getStringExtra("param2"), serviceIntent.getStringArrayExtra("param1"));
          break;

        case ACTION_READ_SCHEDULE:
          response = getSchedule();
          break;

        case ACTION_SET_MANUAL_TEMPERATURE:
          // If "param1" is absent the temperature defaults to 35.
          response = setManualTemperature(serviceIntent.getFloatExtra("param1", 35),
            serviceIntent.getStringExtra("param2"));
          break;

        case ACTION_UPDATE_SCHEDULE_ONE_STATUS:
          response = setSchedule1Status(serviceIntent.getStringExtra("param1"));
          break;

        case ACTION_UPDATE_SCHEDULE_TWO_STATUS:
          response = setSchedule2Status(serviceIntent.getStringExtra("param1"));
          break;

        case ACTION_UPDATE_MANUAL_MODE_STATUS:
          response = setManualModeStatus(serviceIntent.getStringExtra("param1"));
          break;

        case ACTION_UPDATE_STANDBY_STATUS:
          response = setStandByStatus(serviceIntent.getBooleanExtra("param1", false),
            serviceIntent.getStringExtra("param2"));
          break;

        case ACTION_UPDATE_CONNECTION_MODE:
          response = switchMode();
          break;

        case ACTION_SET_DEVICE_TOKEN:
          response = setDeviceToken(serviceIntent.getStringExtra("param1"));
          break;

        case ACTION_READ_INTERNET_SSID:
          response = readSSID();
          break;

        case ACTION_READ_PRODUCT_DETAILS:
          response = readProductDetails();
          break;

        case ACTION_SET_SCHEDULE_WEEK_DAYS:
          response = setScheduleWeekDays(serviceIntent.getStringExtra("param1"),
            serviceIntent.getStringExtra("param2"));
          break;

        case ACTION_GET_SCHEDULE_WEEK_DAYS:
          response = getScheduleWeekDays();
          break;
        case ACTION_POWER:
          response = sendPower(serviceIntent.getStringExtra("power"));
          break;
      }

      // The connection is closed before the reply is examined, so the socket is released on every
      // path that gets past the connect step.
      networkConnectivity.close();
      networkConnectivity = null;
      if(response != null) {
        // Success is tested first, so a string holding both markers is treated as success.
        if(response.contains(SUCCESS_TAG)) {
          response = response.replaceAll(SUCCESS_TAG, "");
          data.putString("response", response);
          receiver.send(0, data);
        } else if(response.contains(ERROR_TAG)) {
          response = response.replaceAll(ERROR_TAG, "");
          data.putString("error", response);
          receiver.send(1, data);
        }
      } else {
        data.putString("error", "Read error,no response received.");
        receiver.send(1, data);
      }
    }
  }

  /**
   * Sends the caller's raw command string unchanged and returns the device reply as it comes, with
   * no format check.
   */
  private String sendStart(String response) {
    try {
      return SUCCESS_TAG + networkConnectivity.executeCommand(response);
    } catch (Exception e) {
      e.printStackTrace();
      return ERROR_TAG + getString(R.string.error_connection);
    }
  }

  // It is used only for Iris Device
  private String sendSSIDAndPWD(String ssid, String pwd, String snNo) {
    try {
      JSONObject config = new JSONObject();
      config.put("ssid", ssid);
      config.put("pwd", pwd);
      config.put("sn", snNo);

      mainPkt = new JSONObject();
      mainPkt.put("wifi",config);
    } catch (Exception e) {

    }

    try {
      return SUCCESS_TAG + networkConnectivity.executeCommand(mainPkt.toString());
    } catch (Exception e) {
      e.printStackTrace();
      return ERROR_TAG + getString(R.string.error_connection);
    }
  }

  // This for plug configuration
  private String sendPlugConfig(String deviceCode, String serialNumber) {
    try {

      JSONObject config = new JSONObject();
      config.put("mod", deviceCode);
      config.put("sn", serialNumber);
      String date = DateConversion.getCurrentDate(DateConversion.FORMAT_VG008);
      config.put("VG008", date);

      JSONObject plugPkt = new JSONObject();
      plugPkt.put("config", config);

      return SUCCESS_TAG + networkConnectivity.executeCommand(plugPkt.toString());
    } catch (Exception e) {
      e.printStackTrace();
      return ERROR_TAG + getString(R.string.error_connection);
    }
  }

  // This for plug Wi-Fi credentials
  private String sendPlugSSID(String serialNumber, String ssid, String password) {
    try {

      JSONObject wifi = new JSONObject();
      wifi.put("ssid", ssid);
      wifi.put("pwd", password);
      wifi.put("sn", serialNumber);

      JSONObject plugPkt = new JSONObject();
      plugPkt.put("wifi", wifi);

      return SUCCESS_TAG + networkConnectivity.executeCommand(plugPkt.toString());
    } catch (Exception e) {
      e.printStackTrace();
      return ERROR_TAG + getString(R.string.error_connection);
    }
  }

  /**
   * Same config packet as sendPlugConfig, but stored in mainPkt and sent in a second try block
   * after a build failure has only been logged.
   */
  private String sendSSID(String deviceCode, String snNo) {
    try {

      JSONObject config = new JSONObject();
      config.put("mod", deviceCode);
      config.put("sn", snNo);
      String date = DateConversion.getCurrentDate(DateConversion.FORMAT_VG008);
      config.put("VG008", date);

      mainPkt = new JSONObject();
      mainPkt.put("config", config);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      return SUCCESS_TAG + networkConnectivity.executeCommand(mainPkt.toString());
    } catch (Exception e) {
      e.printStackTrace();
      return ERROR_TAG + getString(R.string.error_connection);
    }
  }

  /**
   * Success depends only on the character at index 18 of the reply being 'v'; a reply shorter than
   * 19 characters throws inside the try and becomes a connection error. On success the caller gets
   * the ssid back, not the reply.
   */
  private String resetWiFiCredentials(String ssid, String password) {
    String response;
    try {
      String request = CommandProcessor.generateSSIDCommand(ssid, password);
      response = networkConnectivity.executeCommand(request);

      if (response == null || response.isEmpty()) {
        response = ERROR_TAG + getString(R.string.error_connection);
      } else {
        if(response.charAt(18) == 'v') {
          response = SUCCESS_TAG + ssid;
        } else {
          response = ERROR_TAG + getString(R.string.error_connection);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Expects a framed reply with 'x' at index 0 and 'z' at index 7; a null or short reply throws
   * and is reported as a connection error.
   */
  private String getTemperature() {
    String response;
    try {
      response = networkConnectivity.executeCommand("xwwwz");
      if(response.charAt(0) == 'x' && response.charAt(7) == 'z') {
        response = SUCCESS_TAG+response;
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Any non-null reply counts as success and is passed back unparsed.
   */
  private String getEnergy() {
    String response;
    try {
      response = networkConnectivity.executeCommand("x#################wz");
      if(response == null) {
        response = ERROR_TAG + getString(R.string.error_connection);
      } else {
        response = SUCCESS_TAG+response;
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * The reply content is not checked: any non-null reply yields the fixed reset message.
   */
  private String resetEnergy(int state) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateEnergyCommand(state);
      response = networkConnectivity.executeCommand(request);

      if(response == null) {
        response = ERROR_TAG + getString(R.string.error_connection);
      } else {
        response = SUCCESS_TAG+"Energy consumption reset successfully";
      }
    } catch (Exception e) {
      e.printStackTrace();
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * A null times array is rejected without contacting the device; otherwise success needs 'u' at
   * index 18 of the reply.
   */
  private String setManualTime(String[] times) {
    String request;
    String response;
    if(times != null) {
      try {
        request = CommandProcessor.generateManualTimeCommand(times);
        response = networkConnectivity.executeCommand(request);
        if(response.charAt(18) == 'u') {
          response = SUCCESS_TAG+"Device date and time updated successfully";
        } else {
          response = ERROR_TAG + getString(R.string.error_connection);
        }
      } catch (Exception e) {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } else {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Success only needs the reply to contain "yy" anywhere; a null times array fails without any
   * network call.
   */
  private String setSchedule(String whichSchedule, String[] times) {
    String request;
    String response;
    if(times != null) {
      try {
        request = CommandProcessor.generateSetScheduleCommand(whichSchedule, times);
        response = networkConnectivity.executeCommand(request);
        if(response.contains("yy")) {
          response = SUCCESS_TAG+"Schedule updated successfully";
        } else {
          response = ERROR_TAG + getString(R.string.error_connection);
        }
      } catch (Exception e) {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } else {
      response = ERROR_TAG + getString(R.string.error_connection);
    }

    return response;
  }

  private String getSchedule() {
    String response;
    try {
      // Spaces are removed before the frame check, so the 20-character frame must start with 'x'
      // at index 0 and end with 'z' at index 19 once they are gone. A null reply throws on
      // replaceAll and lands in the catch.
      response = networkConnectivity.executeCommand("x121234345678##TT##z");
      response = response.replaceAll(" ", "");
      if(response != null && response.charAt(0) == 'x' && response.charAt(19) == 'z') {
        // With 'x' already at index 0, indexOf returns 0 and this keeps exactly the first 20
        // characters, dropping anything after the frame.
        response = SUCCESS_TAG + response.substring(response.indexOf("x"),20);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * The manual-temperature request is accepted when the reply contains "yy", the same rule
   * setSchedule uses.
   */
  private String setManualTemperature(float temperature, String whichSchedule) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateManualTempCommand(temperature, whichSchedule);
      response = networkConnectivity.executeCommand(request);
      if(response.contains("yy")) {
        response = SUCCESS_TAG+getString(R.string.info_temperature_updated);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Treats the reply as an echo: success needs character 12 of the reply to equal character 12 of
   * the request. The returned text is the reply from its first 'x' up to index 20; if 'x' sits at
   * index 3, characters 3 to 19 are kept, and a reply without 'x' or shorter than 20 throws and
   * becomes a connection error.
   */
  private String setSchedule1Status(String status) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateSchedule1StatusCommand(status);
      response = networkConnectivity.executeCommand(request);
      if(response.charAt(12) == request.charAt(12)) {
        response = SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }

    return response;
  }

  /**
   * Same echo check and 20-character trimming as setSchedule1Status, applied to the second
   * schedule's command.
   */
  private String setSchedule2Status(String status) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateSchedule2StatusCommand(status);
      response = networkConnectivity.executeCommand(request);
      if(response.charAt(12) == request.charAt(12)) {
        response = SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }

    return response;
  }

  /**
   * Same echo check on character 12 and trimming as the schedule status helpers.
   */
  private String setManualModeStatus(String status) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateManualModeStatusCommand(status);
      response = networkConnectivity.executeCommand(request);
      if(response.charAt(12) == request.charAt(12)) {
        response = SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }

    return response;
  }

  /**
   * The flag chooses the on or off command for the given schedule; the reply is then checked and
   * trimmed as in the schedule status helpers.
   */
  private String setStandByStatus(boolean status, String whichSchedule) {
    String request;
    String response;
    try {
      if(status) {
        request = CommandProcessor.generateStandByOnCommand(whichSchedule);
      } else {
        request = CommandProcessor.generateStandByOffCommand(whichSchedule);
      }
      response = networkConnectivity.executeCommand(request);
      if(response.charAt(12) == request.charAt(12)) {
        response = SUCCESS_TAG + response.substring(response.indexOf("x"), 20);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }

    return response;
  }

  /**
   * Success needs the reply to contain the request text; only the bare marker is returned, so the
   * caller receives an empty "response".
   */
  private String switchMode() {
    String request;
    String response;
    try {
      request = CommandProcessor.generateActivateInternetModeCommand();
      response = networkConnectivity.executeCommand(request);
      if(response.contains(request)) {
        response = SUCCESS_TAG;
      } else  {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch(Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Accepted when the reply contains the request it was sent, and then answered with a fixed
   * message rather than the reply.
   */
  private String setDeviceToken(String deviceToken) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateDeviceTokenCommand(deviceToken);
      response = networkConnectivity.executeCommand(request);
      if(response.contains(request)) {
        response = SUCCESS_TAG+"Device Token updated successfully";
      } else  {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Raises the socket read timeout to 5000 ms before sending; only the exact reply "xsuccesspz"
   * counts as success, anything else or a timeout becomes a connection error.
   */
  private String resetInternetCredentials(String ssid, String password) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateInternetSSIDCommand(ssid, password);
      networkConnectivity.socket.setSoTimeout(5000);
      response = networkConnectivity.executeCommand(request);
      if(response != null && response.equals("xsuccesspz")) {
        response = SUCCESS_TAG + getString(R.string.internet_credentials_updated);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      e.printStackTrace();
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * The device must echo the request exactly; the echoed text is returned as the result.
   */
  private String setScheduleWeekDays(String schedule1Hex, String schedule2Hex) {
    String request;
    String response;
    try {
      request = CommandProcessor.generateWeekDaysCommand(schedule1Hex, schedule2Hex);
      response = networkConnectivity.executeCommand(request);
      if(response != null && response.equals(request)) {
        response = SUCCESS_TAG+response;
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      e.printStackTrace();
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Converts the reply into a digit string: every '#' becomes '0' and every '$' becomes '1'
   * (escaped because '$' is a regex anchor), then characters 1 to 14 are kept, dropping the
   * leading 'x'. For example "x$#$" followed by eleven more '#' gives "10100000000000". A reply
   * shorter than 15 characters throws and is reported as a connection error.
   */
  private String getScheduleWeekDays() {
    String request;
    String response;
    try {
      request = CommandProcessor.generateGetWeekDaysCommand();
      response = networkConnectivity.executeCommand(request);
      if(response != null && response.charAt(0) == 'x') {
        response = SUCCESS_TAG + response.replaceAll("#", "0").
            replaceAll("\\$", "1").substring(1,15);
      } else {
        response = ERROR_TAG + getString(R.string.error_connection);
      }
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }

    return response;
  }

  /**
   * The reply is discarded; success only means executeCommand returned without throwing.
   */
  private String sendDryHeat() {
    String response;
    try {
      networkConnectivity.executeCommand("xw#wz");
      response = SUCCESS_TAG+ "Dry heat added";
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Uses a 3000 ms read timeout and returns the reply unchecked; a null reply is concatenated as
   * the text "null".
   */
  private String readSSID() {
    String response;
    try {
      networkConnectivity.socket.setSoTimeout(3000);
      response = networkConnectivity.executeCommand("x#################qz");
      return SUCCESS_TAG+response;
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }

  /**
   * Same 3000 ms timeout and unchecked pass-through as readSSID, with a different query frame.
   */
  private String readProductDetails() {
    String response;
    try {
      networkConnectivity.socket.setSoTimeout(3000);
      response = networkConnectivity.executeCommand("x#################mz");
      return SUCCESS_TAG+response;
    } catch (Exception e) {
      response = ERROR_TAG + getString(R.string.error_connection);
    }
    return response;
  }


  // power control
  private String sendPower(String response) {
    try {
      return SUCCESS_TAG + networkConnectivity.executeCommand(response);
    } catch (Exception e) {
      e.printStackTrace();
      return ERROR_TAG + getString(R.string.error_connection);
    }
  }
}
