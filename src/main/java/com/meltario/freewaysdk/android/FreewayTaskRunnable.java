/*
 * One verification pass for a FreewayTask: it fetches the status from setManifest and reports it.
 * It then asks the owner for the next verification, unless an expired auth token paused the task.
 */
package com.meltario.freewaysdk.android;

class FreewayTaskRunnable implements Runnable {

    final FreewayTask owner;

    FreewayTaskRunnable(FreewayTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Thread.interrupted also clears the flag, so an interrupted run exits once without
        // touching the owner.
        if(Thread.interrupted()) return;

        owner.setSessionFlag(true);
        EligibilityStatus status = owner.apiService.setManifest();

        //Send update and verification success or error message to progress reporter.
        owner.updateEligibility(status.eligibility,
                status.fromForceEligibility,
                status.errorCode
        );
        owner.setSessionFlag(false);

        if(status.eligibility == VerificationResult.VERIFICATION_ERROR) {
            // An expired auth token pauses the task and fires the registry event, and no further
            // verification is requested.
            if(status.authTokenExpired) {
                owner.pause();
                owner.registry.onEvent(null);
                return;
            }
        }

        owner.requestVerification(status.shouldRetryApi);
    }
}
