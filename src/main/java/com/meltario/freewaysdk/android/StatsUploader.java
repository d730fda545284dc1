package com.meltario.freewaysdk.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges the usage feeds the native core collects and posts them with setNativeUsage. Uploads run
 * on the stats thread of {@link StatsManager}; usage whose post fails is kept as pending usage and
 * sent with the next upload.
 */
class StatsUploader {

    /**
     * Log tag for this class.
     */
    static final String TAG = "freeway StatsUploader";

    /**
     * One usage record collected by the native core: the bytes of one domain on one network.
     */
    public static class Feed {
        /** A {@link UsageType} name: SPONSORED, DIRECT_SPONSORED or NON_SPONSORED. */
        public final String usageType;
        /**
         * May be null; mergeFeed then keys and stores the network type as null.
         */
        public final StatsManager.STAT_TYPE networkType;
        public final String mcc;
        public final String mnc;
        public final String domain;
        public final long bytesSent;
        public final long bytesReceived;
        public final long startTime;
        public final long endTime;

        public Feed(String usageType, StatsManager.STAT_TYPE networkType, String mcc, String mnc,
                String domain, long bytesSent, long bytesReceived, long startTime, long endTime) {
            this.usageType = usageType;
            this.networkType = networkType;
            this.mcc = mcc;
            this.mnc = mnc;
            this.domain = domain;
            this.bytesSent = bytesSent;
            this.bytesReceived = bytesReceived;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Lets token expiry reach StatsManager, which then resets eligibility.
     */
    interface AccessTokenCallback {
        void onAccessTokenExpired();
    }

    private final Context context;
    private final StatsManager statsManager;
    private final Executor executor;
    private SdkPreferences preferences;

    /**
     * Guards every read and replacement of usageStats.
     */
    final Object statsLock = new Object();
    JSONObject usageStats = new JSONObject();

    final AccessTokenCallback accessTokenCallback = new AccessTokenCallback() {
        @Override
        public void onAccessTokenExpired() {
            statsManager.resetEligibility();
        }
    };

    StatsUploader(Context context, StatsManager statsManager) {
        this.context = context;
        this.statsManager = statsManager;
        this.executor = new DirectExecutor(this);
    }

    /**
     * Merges the feeds into the usage stats, then posts them.
     */
    void upload(List feeds) {
        synchronized (statsLock) {
            for (Object item : feeds) {
                Feed feed = (Feed) item;
                try {
                    mergeFeed(usageStats, feed);
                } catch (JSONException | IllegalArgumentException e) {
                    Logger.errorThrowable(e);
                }
            }
        }
        // Runs after the lock is released, so merging further feeds does not wait on the post.
        executor.execute(new StatsUploadTask(this));
    }

    // Usage is grouped by usage type, then by network, operator and domain; bytes add up and the
    // time span widens.
    private void mergeFeed(JSONObject stats, Feed feed) throws JSONException {
        // Throws IllegalArgumentException for an unknown name, which upload catches.
        String usageName = UsageType.valueOf(feed.usageType).getUsageName();
        JSONObject usage = stats.optJSONObject(usageName);
        if (usage == null) {
            usage = new JSONObject();
            stats.put(usageName, usage);
        }
        String networkType = feed.networkType == null ? null : feed.networkType.name();
        // A null part becomes the text "null" in the key, so those feeds still group together.
        String key = networkType + ":" + feed.mcc + ":" + feed.mnc + ":" + feed.domain;
        JSONObject record = new JSONObject();
        record.put("networkType", networkType);
        record.put("mcc", feed.mcc);
        record.put("mnc", feed.mnc);
        record.put("domain", feed.domain);
        record.put("bytesSent", feed.bytesSent);
        record.put("bytesReceived", feed.bytesReceived);
        record.put("startTime", feed.startTime);
        record.put("endTime", feed.endTime);
        mergeRecord(usage, key, record);
    }

    /**
     * A new key stores the record object itself; otherwise sent 100 + 50 gives 150, with the
     * earliest start and latest end kept.
     */
    private void mergeRecord(JSONObject usage, String key, JSONObject record) throws JSONException {
        JSONObject existing = usage.optJSONObject(key);
        if (existing == null) {
            usage.put(key, record);
            return;
        }
        existing.put("bytesSent", existing.optLong("bytesSent") + record.optLong("bytesSent"));
        existing.put("bytesReceived", existing.optLong("bytesReceived") + record.optLong("bytesReceived"));
        existing.put("startTime", Math.min(existing.optLong("startTime"), record.optLong("startTime")));
        existing.put("endTime", Math.max(existing.optLong("endTime"), record.optLong("endTime")));
    }

    /**
     * Entries that aren't objects, like the accessToken string that buildUsage adds, are skipped.
     */
    private void mergeUsage(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> usageNames = source.keys();
        while (usageNames.hasNext()) {
            String usageName = usageNames.next();
            JSONObject sourceUsage = source.optJSONObject(usageName);
            if (sourceUsage == null) {
                continue;
            }
            JSONObject usage = target.optJSONObject(usageName);
            if (usage == null) {
                usage = new JSONObject();
                target.put(usageName, usage);
            }
            Iterator<String> keys = sourceUsage.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject record = sourceUsage.optJSONObject(key);
                if (record != null) {
                    // Stores a copy, so later merges into target never change source.
                    mergeRecord(usage, key, new JSONObject(record.toString()));
                }
            }
        }
    }

    /**
     * buildUsage and savePendingUsage also fetch the preferences if start has not run.
     */
    void start() {
        preferences = ServiceLocator.getComponent(SdkPreferences.class);
    }

    /**
     * Stops uploading; with wipeStats the collected and the pending usage are dropped.
     */
    void stop(boolean wipeStats) {
        // With false, nothing is dropped.
        if (wipeStats) {
            clearUsageStats();
            savePendingUsage(null);
        }
    }

    /**
     * Adds the pending usage kept from failed posts to the given stats, and returns them with the
     * access token as the usage to post (null when there is none).
     */
    JSONObject buildUsage(JSONObject stats) throws JSONException {
        // Adds the kept usage into the given stats object itself.
        if (stats == null) {
            return null;
        }
        if (preferences == null) {
            preferences = ServiceLocator.getComponent(SdkPreferences.class);
        }
        String saved = preferences.getString(PreferenceKey.SAVED_USAGE_STATS);
        if (!TextUtils.isEmpty(saved)) {
            mergeUsage(stats, new JSONObject(saved));
            // The kept usage now lives in stats and is dropped here, so it is not merged in twice.
            savePendingUsage(null);
        }
        // Nothing collected and nothing kept, so there is nothing to post.
        if (!stats.keys().hasNext()) {
            return null;
        }
        // A copy, so the access token never enters the stats.
        JSONObject usage = new JSONObject(stats.toString());
        usage.put("accessToken", preferences.getString(PreferenceKey.AUTH_TOKEN));
        return usage;
    }

    void clearUsageStats() {
        synchronized (statsLock) {
            usageStats = new JSONObject();
        }
    }

    /**
     * Keeps usage whose post failed, added to the usage already kept; null drops the kept usage.
     */
    void savePendingUsage(String usage) {
        if (preferences == null) {
            preferences = ServiceLocator.getComponent(SdkPreferences.class);
        }
        String saved = preferences.getString(PreferenceKey.SAVED_USAGE_STATS);
        // If the kept usage fails to parse, the new usage replaces it.
        if (usage != null && !TextUtils.isEmpty(saved)) {
            try {
                JSONObject pending = new JSONObject(saved);
                mergeUsage(pending, new JSONObject(usage));
                usage = pending.toString();
            } catch (JSONException e) {
                Logger.errorThrowable(e);
            }
        }
        preferences.setString(PreferenceKey.SAVED_USAGE_STATS, usage);
    }
}
