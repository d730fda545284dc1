/*
 * Runs one upload pass for a single timing on the tracker's executor thread. Under that timing's
 * lock it snapshots the Freeway destination cache as a string and clears the tracker's cache, but
 * only when isTokenAvailable passes; otherwise the cache stays for a later pass. Outside the lock
 * the snapshot is reparsed, its failed reports are combined by ReportMerger, and the result goes
 * to the tracker's uploadEvents.
 */
package com.meltario.freewaysdk.android;

import org.json.JSONException;
import org.json.JSONObject;

// Actual upload wrapper.
// Runs in background.
class UploadTask implements Runnable {
    final MetricsTracker tracker;
    final EventTiming timing;

    UploadTask(MetricsTracker tracker, EventTiming timing) {
        this.tracker = tracker;
        this.timing = timing;
    }

    @Override
    public void run() {
        try {
            boolean eventOfSameTypeFound = true;
            String toSend = null;
            switch (timing) {
                case ImmediateEvents:
                    synchronized (tracker.immediateLock) {
                        // isNull is true for a missing key, so a timing with nothing cached for
                        // Freeway sends nothing.
                        if (!tracker.immediateEvents.isNull(EventDestination.Freeway.toString())) {
                            JSONObject cache = tracker.immediateEvents.optJSONObject(EventDestination.Freeway.toString());
                            if (cache != null) {
                                if (tracker.isTokenAvailable(cache)) {
                                    toSend = cache.toString();
                                    // Clearing empties every destination of this timing, not only
                                    // Freeway, and persists the empty cache; only the snapshot
                                    // string keeps the data.
                                    tracker.clearEventCache(timing);
                                } else {
                                    // A placeholder key keeps the cache in place, so a later
                                    // addEvent with a token can re-key it and a later pass can
                                    // send it.
                                    eventOfSameTypeFound = false;
                                }
                            }
                        }
                    }
                    break;
                case TimerBasedEvents:
                    synchronized (tracker.timerLock) {
                        if (!tracker.timerEvents.isNull(EventDestination.Freeway.toString())) {
                            JSONObject cache = tracker.timerEvents.optJSONObject(EventDestination.Freeway.toString());
                            if (cache != null) {
                                if (tracker.isTokenAvailable(cache)) {
                                    toSend = cache.toString();
                                    tracker.clearEventCache(timing);
                                } else {
                                    eventOfSameTypeFound = false;
                                }
                            }
                        }
                    }
                    break;
                case WifiBasedEvents:
                    synchronized (tracker.wifiLock) {
                        if (!tracker.wifiEvents.isNull(EventDestination.Freeway.toString())) {
                            JSONObject cache = tracker.wifiEvents.optJSONObject(EventDestination.Freeway.toString());
                            if (cache != null) {
                                if (tracker.isTokenAvailable(cache)) {
                                    toSend = cache.toString();
                                    tracker.clearEventCache(timing);
                                } else {
                                    eventOfSameTypeFound = false;
                                }
                            }
                        }
                    }
                    break;
            }

            // This runs after the lock is released, so new events can be cached while the upload
            // is in progress.
            if (eventOfSameTypeFound && toSend != null && toSend.length() > 0) {
                JSONObject toSendJSON = new JSONObject(toSend);
                ReportMerger merger = new ReportMerger();
                merger.mergeFailedReports(toSendJSON);
                // The merged JSON serves both as the cache to split into payload entries and as
                // the eventData string passed along with the upload.
                tracker.uploadEvents(toSendJSON, toSendJSON.toString(), timing);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
