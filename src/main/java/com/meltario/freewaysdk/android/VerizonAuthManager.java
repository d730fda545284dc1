/*
 * Runs the eligibility authentication exchange and serves the proxy details it returns. init must
 * run before any other method, because it creates the AuthRequestHandler and main-thread Handler
 * and looks up the settings store and operator config. sendAuthRequest builds a one-entry
 * "sdAuthReq" payload and sends it through FreewayApi.setEligibilityData. On a valid answer it
 * stores the parsed response; otherwise toEligibilityResult maps the response to an
 * EligibilityStatus and sets the status field. The getters return values from the stored response,
 * or defaults when there is none, while isAuthValid checks only the static expiry.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VerizonAuthManager implements Initializable {

    private static final String TAG = "freeway " + VerizonAuthManager.class.getSimpleName();
    private Handler handler;
    /**
     * Static so AuthRequestHandler can write the verifier timer interval into it.
     */
    static SdkPreferences settingsStore;
    /**
     * Epoch milliseconds written by AuthRequestHandler.scheduleRevalidation. It is 0 until the
     * first parsed response, and clearAuthResponse does not reset it.
     */
    static long authExpiryTime;
    private OperatorConfigManager authConfig;
    private AuthRequestHandler authRequestHandler;
    /**
     * Set as a side effect of sendAuthRequest and toEligibilityResult; null means no
     * classification was made.
     */
    public Status status = null;

    /**
     * Eligibility stays NOT_ELIGIBLE except for an error while offline, which gives
     * VERIFICATION_ERROR with DEVICE_OFFLINE. On a non-error response the status field is set from
     * statusCode. For example, HTTP 200 with statusCode 730 yields INELIGIBLE_ROAMING,
     * 500/700/710/720 yield null, and any other code yields NONSPONSORED. It runs on the same
     * monitor as sendAuthRequest, which calls it re-entrantly.
     */
    private synchronized EligibilityStatus toEligibilityResult(ApiResponse response) {
        if (response == null) {
            response = new ApiResponse(ResultStatus.ERROR, -1, null, null); // no response: an error with no HTTP status
        }
        EligibilityStatus eligibilityStatus = new EligibilityStatus();

        eligibilityStatus.fromForceEligibility = false;
        eligibilityStatus.errorCode = ErrorCode.NONE;
        eligibilityStatus.eligibility = VerificationResult.NOT_ELIGIBLE;

        // A null response reaches here with httpStatus -1.
        eligibilityStatus.shouldRetryApi = ErrorMapper.isRetryable(response.httpStatus);
        if (response.status == ResultStatus.ERROR) {
            if (!NetworkUtils.isNetworkAvailable()) {
                eligibilityStatus.eligibility = VerificationResult.VERIFICATION_ERROR;
                eligibilityStatus.errorCode = ErrorCode.DEVICE_OFFLINE;
            } else {
                status = null;
            }
        } else {
            // treated as non-sponsored unless the status code says otherwise
            status = Status.NONSPONSORED;
            eligibilityStatus.eligibility = VerificationResult.NOT_ELIGIBLE;
            if (response.httpStatus == 200 && response.body.data != null) {
                int statusCode = ((JSONObject) response.body.data).optInt("statusCode");
                switch (statusCode) {
                    case 500:
                    case 700:
                    case 710:
                    case 720:
                        status = null;
                        break;
                    case 730://NOT_ELIGIBLE_USER_ROAMING
                        status = Status.INELIGIBLE_ROAMING;
                        break;
                    default:
                        status = Status.NONSPONSORED;
                        break;
                }
            }
        }
        Logger.warn("ELIGIBILITY_FLOW", "", "handleWebResponseFailure::Eligibility Status = " + eligibilityStatus);

        return eligibilityStatus;
    }

    /**
     * Posts to the main-looper Handler so callers on worker threads can still show a Toast.
     */
    private void showToast(String msg) {
        handler.post(new ToastRunnable(this, msg));
    }

    /**
     * Valid only when the first "sdAuthReq" entry has a non-empty reqId and campaignToken. The
     * null fallback makes a missing key count as empty. Since buildAuthRequest always sets reqId,
     * in practice this depends on getSessionToken.
     */
    private boolean isValidAuthRequest(JSONObject authRequest) {
        boolean isValid = false;
        if (authRequest != null && authRequest.length() > 0) {
            JSONArray sdAuthReq = authRequest.optJSONArray("sdAuthReq");
            if (sdAuthReq != null && sdAuthReq.length() > 0) {
                JSONObject authReq = sdAuthReq.optJSONObject(0);
                if (authReq != null) {
                    String reqId = authReq.optString("reqId", null);
                    String campaignToken = authReq.optString("campaignToken", null);
                    isValid = !(TextUtils.isEmpty(reqId) || TextUtils.isEmpty(campaignToken));
                }
            }
        }
        Logger.debugWithDetail(TAG, "", "isValidAuthRequest=> isValidAuthRequest: " + isValid);
        return isValid;
    }

    /**
     * Produces {"sdAuthReq":[{"reqId":"1","campaignToken":...,"deviceID":...}]}, leaving out
     * deviceID when it is unavailable. On a JSONException the partly filled object is returned.
     */
    private JSONObject buildAuthRequest() {
        JSONObject result = new JSONObject();
        try {
            JSONArray sdAuthReqArray = new JSONArray();
            result.put("sdAuthReq", sdAuthReqArray);

            // CampaignToken, the current operator name
            String campaignToken = authConfig.getSessionToken();

            JSONObject auth_request = new JSONObject();
            sdAuthReqArray.put(auth_request);
            auth_request.put("reqId", String.valueOf(1));
            auth_request.put("campaignToken", campaignToken);
            SdkSettings sdkConf = SdkSettings.getInstance();
            if (sdkConf != null && sdkConf.getDeviceId() != null) {
                auth_request.put("deviceID", sdkConf.getDeviceId());
            } else {
                Logger.debugWithDetail(TAG, "", (sdkConf == null) ? "eventMetaDataCache reference is null" : "androidId is null in eventMetaDataCache");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * A blocking network call. The local status shadows the field, and the field is reset to null
     * here and set again only through toEligibilityResult, so it remains null after a success.
     * Returns ELIGIBLE only when isAuthResponseValid accepts the body.
     */
    public synchronized EligibilityStatus sendAuthRequest() {
        EligibilityStatus status = new EligibilityStatus();
        status.fromForceEligibility = false;
        status.errorCode = ErrorCode.NONE;
        status.eligibility = VerificationResult.NOT_ELIGIBLE;
        this.status = null;// default if unsuccessful
        int httpStatus = -1;
        boolean isSuccess = false;
        String responseString = null;
        String authRequestStr = null;
        try {
            Logger.debugWithDetail(TAG, "", "Direct Sponsored Domain List = " + authConfig.getDirectSponsoredDomains());
            JSONObject authRequest = buildAuthRequest();
            boolean isValidAuthRequest = isValidAuthRequest(authRequest);
            authRequestStr = (authRequest != null) ? authRequest.toString() : authRequestStr;
            Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "sendAuthReq-> authRequest = " + authRequestStr);
            ApiResponse response = null;
            MetricsReporter metricsReporter = ServiceLocator.getComponent(MetricsReporter.class);
            // An invalid payload is never sent: the gap is reported to metrics and the default
            // NOT_ELIGIBLE result is returned.
            if (isValidAuthRequest) {
                if (DevelopmentFlags.IS_DEVELOPMENT && AppContext.getAppContext() != null) {
                    showToast("Requesting Verizon Authentication");
                    showToast("Request = " + authRequestStr);
                }
                long networkStartTime = System.currentTimeMillis();
                response = FreewayApi.setEligibilityData(authRequestStr, true);
                long networkEndTime = System.currentTimeMillis();

                JSONObject responseJson = null;
                if (response != null) {
                    httpStatus = response.httpStatus;
                    if (response.body != null) {
                        responseJson = (JSONObject) response.body.data;
                        responseString = (responseJson != null) ? responseJson.toString() : null;
                    }
                }
                // Reported for every request sent, with httpStatus -1 and a null body when nothing
                // came back.
                metricsReporter.reportValidation(authRequest, responseJson, httpStatus, networkStartTime, networkEndTime);

                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "sendAuthReq-> response.mResult = " + (response != null ? response.status : null));

                JSONObject responseData = null;
                if (response != null && response.status == ResultStatus.SUCCESS && response.body != null && response.body.data != null) {
                    JSONObject res = (JSONObject) response.body.data;
                    int statusCode = res.optInt("statusCode");
                    Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "sendAuthReq-> statusCode = " + statusCode);
                    if (DevelopmentFlags.IS_DEVELOPMENT && AppContext.getAppContext() != null) {
                        showToast("Verizon Authentication responseCode = " + statusCode);
                    }

                    if (authRequestHandler.isAuthResponseValid((JSONObject) response.body.data)) {
                        status.eligibility = VerificationResult.ELIGIBLE;
                        isSuccess = true;

                        if (AppContext.getAppContext() != null) {
                            ConnectionState result = NetworkUtils.getConnectionState(AppContext.getAppContext());
                            // This check only logs; it does not change the result.
                            if (result != null && result == ConnectionState.CONNECTED && !result.isMobile()) {
                                Logger.debugWithDetail(TAG, "", "got verizon eligibility on Tethered WIFI");
                            }
                        }
                    } else {//if isAuthResponseValid false toEligibilityResult called for errorCode
                        status = toEligibilityResult(response);
                    }
                    responseData = (JSONObject) response.body.data;
                } else {
                    status = toEligibilityResult(response);
                }
                Logger.debugWithDetail("ELIGIBILITY_FLOW", "", "sendAuthReq-> response.mResponse.mData = " + responseData);

                if (DevelopmentFlags.IS_DEVELOPMENT && AppContext.getAppContext() != null) {
                    showToast("Verizon Authentication response = " + responseData);
                }

                // Only reached after a successful, valid response, so the body is non-null here.
                if (isSuccess) {// keep the parsed auth response
                    authRequestHandler.parseAuthResponse((JSONObject) response.body.data);
                }
            } else {
                String operator = authConfig.getSessionToken();
                String reqId = String.valueOf(1);
                SdkSettings sdkConf = SdkSettings.getInstance();
                String androidId = (sdkConf != null) ? sdkConf.getDeviceId() : null;
                metricsReporter.reportMissingValidationPayload(authRequest, operator, reqId, androidId);
                responseString = null;
            }
        } catch (InterruptedException error) {
            responseString = error != null && error.getMessage() != null ? error.getMessage() : "exception is thrown";
            error.printStackTrace();
        }
        // Any failure clears the stored response, so the getters fall back to their defaults.
        // authExpiryTime keeps its last value.
        if (!isSuccess) {
            Logger.errorWithDetail(TAG, "", "sendAuthReq=>verizonAuth api is failed. request: " + authRequestStr + " , response: " + responseString + " , httpStatus " + httpStatus + " , eligibilityStatus: " + (status == null ? status : status.toString()));
            authRequestHandler.clearAuthResponse();// drop any stored auth response
        }

        Logger.warn("ELIGIBILITY_FLOW", "", "sendAuthReq::Eligibility Status = " + status);
        return status;
    }

    /**
     * Returns "" when no response is stored; port is used only in the log line.
     */
    protected String getVerizonAuth(String domain, int port) {
        String auth = "";
        if (isAuthResAvailable()) {
            auth = authConfig.buildAuthHeader(authRequestHandler.getAuthResponse(), domain);
        }
        Logger.debugWithDetail(TAG, "", String.format("getVerizonAuth -> Auth = [%s] for Domain %s, Port %d", TextUtils.isEmpty(auth) ? "not found" : auth, domain, port));
        return auth;
    }

    public Status getStatus() {
        return status;
    }

    public void clearStatus() {
        status = null;
    }

    protected boolean isAuthResAvailable() {
        MediaFileInfo authResponse = null;
        boolean isAuthResAvailable = false;
        if (authRequestHandler != null && (authResponse = authRequestHandler.getAuthResponse()) != null) {
            isAuthResAvailable = true;
        }

        if (!isAuthResAvailable) {
            Logger.debugWithDetail(TAG, "", String.format("isAuthResAvailable -> isAuthResAvailable = [%s] mRequestResponseHandler = [%s], authResponse = [%s]", isAuthResAvailable, authRequestHandler == null ? "null" : "not null",
                    authResponse == null ? "null" : "not null"));
        }
        return isAuthResAvailable;
    }

    /**
     * Returns 0 when nothing is stored. Otherwise it returns getOffset of the stored response,
     * whose offset field parseAuthResponse fills from revalidateBefore.
     */
    protected long getVerizonAuthSdConfExpiry() {
        long verizonAuthSdConfExpiry = 0l;
        if (isAuthResAvailable()) {
            verizonAuthSdConfExpiry = authRequestHandler.getAuthResponse().getOffset();
        }
        Logger.debugWithDetail(TAG, "", String.format("getVerizonAuthSdConfExpiry -> verizonAuthSdConfExpiry = [%d]", verizonAuthSdConfExpiry));
        return verizonAuthSdConfExpiry;
    }

    /**
     * Returns null when nothing is stored. Otherwise it returns getUrl of the response, whose url
     * field parseAuthResponse fills from httpsProxyIP.
     */
    protected String getHttpsProxyIP() {
        String httpsProxyIP = null;
        if (isAuthResAvailable()) {
            httpsProxyIP = authRequestHandler.getAuthResponse().getUrl();
        }
        Logger.debugWithDetail(TAG, "", String.format("getHttpsProxyIP -> httpsProxyIP = [%s]", httpsProxyIP));
        return httpsProxyIP;
    }

    /**
     * Returns -1 when nothing is stored. Otherwise it returns getBitrate, whose bitrate field
     * parseAuthResponse fills from sdPort.
     */
    protected int getSdPort() {
        int sdPort = -1;
        if (isAuthResAvailable()) {
            sdPort = authRequestHandler.getAuthResponse().getBitrate();
        }
        Logger.debugWithDetail(TAG, "", String.format("getSdPort -> sdPort = [%d]", sdPort));
        return sdPort;
    }

    /**
     * True when an expiry is set and at least 10 s remain. For example, an expiry at now+15000 ms
     * passes while now+9000 ms fails. It reads only the static expiry, so it does not look at
     * whether a response is stored.
     */
    public boolean isAuthValid() {

        long currentEpochTime = new Date().getTime();
        long tokenExpiry = VerizonAuthManager.authExpiryTime;
        return (tokenExpiry > 0) && ((tokenExpiry - currentEpochTime) >= 10 * 1000);
    }

    @Override
    public void init() {
        authRequestHandler = new AuthRequestHandler(this);
        settingsStore = ServiceLocator.getComponent(SdkPreferences.class);
        handler = new Handler(Looper.getMainLooper());
        authConfig = OperatorConfigManager.getInstance();
    }
}
