/*
 * Plugs a manifest check into BaseEligibilityVerifier. The base class gets one
 * FreewayTaskRunnable, reused for every run, and a description of "freeway " plus the
 * Utils.getVersion result. The runnable reaches back into this object for apiService, which
 * ServiceLocator supplies when the task is constructed.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.meltario.freewaysdk.android.utils.Utils;

class FreewayTask extends BaseEligibilityVerifier {

    private static final String userAgent = "freeway " + Utils.getVersion("");

    ManifestEligibilityVerifier apiService = ServiceLocator.getComponent(ManifestEligibilityVerifier.class);

    public FreewayTask(Handler handler, EventSource registry,
                       boolean enabled, MessageListener listener) {
        super(handler, registry, enabled, listener);
    }

    private final Runnable runnable = new FreewayTaskRunnable(this);

    @Override
    protected Runnable createVerificationTask() {
        return runnable;
    }

    @Override
    protected void onShutdown() {}

    @Override
    protected String getDescription() {
        return userAgent;
    }
}
