/*
 * Static helpers that share no state: they hash strings with SHA-1 or SHA-256, encode bytes as
 * lowercase hex or Base64, dump an Intent through FileLogger and close streams while logging
 * failures. sha1Hex chains sha1 into toHex. sha256Base64 hashes and Base64-encodes in one step.
 */
package com.meltario.freewaysdk.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Encodes with the platform default charset before hashing; empty input still yields the
     * 40-character hex digest of zero bytes.
     */
    public static String sha1Hex(String input) {
        final byte[] bytes = input.getBytes();
        return toHex(sha1(bytes, 0, bytes.length));
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so the output is twice the
     * input length; for example the byte -1 gives "ff" and the byte 10 gives "0a".
     */
    public static String toHex(byte[] data) {
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            // Masking turns the signed byte into 0..255, so the unsigned shift indexes the table
            // instead of producing a huge sign-extended value.
            int val = (data[i] & 0xff);
            result[i * 2] = HEX_DIGITS[val >>> 4];
            result[i * 2 + 1] = HEX_DIGITS[val & 0xf];
        }
        return new String(result);
    }

    /**
     * Writes a block of lines under one tag, framed by start and end lines carrying the action, so
     * entries from different intents can be told apart in the log.
     */
    public static void logIntent(Intent intent) {
        FileLogger.logDefault("JUtil: Utils", "Start:---------------------------------------- " + intent.getAction());
        FileLogger.logDefault("JUtil: Utils", "action: " + intent.getAction());
        FileLogger.logDefault("JUtil: Utils", "component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Each value goes through string concatenation, so a null value prints as "null".
            for (String key : extras.keySet()) {
                FileLogger.logDefault("JUtil: Utils", "key [" + key + "]: " +
                        extras.get(key));
            }
        }
        else {
            FileLogger.logDefault("JUtil: Utils", "no extras");
        }
        FileLogger.logDefault("JUtil: Utils", "End:---------------------------------------- " + intent.getAction());
    }

    /**
     * Closes the specified <code>closeable</code> object.
     *
     * If any <tt>IOException</tt>s occur they will be logged.
     * @param closeable the closeable object to close, or null if nothing to close
     * @return true if the object was closed without error, false if it was null or closing failed
     */
    public static final boolean closeQuietly(Closeable closeable) {
        // A null argument and a failed close both return false, so the result alone cannot tell
        // them apart.
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
                FileLogger.logThrowable(e);
            }
        }
        return false;
    }

    /**
     * Hashes only the len bytes starting at offset; a missing SHA-1 provider yields an empty
     * array, which toHex turns into an empty string.
     */
    public static byte[] sha1(byte[] data, int offset, int len) {
        MessageDigest digester = null;
        try {
            // A fresh digester per call means concurrent callers share no digest state.
            digester = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        }
        digester.reset();
        digester.update(data, offset, len);
        return digester.digest();
    }

    /**
     * Returns null for a null or empty payload instead of hashing it; otherwise the 32-byte digest
     * in Base64.DEFAULT, which is 44 characters followed by a line break.
     */
    public static String sha256Base64(String payload) throws NoSuchAlgorithmException {
        String encrypted = null;
        byte[] cipher_byte = null;
        if (!TextUtils.isEmpty(payload)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, as sha1Hex does.
            digest.update(payload.getBytes());
            cipher_byte = digest.digest();
            encrypted = Base64.encodeToString(cipher_byte, Base64.DEFAULT);
        }
        return encrypted;
    }
}
