package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds one request's retry state and reschedules it on its own single-thread executor; the public
 * entry points synchronize on this instance.
 */
final class RetryScheduler {

    final static String LOG_TAG = "freeway " + RetryScheduler.class.getSimpleName();
    RequestType api;
    int retryDelay;
    Map params;
    RequestRetryListener callback;
    private ScheduledExecutorService scheduler;
    private Future timerFuture;
    /**
     * Seconds of retry delay added up while the SDK is not initialized; used only for ACCESS_TOKEN
     * requests.
     */
    private int retrySumForAccessToken;

    RetryScheduler(RequestType api, Map params, RequestRetryListener callback) {
        this.api = api;
        this.params = params;
        this.callback = callback;
    }

    private void scheduleTimer() {
        timerFuture = scheduler.schedule(new RetryTask(this), retryDelay, TimeUnit.SECONDS);
    }

    /**
     * Called at the start of every retry run, before the delay for the next run is chosen.
     */
    final void incrementRetryCount(){

        if(RequestType.ACCESS_TOKEN == api ) {

            // Once the SDK reports initialized, the running total starts over from zero; until
            // then each run adds the current delay, e.g. delays 1, 2 and 4 give 7.
            retrySumForAccessToken = SdkStateGuard.isInitialized() ? 0 : (retrySumForAccessToken + retryDelay);
        }
    }


    /**
     * Cancel any pending task and schedule a new one, unless the access token retries are exhausted.
     * @return true if scheduled; false otherwise
     */
    private boolean trySchedule(boolean isTimeOutExpired){

        // Cancel any existing scheduled timer
        if (timerFuture != null) {
            // Cancelling before rescheduling keeps at most one pending task per scheduler.
            timerFuture.cancel(true);
        }

        // if the scheduler was made cancelled previously, create a new instance
        if (scheduler == null || scheduler.isShutdown()) {
            // After cancelTimer(true) the old executor cannot accept work, so a new one is created
            // here.
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        // Only ACCESS_TOKEN retries are capped: once the total reaches the short backoff while
        // still uninitialized, no further timer is set.
        boolean isScheduled =
                !(RequestType.ACCESS_TOKEN == api && !SdkStateGuard.isInitialized() &&
                retrySumForAccessToken >= TimingConfig.getShortBackoff());

        if(isScheduled){
            Logger.debugWithDetail(LOG_TAG, "", "API : " + api.name() + ". Timer Scheduled after : " + retryDelay);
            try {
                // If the executor rejects the task, the method still returns true even though
                // nothing runs.
                scheduleTimer();
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }else{
            Logger.debugWithDetail(LOG_TAG, "", "isScheduled : " + isScheduled);

            // When the cap is hit on a timer-driven retry, the callback is fired once so the
            // caller gets a final attempt.
            if(isTimeOutExpired && api == RequestType.ACCESS_TOKEN && callback != null) {

                Logger.debugWithDetail(LOG_TAG, "", "Timer not Scheduled for API : " + api.name() + ". mRetrySumForAccessToken = " + retrySumForAccessToken);
                callback.onEvent(api, params);
            }
        }

        return isScheduled;

    }

    /**
     * If there's any schedule waiting for execution, cancel it.
     * If [shutdown] is true, the ScheduledService is shut down as well. Otherwise the service will be reused.
     * @param shutdown boolean
     */
    protected void cancelTimer(boolean shutdown) {
        // Shares the lock with startTimer, so a cancel and a reschedule never interleave.
        synchronized (RetryScheduler.this) {
            if (timerFuture != null) {
                timerFuture.cancel(true);
            }

            if (shutdown && scheduler != null) {
                Logger.debugWithDetail(LOG_TAG, "", "API : " + api.name() + ". cancel : " + shutdown);
                // shutdownNow also interrupts a task that is already running.
                scheduler.shutdownNow();
            }
        }
    }

    /**
     * Checks whether the value relevant to this request differs between the given and the stored params.
     * @param _params Map
     * @return boolean
     */
    protected boolean hasParamsChanged(Map _params){
        // Request types other than SET_SESSION and SET_NETWORKINFO always report no change.
        boolean hasChanged = false;
        String key = "";
        if(api == null) return false;
        // detect the keys...
        switch (api){
            case SET_SESSION:
                key = "state";
                break;
            case SET_NETWORKINFO:
                key = "isEligible";
                break;
        }

        switch (api){

            case SET_SESSION:
                // A missing map or missing key on either side counts as unchanged.
                if(_params != null && params != null &&  _params.containsKey(key) && params.containsKey(key)){
                    hasChanged =
                            !TextUtils.equals((String)_params.get(key), (String)params.get(key));
                }
                break;

            case SET_NETWORKINFO:
                if(_params != null && params != null &&  _params.containsKey(key) && params.containsKey(key)){
                    // Boolean objects are compared by reference here, not by value.
                    hasChanged =
                            (Boolean)_params.get(key) != (Boolean)params.get(key);
                }
                break;
        }
        return hasChanged;
    }

    /**
     * Start the retry timer, replacing any pending one.
     * @param isTimeOutExpired boolean
     * @return if the timer is started successfully; false otherwise
     */
    protected boolean startTimer(boolean isTimeOutExpired) {

        // startTimer is also called from RetryTask on the executor thread, so this lock serializes
        // it with outside callers.
        synchronized (RetryScheduler.this) {
            return trySchedule(isTimeOutExpired);
        }
    }
}
