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
    private String sandboxProxy = "";
    private String productionProxy = "";
    private JSONObject operatorEndpoints = null;

    private int indexOfEndpoint(String str, JSONArray jSONArray) {
        if (!(jSONArray == null || jSONArray.length() <= 0)) {
            for (int i = 0; i < jSONArray.length(); i++) {
                if (!jSONArray.isNull(i)) {
                    String optString = jSONArray.optString(i);
                    if (optString.equals(str)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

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

    public String getNextProxyEndpoint(String str) {
        String str2;
        String optString;
        JSONArray endpointArray = getEndpointArray(str);
        if (endpointArray == null || endpointArray.length() <= 0) {
            str2 = null;
        } else {
            str2 = null;
            optString = getProxyEndpoint(str);
            Logger.debugWithDetail(TAG, "", String.format(Utils.decodeString(""), new Object[]{optString, str}));
            int index = indexOfEndpoint(optString, endpointArray);
            if (index >= 0) {
                int length = endpointArray.length();
                if (length > 0 && index < length - 1) {
                    String optString2 = endpointArray.optString(index + 1);
                    Logger.debugWithDetail(TAG, "", String.format(Utils.decodeString(""), new Object[]{optString2}));
                    setProxyEndpoint(optString2, str);
                    str2 = optString2;
                }
            }
        }
        Logger.debugWithDetail(TAG, "", String.format(Utils.decodeString(""), new Object[]{str2}));
        return str2;
    }

    private void setProxyEndpoint(String str, String str2) {
        Logger.debugWithDetail(TAG, "", "setProxyEndPoint=> setting proxy enadpoint: " + str + " , for mode: " + str2);
        if ("production".equalsIgnoreCase(str2)) {
            this.productionProxy = str;
        } else {
            this.sandboxProxy = str;
        }
    }

    public String getProxyEndpoint(String str) {
        return "production".equalsIgnoreCase(str) ? this.productionProxy : this.sandboxProxy;
    }

    public void updateProxyInformation(JSONObject jSONObject) {
        Logger.debugWithDetail(TAG, "", "updateProxyInformation=> proxyInfoJsonObject is null: " + (jSONObject == null));
        if (jSONObject != null) {
            String str2;
            String str3;
            JSONArray optJSONArray;
            JSONArray optJSONArray2;
            JSONObject optJSONObject = jSONObject.optJSONObject("operatorProxyEndpoints");
            Logger.debugWithDetail(TAG, "", "updateProxyInformation=> operatorProxyEndpointsJsonObject: " + (optJSONObject != null ? optJSONObject.toString() : null));
            if (optJSONObject != null) {
                optJSONArray = optJSONObject.optJSONArray(SANDBOX_MODE_STRING);
                if (optJSONArray == null || optJSONArray.length() <= 0) {
                    str2 = null;
                } else {
                    str2 = optJSONArray.optString(0);
                }
                optJSONArray2 = optJSONObject.optJSONArray("production");
                if (optJSONArray2 == null || optJSONArray2.length() <= 0) {
                    str3 = null;
                } else {
                    str3 = optJSONArray2.optString(0);
                }
            } else {
                str3 = null;
                str2 = null;
            }
            operatorEndpoints = optJSONObject;
            JSONObject optJSONObject2 = jSONObject.optJSONObject("proxyEndpoints");
            Logger.debugWithDetail(TAG, "", "updateProxyInformation=> masterProxyEndpointsJson: " + (optJSONObject2 != null ? optJSONObject2.toString() : null));
            if (optJSONObject2 != null) {
                if (TextUtils.isEmpty(str2)) {
                    str2 = optJSONObject2.optString(SANDBOX_MODE_STRING);
                }
                if (TextUtils.isEmpty(str3)) {
                    str3 = optJSONObject2.optString("production");
                }
            }
            if (!TextUtils.isEmpty(str2)) {
                setProxyEndpoint(str2, SANDBOX_MODE_STRING);
            }
            if (!TextUtils.isEmpty(str3)) {
                setProxyEndpoint(str3, "production");
            }
        }
    }

    public JSONArray getEndpointArray(String str) {
        String optString;
        JSONArray jSONArray = null;
        if (operatorEndpoints != null) {
            if ("production".equalsIgnoreCase(str)) {
                optString = "production";
            } else {
                optString = SANDBOX_MODE_STRING;
            }
            jSONArray = operatorEndpoints.optJSONArray(optString);
        }

        String json = operatorEndpoints != null ? operatorEndpoints.toString() : null;
        String json2 = jSONArray != null ? jSONArray.toString() : null;
        String format = String.format(Utils.decodeString(""), new Object[]{json, json2, str});
        Logger.debugWithDetail(TAG, "", format);
        return jSONArray;
    }
}
