package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class EligibilityVerifier extends BaseEligibilityVerifier {

    private static final String TAG = "" + Utils.decodeString("");
    private final Runnable eligibilityRunnable = new EligibilityRunnable(this);

    protected EligibilityVerifier(Handler handler, EventSource eventSource, boolean autoRetryRequired, MessageListener listener) {
        super(handler, eventSource, autoRetryRequired, listener);
    }

    private final synchronized EligibilityStatus handleFailedResponse(ApiResponse apiResponse) {
        EligibilityStatus eligibilityStatus = new EligibilityStatus();
        eligibilityStatus.fromForceEligibility = false;
        eligibilityStatus.errorCode = ErrorCode.NONE;
        eligibilityStatus.authTokenExpired = false;
        eligibilityStatus.eligibility = EligibilityState.NOT_ELIGIBLE;
        eligibilityStatus.shouldRetryApi = ErrorMapper.shouldRetry(apiResponse.statusCode);

        if (apiResponse.statusCode == 401) {
            eligibilityStatus.authTokenExpired = true;
            eligibilityStatus.eligibility = EligibilityState.VERIFICATION_ERROR;
        } else if (apiResponse.statusCode != 403) {
            eligibilityStatus.eligibility = EligibilityState.VERIFICATION_ERROR;
            if (apiResponse.status == ResultStatus.ERROR) {
                eligibilityStatus.errorCode = ErrorCode.UNKNOWN;
            } else {
                eligibilityStatus.errorCode = com.meltario.freewaysdk.android.utils.Utils.getErrorCode(apiResponse.statusCode, apiResponse.errorType);
            }
        } else {
            eligibilityStatus.eligibility = EligibilityState.NOT_ELIGIBLE;
        }
        Logger.warn("ELIGIBILITY_FLOW", "" , "handleWebResponseFailure::Eligibility Status = "+eligibilityStatus);
        return eligibilityStatus;
    }

    // Called from EligibilityRunnable, so not private.
    EligibilityStatus checkEligibility(String str) {
        Logger.debugWithDetail(TAG,"","checkEligibility=> accessToken = " + (TextUtils.isEmpty(str) ? str : "***"));
        Logger.warn("ELIGIBILITY_FLOW", "" , "checkEligibility=> AuthToken = "+(TextUtils.isEmpty(str) ? str : "***"));
        EligibilityStatus eligibilityStatus = new EligibilityStatus();
        eligibilityStatus.fromForceEligibility = false;
        eligibilityStatus.errorCode = ErrorCode.NONE;
        eligibilityStatus.eligibility = EligibilityState.NOT_ELIGIBLE;
        if (TextUtils.isEmpty(str)) {
            eligibilityStatus.eligibility = EligibilityState.VERIFICATION_ERROR;
            eligibilityStatus.authTokenExpired = true;
            return eligibilityStatus;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            Logger.debugWithDetail(TAG, "" , " "+currentTimeMillis);
            ApiResponse apiResponse = FreewayApi.checkEligibility(str, SessionState.getSessionId());
            long currentTimeMillis2 = System.currentTimeMillis();
            int i = apiResponse != null ? apiResponse.statusCode : -1;
            ((MetricsReporter) ServiceLocator.getComponent(MetricsReporter.class)).reportApiCall("checkEligibility", i, currentTimeMillis, currentTimeMillis2, EventTiming.TimerBasedEvents);
            Logger.debugWithDetail(TAG, "" , " "+currentTimeMillis2);
            Logger.debugWithDetail(TAG, "" , " "+(currentTimeMillis2 - currentTimeMillis));
            Logger.debugWithInt(TAG, "", apiResponse.statusCode);
            if (apiResponse.status == ResultStatus.SUCCESS && apiResponse.response != null && apiResponse.response.data != null) {

                String string = ((JSONObject) apiResponse.response.data).optString("mode");
                boolean isEligible = ((JSONObject) apiResponse.response.data).getBoolean("isEligible");
                eligibilityStatus.eligibility = isEligible ? EligibilityState.ELIGIBLE : EligibilityState.NOT_ELIGIBLE;
                String str2 = null;
                if (!((JSONObject) apiResponse.response.data).isNull("customAttribute")) {
                    str2 = ((JSONObject) apiResponse.response.data).optString("customAttribute");
                }
                if (isEligible) {
                    ProxyManager.getInstance().updateProxyInformation((JSONObject) apiResponse.response.data);
                }
                String proxyEndPoint = ProxyManager.getInstance().getProxyEndpoint("production");
                if (this.messageListener != null) {
                    this.messageListener.onWarning(str2);
                    this.messageListener.onInfo(string);
                }
                if ("PRODUCTION".equalsIgnoreCase(string) && isEligible) {
                    if (TextUtils.isEmpty(proxyEndPoint)) {
                        eligibilityStatus.eligibility = EligibilityState.VERIFICATION_ERROR;
                        eligibilityStatus.errorCode = ErrorCode.UNKNOWN;
                    }
                }
            } else {
                eligibilityStatus = this.handleFailedResponse(apiResponse);
            }
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        Logger.warn("ELIGIBILITY_FLOW", "" , "checkEligibility=> Eligibility Status = "+eligibilityStatus);
        return eligibilityStatus;
    }

    @Override
    protected Runnable createVerificationTask() {
        return eligibilityRunnable;
    }

    @Override
    protected void onShutdown() {

    }

    @Override
    protected String getDescription() {
        return TAG;
    }
}
