/*
 * Checks eligibility against the API with an auth token and turns the HTTP result into an
 * EligibilityStatus. checkEligibility reads a successful body and updates ProxyManager and the
 * message listener, while handleFailedResponse maps failures by HTTP status. EligibilityCheckTask,
 * handed out as the verification task, drives both methods and acts on the result.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class EligibilityVerifier extends BaseEligibilityVerifier {

    private static final String TAG = "" + Utils.decodeString("");
    /**
     * One task instance is created per verifier, and createVerificationTask returns that same
     * instance on every call.
     */
    private final Runnable eligibilityRunnable = new EligibilityCheckTask(this);

    protected EligibilityVerifier(Handler handler, EventSource eventSource, boolean autoRetryRequired, MessageListener listener) {
        super(handler, eventSource, autoRetryRequired, listener);
    }

    /**
     * Starts from NOT_ELIGIBLE with no error code and takes the retry hint from the HTTP status. A
     * 401 becomes VERIFICATION_ERROR with an expired token, a 403 stays NOT_ELIGIBLE, and any
     * other status becomes VERIFICATION_ERROR. For example, a null response becomes status -1 with
     * ERROR, which gives VERIFICATION_ERROR and UNKNOWN.
     */
    private final synchronized EligibilityStatus handleFailedResponse(ApiResponse apiResponse) {
        if (apiResponse == null) {
            apiResponse = new ApiResponse(ResultStatus.ERROR, -1, null, null); // no response: an error with no HTTP status
        }
        EligibilityStatus eligibilityStatus = new EligibilityStatus();
        eligibilityStatus.fromForceEligibility = false;
        eligibilityStatus.errorCode = ErrorCode.NONE;
        eligibilityStatus.authTokenExpired = false;
        eligibilityStatus.eligibility = VerificationResult.NOT_ELIGIBLE;
        eligibilityStatus.shouldRetryApi = ErrorMapper.isRetryable(apiResponse.httpStatus);

        if (apiResponse.httpStatus == 401) {
            eligibilityStatus.authTokenExpired = true;
            eligibilityStatus.eligibility = VerificationResult.VERIFICATION_ERROR;
        } else if (apiResponse.httpStatus != 403) {
            eligibilityStatus.eligibility = VerificationResult.VERIFICATION_ERROR;
            if (apiResponse.status == ResultStatus.ERROR) {
                eligibilityStatus.errorCode = ErrorCode.UNKNOWN;
            } else {
                // A failure whose status is not ERROR is mapped from its HTTP status and error
                // type; the cast requires the response's error to be an ErrorType.
                eligibilityStatus.errorCode = com.meltario.freewaysdk.android.utils.Utils.toErrorCode(apiResponse.httpStatus, (ErrorType) apiResponse.error);
            }
        } else {
            eligibilityStatus.eligibility = VerificationResult.NOT_ELIGIBLE;
        }
        Logger.warn("ELIGIBILITY_FLOW", "" , "handleWebResponseFailure::Eligibility Status = "+eligibilityStatus);
        return eligibilityStatus;
    }

    // Called from EligibilityCheckTask, so not private.
    EligibilityStatus checkEligibility(String str) {
        // The token is masked in the log: an empty or null value is logged as it is, and anything
        // else as ***.
        Logger.debugWithDetail(TAG,"","checkEligibility=> accessToken = " + (TextUtils.isEmpty(str) ? str : "***"));
        Logger.warn("ELIGIBILITY_FLOW", "" , "checkEligibility=> AuthToken = "+(TextUtils.isEmpty(str) ? str : "***"));
        EligibilityStatus eligibilityStatus = new EligibilityStatus();
        eligibilityStatus.fromForceEligibility = false;
        eligibilityStatus.errorCode = ErrorCode.NONE;
        eligibilityStatus.eligibility = VerificationResult.NOT_ELIGIBLE;
        // Without a token no request is sent; reporting the token as expired makes
        // EligibilityCheckTask pause the verifier.
        if (TextUtils.isEmpty(str)) {
            eligibilityStatus.eligibility = VerificationResult.VERIFICATION_ERROR;
            eligibilityStatus.authTokenExpired = true;
            return eligibilityStatus;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            Logger.debugWithDetail(TAG, "" , " "+currentTimeMillis);
            ApiResponse apiResponse = FreewayApi.checkEligibility(str, SessionState.getSessionId());
            long currentTimeMillis2 = System.currentTimeMillis();
            // A value of -1 stands for no response in both the metrics call and the debug log.
            int i = apiResponse != null ? apiResponse.httpStatus : -1;
            ((MetricsReporter) ServiceLocator.getComponent(MetricsReporter.class)).reportApiCall("checkEligibility", i, currentTimeMillis, currentTimeMillis2, EventTiming.TimerBasedEvents);
            Logger.debugWithDetail(TAG, "" , " "+currentTimeMillis2);
            Logger.debugWithDetail(TAG, "" , " "+(currentTimeMillis2 - currentTimeMillis));
            Logger.debugWithInt(TAG, "", i);
            // Only a SUCCESS response that has a body and data is parsed; anything else, including
            // a null response, goes to handleFailedResponse.
            if (apiResponse != null && apiResponse.status == ResultStatus.SUCCESS && apiResponse.body != null && apiResponse.body.data != null) {

                String string = ((JSONObject) apiResponse.body.data).optString("mode");
                // getBoolean throws JSONException when isEligible is missing or not a boolean, and
                // the catch below then returns the status as it stands: NOT_ELIGIBLE with no error
                // code.
                boolean isEligible = ((JSONObject) apiResponse.body.data).getBoolean("isEligible");
                eligibilityStatus.eligibility = isEligible ? VerificationResult.ELIGIBLE : VerificationResult.NOT_ELIGIBLE;
                String str2 = null;
                if (!((JSONObject) apiResponse.body.data).isNull("customAttribute")) {
                    str2 = ((JSONObject) apiResponse.body.data).optString("customAttribute");
                }
                if (isEligible) {
                    // Proxy details are stored only for an eligible user, but the production
                    // endpoint is read in either case, so it may come from an earlier update.
                    ProxyManager.getInstance().updateProxyInformation((JSONObject) apiResponse.body.data);
                }
                String proxyEndPoint = ProxyManager.getInstance().getProxyEndpoint("production");
                if (this.messageListener != null) {
                    this.messageListener.onWarning(str2);
                    this.messageListener.onInfo(string);
                }
                // An eligible user in PRODUCTION mode with no production proxy endpoint is turned
                // into VERIFICATION_ERROR with UNKNOWN. The empty endpoint that ProxyManager
                // starts with triggers this case.
                if ("PRODUCTION".equalsIgnoreCase(string) && isEligible) {
                    if (TextUtils.isEmpty(proxyEndPoint)) {
                        eligibilityStatus.eligibility = VerificationResult.VERIFICATION_ERROR;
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
