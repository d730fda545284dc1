package com.meltario.freewaysdk.android;

/**
 * Told by the SDK each time the session status changes.
 */
public interface StatusChangeCallback {
    /**
     * Called once for each status change, with the new status.
     */
    void onStatusChange(Status status);
}
