/*
 * Runs one eligibility check: it sets the session flag, sends the auth request and passes the
 * eligibility, error code and retry flag back to the verifier, then clears the flag.
 */
package com.meltario.freewaysdk.android;

/**
 * The actual verification operation.
 */
class VerizonVerificationTask implements Runnable {

    final VerizonEligibilityVerifier owner;

    VerizonVerificationTask(VerizonEligibilityVerifier owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Thread.interrupted also clears the interrupt flag; an interrupted thread skips the whole
        // check.
        if (Thread.interrupted()) return;

        owner.setSessionFlag(true);

        // webRequestAuth
        final EligibilityStatus result = owner.verizonManager.sendAuthRequest();

        owner.updateEligibility(result.eligibility, result.fromForceEligibility, result.errorCode);
        owner.reportStatus(result);
        owner.requestVerification(result.shouldRetryApi);
        owner.setSessionFlag(false);
    }
}
