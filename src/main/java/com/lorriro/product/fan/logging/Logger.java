/*
 * Sends this app's logcat output for one tag to a text file on external storage, through a single
 * lazily created instance. initLogging makes the folder and file, clears the logcat buffer, starts
 * a logcat process that writes to the file, and then writes a device header. writeLog logs under
 * the same tag, so its lines reach the file.
 */
package com.lorriro.product.fan.logging;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    /**
     * Used both as the tag for Log calls and in the logcat filter, so only messages logged with
     * this tag reach the file.
     */
    private final String TAG = "BizConnectionData";
    /**
     * Twelve-hour clock with an AM/PM marker, for example "03:07:09 PM".
     */
    private final SimpleDateFormat logTimeFormat = new SimpleDateFormat("hh:mm:ss a");
    /**
     * Hour and minute first, then day, month and year, so two sessions started in the same minute
     * get the same file name.
     */
    private final SimpleDateFormat nameTimeFormat = new SimpleDateFormat("hh:mm_dd:MM:yyyy");

    private static Logger instance;
    /**
     * Set only by initLogging, and only when storage is mounted; writeLogHeader dereferences it,
     * so it needs initLogging to have run first.
     */
    private File logFile;

    private Logger() {
    }

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void initLogging() {
        if (isExternalStorageWritable()) {
            File path = new File(
                    Environment.getExternalStorageDirectory() + "/BizbrollyLogs");
            logFile = new File(path, "LOG_" + nameTimeFormat.format(new Date()) + ".txt");
            if (!path.exists()) {
                // mkdir creates only the last folder in the path, not any missing parents.
                path.mkdir();
            }
            // The filter "TAG:I *:S" keeps info and higher priorities for this tag and silences
            // every other tag; exec starts the process and returns without waiting for it.
            try {
                // clear the existing log buffer
                Runtime.getRuntime().exec("logcat -c");
                // write new logs according to the tags provided
                Runtime.getRuntime().exec("logcat -f " + logFile + " " + TAG + ":I " + "*:S");
                writeLogHeader();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeLog(String msg) {
        // Error priority is above the info threshold in the filter, so these lines pass it; the
        // time is appended after " : ".
        Log.e(TAG, msg + " : " + logTimeFormat.format(new Date()));
    }

    public void writeLogHeader() {
        // Skips the header if the logcat process has not created the file yet. Opening the stream
        // without append mode truncates the file, so the header replaces whatever it already held.
        if (logFile.exists()) {
            try {
                String header = "Logs for device: " + Build.MANUFACTURER + " " + Build.PRODUCT;
                FileOutputStream out = new FileOutputStream(logFile);
                try {
                    out.write(header.getBytes());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state allows writing; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
