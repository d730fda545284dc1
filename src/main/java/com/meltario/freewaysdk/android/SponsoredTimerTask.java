/*
 * Runs one tick of the sponsored-session timer. Each run advances the handler's server time by
 * 10000 ms and its tick count by 10, so it keeps correct time only when scheduled every ten
 * seconds. It uploads user data once the tick count reaches the retry interval, and resumes a
 * paused recurring session when a new period starts. It then records the data and duration used,
 * and if a limit is exceeded it updates the status, may stop the timer, and uploads.
 */
package com.meltario.freewaysdk.android;

import org.json.JSONException;

class SponsoredTimerTask implements Runnable {
    final SponsoredSessionHandler owner;

    SponsoredTimerTask(SponsoredSessionHandler sponsoredSessionHandler) {
        this.owner = sponsoredSessionHandler;
    }

    @Override
    public void run() {
        boolean hasDurationLimit = true;
        this.owner.currentServerTime += 10000;
        this.owner.tickCount = this.owner.tickCount + 10;
        // With retryIntervalSec at 60, the count reaches 60 on the sixth run, is reset to 0, and
        // the data is uploaded.
        if (this.owner.tickCount >= this.owner.retryIntervalSec) {
            this.owner.tickCount = 0;
            this.owner.uploadUserData();
        }
        // A paused recurring session that has not reached its next period returns here, so no
        // usage is measured or checked.
        if (this.owner.isRecurring() && this.owner.isPaused()) {
            if (this.owner.isPausedStateChangedToResume()) {
                Logger.debugWithDetail("SponsoredSessionHandler", "", "scheduleTimer=> pause state changed to resume");
                // userData is changed under the handler's lock. If a JSONException stops the
                // updates part way, saveUserData is skipped and the earlier puts stay in memory.
                synchronized (this.owner.lock) {
                    if (this.owner.userData != null) {
                        try {
                            String optString = this.owner.userData.optString(SponsoredSessionField.rt.name());
                            int optInt = this.owner.userData.optInt(SponsoredSessionField.rp.name());
                            long optLong = this.owner.userData.optLong(SponsoredSessionField.lt.name());
                            long[] computeRecurTimes = this.owner.computeRecurTimes(optLong, optString, optInt);
                            // computeRecurTimes must give at least two values: index 0 becomes the
                            // new lt and index 1 is added to the rc count. Otherwise userData is
                            // left unchanged, though limits are still checked and eligibility is
                            // still notified.
                            if (computeRecurTimes != null && computeRecurTimes.length > 1) {
                                long j = computeRecurTimes[0];
                                int i = (int) computeRecurTimes[1];
                                this.owner.userData.put(SponsoredSessionField.st.name(), SponsoredSessionStatus.active.name());
                                this.owner.userData.put(SponsoredSessionField.rc.name(), this.owner.userData.optInt(SponsoredSessionField.rc.name()) + i);
                                this.owner.userData.put(SponsoredSessionField.lt.name(), j);
                                long recurIntervalMillis = this.owner.getMilliForRecurInterval(this.owner.cInfo.optString(SponsoredSessionKey.recurType.name()), this.owner.cInfo.optInt(SponsoredSessionKey.recurPeriod.name()));
                                this.owner.userData.put(SponsoredSessionField.rpim.name(), recurIntervalMillis);
                                this.owner.saveUserData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.owner.eligibilityManager.checkLimitExpired();
                this.owner.notifyEligibility();
            } else {
                Logger.debugWithDetail("SponsoredSessionHandler", "", "scheduleTimer=> sponsored session usage is done for current recuring period so waiting for next cycle to start");
                return;
            }
        }
        long j2 = 0;
        // A non-null value marks that a data limit is set. Data and duration are each measured
        // only when their limit exists; otherwise 0 is saved.
        Object dataLimitSet = this.owner.hasDataLimit() ? 1 : null;
        if (!this.owner.hasDurationLimit()) {
            hasDurationLimit = false;
        }
        if (dataLimitSet != null) {
            j2 = this.owner.eligibilityManager.getSponsoredDataBytes();
        }
        long timeSinceStart = hasDurationLimit ? this.owner.getTimeSinceStart() : 0;
        Logger.debugWithDetail("SponsoredSessionHandler", "", String.format("scheduleTimer=> isDataUsagelimitSet: %s, elapsedDataInBytes = %s, isDurationlimitSet: %s, elapsedDuration = %s", new Object[]{Boolean.valueOf(dataLimitSet != null), Long.valueOf(j2), Boolean.valueOf(hasDurationLimit), Long.valueOf(timeSinceStart)}));
        this.owner.saveElapsedInfo(j2, timeSinceStart);
        if (this.owner.isLimitExceeded()) {
            Logger.debugWithDetail("SponsoredSessionHandler", "", "scheduleTimer=> sponsored limit is exceeded");
            this.owner.updateStatusToLimitExceeded();
            if (this.owner.isLimitExpired()) {
                this.owner.eligibilityManager.setLimitExpired();
            }
            if (this.owner.isExhaustedOrExpired()) {
                Logger.debugWithDetail("SponsoredSessionHandler", "", "scheduleTimer=> camapign status is done so stopping timer");
                this.owner.stopTimer();
            }
            this.owner.uploadUserData();
        }
    }
}
