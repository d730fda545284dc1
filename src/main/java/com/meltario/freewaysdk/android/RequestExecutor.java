/*
 * Runs an HttpRequest through HttpExecutor and retries on any exception until the request's budget
 * or its dispatcher stops it.
 */
package com.meltario.freewaysdk.android;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

class RequestExecutor {
    private static final ApiResponse noNetworkResponse = new ApiResponse(ResultStatus.FAIL, -1, null, ErrorType.NO_NETWORK);

    private final HttpExecutor client = ServiceLocator.getComponent(HttpExecutor.class);


    ApiResponse executeWithRetry(HttpRequest request, boolean isRetryExec) {
        // Null means no attempt was allowed; nested retry calls return null so that the outermost
        // call builds the error.
        if (!request.shouldRetry()) return null;
        if (isRetryExec) request.notifyRetry();

        try {
            // With no network, the shared FAIL response is returned at once and not retried.
            if (!NetworkUtils.isNetworkAvailable()) return noNetworkResponse;
            return client.execute(request);
        } catch (Exception e) {
            FileLogger.logThrowable(e);

            // An unknown host waits 500 ms before the retry; if the sleep is interrupted, the
            // interrupt flag is restored.
            if (e instanceof UnknownHostException) {
                try {
                    Log.i("WebRequestClient", "going to wait for 500 milli seconds");
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

            ApiResponse response = executeWithRetry(request, true);
            if (response != null) return response;
            if (!isRetryExec) {
                // Only the first call reports the failure, using its own exception. The code is
                // 401 when the IOException message matches, otherwise -1.
                int responseCode = (e instanceof IOException) &&
                        "Received authentication challenge is null".equals(e.getMessage()) ?
                        HttpURLConnection.HTTP_UNAUTHORIZED : -1;
                return new ApiResponse(ResultStatus.ERROR, responseCode, null, e);
            }
        }
        return null;
    }
}
