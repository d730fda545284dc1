/*
 * Static gateway for the SDK's backend calls. Each method builds an endpoint URL from
 * EndpointConfig's scheme, host and SDK path plus an endpoint name, fills in parameters or a JSON
 * body, and wraps them in a request subclass that adds its own headers. The request then goes to
 * the shared WebService. Most methods call send and return the ApiResponse on the calling thread,
 * logging an error when it is null or not status 200. setEventData and setUserData call submit
 * with a ResultDispatcher and Handler instead. All requests share one JsonResponseParser.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class FreewayApi {
    /**
     * One WebService serves every call here; submit returns nothing, so asynchronous results reach
     * callers only through the ResultDispatcher placed in the request.
     */
    private static final WebService executor;
    static final String logTag;
    /**
     * Looked up from ServiceLocator when the class loads, so ServiceLocator must be able to supply
     * SdkPreferences before FreewayApi is first touched.
     */
    static SdkPreferences preferences;
    private static final ResponseParser responseParser;

    static {
        executor = new WebService();
        responseParser = new JsonResponseParser();
        logTag = "freeway " + Utils.decodeString("");
        // This runs during class initialization, so an exception here surfaces as an
        // ExceptionInInitializerError on the first use of any FreewayApi method.
        FreewayApi.preferences = ServiceLocator.getComponent(SdkPreferences.class);
    }

    public FreewayApi() {
        super();
    }

    /**
     * Posts the token as the only parameter, while customAttributes goes to
     * CustomAttributeInterceptor separately from the list. The response is returned as is,
     * possibly null, so callers must check it themselves.
     */
    public static ApiResponse checkEligibility(String token, String customAttributes) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "checkEligibility";
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair(Utils.decodeString(""), token));
        CustomAttributeInterceptor request = new CustomAttributeInterceptor(HttpMethod.POST, url, null, params, FreewayApi.responseParser, customAttributes);
        ApiResponse response = FreewayApi.executor.send(request);
        // A failure is only logged; the null or non-200 response is still returned to the caller.
        if (response == null || response.httpStatus != 200) {
            Logger.errorWithDetail(FreewayApi.logTag, "", "checkEligibility=>" + "checkEligibility api is falied." + " requestParam: " + params.toString());
        }

        return response;
    }

    /**
     * Builds a GET request. devKey, userId, deviceUniqueId, sdkVersion and featureLevel are always
     * sent, and the other values are added only when present. For example, a null oldUserId with
     * empty sponsoredId, phone and encryptedData yields exactly five pairs.
     */
    public static ApiResponse getAccessToken(String devKey, String userId, String oldUserId, String sponsoredId, String mobileNumber, String sdkVersion, String deviceId, String encryptedData) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "getAccessToken";
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("devKey", devKey));
        params.add(new BasicNameValuePair("userId", userId));
        if (!TextUtils.isEmpty(sponsoredId)) {
            params.add(new BasicNameValuePair("sponsoredId", sponsoredId));
        }

        // oldUserId is tested against null rather than with TextUtils.isEmpty, so an empty string
        // is still sent as an empty parameter.
        if (oldUserId != null) {
            params.add(new BasicNameValuePair("oldUserId", oldUserId));
        }

        if (!TextUtils.isEmpty(mobileNumber)) {
            params.add(new BasicNameValuePair("phone", mobileNumber));
        }

        String deviceIdMessage = String.format(Utils.decodeString(""), deviceId);
        Logger.debugWithDetail(FreewayApi.logTag, "", "" + deviceIdMessage);
        params.add(new BasicNameValuePair("deviceUniqueId", deviceId));
        if (!TextUtils.isEmpty(encryptedData)) {
            params.add(new BasicNameValuePair("", encryptedData));
        }

        // Version and feature level are fixed literals rather than read from configuration, so a
        // new SDK release must update them here.
        params.add(new BasicNameValuePair("sdkVersion", "2.1.5"));
        params.add(new BasicNameValuePair("featureLevel", String.valueOf(3)));
        PlatformHeaderInterceptor request = new PlatformHeaderInterceptor(HttpMethod.GET, url, null, params, FreewayApi.responseParser);
        ApiResponse response = FreewayApi.executor.send(request);
        if (response == null || response.httpStatus != 200) {
            // Request parameters carry the developer key and phone number, so they are not logged
            Logger.errorWithDetail(FreewayApi.logTag, "", "getAccessToken=>" + "getAccessToken api is falied.");
        }

        return response;
    }

    /**
     * Asynchronous: the JSON body goes through submit with the caller's handler, so this returns
     * before any response exists, and the outcome arrives only via callback. A null content throws
     * NullPointerException at the replace call.
     */
    public static void setEventData(ResultDispatcher callback, Handler handler, String content) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + (EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "setEventData");
        content = content.replace("", "");
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        HttpRequest request = new BaseHeaderInterceptor(HttpMethod.POST, url, callback, null, FreewayApi.responseParser, true);
        request.setBody(content);
        request.setContentType(ContentType.JSON);
        FreewayApi.executor.submit(request, handler);
    }

    /**
     * Same two-parameter request as verifyManifest, built with ViaHeaderInterceptor, but the
     * scheme is requested with false instead of true.
     */
    public static ApiResponse setManifest(String list) throws InterruptedException {
        String url = EndpointConfig.getScheme(false) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "setManifest";
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair(Utils.decodeString(""), list));
        params.add(new BasicNameValuePair(Utils.decodeString(""), "yes"));
        ViaHeaderInterceptor request = new ViaHeaderInterceptor(HttpMethod.POST, url, null, params, FreewayApi.responseParser);
        ApiResponse response = FreewayApi.executor.send(request);
        if (response == null || response.httpStatus != 200) {
            Logger.errorWithDetail(FreewayApi.logTag, "", "setManifest=>" + "setManifest api is falied." + " requestParam: " + params.toString());
        }

        return response;
    }

    /**
     * Posts the token string itself as the JSON body to EndpointConfig's auth URL rather than the
     * SDK path, and, unlike most calls here, does not log a failed response.
     */
    public static ApiResponse setEligibilityData(String token, boolean isEligible) throws InterruptedException {
        String url = EndpointConfig.getAuthUrl();
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        HttpRequest request = new GzipAcceptEncodingInterceptor(HttpMethod.POST, url, null, null, FreewayApi.responseParser, true);
        request.setBody(token);
        request.setContentType(ContentType.JSON);
        return FreewayApi.executor.send(request);
    }

    /**
     * Mirrors setEventData with a different endpoint, with the same asynchronous delivery and the
     * same NullPointerException on null content.
     */
    public static void setUserData(ResultDispatcher callback, Handler handler, String content) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "setUserData";
        content = content.replace("", "");
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        HttpRequest request = new BaseHeaderInterceptor(HttpMethod.POST, url, callback, null, FreewayApi.responseParser, true);
        request.setBody(content);
        request.setContentType(ContentType.JSON);
        FreewayApi.executor.submit(request, handler);
    }

    /**
     * Synchronous JSON post with no callback; the response is returned without any failure
     * logging.
     */
    public static ApiResponse setNativeUsage(String usageData) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "setNativeUsage";
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        HttpRequest request = new BaseHeaderInterceptor(HttpMethod.POST, url, null, null, FreewayApi.responseParser);
        request.setContentType(ContentType.JSON);
        request.setBody(usageData);
        return FreewayApi.executor.send(request);
    }

    /**
     * The parameter list depends on whether cellular details are known. With networkInfo it holds
     * the token, four MCC/MNC values, connectionType WWAN and roamingState, seven pairs in all.
     * Without it, only the token and connectionType WLAN, two pairs.
     */
    public static ApiResponse setNetworkInfo(String authToken, String deviceMetadata, String customAttributes, NetworkInfoKey networkInfo) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "setNetworkInfo";
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair(Utils.decodeString(""), authToken));
        // lastPair holds whichever pair closes the list, so both branches share the single add
        // below.
        BasicNameValuePair lastPair;
        if (networkInfo != null) {
            params.add(new BasicNameValuePair("networkMCC", networkInfo.networkMcc));
            params.add(new BasicNameValuePair("networkMNC", networkInfo.networkMnc));
            params.add(new BasicNameValuePair("operatorMCC", networkInfo.simMcc));
            params.add(new BasicNameValuePair("operatorMNC", networkInfo.simMnc));
            params.add(new BasicNameValuePair("connectionType", "WWAN"));
            lastPair = new BasicNameValuePair("roamingState", String.valueOf(networkInfo.roaming));
        }
        else {
            lastPair = new BasicNameValuePair("connectionType", "WLAN");
        }

        params.add(lastPair);
        Logger.debugWithDetail(FreewayApi.logTag, "", "getNetworkInfo=> Request param of setNetworkInfo api: " + " " + params.toString());
        // deviceMetadata and customAttributes are handed to DeviceInfoHeaderInterceptor instead of
        // being placed in the parameter list.
        DeviceInfoHeaderInterceptor request = new DeviceInfoHeaderInterceptor(HttpMethod.POST, url, null, params, FreewayApi.responseParser, deviceMetadata, customAttributes);
        ApiResponse response = FreewayApi.executor.send(request);
        if (response == null || response.httpStatus != 200) {
            Logger.errorWithDetail(FreewayApi.logTag, "", "getNetworkInfo=> " + "setNetworkInfo api is falied." + " requestParam: " + params.toString());
        }

        return response;
    }

    /**
     * Same endpoint and parameter shape as setNetworkInfo, but prefixed with isEligible and
     * operatorId, so the counts become nine pairs with networkInfo and four without.
     * NetworkInfoRequest adds the device-metadata header and, when non-empty, the custom-attribute
     * header.
     */
    public static ApiResponse setNetworkInfoWithEligibility(String authToken, boolean isEligible, int operatorId, String deviceMetadata, String customAttributes, NetworkInfoKey networkInfo) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "setNetworkInfo";
        Logger.debugWithDetail(FreewayApi.logTag, "", "setNetworkInfo=> isEligible: " + isEligible + " , operatorId: " + operatorId);
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("isEligible", String.valueOf(isEligible)));
        params.add(new BasicNameValuePair("operatorId", String.valueOf(operatorId)));
        params.add(new BasicNameValuePair(Utils.decodeString(""), authToken));
        BasicNameValuePair lastPair;
        if (networkInfo != null) {
            params.add(new BasicNameValuePair("networkMCC", networkInfo.networkMcc));
            params.add(new BasicNameValuePair("networkMNC", networkInfo.networkMnc));
            params.add(new BasicNameValuePair("operatorMCC", networkInfo.simMcc));
            params.add(new BasicNameValuePair("operatorMNC", networkInfo.simMnc));
            params.add(new BasicNameValuePair("connectionType", "WWAN"));
            lastPair = new BasicNameValuePair("roamingState", String.valueOf(networkInfo.roaming));
        }
        else {
            lastPair = new BasicNameValuePair("connectionType", "WLAN");
        }

        params.add(lastPair);
        Logger.debugWithDetail(FreewayApi.logTag, "", "setNetworkInfo=> Request param of setNetworkInfo api: " + " " + params.toString());
        NetworkInfoRequest request = new NetworkInfoRequest(HttpMethod.POST, url, null, params, FreewayApi.responseParser, deviceMetadata, customAttributes);
        ApiResponse response = FreewayApi.executor.send(request);
        if (response == null || response.httpStatus != 200) {
            Logger.errorWithDetail(FreewayApi.logTag, "", "setNetworkInfo=> " + "setNetworkInfo api is falied." + " requestParam: " + params.toString());
        }

        return response;
    }

    /**
     * Posts the token and the state string as two parameters, using only the base headers.
     */
    public static ApiResponse setSessionState(String authToken, String state) throws InterruptedException {
        String url = EndpointConfig.getScheme(true) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "setSessionState";
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair(Utils.decodeString(""), authToken));
        params.add(new BasicNameValuePair("state", state));
        BaseHeaderInterceptor request = new BaseHeaderInterceptor(HttpMethod.POST, url, null, params, FreewayApi.responseParser);
        ApiResponse response = FreewayApi.executor.send(request);
        if (response == null || response.httpStatus != 200) {
            Logger.errorWithDetail(FreewayApi.logTag, "", "setSessionState=>" + "setSessionState api is falied." + " requestParam: " + params.toString());
        }

        return response;
    }

    /**
     * Identical request to setManifest except for the endpoint name.
     */
    public static ApiResponse verifyManifest(String list) throws InterruptedException {
        String url = EndpointConfig.getScheme(false) + EndpointConfig.getApiHost() + EndpointConfig.getSdkPath() + "verifyManifest";
        Logger.debugWithDetail(FreewayApi.logTag, "", url);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair(Utils.decodeString(""), list));
        params.add(new BasicNameValuePair(Utils.decodeString(""), "yes"));
        ViaHeaderInterceptor request = new ViaHeaderInterceptor(HttpMethod.POST, url, null, params, FreewayApi.responseParser);
        ApiResponse response = FreewayApi.executor.send(request);
        if (response == null || response.httpStatus != 200) {
            Logger.errorWithDetail(FreewayApi.logTag, "", "verifyManifest=>" + "verifyManifest api is falied." + " requestParam: " + params.toString());
        }

        return response;
    }
}
