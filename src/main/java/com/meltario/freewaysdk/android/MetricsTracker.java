/*
 * Buffers analytics events in three JSON caches, one per upload timing, and hands them to an
 * uploader. Callers go through init first, which sets storage and context, builds the uploader and
 * reloads each cache from preferences; addEvent then files an event into a cache and persists it,
 * and triggerUpload queues an UploadTask on one background thread. Each cache maps a destination
 * name to entries keyed token:devKey:operatorId, and each cache field is read and replaced under
 * its own lock object, which UploadTask also takes. When an upload fails, the sent data comes back
 * through onUploadFailed and is merged into the cache and persisted again.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsTracker implements UploadFailureListener {

    private Context context;
    private SdkPreferences storage;
    private EventUploader uploader;

    /**
     * Each cache is a JSON object keyed by destination name; the fields are reassigned, not just
     * mutated, so readers take the matching lock before dereferencing them.
     */
    JSONObject wifiEvents = new JSONObject();
    JSONObject timerEvents = new JSONObject();
    JSONObject immediateEvents = new JSONObject();
    /**
     * Destination filter set by init; with All every destination is cached, otherwise events for
     * other destinations are dropped in mergeEvent and aggregateEvent.
     */
    private EventDestination source = EventDestination.All;

    private final int maxEventsPerBatch = 110;
    private final int maxBatchSize = 40;

    /**
     * Key prefix for non-immediate events recorded before a token exists; such keys are rewritten
     * once a token is known and hold back uploads until then, while the immediate-events
     * placeholder below is neither rewritten nor blocking.
     */
    private final String noTokenPlaceholder = "ACCESS_TOKEN_NOT_AVAILABLE";
    private final String invalidTokenPlaceholder = "INVALID_TOKEN";

    /**
     * One worker thread, so upload tasks run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * One lock per cache field; UploadTask synchronizes on these too, so reading, swapping and
     * persisting a cache never interleave.
     */
    final Object timerLock = new Object();
    final Object wifiLock = new Object();
    final Object immediateLock = new Object();

    // Replace the missing-token placeholder in cache keys with the given token.
    private JSONObject replaceTokenPlaceholder(JSONObject data, String validToken, EventDestination dest) throws JSONException {
        Iterator<String> keys = data.keys();

        // Rewritten entries are collected here and re-added after the loop, since putting keys
        // while iterating would disturb the iterator; old keys are removed through the iterator
        // itself. E.g. ACCESS_TOKEN_NOT_AVAILABLE:k1:-1 with token abc becomes abc:k1:-1, keys
        // without the placeholder are re-added unchanged, and non-object values are left alone.
        Map<String, JSONObject> cacheToReplace = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            // If the token is itself the placeholder text, nothing is rewritten.
            if (!TextUtils.equals(validToken, noTokenPlaceholder)) {
                String new_key = key.replace(noTokenPlaceholder, validToken);
                JSONObject value = data.optJSONObject(key);
                if (value != null) {
                    // The value is copied through its string form before being re-inserted.
                    cacheToReplace.put(new_key, new JSONObject(value.toString()));
                    keys.remove();
                }
            }
        }

        for (Map.Entry<String, JSONObject> entry : cacheToReplace.entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        return data;
    }

    // Create cache from and append report details.
    private JSONObject addEventToCache(JSONObject cache, JSONObject event, EventDestination dest, EventTiming timing) throws JSONException {
        // The destination's sub-object; a missing one is created here and only stored into the
        // cache at the end.
        JSONObject target = cache.optJSONObject(dest.toString());
        if (target == null) {
            target = new JSONObject();
        }

        String token = SdkSettings.getInstance().getToken();
        String cacheKeyToken = token;
        // With no token yet, immediate events get a key prefix that is never rewritten, while
        // other timings get the rewritable placeholder.
        if (TextUtils.isEmpty(token)) {
            if (timing == EventTiming.ImmediateEvents) {
                cacheKeyToken = invalidTokenPlaceholder;
            } else {
                cacheKeyToken = noTokenPlaceholder;
            }
        }

        if (!TextUtils.isEmpty(token)) {
            // Once a token exists, entries cached earlier under the placeholder are re-keyed to it
            // before the new event is filed, so old and new events can share one key.
            target = replaceTokenPlaceholder(target, cacheKeyToken, dest);
        }

        JSONObject deviceMetadata = event.optJSONObject(EventKey.deviceMetadata.toString());
        // A missing devKey becomes an empty string, which uploadEvents later replaces with the
        // current devKey from settings.
        String devKey = deviceMetadata.optString(EventKey.DevKey.toString());

        // A missing operator id becomes -1, which uploadEvents reads as the signal to send devKey
        // instead.
        int operatorId = event.optInt(EventKey.operatorId.toString(), -1);

        // Group reports by token, devKey and operator id.
        List<String> prop_list = new ArrayList<>();
        prop_list.add(cacheKeyToken);
        prop_list.add(devKey);
        prop_list.add(String.valueOf(operatorId));

        // E.g. token abc, devKey k1 and no operator id give abc:k1:-1; uploadEvents splits this on
        // the colon and skips keys that do not yield exactly three parts.
        String key = TextUtils.join(":", prop_list);

        JSONObject eventObject = target.optJSONObject(key);
        if (eventObject == null) {
            eventObject = new JSONObject();
            target.put(key, eventObject);
        }
        // Each key holds an object with a reports array; each report pairs one device and app
        // metadata set with its events list.
        JSONArray reports = eventObject.optJSONArray("reports");
        if (reports == null) {
            reports = new JSONArray();
            eventObject.put("reports", reports);
        }

        // Reuse the report with matching device and app metadata, or add a new one.
        boolean found = false;
        JSONObject rep = null;
        // App metadata is read on each call, so a change in app details starts a new report rather
        // than reusing an old one.
        JSONObject appMetaData = Utils.getAppMetaData(context);
        for (int i = 0; i < reports.length(); i++) {
            rep = reports.optJSONObject(i);
            if (rep != null) {
                JSONObject dev = rep.optJSONObject(EventKey.deviceMetadata.toString());
                JSONObject app = rep.optJSONObject(EventKey.appMetaData.toString());
                if (PayloadComparator.isSameDevice(dev, deviceMetadata) &&
                        PayloadComparator.isSameApp(app, appMetaData)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            rep = new JSONObject();
            reports.put(rep);
            rep.put(EventKey.appMetaData.toString(), appMetaData);
            rep.put(EventKey.deviceMetadata.toString(), deviceMetadata);
        }

        JSONArray eventArray = rep.optJSONArray(EventKey.events.toString());
        if (eventArray == null) {
            eventArray = new JSONArray();
            rep.put(EventKey.events.toString(), eventArray);
        }

        // Device metadata and operator id are stripped from the stored event since the report and
        // the key already carry them; this changes the caller's object.
        event.remove(EventKey.deviceMetadata.toString());
        event.remove(EventKey.operatorId.toString());

        eventArray.put(event);

        // Store the updated destination object back into the cache.
        cache.put(dest.toString(), target);
        return cache;
    }

    // Load cached event from local storage and initialize upload.
    private void loadCachedEvents() {
        // The uploader is created here, so init must run before any upload; the tracker registers
        // itself to receive failure callbacks.
        uploader = new EventUploader(storage);
        uploader.setListener(this);

        String timerJString = storage.getString(PreferenceKey.TIMER_BASED_EVENTS);
        String wifiJString = storage.getString(PreferenceKey.WIFI_BASED_EVENTS);
        String immediateJString = storage.getString(PreferenceKey.IMMEDIATE_EVENTS);
        // Empty stored strings leave the empty caches in place. A parse error skips the remaining
        // loads, so caches after the bad one stay empty for this run.
        try {
            if (!TextUtils.isEmpty(timerJString)) {
                synchronized (timerLock) {
                    timerEvents = new JSONObject(timerJString);
                }
            }
            if (!TextUtils.isEmpty(wifiJString)) {
                synchronized (wifiLock) {
                    wifiEvents = new JSONObject(wifiJString);
                }
            }
            if (!TextUtils.isEmpty(immediateJString)) {
                synchronized (immediateLock) {
                    immediateEvents = new JSONObject(immediateJString);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Simple event sending wrapper.
    void uploadEvents(JSONObject cache, String eventData, EventTiming timing) throws JSONException {
        // Builds one payload whose eventData array holds one entry per cache key, each carrying
        // accessToken, either devKey or operatorId, and an events array with that key's stored
        // object.
        if (cache == null) {
            return;
        }
        JSONObject offlineObject = new JSONObject();
        JSONArray eventDataArray = new JSONArray();
        offlineObject.put("eventData", eventDataArray);

        Iterator<String> keys = cache.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject report = cache.optJSONObject(key);

            String[] tuple = key.split(":");
            // Keys that do not split into exactly three parts are skipped for the payload.
            if (tuple != null && tuple.length == 3) {
                String token = tuple[0];
                String devkey = tuple[1];
                // An empty devKey part falls back to the devKey currently in settings.
                if (TextUtils.isEmpty(devkey)) {
                    devkey = SdkSettings.getInstance().getDevKey();
                    Logger.debugWithDetail("freeway MetricsTracker", "", "devKey not found in cached event json. So assigning current devKey. This should not happen. Current devKey =  " + devkey);
                }
                int operatorId = -1;
                try {
                    // A non-numeric part leaves operatorId at -1, so devKey is sent.
                    operatorId = Integer.parseInt(tuple[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                JSONObject eventMerged = new JSONObject();

                // Rebuild part by part.
                eventMerged.put("accessToken", token);
                // Only one identifier is sent: key abc:k1:-1 yields accessToken abc with devKey
                // k1, while abc:k1:7 yields accessToken abc with operatorId 7 and no devKey.
                if (operatorId < 0) {
                    eventMerged.put("devKey", devkey);
                } else {
                    eventMerged.put("operatorId", operatorId);
                }
                JSONArray eventArray = new JSONArray();
                eventMerged.put("events", eventArray);

                eventArray.put(report);
                eventDataArray.put(eventMerged);
            }
        }

        // One call sends the entries of all keys. The full cache string is passed as eventData.
        if (cache.length() > 0) {
            uploader.uploadEvents(offlineObject.toString(), timing, eventData);
        }
    }

    /**
     * Returns false if any key still holds the no-token placeholder; an empty cache and keys with
     * the immediate-events placeholder count as available. UploadTask uses this to hold back a
     * cache until addEventToCache has re-keyed it.
     */
    boolean isTokenAvailable(JSONObject cache) {
        Iterator<String> keys = cache.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.contains(noTokenPlaceholder)) {
                return false;
            }
        }
        return true;
    }

    // Empty local event cache.
    final void clearEventCache(EventTiming timing) {
        // Resets both the in-memory cache and its stored copy for one timing, across all
        // destinations. UploadTask calls this while already holding the same lock, which works
        // because Java monitors are reentrant.
        switch (timing) {
            case ImmediateEvents:
                synchronized (immediateLock) {
                    immediateEvents = new JSONObject();
                    storage.setString(PreferenceKey.IMMEDIATE_EVENTS, null);
                }
                break;
            case TimerBasedEvents:
                synchronized (timerLock) {
                    timerEvents = new JSONObject();
                    storage.setString(PreferenceKey.TIMER_BASED_EVENTS, null);
                }
                break;
            case WifiBasedEvents:
                synchronized (wifiLock) {
                    wifiEvents = new JSONObject();
                    storage.setString(PreferenceKey.WIFI_BASED_EVENTS, null);
                }
                break;
        }
    }

    // Deal with upload failures.
    private void handleUploadFailure(EventTiming timing, String eventData, EventDestination dest) {
        Logger.debugWithDetail("freeway MetricsTracker", "", "Handle upload data failure");
        Logger.debugWithDetail("freeway MetricsTracker", "", "eventType => " + timing);

        try {
            // Empty data is ignored and unparsable data is logged and dropped; parsed data goes
            // through recordEvent, which merges it with whatever was cached since the upload
            // began.
            if (!TextUtils.isEmpty(eventData)) {
                recordEvent(timing, new JSONObject(eventData), dest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Merge the data into the cache and persist it.
    private void recordEvent(EventTiming timing, JSONObject data, EventDestination dest) throws JSONException {
        // Uses aggregateEvent rather than mergeEvent because failed data arrives as a whole
        // destination object of keyed reports, not as a single event with its own device metadata.
        aggregateEvent(timing, data, dest);
        persistEventCache(timing);
    }

    private void persistEventCache(EventTiming timing) {
        // Writes the whole cache for one timing as one string under its preference key, holding
        // the cache's lock so a field being swapped is never written.
        switch (timing) {
            case ImmediateEvents:
                synchronized (immediateLock) {
                    storage.setString(PreferenceKey.IMMEDIATE_EVENTS, immediateEvents.toString());
                }
                break;
            case TimerBasedEvents:
                synchronized (timerLock) {
                    storage.setString(PreferenceKey.TIMER_BASED_EVENTS, timerEvents.toString());
                }
                break;
            case WifiBasedEvents:
                synchronized (wifiLock) {
                    storage.setString(PreferenceKey.WIFI_BASED_EVENTS, wifiEvents.toString());
                }
                break;
        }
    }

    private void mergeEvent(EventTiming timing, JSONObject data, EventDestination dest) throws JSONException {
        // Unless the source is All, events for any other destination are dropped without error.
        if (source != EventDestination.All) {
            if (dest != source) return;
        }
        switch (timing) {
            case ImmediateEvents:
                synchronized (immediateLock) {
                    // Works on a string copy and assigns it back only after addEventToCache
                    // returns, so a JSONException leaves the previous cache untouched.
                    JSONObject cacheNew = new JSONObject(immediateEvents.toString());
                    immediateEvents = addEventToCache(cacheNew, data, dest, timing);
                }
                break;
            case TimerBasedEvents:
                synchronized (timerLock) {
                    JSONObject cacheNew = new JSONObject(timerEvents.toString());
                    timerEvents = addEventToCache(cacheNew, data, dest, timing);
                }
                break;
            case WifiBasedEvents:
                synchronized (wifiLock) {
                    JSONObject cacheNew = new JSONObject(wifiEvents.toString());
                    wifiEvents = addEventToCache(cacheNew, data, dest, timing);
                }
                break;
        }
    }

    private void aggregateEvent(EventTiming timing, JSONObject data, EventDestination dest) throws JSONException {
        if (source != EventDestination.All) {
            if (dest != source) return;
        }
        // Unlike mergeEvent, this changes the destination sub-object in place and leaves the
        // combining of reports to ReportMerger.
        ReportMerger reportMerger = new ReportMerger();
        switch (timing) {
            case ImmediateEvents:
                synchronized (immediateLock) {
                    JSONObject cache = immediateEvents.optJSONObject(dest.toString());
                    if (cache == null) {
                        cache = new JSONObject();
                    }
                    reportMerger.mergeReportObjects(cache, data);
                    immediateEvents.put(dest.toString(), cache);
                }
                break;
            case TimerBasedEvents:
                synchronized (timerLock) {
                    JSONObject cache = timerEvents.optJSONObject(dest.toString());
                    if (cache == null) {
                        cache = new JSONObject();
                    }
                    reportMerger.mergeReportObjects(cache, data);
                    timerEvents.put(dest.toString(), cache);
                }
                break;
            case WifiBasedEvents:
                synchronized (wifiLock) {
                    JSONObject cache = wifiEvents.optJSONObject(dest.toString());
                    if (cache == null) {
                        cache = new JSONObject();
                    }
                    reportMerger.mergeReportObjects(cache, data);
                    wifiEvents.put(dest.toString(), cache);
                }
                break;
        }

    }

    /**
     * Must run before addEvent or triggerUpload, since storage, context and the uploader are all
     * set here.
     */
    public void init(SdkPreferences preferences, Context context, EventDestination dest) {
        this.storage = preferences;
        this.context = context;
        this.source = dest;
        loadCachedEvents();
    }

    public void onResponse(MetricsEvent event, String response) {
        // Stub
    }

    public void triggerUpload(EventTiming timing) {
        // Returns at once; the cache is read, cleared and sent on the executor thread.
        executor.submit(new UploadTask(this, timing));
    }

    @Override
    public void onUploadFailed(EventTiming timing, String eventData, EventDestination dest) {
        handleUploadFailure(timing, eventData, dest);
    }

    public void addEvent(EventTiming timing, JSONObject data, EventDestination dest) throws JSONException {
        // The event is filed in memory first, then the whole cache for that timing is written to
        // storage, so it survives a restart through loadCachedEvents.
        mergeEvent(timing, data, dest);
        persistEventCache(timing);
    }
}
