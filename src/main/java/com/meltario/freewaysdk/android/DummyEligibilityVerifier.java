/*
 * Verifier whose verification task always reports NOT_ELIGIBLE, so the base verifier lifecycle
 * runs with a fixed outcome.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

/**
 * Implementation of BaseEligibilityVerifier that always reports NOT_ELIGIBLE.
 */
public class DummyEligibilityVerifier extends BaseEligibilityVerifier {
    private final String TAG = "freeway DummyEligibilityVerifier";

    /**
     * One task instance per verifier, returned by every createVerificationTask call.
     */
    private Runnable verifierTask = new DummyVerifierTask(this);

    @Override
    protected Runnable createVerificationTask() {
        return verifierTask;
    }

    /**
     * Empty because the task keeps no state of its own beyond the verifier reference.
     */
    @Override
    protected void onShutdown() {

    }

    @Override
    protected String getDescription() {
        return TAG;
    }

    protected DummyEligibilityVerifier(Handler handler, EventSource eventSource, boolean autoStart, MessageListener dispatcher) {
        super(handler, eventSource, autoStart, dispatcher);
    }
}
