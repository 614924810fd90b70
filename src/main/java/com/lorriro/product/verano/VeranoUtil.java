/*
 * Turns the heater's encoded status, schedule, energy, temperature and version responses into
 * display text, checks that two daily schedules stay apart, and registers daily alarms that start
 * ReceiverService. Schedule and energy fields, and the temperature after
 * CommandProcessor.ASCIIToChar, are read as a character code minus 35, so '#' is 0 and '-' is 10.
 * Schedule times come back as h:mm a text, the pattern formatDate and checkOverlap parse as UTC.
 * Both alarm methods overwrite the same two preference entries and key their PendingIntent by
 * notificationId.
 */
package com.lorriro.product.verano;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Verano utility methods for parsing device responses and scheduling alarms
 */

public class VeranoUtil {

    /**
     * Reads an h:mm a time such as "6:30 AM" as a moment on 1 January 1970 in UTC, so getTime() is
     * just the time of day in milliseconds (23,400,000 here); text that doesn't match prints a
     * stack trace and gives null.
     */
    public static Date formatDate(String myDate) {
        Date dateString = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateString = sdf.parse(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * True only when the command is exactly 8 characters and its character at index 5 is one of
     * the eight listed; any other length gives false and a null command throws.
     */
    public static boolean checkDryHeat(String command) {
        boolean heatDry = false;
        if (command.length() == 8 && "%&)-.12*".contains("" + command.charAt(5)))
            heatDry = true;
        return heatDry;
    }

    /**
     * Same test as checkDryHeat with a different set of eight characters.
     */
    public static boolean checkResetTime(String command) {
        boolean resetDry = false;
        if (command.length() == 8 && "+,-./012".contains("" + command.charAt(5)))
            resetDry = true;
        return resetDry;
    }

    /**
     * Scans in order, boxing each element and comparing by value, and returns on the first match;
     * an empty array gives false and a null array throws.
     */
    public static boolean checkStatus(char command, char list[]) {
        for (Character character : list) {
            if (character.equals(command))
                return true;
        }
        return false;
    }

    /**
     * Treats the first seven characters of command as Monday-to-Sunday flags and reports whether
     * today's is '1'; today comes from the default time zone, and a shorter command throws.
     */
    public static boolean checkWeekDay(String command) {
        Calendar currentTime = Calendar.getInstance();
        //Monday is index 0, Sunday is index 6
        int date = currentTime.get(Calendar.DAY_OF_WEEK) - 2;
        // Calendar numbers Sunday 1 through Saturday 7, so Wednesday (4) becomes 2 and only Sunday
        // (1 - 2 = -1) is moved to 6.
        date = date >= 0 ? date : 6;
        if (command.charAt(date) == '1')
            return true;
        else
            return false;
    }

    /**
     * Needs at least 11 characters; returns six strings, or null if any index or parse fails. With
     * '*' (42) and '-' (45) at indexes 1 and 2 the first ready time is "7:10", parsed as HH:mm and
     * re-rendered as "7:10 AM".
     */
    public static String[] formatScheduleResponse(String response) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            SimpleDateFormat sdfParse = new SimpleDateFormat("HH:mm");

            //Schedule Response
            int scheduleOneReadyTimeHours = response.charAt(1) - 35;
            int scheduleOneReadyTimeMins = response.charAt(2) - 35;
            int scheduleOneEndTimeHours = response.charAt(5) - 35;
            int scheduleOneEndTimeMins = response.charAt(6) - 35;

            // The response holds both ready times first (indexes 1 to 4), then both end times (5
            // to 8), then the two temperatures, while the result is grouped by schedule.
            int scheduleTwoReadyTimeHours = response.charAt(3) - 35;
            int scheduleTwoReadyTimeMins = response.charAt(4) - 35;
            int scheduleTwoEndTimeHours = response.charAt(7) - 35;
            int scheduleTwoEndTimeMins = response.charAt(8) - 35;
            int scheduleOneTemperature = response.charAt(9) - 35;
            int scheduleTwoTemperature = response.charAt(10) - 35;

            // Minutes are not zero-padded, so 0 minutes gives "7:0"; HH:mm parsing still reads
            // 07:00 and formatting restores the padding.
            String scheduleOneReadyTime = scheduleOneReadyTimeHours + ":" + scheduleOneReadyTimeMins;
            String scheduleOneEndTime = scheduleOneEndTimeHours + ":" + scheduleOneEndTimeMins;
            String scheduleTwoReadyTime = scheduleTwoReadyTimeHours + ":" + scheduleTwoReadyTimeMins;
            String scheduleTwoEndTime = scheduleTwoEndTimeHours + ":" + scheduleTwoEndTimeMins;

            Date date1 = sdfParse.parse(scheduleOneReadyTime);
            Date date2 = sdfParse.parse(scheduleOneEndTime);

            Date date3 = sdfParse.parse(scheduleTwoReadyTime);
            Date date4 = sdfParse.parse(scheduleTwoEndTime);


            // Ready, end and temperature for schedule one at 0 to 2, then the same for schedule
            // two at 3 to 5.
            String[] scheduleDetails = new String[6];
            scheduleDetails[0] = sdf.format(date1);
            scheduleDetails[1] = sdf.format(date2);
            scheduleDetails[2] = String.valueOf(scheduleOneTemperature);
            scheduleDetails[3] = sdf.format(date3);
            scheduleDetails[4] = sdf.format(date4);
            scheduleDetails[5] = String.valueOf(scheduleTwoTemperature);

            return scheduleDetails;
        } catch (Exception ex) {
            return null;

        }
    }

    /**
     * Reads characters 1 to 12, each a code minus 35 written as decimal text: two power readings
     * and a four-part time. "%&'(" at the start gives 2, 3, point, 4, 5, so "23.45"; the second
     * reading puts its point after three values. With no try block, a response shorter than 13
     * characters throws StringIndexOutOfBoundsException.
     */
    public static String[] formatEnergyResponse(String response) {

        String tempResponse = response.substring(1, 13);
        String scheduleOneHeatingPower = String.valueOf(tempResponse.charAt(0) - 35) +
                String.valueOf(tempResponse.charAt(1) - 35) +
                "." + String.valueOf(tempResponse.charAt(2) - 35) +
                String.valueOf(tempResponse.charAt(3) - 35);
        String scheduleTwoHeatingPower = String.valueOf(tempResponse.charAt(4) - 35) +
                String.valueOf(tempResponse.charAt(5) - 35) +
                String.valueOf(tempResponse.charAt(6) - 35) +
                "." + String.valueOf(tempResponse.charAt(7) - 35);

        String settingsTime = String.valueOf(tempResponse.charAt(8) - 35) +
                String.valueOf(tempResponse.charAt(9) - 35) +
                String.valueOf(tempResponse.charAt(10) - 35) +
                String.valueOf(tempResponse.charAt(11) - 35);


        String[] energyValues = new String[3];
        energyValues[0] = scheduleOneHeatingPower;
        energyValues[1] = scheduleTwoHeatingPower;
        energyValues[2] = settingsTime;

        return energyValues;
    }

    private static int subtractResponse(final String value) {
        //X=Response-35 where the Response refers to the ASCII character.
        return Math.round(Integer.parseInt(value) - 35);
    }

    /**
     * The characters at indexes 2 and 3, after CommandProcessor.ASCIIToChar, give the whole part
     * and the part after the point, each as code minus 35: codes 58 and 40 give "23.5", so 23.5f.
     * A response shorter than 4 characters, or joined text Float can't parse, throws.
     */
    public static float parseTemperature(String temperatureResponse) {
        char temperature = CommandProcessor.ASCIIToChar(temperatureResponse.charAt(2));
        char temperatureLead = CommandProcessor.ASCIIToChar(temperatureResponse.charAt(3));

        String temperatureString = subtractResponse(String.valueOf((int) temperature)) + "." + subtractResponse(String.valueOf((int) temperatureLead));
        return Float.parseFloat(temperatureString);
    }

    /**
     * Returns hardware then software version using first-occurrence searches. For "xA1.0,2.3m"
     * hardware runs from two past the 'x' to the comma ("1.0") and software from after the comma
     * to the 'm' ("2.3"). No comma leaves the list empty; an 'm' missing or before the comma
     * leaves only the hardware entry.
     */
    public static List<String> parseProductDetails(String versionRequest) {
        List<String> productDetails = new ArrayList<>();
        try {
            String hardwareVersion = versionRequest.substring(versionRequest.indexOf('x') + 2, versionRequest.indexOf(','));
            productDetails.add(hardwareVersion);

            String softwareVersion = versionRequest.substring(versionRequest.indexOf(',') + 1, versionRequest.indexOf('m')).trim();
            productDetails.add(softwareVersion);
        } catch (Exception ignore) {
            //Malformed response: keep whatever was parsed so far
        }
        return productDetails;
    }

    /**
     * Sets a repeating daily alarm that starts ReceiverService with the action and device name.
     * Because the request code is notificationId and the Intent's target stays the same, a second
     * call with the same id updates that PendingIntent's extras and replaces its alarm.
     */
    public static void registerAlarmForSchedule(Context context, String deviceName, VeranoNotificationAction action, int notificationId, int hourOfDay, int minute) {
        //Intent to be fired daily at the given time
        Intent serviceIntent = new Intent(context, ReceiverService.class);
        // The enum goes in as a Serializable extra, while the preference copy is its name, which
        // VeranoNotificationAction.toVeranoActionEnum can map back.
        serviceIntent.putExtra(VeranoConstants.SERVICE_ACTION, action);
        serviceIntent.putExtra(VeranoConstants.EXTRA_PARAM1, deviceName);

        //Store the current service action and its parameter
        SharedPreferences preferences = context.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VeranoConstants.CURRENT_SERVICE_ACTION, action.toString());
        editor.putString(VeranoConstants.CURRENT_EXTRA_PARAM1, deviceName);
        editor.apply();

        PendingIntent serviceReceiver;

        // FLAG_IMMUTABLE exists only from API 23 (M), so older releases get FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            serviceReceiver = PendingIntent.getService(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            serviceReceiver = PendingIntent.getService(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        //Schedule for the next day if the time has already passed by more than a minute
        long nextAlarmTime = calendar.getTimeInMillis();
        // Positive once the target has passed: at 7:00 for a 6:00 target it is 3,600,000 ms, so
        // the first alarm moves to 6:00 tomorrow; at 6:00:45 it is 45,000 ms and today's time is
        // kept.
        long requestedTime = Calendar.getInstance().getTimeInMillis() - nextAlarmTime;
        if (requestedTime > 60*1000) {
            nextAlarmTime = nextAlarmTime + AlarmManager.INTERVAL_DAY;
        }

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarmTime, AlarmManager.INTERVAL_DAY, serviceReceiver);
    }

    /**
     * Same steps and preference entries as registerAlarmForSchedule, but with no next-day shift: a
     * time earlier today is passed unchanged as the first trigger.
     */
    public static void registerAlarmForManualTemp(Context context, String deviceName, VeranoNotificationAction action, int notificationId, int hourOfDay, int minute) {
        //Intent to be fired daily at the given time
        Intent serviceIntent = new Intent(context, ReceiverService.class);
        serviceIntent.putExtra(VeranoConstants.SERVICE_ACTION, action);
        serviceIntent.putExtra(VeranoConstants.EXTRA_PARAM1, deviceName);

        //Store the current service action and its parameter
        SharedPreferences preferences = context.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VeranoConstants.CURRENT_SERVICE_ACTION, action.toString());
        editor.putString(VeranoConstants.CURRENT_EXTRA_PARAM1, deviceName);
        editor.apply();

        PendingIntent serviceReceiver;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            serviceReceiver = PendingIntent.getService(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            serviceReceiver = PendingIntent.getService(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, serviceReceiver);
    }


    /**
     * Parses the four h:mm a times as UTC times of day. For 6:00–6:30 and 7:00–7:30, schedule two
     * starts after schedule one ends and the 30-minute gap gives 2; for 6:00–7:00 and 7:00–8:00
     * neither start is strictly after the other end, so touching windows give 1. Text that fails
     * to parse leaves the result at 0.
     */
    public static int checkOverlap(String scheduleOneStartTime, String scheduleOneEndTime, String scheduleTwoStartTime, String scheduleTwoEndTime) {

        //0: no conflict, 1: schedules overlap, 2: less than an hour between schedules
        int scheduleStatus = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date scheduleOneStartDate = sdf.parse(scheduleOneStartTime);
            Date scheduleOneEndDate = sdf.parse(scheduleOneEndTime);
            Date scheduleTwoStartDate = sdf.parse(scheduleTwoStartTime);
            Date scheduleTwoEndDate = sdf.parse(scheduleTwoEndTime);

            long startDate1 = scheduleOneStartDate.getTime();
            long endDate1 = scheduleOneEndDate.getTime();
            long startDate2 = scheduleTwoStartDate.getTime();
            long endDate2 = scheduleTwoEndDate.getTime();

            if (scheduleOneStartDate.after(scheduleTwoEndDate) || scheduleTwoStartDate.after(scheduleOneEndDate)) {

                // Whole minutes, truncated; positive only when schedule one starts after schedule
                // two ends, otherwise the second check below decides.
                long difference = (startDate1 - endDate2) / 1000 / 60;

                // A gap of exactly 60 minutes does not count: 6:00–6:30 with 7:30–8:00 gives 0.
                if (difference < 60 && difference > 0) {
                    scheduleStatus = 2;
                } else {
                    difference = (startDate2 - endDate1) / 1000 / 60;
                    if (difference < 60 && difference > 0) {
                        scheduleStatus = 2;
                    } else {
                        scheduleStatus = 0;
                    }
                }

            } else {
                scheduleStatus = 1;
            }
        } catch (Exception ignore) {
        }
        return scheduleStatus;
    }

    /**
     * Builds a comma-separated message from the characters at indexes 4 and 5: the first selects
     * one of the listed combinations, and the second, if it is one of eight codes, appends a
     * heating failure warning. Returns null when neither adds text, but the empty string when
     * errorCode is null or shorter than six characters, since the exception skips the null check.
     */
    public static String parseError(String errorCode) {

        String errorString = "";
        int scheduleOneStatus = 0, scheduleTwoStatus = 0;
        try {
            // The ints hold character codes, so the switch below matches char literals directly;
            // an unlisted character adds nothing.
            scheduleOneStatus = errorCode.charAt(4);
            scheduleTwoStatus = errorCode.charAt(5);
            switch (scheduleOneStatus) {

                case '$':
                    errorString = "Temperature sensor open";
                    break;
                case '%':
                    errorString = "Temperature sensor short";
                    break;
                case '&':
                    errorString = "Temperature sensor open" + "," + "Temperature sensor short";
                    break;
                case '\'':
                    errorString = "Over temperature";
                    break;
                case '(':
                    errorString = "Temperature sensor open" + "," + "Over temperature";
                    break;
                case ')':
                    errorString = "Temperature sensor short" + "," + "Over temperature";
                    break;
                case '*':
                    errorString = "Temperature sensor open" + "," + "Temperature sensor short" + "," + "Over temperature";
                    break;
                case '+':
                    errorString = "Heating system failed";
                    break;
                case ',':
                    errorString = "Temperature sensor open" + "," + "Heating system failed";
                    break;
                case '-':
                    errorString = "Temperature sensor short" + "," + "Heating system failed";
                    break;
                case '.':
                    errorString = "Temperature sensor open" + "," + "Temperature sensor short" + "," + "Heating system failed";
                    break;
                case '/':
                    errorString = "Over temperature" + "," + "Heating system failed";
                    break;
                case '0':
                    errorString = "Temperature sensor open" + "," + "Over temperature" + "," + "Heating system failed";
                    break;
                case '1':
                    errorString = "Temperature sensor short" + "," + "Over temperature" + "," + "Heating system failed";
                    break;
                case '2':
                    errorString = "Temperature sensor open" + "," + "Temperature sensor short" + "," + "Over temperature" + "," + "Heating system failed";
                    break;
                default:
                    break;
            }
            if (scheduleTwoStatus == '$' || scheduleTwoStatus == '&' || scheduleTwoStatus == '(' || scheduleTwoStatus == '*' || scheduleTwoStatus == ',' || scheduleTwoStatus == '.' || scheduleTwoStatus == '0' || scheduleTwoStatus == '2') {
                errorString += "," + "Heating System Failed " + "\n" + " Immediately switch off water heater supply";
            }

            if (errorString.isEmpty()) {
                errorString = null;
            }
        } catch (Exception e) {
        }
        return errorString;

    }
}
