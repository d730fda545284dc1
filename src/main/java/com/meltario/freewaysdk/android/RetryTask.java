/*
 * Runs when a RetryScheduler timer fires. With no network, or when ErrorMapper reports the error
 * as not retryable, it reschedules after 2 or 1 seconds. Otherwise, once the delay is positive, it
 * computes the next delay and fires the callback.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;

class RetryTask implements Runnable {
	final RetryScheduler owner;
	RetryTask(RetryScheduler _owner){
		owner = _owner;
	}

	/**
	 * Only invokes the callback when there is a connection; otherwise the timer is restarted
	 */
	@Override
	public void run() {
		// Counts this attempt toward the access-token retry total, or resets the total once the
		// SDK is initialised.
		owner.incrementRetryCount();
		boolean retry = false;
		if (!NetworkUtils.isNetworkAvailable()) {
			owner.retryDelay = 2;
			retry = true;
		} else if (!ErrorMapper.isRetryable()) {
			owner.retryDelay = 1;
			retry = true;
		} else {

			// A delay of zero or less, such as the default int 0, only sets a delay and
			// reschedules without calling back.
			if(owner.retryDelay > 0){

				owner.retryDelay = owner.api == RequestType.ACCESS_TOKEN_AFTER_TIMEOUT?TimingConfig.getLongBackoff():Utils.computeBackoff(owner.retryDelay);
				Logger.debugWithDetail(RetryScheduler.LOG_TAG, "", "API : " + owner.api.name() + ". Is task Callback Null : " + (owner.callback == null));
				if(owner.callback != null){
					owner.callback.onEvent(owner.api, owner.params);
				}
			}else{

				owner.retryDelay = owner.api == RequestType.ACCESS_TOKEN_AFTER_TIMEOUT ? TimingConfig.getLongBackoff():Utils.computeBackoff(owner.retryDelay);
				retry = true;
			}

		}
		if (retry) {
			// Passing true makes trySchedule call the callback itself when it refuses further
			// access-token retries.
			owner.startTimer(true);
		}
	}
}
