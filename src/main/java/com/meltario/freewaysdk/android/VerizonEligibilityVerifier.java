/*
 * Verizon eligibility verifier that hands BaseEligibilityVerifier one shared
 * VerizonVerificationTask. The task calls the VerizonAuthManager taken from ServiceLocator when
 * this object is constructed.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.meltario.freewaysdk.android.utils.Utils;

public class VerizonEligibilityVerifier extends BaseEligibilityVerifier {
    private static final String logTag2 = "freeway " + Utils.getTagName("");
    VerizonAuthManager verizonManager = ServiceLocator.getComponent(VerizonAuthManager.class);
    /**
     * The same Runnable instance is returned on every createVerificationTask call.
     */
    private final Runnable task = new VerizonVerificationTask(this);

    public VerizonEligibilityVerifier(Handler settingsCache, EventSource eventSource, boolean forceAuthentication, MessageListener signalSDKMessageType) {
        super(settingsCache, eventSource, forceAuthentication, signalSDKMessageType);
    }

    @Override
    protected String getDescription() {
        return logTag2;
    }

    @Override
    protected Runnable createVerificationTask() {
        return task;
    }

    @Override
    protected void onShutdown() {
    }
}
