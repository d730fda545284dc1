/*
 * Sends a serialised batch of events to the Freeway event API and reports failures to the
 * inherited listener as Freeway upload failures.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

class EventUploader extends ListenerHolder {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this uploader, so
     * construction must happen on a thread that has a Looper.
     */
    private Handler handler = new Handler();

    public EventUploader(SdkPreferences sdkPreferences) {
        super(sdkPreferences);
    }


    public void uploadEvents(String payloadStr, EventTiming eventtiming, String eventData) {
        Logger.debugWithDetail("freeway EventUploader", "", "EVENTS UPLOADING = " + payloadStr);
        try {
            FreewayApi.setEventData(new UploadCallback(this,
                    null, payloadStr, eventtiming, eventData), handler, payloadStr);
        } catch (InterruptedException e) {
            Logger.errorWithDetail("freeway EventUploader","","uploadEventsDataToServer=>setEventData api failed. Exception: "+((e.getMessage()!=null)?e.getMessage():"exception is thrown")+" , request: "+payloadStr);
            e.printStackTrace();
            listener.onUploadFailed(eventtiming, eventData,EventDestination.Freeway);
        }
    }


}
