/*
 * Logs the outcome of a user data upload and passes each callback on to JsonResultDispatcher.
 * onSuccess calls the parent first, while onFail and onError log first and then return the
 * parent's result.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import org.json.JSONObject;

class SponsoredUploadHandler extends JsonResultDispatcher {

    final SponsoredSessionHandler owner;

    SponsoredUploadHandler(SponsoredSessionHandler sponsoredSessionHandler, Handler handler) {
        super(handler);
        this.owner = sponsoredSessionHandler;
    }

    @Override
    protected void onSuccess(int i, ResponseObject responseObject) {
        super.onSuccess(i, responseObject);
        String str = null;
        if (!(responseObject == null || responseObject.data == null)) {
            // The response data must be a JSONObject here or the cast throws; a missing response
            // or missing data is logged as null.
            str = ((JSONObject) responseObject.data).toString();
        }
        Logger.debugWithDetail("SponsoredSessionHandler", "", "uploadUserData=>onSuccess: " + str);
    }

    @Override
    protected boolean onFail(int i, ErrorType errorType, ResponseObject responseObject) {
        String str = null;
        if (!(responseObject == null || responseObject.data == null)) {
            str = ((JSONObject) responseObject.data).toString();
        }
        Logger.debugWithDetail("SponsoredSessionHandler", "", "uploadUserData=>onFail: " + str);
        // The boolean returned is left to JsonResultDispatcher to decide.
        return super.onFail(i, errorType, responseObject);
    }

    @Override
    protected boolean onError(int i, Exception exception) {
        Logger.debugWithDetail("SponsoredSessionHandler", "", "uploadUserData=>onError:");
        return super.onError(i, exception);
    }
}
