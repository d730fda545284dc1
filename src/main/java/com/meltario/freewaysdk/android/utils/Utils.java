/*
 * Static helpers for string formatting, timestamps and ids, a retry delay, mapping a request's
 * HTTP status and failure type to an ErrorCode, and reading device, OS, app, telephony and
 * native-library details from Build or a Context. Apart from the one Random behind pickIndex, the
 * methods keep no state between calls, so none depends on another having run first. Several string
 * helpers pass their text through decode, which returns it unchanged.
 */
package com.meltario.freewaysdk.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.ErrorType;
import com.meltario.freewaysdk.android.HashUtils;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Static helpers shared across the SDK.
 */
public final class Utils {
    private static final Random random = new Random();

    private Utils() {
    }

    /**
     * Returns the hidden literal as it is given.
     */
    public static String decode(String text) {
        return text;
    }

    public static String decodeString(String text) { return decode(text); }
    public static String formatText(String text) { return decode(text); }
    public static String getString(String text) { return decode(text); }
    public static String resolveString(String text) { return decode(text); }
    public static String getTagName(String text) { return decode(text); }
    public static String tagSuffix(String text) { return decode(text); }
    public static String getVersion(String text) { return decode(text); }
    public static String getFormat(String text) { return decode(text); }
    public static String decodeWithSeed(String text, String seed) { return decode(text); }

    public static String format(String format, Object... args) {
        // Locale.US fixes number formatting whatever the device locale is, so format("%.1f", 2.5)
        // gives "2.5" and never "2,5".
        return String.format(Locale.US, format, args);
    }

    public static String formatTime(long timeMillis) {
        // A new SimpleDateFormat per call means no formatter instance is shared between threads.
        // The JVM's default time zone applies, and Z appends its offset, so 0 ms in UTC prints
        // 1970-01-01T00:00:00.000+0000.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(timeMillis));
    }

    public static String formatElapsed(long elapsedMillis) {
        return elapsedMillis + " ms";
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static int pickIndex(int count) {
        // Returns a value from 0 to count - 1. Random.nextInt throws IllegalArgumentException when
        // count is zero or negative.
        return random.nextInt(count);
    }

    /**
     * Doubles the retry delay, starting at 1.
     */
    public static int computeBackoff(int delay) {
        // Zero is the starting value and becomes 1, so repeated calls give 1, 2, 4, 8. Any other
        // value, negative included, is simply doubled in int arithmetic.
        return delay == 0 ? 1 : delay * 2;
    }

    /**
     * The checks run in a fixed order and the first match wins. NO_NETWORK gives DEVICE_OFFLINE
     * even with a 5xx status, and a timeout or exhausted retries beats 401 or 403. For example,
     * 403 with TIMEOUT yields SERVER_UNAVAILABLE, and 404 with any other error type yields
     * UNKNOWN.
     */
    public static ErrorCode toErrorCode(int httpStatus, ErrorType errorType) {
        if (errorType == ErrorType.NO_NETWORK) return ErrorCode.DEVICE_OFFLINE;
        if (errorType == ErrorType.TIMEOUT || errorType == ErrorType.RETRY_LIMIT_REACHED || httpStatus >= 500) {
            return ErrorCode.SERVER_UNAVAILABLE;
        }
        if (httpStatus == 401 || httpStatus == 403) return ErrorCode.DEVKEY_INVALID;
        return ErrorCode.UNKNOWN;
    }

    public static String encodeBytes(byte[] bytes) {
        return HashUtils.toHex(bytes);
    }

    public static boolean isUrl(String text) {
        return text != null && (text.startsWith("http://") || text.startsWith("https://"));
    }

    public static String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsDescription() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getBuildDescription() {
        return Build.FINGERPRINT;
    }

    public static String getAppDescription(Context context) {
        if (context == null) return "";
        JSONObject metaData = getAppMetaData(context);
        // optString yields "" for a missing key, so if the version could not be read the result is
        // the package name followed by a trailing space.
        return metaData.optString("packageName") + " " + metaData.optString("appVersion");
    }

    public static String getCountryCode(Context context) {
        TelephonyManager telephony = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? "" : telephony.getNetworkCountryIso();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Keys are filled as appName, packageName, appVersion in that order. An exception stops the
     * filling there and the partial object is returned, so a failed getPackageInfo leaves appName
     * and packageName but no appVersion.
     */
    public static JSONObject getAppMetaData(Context context) {
        JSONObject metaData = new JSONObject();
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            metaData.put("appName", String.valueOf(context.getPackageManager().getApplicationLabel(appInfo)));
            metaData.put("packageName", context.getPackageName());
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            metaData.put("appVersion", packageInfo.versionName);
        } catch (Exception e) {
            // the record keeps what it could read
        }
        return metaData;
    }

    public static String[] getNetworkMccMnc(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? null : splitMccMnc(telephony.getNetworkOperator());
    }

    public static String[] getSimMccMnc(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? null : splitMccMnc(telephony.getSimOperator());
    }

    /**
     * The first three characters are taken as MCC and the rest as MNC: "310260" gives "310" and
     * "260", and "31026" gives "310" and "26". A null, empty or three-character string gives null.
     */
    private static String[] splitMccMnc(String operator) {
        if (TextUtils.isEmpty(operator) || operator.length() < 4) return null;
        return new String[]{operator.substring(0, 3), operator.substring(3)};
    }

    public static String getCustomLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    public static String[] getCustomLibNames(Context context, String libPath) {
        // Only entry names ending in ".so" are kept. File.list returns null when the path is not a
        // readable directory, and that case becomes an empty array, as a null path does.
        String[] names = libPath == null ? null : new File(libPath).list((dir, name) -> name.endsWith(".so"));
        return names == null ? new String[0] : names;
    }

    public static int getTargetApiLevel(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}
