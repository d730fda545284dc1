/*
 * Holds the retry and failure policy for requests whose response data is a JSONObject. Retries are
 * always allowed, and onError reports false for every exception. A failure with a response logs
 * the server's error message and any updateUrl, then counts as fatal only for HTTP 401 or 402; a
 * failure without a response counts as fatal only for NO_NETWORK.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.meltario.freewaysdk.android.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// result dispatcher for requests with a JSON response
public class JsonResultDispatcher extends ResultDispatcher {

    private static final String TAG = "" + Utils.formatText("");

    public JsonResultDispatcher(Handler handler) {
        super(handler);
    }

    @Override
    protected void onRetry(int tryCount) {
        Logger.debugWithInt(TAG, "", tryCount);
    }

    @Override
    protected void onSuccess(int connectionResponseCode, ResponseObject responseObject) {
        Logger.debug(TAG, "");
    }

    @Override
    protected boolean canRetry() {
        return true;
    }

    @Override
    protected boolean onFail(int connectionResponseCode, ErrorType errorType, ResponseObject responseObject) {
        boolean isFatal = false;

        // With a response the status code decides fatality; without one the error type decides.
        if (null != responseObject) {
            // The cast assumes data is a JSONObject; any other type throws ClassCastException,
            // which is not caught here.
            if (null != responseObject.data
                    &&  ((JSONObject) responseObject.data).has("error")) {
                try {
                    JSONObject error = ((JSONObject) responseObject.data).getJSONObject("error");
                    // A missing "message" throws JSONException before updateUrl is read, so
                    // neither is logged.
                    String message = error.getString("message");
                    Logger.errorWithDetail(TAG, "", message);

                    if (error.has("updateUrl")) {
                        final String updateUrl = error.getString("updateUrl");
                        Logger.errorWithDetail(TAG, "", updateUrl);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // For example 401 or 402 is fatal, while 404 or 500 is not and stays retryable.
            switch (connectionResponseCode) {
                case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    isFatal = true;
                    break;
            }
        } else {
            // errorType must be non-null here, because a switch on a null enum throws
            // NullPointerException.
            switch (errorType) {
                case NO_NETWORK:
                    isFatal = true;
                    break;
            }
        }
        return isFatal;
    }

    @Override
    protected boolean onError(int tryCount, Exception e) {
        Logger.debug(TAG, "");
        return false;
    }

    @Override
    protected void onProgress() {
    }

    @Override
    protected void onCancel() {
        Logger.debug(TAG, "");
    }
}
