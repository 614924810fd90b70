/*
 * Validates numeric payload strings for named data fields, either a single value or a
 * comma-separated list, and offers small helpers for a rejection toast, a schedule flag and a
 * product make check. Each validator logs the whole input and returns false at the first element
 * that does not match, and no validator keeps state between calls.
 */
package com.lorriro.ui.plug.utils;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorriro.LorriRo;

public class SmartPlugUtils {

    /**
     * Accepts up to nine integer digits with an optional fraction of one to four digits, so
     * "12.5", "7" and ".25" pass while "12." and a ten-digit integer fail.
     */
    private static final String regexDecimal = "^(\\d{0,9}\\.\\d{1,4}|\\d{1,9})$";
    private static final boolean isDebugging = true;

    public static boolean isValidVG004(final String data) {
            // data must be non-null because it is trimmed first. An empty string splits into one
            // empty element and fails. split drops a trailing empty element, so
            // "1234567890123456," passes.
            final String[] splits = data.trim().split(",");
            for (final String datum : splits) {
                    if (!(datum.length() == 16 && TextUtils.isDigitsOnly(datum))) {
                        Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG004");
                        return false;
                    }
                }
            return true;
    }

    public static boolean isValidVG030(final String data) {
            final String[] splits = data.trim().split(",");
            for (final String datum : splits) {
                    if (!(datum.length() == 10 && TextUtils.isDigitsOnly(datum))) {
                        Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG030");
                        return false;
                    }
                }
            return true;
    }

    public static boolean isValidVG005(final String data) {
            // Unlike the list validators, this one returns false for null and does no trimming, so
            // a leading or trailing space fails the six-digit check.
            if (TextUtils.isEmpty(data) || !(data.length() == 6 && TextUtils.isDigitsOnly(data))) {
                Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG005");
                return false;
            }
            return true;
    }

    public static boolean isValidVG301(final String data) {
            if (TextUtils.isEmpty(data) || !(data.length() == 5 && TextUtils.isDigitsOnly(data))) {
                Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG301");
                return false;
            }
            return true;
    }

    public static boolean isValidVG191(final String data) {
            if (TextUtils.isEmpty(data) || !data.matches(regexDecimal)) {
                Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG191");
                return false;
            }
            return true;
    }

    public static boolean isValidVG014(final String data) {
            if (TextUtils.isEmpty(data) || !data.matches(regexDecimal)) {
                Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG014");
                return false;
            }
            return true;
    }

    public static boolean isValidVG045(final String data) {
            if (TextUtils.isEmpty(data) || !data.matches(regexDecimal)) {
                Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG045");
                return false;
            }
            return true;
    }

    public static boolean isValidVG251(final String data) {
            // Every comma-separated element must match regexDecimal, so an empty element such as
            // the first one in ",5" fails.
            final String[] splits = data.trim().split(",");
            for (final String datum : splits) {
                    if (!datum.matches(regexDecimal)) {
                        Log.e("Unexpected packet", "Received an unexpected data(" + data + ")" + " for " + "VG251");
                        return false;
                    }
            }
            return true;
    }

    public static void showInvalidToast(final String kpi, final String data) {
            final String msg = "Invalid Data " + "\"" + kpi + "\":" + "\"" + data + "\"";
            // Uses the application context, so the toast needs no live activity. Toast has to be
            // created on a thread with a Looper, normally the main thread.
            Toast.makeText(LorriRo.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isScheduleOn(final String schedule) {
            // Strings of 12 characters or fewer return false instead of throwing. For example, a
            // 13-character string with '1' at index 12 counts as on.
            return schedule.length() > 12 && schedule.charAt(12) == '1';
    }

    public static boolean is16ASocket(final String selectedProductMake) {
            // The substring match is case-sensitive, so "16a" does not count.
            return selectedProductMake.contains("16A");
    }

}
