/*
 * Callback that receives a verifier's eligibility result, whether it was forced, and any error
 * codes.
 */
package com.meltario.freewaysdk.android;

public interface VerificationListener {
    void onEligibilityChanged(VerificationResult eligibility, boolean forced, ErrorCode... errorCodes);
}
