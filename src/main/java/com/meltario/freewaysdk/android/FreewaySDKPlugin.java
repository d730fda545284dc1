/*
 * Bridges calls from a Cordova app's JavaScript to the static Session API. execute matches the
 * action string against SDK_APIS, checks the argument count and hands off to a private method.
 * That method runs the Session call on the activity's UI thread and reports the resulting
 * ErrorCode name back as a JSON object with action and errorCode keys. Initialize and register
 * store their callback contexts in fields, so later events from the two inner handler classes
 * reach the same JavaScript callback. Every other call answers once through the context it was
 * given.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreewaySDKPlugin extends CordovaPlugin {

    /**
     * Shared by the initialize runnable and DelegateCallbackHandler, so the immediate result and
     * the later afterInitialization event reach one JavaScript callback; each new initialize call
     * replaces it.
     */
    private CallbackContext mInitializationCallbackContext;
    /**
     * Set by register and read by StatusChangeCallbackHandler for every status change, so results
     * sent on it keep the callback open.
     */
    private CallbackContext mOnStatusChangeCallbackContext;
    /**
     * Single instances, so the handler object given to Session.register is the same one later
     * passed to Session.unregister in unregister and close.
     */
    private DelegateCallbackHandler mDelegateHandler = new DelegateCallbackHandler();
    private StatusChangeCallbackHandler mStatusChangeCallbackHandler = new StatusChangeCallbackHandler();

    private static final String TAG = "FreewaySDKPlugin";

    /**
     * Constant names must match the JavaScript action strings exactly, because execute compares
     * the action against name() and each result echoes that name back.
     */
    private enum SDK_APIS {
        initialize, setUserPhoneNumber, close, setSponsoredIPs, startSponsoredSession, stopSponsoredSession,
        getStatus, register,  unregister, setConfigParam, setSponsoredSessionLimit, getSponsoredSessionLimit
    }

    /**
     * Returns false only when a recognized action arrives without enough arguments; the Session
     * work runs later on the UI thread, so true says nothing about whether that call succeeded.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.i(TAG, "Freeway SDK API call for: " + action + " args: " + args);

        if(!TextUtils.isEmpty(action))  {
            if(SDK_APIS.initialize.name().equals(action)){

                // Needs at least devKey and userId; a third element, when present, becomes the
                // sponsored id. For example, ["key","user"] initializes with sponsoredId null.
                if(args != null && args.length() > 1) {
                    // Stored before the runnable is posted, because both the runnable and the
                    // delegate read this field rather than a parameter.
                    mInitializationCallbackContext = callbackContext;
                    if(args.length() > 2)
                        initialize(args.optString(0), args.optString(1), args.optString(2));
                    else
                        initialize(args.optString(0), args.optString(1), null);
                } else {
                    return false;
                }

            } else if(SDK_APIS.setUserPhoneNumber.name().equals(action)){
                if(args != null && args.length() > 0) {
                    setUserPhoneNumber(callbackContext, args.optString(0));
                } else {
                    return false;
                }
            } else if(SDK_APIS.close.name().equals(action)){
                close(callbackContext);
            } else if(SDK_APIS.setSponsoredIPs.name().equals(action)){
                if(args != null && args.length() > 0) {
                    // Every element of args becomes an IP string, not just the first one.
                    String[] ipArray =  toStringArray(args);
                    setSponsoredIPs(callbackContext, ipArray);
                } else {
                    return false;
                }
            } else if(SDK_APIS.startSponsoredSession.name().equals(action)){
                startSponsoredSession(callbackContext);
            } else if(SDK_APIS.stopSponsoredSession.name().equals(action)){
                if(args != null && args.length() > 0) {
                    // optBoolean yields false when the first element is missing or is not true or
                    // "true".
                    boolean keepActiveConnections = args.optBoolean(0);
                    stopSponsoredSession(callbackContext, keepActiveConnections);
                } else {
                    return false;
                }
            } else if(SDK_APIS.getStatus.name().equals(action)){
                getStatus(callbackContext);
            } else if(SDK_APIS.register.name().equals(action)){
                // register() takes no parameter and its runnable reads this field, so the field
                // must be assigned first.
                mOnStatusChangeCallbackContext = callbackContext;
                register();
            } else if(SDK_APIS.unregister.name().equals(action)){
                unregister(callbackContext);
            } else if(SDK_APIS.setConfigParam.name().equals(action)){
                if(args != null && args.length() > 0) {
                    // Only the first element is read, and it is expected to be a JSON object of
                    // key/value pairs.
                    Map<String, String> configParams =  getConfigParamMap(args);
                    setConfigParam(callbackContext, configParams);
                } else {
                    return false;
                }
            } else if(SDK_APIS.setSponsoredSessionLimit.name().equals(action)){
                if(args != null && args.length() > 1) {
                    // optLong gives 0 for a missing or non-numeric value, so a bad argument
                    // becomes a zero limit instead of a rejected call.
                    long dataUsageInBytes = args.optLong(0);
                    long durationInSec = args.optLong(1);
                    setSponsoredSessionLimit(callbackContext, dataUsageInBytes, durationInSec);
                } else {
                    return false;
                }
            } else if(SDK_APIS.getSponsoredSessionLimit.name().equals(action)){
                getSponsoredSessionLimit(callbackContext);
            }

        }

        return true;
    }

    private void initialize(final String devKey, final String userId, final String sponsoredId) {
        // Runs Session.initialize with the activity as context and mDelegateHandler as delegate;
        // the result is sent with keepCallback so the context stays usable for
        // afterInitialization.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = Session.initialize(devKey, userId, sponsoredId, mDelegateHandler, cordova.getActivity());
                String errorMessage = errorCode.name();
                if(mInitializationCallbackContext != null) {
                    if(errorCode == ErrorCode.NONE) {
                        sendSuccessCallback(mInitializationCallbackContext, getObjectForApiResult(SDK_APIS.initialize.name(), errorMessage));
                    } else {
                        sendErrorCallback(mInitializationCallbackContext, getObjectForApiResult(SDK_APIS.initialize.name(), errorMessage));
                    }
                }
            }
        });
    }

    /**
     * Same shape as the other single-shot wrappers: NONE goes to success and any other code goes
     * to error, each carrying {"action":"setUserPhoneNumber","errorCode":name}, which closes the
     * JavaScript callback.
     */
    private void setUserPhoneNumber(final CallbackContext callbackContext, final String phoneNumber) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = Session.setUserPhoneNumber(phoneNumber);
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if(errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.setUserPhoneNumber.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.setUserPhoneNumber.name(), errorMessage));
                    }
                }
            }
        });

    }

    private void close(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unregisters the shared status handler before closing; that unregister result is
                // discarded and only the close result is reported.
                Session.unregister(mStatusChangeCallbackHandler);
                ErrorCode errorCode = Session.close();
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if(errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.close.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.close.name(), errorMessage));
                    }
                }
            }
        });

    }

    private void setSponsoredIPs(final CallbackContext callbackContext, final String[] ipArray) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = Session.setSponsoredIPs(ipArray);
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if (errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.setSponsoredIPs.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.setSponsoredIPs.name(), errorMessage));
                    }
                }
            }
        });
    }

    private void startSponsoredSession(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = Session.startSponsoredSession();
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if (errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.startSponsoredSession.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.startSponsoredSession.name(), errorMessage));
                    }
                }
            }
        });
    }

    private void stopSponsoredSession(final CallbackContext callbackContext, final boolean keepActiveConnections) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag from execute is passed through unchanged; it is false when the argument
                // was not a boolean.
                ErrorCode errorCode = Session.stopSponsoredSession(keepActiveConnections);
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if (errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.stopSponsoredSession.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.stopSponsoredSession.name(), errorMessage));
                    }
                }
            }
        });
    }

    private void getStatus(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Status status = Session.getStatus();
                // A null status is reported as an empty string, and this call always answers
                // through success, never error.
                String errorMessage = "";
                if(status != null)
                    errorMessage = status.name();
                if(callbackContext != null) {
                    callbackContext.success(getObjectForSDKStatus(SDK_APIS.getStatus.name(), errorMessage));
                }
            }
        });
    }

    private void register() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both this registration result and every later onStatusChange event go to
                // mOnStatusChangeCallbackContext with keepCallback, so one callback first receives
                // {"action":"register",...} and then one {"action":"onStatusChange","status":...}
                // per change.
                ErrorCode errorCode = Session.register(mStatusChangeCallbackHandler);
                String errorMessage = errorCode.name();
                if(mOnStatusChangeCallbackContext != null) {
                    if (errorCode == ErrorCode.NONE) {
                        sendSuccessCallback(mOnStatusChangeCallbackContext, getObjectForApiResult(SDK_APIS.register.name(), errorMessage));
                    } else {
                        sendErrorCallback(mOnStatusChangeCallbackContext, getObjectForApiResult(SDK_APIS.register.name(), errorMessage));
                    }
                }
            }
        });
    }

    private void unregister(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the same handler instance that register added;
                // mOnStatusChangeCallbackContext is left as it was.
                ErrorCode errorCode = Session.unregister(mStatusChangeCallbackHandler);
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if (errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.unregister.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.unregister.name(), errorMessage));
                    }
                }
            }
        });
    }

    private void setConfigParam(final CallbackContext callbackContext, final Map<String, String> configParamMap) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = Session.setConfigParam(configParamMap);
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if (errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.setConfigParam.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.setConfigParam.name(), errorMessage));
                    }
                }
            }
        });
    }

    private void setSponsoredSessionLimit(final CallbackContext callbackContext, final long dataUsageInBytes, final long durationInSec) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorCode errorCode = Session.setSponsoredSessionLimit(dataUsageInBytes, durationInSec);
                String errorMessage = errorCode.name();
                if(callbackContext != null) {
                    if (errorCode == ErrorCode.NONE) {
                        callbackContext.success(getObjectForApiResult(SDK_APIS.setSponsoredSessionLimit.name(), errorMessage));
                    } else {
                        callbackContext.error(getObjectForApiResult(SDK_APIS.setSponsoredSessionLimit.name(), errorMessage));
                    }
                }
            }
        });
    }

    private void getSponsoredSessionLimit(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Always answered through success; the map is converted by getJSONObjectFromMap,
                // so an empty or null limit map shows up as a missing sponsoredSessionLimit key.
                Map sponsoredSessionLimit = Session.getSponsoredSessionLimit();
                if(callbackContext != null) {
                    callbackContext.success(getObjectForGetSponsoredSessionLimitCallback(SDK_APIS.getSponsoredSessionLimit.name(), sponsoredSessionLimit));
                }
            }
        });
    }

    public void showToast(String message) {
        Toast.makeText(this.cordova.getActivity(), message, Toast.LENGTH_SHORT).show();

    }

    public static String[] toStringArray(JSONArray array) {
        if(array == null)
            return null;

        String[] arr=new String[array.length()];
        for(int i = 0; i < arr.length; i++) {
            arr[i] = array.optString(i);
        }
        return arr;
    }

    /**
     * Reads only the first element as an object and copies each key with its value rendered by
     * optString; a non-object first element yields an empty map. For example, [{"timeout":30}]
     * gives {timeout="30"}.
     */
    public static Map<String, String> getConfigParamMap(JSONArray array) {
        if(array == null)
            return null;
        Map<String, String> configParams =  new HashMap<String, String>();
        JSONObject jsonObject = array.optJSONObject(0);
        if(jsonObject != null) {
            Iterator<String> keysItr = jsonObject.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                configParams.put(key, jsonObject.optString(key));
            }
        }

        return configParams;
    }

    /**
     * Returns null, not an empty object, for a null or empty map; putting that null into a
     * JSONObject removes the key, so JavaScript then sees no sponsoredSessionLimit field.
     */
    public static JSONObject getJSONObjectFromMap(Map<String, Long> map) {
        JSONObject jsonData = null;

        if(map != null && map.size() > 0) {
            jsonData = new JSONObject();

            Set<String> keys = map.keySet();
            for (String key : keys) {

                try {
                    jsonData.put(key, map.get(key));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return jsonData;
    }

    /**
     * Result object for every ErrorCode-based call, {"action":actionName,"errorCode":message},
     * where message is the ErrorCode's name.
     */
    private JSONObject getObjectForApiResult(String actionName, String message) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", actionName);
            jsonObject.put("errorCode", message);
        } catch (JSONException ex) {
        }
        return jsonObject;
    }

    private JSONObject getObjectForGetSponsoredSessionLimitCallback(String actionName, Map<String, Long> session) {
        JSONObject jsonObject = null;
        JSONObject jsonSession = getJSONObjectFromMap(session);
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", actionName);
            jsonObject.put("sponsoredSessionLimit", jsonSession);
        } catch (JSONException ex) {
        }
        return jsonObject;
    }

    /**
     * Like getObjectForApiResult, but the value goes under "status"; used for getStatus and
     * onStatusChange.
     */
    private JSONObject getObjectForSDKStatus(String actionName, String status) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", actionName);
            jsonObject.put("status", status);
        } catch (JSONException ex) {
        }
        return jsonObject;
    }

    /**
     * keepCallback true leaves the JavaScript callback open for further results; used only on the
     * initialize and register paths, including their later events.
     */
    private void sendErrorCallback(CallbackContext callbackContext, JSONObject jsonObject) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * OK counterpart of sendErrorCallback, also keeping the callback open.
     */
    private void sendSuccessCallback(CallbackContext callbackContext, JSONObject jsonObject) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Delegate handed to Session.initialize; afterInitialization reports through the stored
     * initialization context under the action "afterInitialization", a second result after the
     * immediate initialize reply.
     */
    private class DelegateCallbackHandler extends DelegateWithAttributes {
        @Override
        public void beforeInitialization(Future init) {}

        @Override
        public void afterInitialization(ErrorCode errorCode) {
            String errorMessage = errorCode.name();
            if(mInitializationCallbackContext != null) {
                if(errorCode == ErrorCode.NONE) {
                    sendSuccessCallback(mInitializationCallbackContext, getObjectForApiResult("afterInitialization", errorMessage));
                } else {
                    sendErrorCallback(mInitializationCallbackContext, getObjectForApiResult("afterInitialization", errorMessage));
                }
            }
        }
        @Override
        public void onAttributeChange(String attribute) {

        }
    }

    /**
     * Each status change becomes {"action":"onStatusChange","status":name} sent as OK with
     * keepCallback, and only while a register context has been stored.
     */
    private class StatusChangeCallbackHandler extends StatusChangeWithAttributesCallback {

        @Override
        public void onStatusChange(Status status) {
            if(mOnStatusChangeCallbackContext != null) {
                sendSuccessCallback(mOnStatusChangeCallbackContext, getObjectForSDKStatus("onStatusChange", status.name()));
            }
        }

        @Override
        public void onAttributeChange(String attribute) {

        }
    }
}
