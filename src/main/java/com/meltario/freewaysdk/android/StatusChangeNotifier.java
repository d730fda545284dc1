/*
 * Runnable posted to the UI handler that delivers one status change to the manager's callback.
 * After the callback it applies the configuration arguments and reports the transition with both
 * timestamps. The callback is read when the notifier runs, not when it is posted.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;

/**
 * Notifier class for sending status change event
 */
class StatusChangeNotifier implements Runnable {
    final EligibilityStatusListener owner;
    final Status status;
    final Object[] args;
    final Status previousStatus;
    final long timestamp;

    StatusChangeNotifier(EligibilityStatusListener owner, Status status, Object[] args, Status previousStatus, long timestamp) {
        this.owner = owner;
        this.status = status;
        this.args = args;
        this.previousStatus = previousStatus;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        StatusChangeCallback callback = owner.manager.statusCallback;
        if (callback != null) {
            // ELIGIBLE_FOR_SPONSORSHIP while the SDK state is START_SPONSORSHIP is dropped
            // entirely: no callback, no config handling and no report.
            if (Status.ELIGIBLE_FOR_SPONSORSHIP == status && SdkState.START_SPONSORSHIP == SdkStateGuard.getState()) {
                Logger.debugWithDetail("freeway ", "", "As current status is ELIGIBLE_FOR_SPONSORSHIP and SDK State is START_SPONSORSHIP So do not send onStatusChange callback.");
                return;
            }
            Logger.errorWithDetail(EligibilityManager.logTag, "", "Info: sending StatusChangeCallback with status: " + status);
            String preMessage = String.format(Utils.decodeString(""), status);
            Logger.debugWithDetail("freeway " + StatusChangeCallback.class.getSimpleName(), "", "" + preMessage);
            callback.onStatusChange(status);
            String postMessage = String.format(Utils.decodeString(""), status);
            Logger.debugWithDetail("freeway " + StatusChangeCallback.class.getSimpleName(), "", "" + postMessage);
            // Config arguments are handled only after the app's callback returns, and only when a
            // callback is registered.
            owner.manager.handleConfigUpdate(args);
            // Passes the time the change was observed and the time it was delivered, so their gap
            // shows the delay before the handler ran it.
            owner.manager.eventLogger.reportSponsorshipStatusChange(previousStatus, status, timestamp, System.currentTimeMillis());
        }
    }
}
