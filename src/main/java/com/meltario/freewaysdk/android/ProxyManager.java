/*
 * Keeps the current proxy endpoint for two modes, production and sandbox, in a single shared
 * instance. Any mode string other than production, compared without case, is treated as sandbox.
 * updateProxyInformation picks each mode's endpoint from a server JSON object, preferring the
 * first operator endpoint and falling back to the master proxyEndpoints, and it keeps the operator
 * lists. getNextProxyEndpoint then walks a mode's operator list, moving the current endpoint one
 * step forward on each call.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyManager {
    public static final String PRODUCTION_MODE_STRING = "production";
    public static final String SANDBOX_MODE_STRING = "sandbox";
    private static final String TAG = ("freeway " + ProxyManager.class.getSimpleName());
    private static volatile ProxyManager instance = null;
    /**
     * Both endpoints start empty, so getProxyEndpoint returns an empty string until a non-empty
     * endpoint has been set.
     */
    private String sandboxProxy = "";
    private String productionProxy = "";
    private JSONObject operatorEndpoints = null;

    /**
     * Searches linearly for the first non-null entry equal to endpoint, and returns -1 for a null
     * or empty array or when nothing matches.
     */
    private int indexOfEndpoint(String endpoint, JSONArray endpoints) {
        if (!(endpoints == null || endpoints.length() <= 0)) {
            for (int i = 0; i < endpoints.length(); i++) {
                if (!endpoints.isNull(i)) {
                    String candidate = endpoints.optString(i);
                    if (candidate.equals(endpoint)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Uses double-checked locking: the volatile field lets threads skip the lock once the instance
     * exists, and the second check inside the lock stops two threads from both creating one.
     */
    public static ProxyManager getInstance() {
        if (instance == null) {
            synchronized (ProxyManager.class) {
                if (instance == null) {
                    instance = new ProxyManager();
                }
            }
        }
        return instance;
    }

    public int getPort() {
        return 443;
    }

    /**
     * Moves to the entry after the current endpoint in the mode's operator list and makes it
     * current. With the list [a, b, c], a current b moves to c and c is returned; a current c is
     * last, so null is returned and c stays. A current endpoint that is not in the list, such as
     * one from the master fallback, also gives null.
     */
    public String getNextProxyEndpoint(String mode) {
        String nextEndpoint;
        String currentEndpoint;
        JSONArray endpointArray = getEndpointArray(mode);
        if (endpointArray == null || endpointArray.length() <= 0) {
            nextEndpoint = null;
        } else {
            nextEndpoint = null;
            currentEndpoint = getProxyEndpoint(mode);
            Logger.debugWithDetail(TAG, "", String.format(Utils.decodeString(""), new Object[]{currentEndpoint, mode}));
            int index = indexOfEndpoint(currentEndpoint, endpointArray);
            if (index >= 0) {
                int length = endpointArray.length();
                if (length > 0 && index < length - 1) {
                    String next = endpointArray.optString(index + 1);
                    Logger.debugWithDetail(TAG, "", String.format(Utils.decodeString(""), new Object[]{next}));
                    setProxyEndpoint(next, mode);
                    nextEndpoint = next;
                }
            }
        }
        Logger.debugWithDetail(TAG, "", String.format(Utils.decodeString(""), new Object[]{nextEndpoint}));
        return nextEndpoint;
    }

    private void setProxyEndpoint(String endpoint, String mode) {
        Logger.debugWithDetail(TAG, "", "setProxyEndPoint=> setting proxy enadpoint: " + endpoint + " , for mode: " + mode);
        if (PRODUCTION_MODE_STRING.equalsIgnoreCase(mode)) {
            this.productionProxy = endpoint;
        } else {
            this.sandboxProxy = endpoint;
        }
    }

    public String getProxyEndpoint(String mode) {
        return PRODUCTION_MODE_STRING.equalsIgnoreCase(mode) ? this.productionProxy : this.sandboxProxy;
    }

    public void updateProxyInformation(JSONObject proxyInfo) {
        Logger.debugWithDetail(TAG, "", "updateProxyInformation=> proxyInfoJsonObject is null: " + (proxyInfo == null));
        if (proxyInfo != null) {
            String sandboxEndpoint;
            String productionEndpoint;
            JSONArray sandboxEndpoints;
            JSONArray productionEndpoints;
            JSONObject operatorProxyEndpoints = proxyInfo.optJSONObject("operatorProxyEndpoints");
            Logger.debugWithDetail(TAG, "", "updateProxyInformation=> operatorProxyEndpointsJsonObject: " + (operatorProxyEndpoints != null ? operatorProxyEndpoints.toString() : null));
            if (operatorProxyEndpoints != null) {
                sandboxEndpoints = operatorProxyEndpoints.optJSONArray(SANDBOX_MODE_STRING);
                if (sandboxEndpoints == null || sandboxEndpoints.length() <= 0) {
                    sandboxEndpoint = null;
                } else {
                    sandboxEndpoint = sandboxEndpoints.optString(0);
                }
                productionEndpoints = operatorProxyEndpoints.optJSONArray(PRODUCTION_MODE_STRING);
                if (productionEndpoints == null || productionEndpoints.length() <= 0) {
                    productionEndpoint = null;
                } else {
                    productionEndpoint = productionEndpoints.optString(0);
                }
            } else {
                productionEndpoint = null;
                sandboxEndpoint = null;
            }
            // The stored lists are replaced even by null, so after an update without
            // operatorProxyEndpoints, getEndpointArray and getNextProxyEndpoint both return null.
            operatorEndpoints = operatorProxyEndpoints;
            JSONObject proxyEndpoints = proxyInfo.optJSONObject("proxyEndpoints");
            Logger.debugWithDetail(TAG, "", "updateProxyInformation=> masterProxyEndpointsJson: " + (proxyEndpoints != null ? proxyEndpoints.toString() : null));
            // The master proxyEndpoints fill in only a mode that still lacks an endpoint;
            // optString gives an empty string for a missing key.
            if (proxyEndpoints != null) {
                if (TextUtils.isEmpty(sandboxEndpoint)) {
                    sandboxEndpoint = proxyEndpoints.optString(SANDBOX_MODE_STRING);
                }
                if (TextUtils.isEmpty(productionEndpoint)) {
                    productionEndpoint = proxyEndpoints.optString(PRODUCTION_MODE_STRING);
                }
            }
            // An empty result leaves the current endpoint unchanged rather than clearing it.
            if (!TextUtils.isEmpty(sandboxEndpoint)) {
                setProxyEndpoint(sandboxEndpoint, SANDBOX_MODE_STRING);
            }
            if (!TextUtils.isEmpty(productionEndpoint)) {
                setProxyEndpoint(productionEndpoint, PRODUCTION_MODE_STRING);
            }
        }
    }

    /**
     * Returns the mode's operator endpoint list from the last update, or null when no list was
     * stored or the key is absent.
     */
    public JSONArray getEndpointArray(String mode) {
        String key;
        JSONArray endpoints = null;
        if (operatorEndpoints != null) {
            if (PRODUCTION_MODE_STRING.equalsIgnoreCase(mode)) {
                key = PRODUCTION_MODE_STRING;
            } else {
                key = SANDBOX_MODE_STRING;
            }
            endpoints = operatorEndpoints.optJSONArray(key);
        }

        String json = operatorEndpoints != null ? operatorEndpoints.toString() : null;
        String json2 = endpoints != null ? endpoints.toString() : null;
        String format = String.format(Utils.decodeString(""), new Object[]{json, json2, mode});
        Logger.debugWithDetail(TAG, "", format);
        return endpoints;
    }
}
