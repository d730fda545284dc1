/*
 * Told when event data fails to upload, with its timing and destination.
 */
package com.meltario.freewaysdk.android;

public interface UploadFailureListener
{
    void onUploadFailed(EventTiming when, String eventData, EventDestination where);
}
