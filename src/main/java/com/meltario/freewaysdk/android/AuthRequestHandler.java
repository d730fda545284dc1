/*
 * Parses, stores and checks the authentication response returned by the eligibility service.
 * isAuthResponseValid decides whether a response counts as a success, and parseAuthResponse then
 * copies the first "sdAuthResp" entry into a MediaFileInfo, mapping each auth field onto one of
 * its fields (for example httpsProxyIP into url and sdPort into bitrate). Parsing also writes the
 * expiry into the static VerizonAuthManager.authExpiryTime and a timer interval into the settings
 * store. clearAuthResponse drops the stored value so readers see none.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequestHandler {

    private MediaFileInfo authResponse;
    final VerizonAuthManager eligibilityManager;

    public AuthRequestHandler(VerizonAuthManager eligibilityManager) {
        this.eligibilityManager = eligibilityManager;
    }

    final MediaFileInfo getAuthResponse() {
        return authResponse;
    }

    /**
     * reValidationBefore is taken as epoch seconds, and time is the whole seconds left until then.
     * The stored interval is the larger of the retry delay and half of that time. For example,
     * with 600 s left and a retry delay of 60, the interval becomes 300. Once the expiry has
     * passed, time is negative and the retry delay is kept.
     */
    private void scheduleRevalidation(long reValidationBefore) {

        long expiryTime = reValidationBefore * 1000;  // seconds to milliseconds
        VerizonAuthManager.authExpiryTime = expiryTime;
        int time = (int) ((VerizonAuthManager.authExpiryTime - new Date().getTime()) / 1000);
        long timerInterval = TimingConfig.getRetryDelay();
        if (timerInterval < (time / 2)) {
            timerInterval = (time / 2);
        }
        VerizonAuthManager.settingsStore.setLong(PreferenceKey.VERIFIER_TIMER, timerInterval);
    }

    /**
     * Only the first array entry is read. A missing or empty array leaves any earlier stored
     * response in place.
     */
    void parseAuthResponse(JSONObject jsonObject) {

        JSONArray respArr = jsonObject.optJSONArray("sdAuthResp");
        if (respArr != null && respArr.length() > 0) {
            try {
                ProxyManager.getInstance().getProxyEndpoint("production");
                JSONObject respItem = respArr.getJSONObject(0);
                if (respItem != null) {
                    authResponse = new MediaFileInfo();
                    authResponse.width = respItem.optInt("reqId");
                    authResponse.height = respItem.optInt("authRespCode");
                    authResponse.mimeType = respItem.optString("instanceId");
                    authResponse.url = respItem.optString("httpsProxyIP");
                    authResponse.bitrate = respItem.optInt("sdPort");
                    // offset carries revalidateBefore, which scheduleRevalidation and later
                    // readers treat as an expiry in seconds.
                    authResponse.offset = respItem.optLong("revalidateBefore");
                    authResponse.rowIndex = respItem.optInt("sessionVer");
                    authResponse.lastModified = respItem.optLong("sessionId");
                    authResponse.label = respItem.optString("sessionToken");
                    scheduleRevalidation(authResponse.offset);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    final void clearAuthResponse() {
        this.authResponse = null;
    }

    /**
     * Returns true only when statusCode is 200, the array is non-empty and each entry checked has
     * authRespCode 1200 and a non-empty instanceId. The first failing entry ends the loop with
     * false.
     */
    final boolean isAuthResponseValid(JSONObject jsonObject) {

        final int statusCode = jsonObject.optInt("statusCode");
        boolean result = false;
        // check for status code
        if (statusCode == 200) {
            final JSONArray responseArray = jsonObject.optJSONArray("sdAuthResp");
            if (responseArray != null && responseArray.length() > 0) {
                try {
                    for (int i = 0; i < responseArray.length(); i++) {
                        final JSONObject respItem = responseArray.getJSONObject(i);
                        if (respItem == null) continue;

                        int authRespCode = respItem.optInt("authRespCode");
                        String instanceId = respItem.optString("instanceId");
                        result = !TextUtils.isEmpty(instanceId) && authRespCode == 1200;
                        if (!result) {
                            break;
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }
}
