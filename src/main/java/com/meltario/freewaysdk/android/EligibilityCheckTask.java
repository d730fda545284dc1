/*
 * Performs one eligibility check for its verifier: it raises the session flag, checks the stored
 * auth token, publishes the result and lowers the flag. An expired token pauses the verifier and
 * posts a null event; any other result requests the next verification with the retry hint.
 */
package com.meltario.freewaysdk.android;

class EligibilityCheckTask implements Runnable {
    final EligibilityVerifier owner;

    EligibilityCheckTask(EligibilityVerifier owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Thread.interrupted clears the interrupt flag as it tests it, so an interrupted run skips
        // the whole check.
        if (!Thread.interrupted()) {
            EligibilityStatus checkEligibility;
            owner.setSessionFlag(true);
            checkEligibility = owner.checkEligibility(owner.config.getString(PreferenceKey.AUTH_TOKEN));
            owner.updateEligibility(checkEligibility.eligibility, checkEligibility.fromForceEligibility, checkEligibility.errorCode);
            owner.setSessionFlag(false);
            if (checkEligibility.eligibility == VerificationResult.VERIFICATION_ERROR && checkEligibility.authTokenExpired) {
                owner.pause();
                owner.registry.onEvent(null);
            } else {
                owner.requestVerification(checkEligibility.shouldRetryApi);
            }
        }
    }
}
