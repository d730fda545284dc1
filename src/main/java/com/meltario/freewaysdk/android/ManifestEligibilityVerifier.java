/*
 * Runs the manifest eligibility check against the service. setManifest sends the stored auth token
 * and, for one kind of success body, goes on to call verifyManifest; failures from either call are
 * turned into an EligibilityStatus by statusFromFailure. Each API call is timed and reported to
 * metrics, and it is logged as failed when the HTTP status is not 200. tokenStore and metrics are
 * filled only by init(), so init must run first. Every method is synchronized on the instance, so
 * the nested verifyManifest call reuses the lock and concurrent checks on one verifier run one at
 * a time.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;

import org.json.JSONObject;

/**
 * Verifies eligibility of the user via the setManifest & verifyManifest APIs
 */
public class ManifestEligibilityVerifier implements Initializable {
    private static final String LOG_TAG = "freeway " + ManifestEligibilityVerifier.class.getSimpleName();

    /**
     * Receives the start and end timestamps of each API call.
     */
    MetricsReporter metrics;

    SdkPreferences tokenStore;

    /**
     * Builds the status for a failed or unusable response, starting from NOT_ELIGIBLE with no
     * error code. A 401 marks the token expired and sets a verification error. A 403 stays
     * NOT_ELIGIBLE. Any other status gives a verification error: with UNKNOWN when the response
     * status is ERROR, otherwise with a code derived from the HTTP status and the error type. For
     * example, a null response becomes ERROR with status -1 and lands on UNKNOWN.
     */
    private final synchronized EligibilityStatus statusFromFailure(ApiResponse apiResponse) {
        if (apiResponse == null) {
            apiResponse = new ApiResponse(ResultStatus.ERROR, -1, null, null); // no response: an error with no HTTP status
        }
        EligibilityStatus status = new EligibilityStatus();
        status.fromForceEligibility = false;
        status.errorCode = ErrorCode.NONE;
        status.authTokenExpired = false;
        status.eligibility = VerificationResult.NOT_ELIGIBLE;
        // The retry flag depends only on the HTTP status, including -1 for a missing response, so
        // every branch below gets it the same way.
        status.shouldRetryApi = ErrorMapper.isRetryable(apiResponse.httpStatus);

        if (apiResponse.httpStatus == 401) {
            status.authTokenExpired = true;
            status.eligibility = VerificationResult.VERIFICATION_ERROR;
        } else if (apiResponse.httpStatus == 403) {
            status.eligibility = VerificationResult.NOT_ELIGIBLE;
        } else {
            ErrorCode errorCode;
            if (apiResponse.status == ResultStatus.ERROR) {
                status.eligibility = VerificationResult.VERIFICATION_ERROR;
                errorCode = ErrorCode.UNKNOWN;
            } else {
                status.eligibility = VerificationResult.VERIFICATION_ERROR;
                // Reached for responses that are not ERROR but still fail, such as a success
                // status with no body. The error field must hold an ErrorType or null for the cast
                // to work.
                errorCode = Utils.toErrorCode(apiResponse.httpStatus, (ErrorType) apiResponse.error);
            }

            status.errorCode = errorCode;
        }

        Logger.warn("ELIGIBILITY_FLOW", "", "handleWebResponseFailure::Eligibility Status = " + status);
        return status;
    }

    /**
     * Calls the verify API with the stored token. The result is ELIGIBLE only for a successful
     * response whose JSON data has a particular key. A successful body without that key stays
     * NOT_ELIGIBLE with no error code. Every other outcome goes through statusFromFailure.
     */
    private synchronized EligibilityStatus verifyManifest() {
        ApiResponse apiResponse;
        String accessToken = tokenStore.getString(PreferenceKey.AUTH_TOKEN);
        EligibilityStatus status = new EligibilityStatus();
        status.fromForceEligibility = false;
        status.errorCode = ErrorCode.NONE;
        status.eligibility = VerificationResult.NOT_ELIGIBLE;
        // Stays -1 when the call throws or returns null, and either case also triggers the error
        // log below.
        int statusCode = -1;
        Logger.debugWithDetail(LOG_TAG, "", "verifyManifest:: accessToken = " + (accessToken != null ? "<hidden>" : null));
        Logger.warn("ELIGIBILITY_FLOW", "", "verifyManifest:: AuthToken = " + (accessToken != null ? "<hidden>" : null));
        String response = null;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            apiResponse = FreewayApi.verifyManifest(accessToken);
            long currentTimeMillis2 = System.currentTimeMillis();
            if (apiResponse != null) {
                statusCode = apiResponse.httpStatus;
            }
            // The body text is kept only for responses that did not succeed, and only for the
            // error log.
            if (apiResponse != null && apiResponse.body != null && apiResponse.body.data != null && apiResponse.status != ResultStatus.SUCCESS) {
                response = ((JSONObject) apiResponse.body.data).toString();
            }

            // Every call that returns is reported, including failures, with -1 when no response
            // arrived.
            metrics.reportApiCall("verifyManifest", statusCode, currentTimeMillis, currentTimeMillis2, EventTiming.TimerBasedEvents);
            if (apiResponse == null || apiResponse.status != ResultStatus.SUCCESS || apiResponse.body == null || apiResponse.body.data == null) {
                status = statusFromFailure(apiResponse);
            } else if (((JSONObject) apiResponse.body.data).has(Utils.decodeString(""))) {
                status.eligibility = VerificationResult.ELIGIBLE;
            }
        } catch (InterruptedException e) {
            // An interrupt during the call leaves the status at its NOT_ELIGIBLE default and keeps
            // the message for the error log.
            response = e.getMessage() != null ? e.getMessage() : "exception is thrown";
            e.printStackTrace();
        }
        // Any outcome other than 200, including an interrupt, is logged with the captured body or
        // the exception message.
        if (statusCode != 200) {
            Logger.errorWithDetail(LOG_TAG, "", "verifyManifest=>verifyManifest api is failed. " + "response: " + response + " , httpStatus " + statusCode + " , eligibilityStatus: " + (status != null ? status.toString() : null));
        }
        Logger.warn("ELIGIBILITY_FLOW", "", "verifyManifest::Eligibility Status = " + status);
        return status;
    }

    /**
     * Public entry point that sends the manifest with the stored token. A failed response goes to
     * statusFromFailure. A success body with the first checked key leads on to verifyManifest. Any
     * other success body is ELIGIBLE if another key check passes, and a verification error if it
     * does not.
     */
    public synchronized EligibilityStatus setManifest() {
        String accessToken = tokenStore.getString(PreferenceKey.AUTH_TOKEN);
        Logger.debugWithDetail(LOG_TAG, "", "setManifest:: accessToken = " + (accessToken != null ? "<hidden>" : null));
        Logger.warn("ELIGIBILITY_FLOW", "", "setManifest:: AuthToken = " + (accessToken != null ? "<hidden>" : null));
        EligibilityStatus status = new EligibilityStatus();
        status.fromForceEligibility = false;
        status.errorCode = ErrorCode.NONE;
        status.eligibility = VerificationResult.NOT_ELIGIBLE;
        int statusCode = -1;
        String response = null;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            ApiResponse apiResponse = FreewayApi.setManifest(accessToken);
            long currentTimeMillis2 = System.currentTimeMillis();
            if (apiResponse != null) {
                statusCode = apiResponse.httpStatus;
            }
            metrics.reportApiCall("setManifest", statusCode, currentTimeMillis, currentTimeMillis2, EventTiming.TimerBasedEvents);
            if (apiResponse != null && apiResponse.body != null && apiResponse.body.data != null && apiResponse.status != ResultStatus.SUCCESS) {
                response = ((JSONObject) apiResponse.body.data).toString();
            }
            if (apiResponse == null || apiResponse.status != ResultStatus.SUCCESS || apiResponse.body == null || apiResponse.body.data == null) {
                status = statusFromFailure(apiResponse);
            } else if (((JSONObject) apiResponse.body.data).has(Utils.decodeString(""))) {
                // Thread.interrupted clears the flag as it tests it. When the flag was set,
                // verification is skipped and the default NOT_ELIGIBLE status is returned.
                if (!Thread.interrupted()) {
                    status = verifyManifest();
                }
            } else {
                status.eligibility = ((JSONObject) apiResponse.body.data).has(Utils.decodeString("")) ? VerificationResult.ELIGIBLE : VerificationResult.VERIFICATION_ERROR;
            }
        } catch (InterruptedException e) {
            response = e.getMessage() != null ? e.getMessage() : "exception is thrown";
            e.printStackTrace();
        }
        if (statusCode != 200) {
            Logger.errorWithDetail(LOG_TAG, "", "setManifest=>setManifest api is failed. " + "response: " + response + " , httpStatus " + statusCode + " , eligibilityStatus: " + (status != null ? status.toString() : null));
        }
        Logger.warn("ELIGIBILITY_FLOW", "", "setManifest::Eligibility Status = " + status);
        return status;
    }

    @Override
    public void init() {
        // Both API methods use tokenStore first, so this must run before either one is called.
        this.tokenStore = ServiceLocator.getComponent(SdkPreferences.class);
        this.metrics = ServiceLocator.getComponent(MetricsReporter.class);
    }
}
