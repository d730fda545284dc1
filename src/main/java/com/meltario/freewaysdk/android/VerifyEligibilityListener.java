/*
 * Request callback that runs a fresh verification task, built by the verifier, synchronously on
 * the calling thread. It does so only for a VERIFY_ELIGIBILITY event while SdkStateGuard reports
 * the SDK initialized; other events are ignored, and the map is never read.
 */
package com.meltario.freewaysdk.android;

import java.util.Map;

class VerifyEligibilityListener implements RequestRetryListener {
    final BaseEligibilityVerifier verifier;

    VerifyEligibilityListener(final BaseEligibilityVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void onEvent(final RequestType requestType, final Map map) {
        if (RequestType.VERIFY_ELIGIBILITY == requestType && SdkStateGuard.isInitialized()) {
            this.verifier.createVerificationTask().run();
        }
    }
}
