/*
 * Takes the usage statistics collected by StatsUploader and uploads them. run copies usageStats
 * into pendingUsage and clears the shared stats, both under uploader.statsLock. uploadStats then
 * wraps the copy as {"usage": ...}, sends it through FreewayApi.setNativeUsage and reports the
 * call's timing. If the upload does not return HTTP 200, the copy goes back through
 * savePendingUsage. When the token is missing or the server answers 401, the uploader's
 * access-token callback fires.
 */
package com.meltario.freewaysdk.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

class StatsUploadTask implements Runnable {

    final StatsUploader uploader;
    private JSONObject pendingUsage;

    public StatsUploadTask(StatsUploader uploader) {
        this.uploader = uploader;
        pendingUsage = null;
    }

    /**
     * Returns null when buildUsage yields null; otherwise it returns a string of the form
     * {"usage":{...}}.
     */
    private String buildUsageJson(JSONObject sdkStatsStore) throws JSONException {
        JSONObject usage = uploader.buildUsage(sdkStatsStore);

        String usageJsonString = null;
        if (usage != null) {
            JSONObject usageJson = new JSONObject();
            usageJson.put("usage", usage);
            usageJsonString = usageJson.toString();
        }
        return usageJsonString;
    }

    /**
     * Succeeds only on HTTP 200. httpStatus stays -1 when there is no response or the call is
     * interrupted.
     */
    private boolean uploadStats() {
        int httpStatus;
        String responseString = null;
        httpStatus = -1;

        String usageJsonString = null;
        try {
            String accessToken = ((SdkPreferences) ServiceLocator.getComponent(SdkPreferences.class)).getString(PreferenceKey.AUTH_TOKEN);
            // Without a token nothing is sent and the method returns false, so run keeps the
            // snapshot for a later attempt.
            if (accessToken == null) {
                Logger.errorWithDetail(StatsUploader.TAG, "", "uploadStats=>uploadStats api is not called due to accessToken null so going to send onAccessTokenExpired callback");
                uploader.accessTokenCallback.onAccessTokenExpired();
                return false;
            }
            try {
                // If building the JSON fails, usageJsonString stays null and the API is still
                // called with it.
                usageJsonString = buildUsageJson(pendingUsage);
                if (null != usageJsonString) {
                    Logger.debugWithDetail(StatsUploader.TAG, "", usageJsonString.toString());
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            long startTime = System.currentTimeMillis();
            ApiResponse response = FreewayApi.setNativeUsage(usageJsonString);
            long endTime = System.currentTimeMillis();
            httpStatus = (response != null) ? response.httpStatus : httpStatus;
            // The response body is captured only for non-success results, for use in the failure
            // log below.
            responseString = (response != null && response.body != null && response.body.data != null && response.status != ResultStatus.SUCCESS) ? ((JSONObject) response.body.data).toString() : responseString;

            MetricsReporter flurryEventMetricsReporter = ServiceLocator.getComponent(MetricsReporter.class);
            flurryEventMetricsReporter.reportApiCall("setNativeUsage", httpStatus, startTime, endTime, EventTiming.TimerBasedEvents);

            if (httpStatus == HttpURLConnection.HTTP_OK) {
                return true;
            }

            if (httpStatus == 401) {
                uploader.accessTokenCallback.onAccessTokenExpired();
            }

        } catch (InterruptedException e) {
            responseString = e != null && e.getMessage() != null ? e.getMessage() : "exception is thrown";
            Logger.errorThrowable(e);
        }
        if (httpStatus != HttpURLConnection.HTTP_OK) {
            Logger.errorWithDetail(StatsUploader.TAG, "", "uploadStats=>uploadStats api is failed. request: " + usageJsonString
                    + " ,response: " + responseString + " , httpStatus " + httpStatus);
        }
        return false;
    }

    @Override
    public void run() {
        // do usage reporting here with the dequeued stats
        synchronized (uploader.statsLock) {
            try {
                // Copying through toString gives a snapshot that is independent of usageStats.
                // Clearing inside the same lock means nothing added between the copy and the clear
                // is lost.
                pendingUsage = new JSONObject(uploader.usageStats.toString());
                uploader.clearUsageStats();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty snapshot, or a null one from a failed first copy, skips the upload.
        if (pendingUsage != null && pendingUsage.keys().hasNext()) {
            if (!uploadStats()) { // upload data to server, keep it for later on failure
                Logger.debug(StatsUploader.TAG, "");
                uploader.savePendingUsage(pendingUsage == null ? null : pendingUsage.toString());
                // Reset after saving so the next run never resends the same snapshot.
                pendingUsage = new JSONObject();
            } else {
                pendingUsage = new JSONObject();
            }
        }
    }
}
