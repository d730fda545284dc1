/*
 * Mutable record of one eligibility outcome: the result, whether it was forced, token expiry, an
 * error code, and a retry flag that defaults to false; toString prints all five.
 */
package com.meltario.freewaysdk.android;

public class EligibilityStatus {
    VerificationResult eligibility;
    boolean fromForceEligibility;
    boolean authTokenExpired;
    ErrorCode errorCode;
    boolean shouldRetryApi = false;

    @Override
    public String toString() {
        return "{EligibilityStatus = " + this.eligibility + ", IsFromForceEligibility = " + this.fromForceEligibility + ", Is AuthToken Expired = " + this.authTokenExpired + ", ErrorCode = " + this.errorCode + ", shouldRetryApi = " + this.shouldRetryApi + "}";
    }
}
