/*
 * Runnable that pushes a NOT_ELIGIBLE result into its verifier, with false as the second argument,
 * each time it runs.
 */
package com.meltario.freewaysdk.android;

class DummyVerifierTask implements Runnable {
    final DummyEligibilityVerifier verifier;

    DummyVerifierTask(DummyEligibilityVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void run() {
        verifier.updateEligibility(VerificationResult.NOT_ELIGIBLE, false);
    }
}
