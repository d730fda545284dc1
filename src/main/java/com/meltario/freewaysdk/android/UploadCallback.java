/*
 * Receives the result of one Freeway event upload. On failure or error it logs the request payload
 * with the response or exception, and tells the uploader's listener that the batch failed, passing
 * back the batch's timing and event data.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import org.json.JSONObject;

class UploadCallback extends JsonResultDispatcher {

    final EventUploader uploader;
    final String payload;
    final EventTiming priority;
    final String eventData;

    @Override
    protected void onSuccess(int httpStatus, ResponseObject response) {
        super.onSuccess(httpStatus, response);
        Logger.debugWithDetail("freeway EventUploader", "", "On Success");
    }

    @Override
    protected boolean onFail(int httpStatus, ErrorType errorType, ResponseObject response) {
        String responseText = null;
        // The response data is treated as a JSONObject, and only its text goes into the log. A
        // missing response or null data leaves the logged response as null.
        if ((response != null) && (response.data != null)) {
            JSONObject responseJSON = (JSONObject) response.data;
            responseText = responseJSON.toString();
        }
        String errorMsg = "uploadEventsDataToServer=>onFail=> setEventData api failed. request: " + payload +
                " ,response: " + responseText +
                " , httpStatusCode: " + httpStatus;
        Logger.errorWithDetail("freeway EventUploader", "", errorMsg);
        // The listener is notified before delegating to the parent, and the parent's return value
        // is passed back unchanged.
        uploader.listener.onUploadFailed(priority, eventData, EventDestination.Freeway);
        return super.onFail(httpStatus, errorType, response);
    }

    @Override
    protected boolean onError(int httpStatus, Exception exception) {
        // A null exception, or one without a message, is logged as "exception is thrown" rather
        // than "null".
        String exMsg = "Exception: " + ((exception!=null && exception.getMessage() != null) ? exception.getMessage() : "exception is thrown");
        String errorMsg = "uploadEventsDataToServer=>onError=> setEventData api failed. request: " + payload +
                " ,response: " + exMsg +
                " , httpStatusCode: " + httpStatus;
        Logger.errorWithDetail("freeway EventUploader", "", errorMsg);
        Logger.errorThrowable(exception);
        uploader.listener.onUploadFailed(priority, eventData, EventDestination.Freeway);
        return super.onError(httpStatus, exception);
    }

    UploadCallback(EventUploader eventUploader, Handler handler, String payloadStr, EventTiming eventtiming, String eventData) {
        super(handler);
        this.uploader = eventUploader;
        this.payload = payloadStr;
        this.priority = eventtiming;
        this.eventData = eventData;
    }
}
