package com.meltario.freewaysdk.android;

/**
 * The actual verification operation.
 */
class EligibilityRunnable2 implements Runnable {

    final EligibilityWorker owner;

    EligibilityRunnable2(EligibilityWorker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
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
