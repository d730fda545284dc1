/*
 * Delivers a verifier's eligibility to its listener when posted to a handler. It reads both the
 * listener and the value at run time rather than at creation, so it reports the latest value and
 * does nothing if the listener was cleared in the meantime.
 */
package com.meltario.freewaysdk.android;

class EligibilityNotifier implements Runnable {
    final BaseEligibilityVerifier verifier;
    final boolean forced;
    final ErrorCode[] errorCodes;

    EligibilityNotifier(final BaseEligibilityVerifier verifier, final boolean forced, final ErrorCode[] errorCodes) {
        this.verifier = verifier;
        this.forced = forced;
        this.errorCodes = errorCodes;
    }

    @Override
    public void run() {
        final VerificationListener listener = this.verifier.listener;
        if (listener != null) {
            listener.onEligibilityChanged(this.verifier.eligibility, this.forced, this.errorCodes);
        }
    }
}
