/*
 * Static logcat front end gated by one LogLevel, whose setLevel also sets the FileLogger level.
 * Every message goes through writeLog, which adds a user and session prefix once both IDs are set
 * and splits long text into 4000-character pieces before platformLog picks the android.util.Log
 * method for the priority. Debug-style and warn calls need the level at or past DEBUG and error
 * calls at or past ERROR, in LogLevel declaration order.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;
import android.util.Log;

import com.meltario.freewaysdk.android.utils.Utils;

public class Logger {
    /**
     * Shared by every method; each call compares it against its own threshold.
     */
    private static LogLevel level = LogLevel.ERROR;

    /**
     * -1 means unset; the prefix is added only when neither ID is -1.
     */
    public static int userId = -1;
    public static int sessionId = -1;

    public static void writeLog(int logLevelCode, String tag, String message) {
        if (userId != -1 && sessionId != -1) {
            // The two IDs are joined with no separator: userId 12 and sessionId 345 give
            // "UID:12345 text".
            message = "UID:" + userId + "" + sessionId + " " + (message == null ? "" : message);
        }
        // Null or empty text is still logged, as an empty line.
        if (TextUtils.isEmpty(message)) {
            message = "";
        } else {
            // Logcat truncates long entries, so text is cut into 4000-character pieces: 9000
            // characters give two full pieces and a final 1000; exactly 8000 gives two pieces and
            // then an empty call.
            while (message.length() > 4000) {
                String t = message.substring(0, 4000);
                platformLog(logLevelCode, tag, t);
                message = message.substring(4000);
            }
        }
        platformLog(logLevelCode, tag, message);
    }

    public static void setLevel(LogLevel newLevel) {
        level = newLevel;

        // NONE maps to SILENT, DEBUG to VERBOSE, and every other level to DEFAULT.
        switch (newLevel) {
            case NONE:
                FileLogger.setLevel(FileLogLevel.SILENT);
                break;
            case DEBUG:
                FileLogger.setLevel(FileLogLevel.VERBOSE);
                break;
            default:
                FileLogger.setLevel(FileLogLevel.DEFAULT);
                break;
        }
    }

    public static void debug(String TAG, String details) {
        if (level.compareTo(LogLevel.DEBUG) >= 0)
            writeLog(Log.INFO, TAG, Utils.formatText(details));
    }

    public static void debugWithInt(String TAG, String details, int num) {
        if (level.compareTo(LogLevel.DEBUG) >= 0)
            writeLog(Log.INFO, TAG, Utils.formatText(details) + " " + num);
    }

    public static void debugWithDetail(String TAG, String details, String subDetail) {
        if (level.compareTo(LogLevel.DEBUG) >= 0)
            writeLog(Log.INFO, TAG, Utils.formatText(details) + " " + subDetail);
    }

    public static void debugIf(String TAG, String details, boolean showDebug) {
        // showDebug forces output at any level, and details are not passed through
        // Utils.formatText as in the other methods.
        if (showDebug || level.compareTo(LogLevel.DEBUG) >= 0)
            writeLog(Log.INFO, TAG, details);
    }

    public static void debugThrowable(Throwable throwable) {
        if (null != throwable && level.compareTo(LogLevel.DEBUG) >= 0)
            throwable.printStackTrace();
    }

    private static void platformLog(int priority, String tag, String message) {
        // Unlisted priorities, such as Log.ASSERT, fall back to Log.i.
        switch (priority) {
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            default:
                Log.i(tag, message);
                break;
        }
    }

    public static void error(String TAG, String details) {
        if (level.compareTo(LogLevel.ERROR) >= 0)
            writeLog(Log.ERROR, TAG, Utils.formatText(details));
    }

    public static void errorWithDetail(String TAG, String details, String subDetail) {
        if (level.compareTo(LogLevel.ERROR) >= 0)
            writeLog(Log.ERROR, TAG, Utils.formatText(details) + " " + subDetail);
    }

    public static void errorThrowable(Throwable throwable) {
        if (level.compareTo(LogLevel.ERROR) >= 0 && throwable != null)
            throwable.printStackTrace();
    }

    public static void warn(String TAG, String details, String subDetail) {
        // Warnings use the DEBUG threshold, not a warning-specific one.
        if (level.compareTo(LogLevel.DEBUG) >= 0)
            writeLog(Log.WARN, TAG, Utils.formatText(details) + " " + subDetail);
    }

}
