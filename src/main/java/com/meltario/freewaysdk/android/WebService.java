/*
 * Public entry point for sending HttpRequests. send runs one on the caller's thread, and submit
 * queues it on a fixed pool of threadPoolSize (4) threads created per instance. Both paths go
 * through executeRequest, which retries through a fresh RequestExecutor. It then passes any
 * serverTime found in a JSON body to the static callback that all instances share.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Exposes API to send WebRequests.
 */
public class WebService {

    private static int threadPoolSize = 4;

    private static ServerTimeCallback serverTimeCallback;

    public static void clearServerTimeCallback() {
        serverTimeCallback = null;
    }

    public static void setServerTimeCallback(
            ServerTimeCallback serverTimeCallback) {
        WebService.serverTimeCallback = serverTimeCallback;
    }

    private ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);

    final ApiResponse executeRequest(HttpRequest webtask) {
        ApiResponse response = new RequestExecutor().executeWithRetry(webtask, false);
        // Copied to a local so that a concurrent clearServerTimeCallback cannot null it between
        // the check and the call.
        ServerTimeCallback stcb = serverTimeCallback;
        if (stcb != null && response != null && response.body != null)
        {
            Object obj = response.body.data;
            if (obj != null && obj instanceof JSONObject)
            {
                JSONObject jobj = (JSONObject)response.body.data;
                if (jobj != null && !jobj.isNull("serverTime"))
                {
                    // optLong returns 0 when the value is not a number, so {"serverTime":"x"}
                    // reports 0.
                    long serverTime = jobj.optLong("serverTime");
                    FileLogger.logVerbose(WebService.class.getSimpleName(),"sending server time to callback: " + serverTime);
                    stcb.onServerTime(serverTime);
                }
            }
        }
        return response;
    }

    public ApiResponse send(HttpRequest webtask) {
        // Returns null when RequestExecutor allows no attempt.
        return executeRequest(webtask);
    }

    public void submit(HttpRequest webtask, Handler handler) {
        RequestTask task = new RequestTask(this, webtask, handler);
        webtask.setFuture(executor.submit(task));
    }

}
