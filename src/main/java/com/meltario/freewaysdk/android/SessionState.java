/*
 * Holds the current session in static fields: the app key, the session id and the eligibility
 * token. It also records whether a session id has been set and whether eligibility has already
 * been rechecked. checkEligibility combines these to say when eligibility work must rerun, and
 * reset clears all of them.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;

public class SessionState {
    private static String appKey;
    private static String  sessionId;
    private static boolean sessionSet;
    private static String eligibilityToken;
    private static boolean eligibilityChecked;
    private static final String TAG = ""
            + Utils.decode("");

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        SessionState.appKey = appKey;
    }

    /**
     * Null-aware inequality: two nulls count as equal, while null against a value differs, so
     * isDifferent(null, "x") and isDifferent("x", null) are both true.
     */
    public static boolean isDifferent(String first, String second) {
        boolean isDifferent = true;
        if (first == null && second == null)
            isDifferent = false;
        else if (first != null)
            isDifferent = !first.equals(second);
        return isDifferent;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        String log = String.format(Utils.decode(""), sessionId);
        Logger.debugWithDetail(TAG, 
                "", log + "");
        SessionState.sessionId = sessionId;
        // Marks that a session exists, which makes checkEligibility return true while no recheck
        // has happened yet.
        sessionSet = true;
    }

    public static void reset() {
        appKey = null;
        sessionId = null;
        eligibilityToken = null;
        sessionSet = false;
        eligibilityChecked = false;
    }

    public static boolean isSessionChanged(String newSessionId) {
        return isDifferent(sessionId, newSessionId);
    }

    public static boolean isEligibilityChanged(String newEligibilityToken) {
        return isDifferent(eligibilityToken, newEligibilityToken);
    }

    /**
     * Returns true when the token differs from the stored one, or when a session was set and no
     * recheck has happened yet. It does not store the new token; that is left to
     * setEligibilityToken. Trace after reset and setSessionId: checkEligibility(null) returns
     * true, and a second identical call returns false.
     */
    public static boolean checkEligibility(String newEligibilityToken) {
        String log = String.format(Utils.decode(""), eligibilityToken, newEligibilityToken,
                eligibilityChecked, sessionSet);
        Logger.debugWithDetail(TAG, "", log + "");
        boolean reinit = false;
        if (isEligibilityChanged(newEligibilityToken)) {
            reinit = true;
        } else if (sessionSet == true && eligibilityChecked == false) {
            reinit = true;
        }
        if (reinit == true) {
            eligibilityChecked = true;
        }

        String log1 = String.format(Utils.decode(""), reinit);
        Logger.debugWithDetail(TAG, "", log1 + "");
        return reinit;
    }

    public static void setEligibilityToken(String newToken) {
        eligibilityToken = newToken;
    }

}
