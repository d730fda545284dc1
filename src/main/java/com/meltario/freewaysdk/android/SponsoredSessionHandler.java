/*
 * Keeps one sponsored-session limit in force through two JSON records: a campaign record (cInfo)
 * and a usage record (userData). Both are held in memory, persisted as strings through
 * SdkPreferences and reloaded when the singleton is built. setCInfo is the main entry point; it is
 * fed by server campaign data, or by setSponsoredSessionLimit through setLimit. It decides which
 * campaign record wins, rebuilds or merges the usage record, uploads the previous state and
 * restarts a SponsoredTimerTask that runs every 10 seconds. Elapsed usage comes back through
 * saveElapsedInfo and is checked by isLimitExceeded, after which updateStatusToLimitExceeded
 * either closes the campaign or starts a new recurrence, measured against currentServerTime.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; while its timer runs it is registered with WebService as the
 * ServerTimeCallback, so server times arrive through onServerTime.
 */
public class SponsoredSessionHandler implements ServerTimeCallback {

    private static final String LOG_TAG = "SponsoredSessionHandler";

    /**
     * Used as both the initial delay and the period of the fixed-rate timer, in seconds.
     */
    private final int timerPeriodSec = 10;
    /**
     * Reset to 0 whenever the timer is stopped; nothing in this class increments it.
     */
    int tickCount = 0;
    int retryIntervalSec = 300;
    /**
     * Reference clock in epoch milliseconds for the pause, resume and recurrence checks; setCInfo
     * sets it from the time passed in while the campaign is neither done nor force-expired, and
     * onServerTime rebases it.
     */
    long currentServerTime;
    /**
     * Active campaign record keyed by SponsoredSessionKey names; a cid of 0 marks a limit set
     * locally through setSponsoredSessionLimit.
     */
    JSONObject cInfo;
    /**
     * Usage record keyed by SponsoredSessionField names, holding limits copied from cInfo, the
     * status and the elapsed counters; this is what saveUserData persists and uploadUserData
     * sends.
     */
    JSONObject userData;
    private static volatile SponsoredSessionHandler instance;
    private ScheduledFuture timerFuture;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Field initializers run before the constructor body, so storage is already resolved when the
     * constructor calls loadSponsoredSessionData.
     */
    private SdkPreferences storage = (SdkPreferences) ServiceLocator.getComponent(SdkPreferences.class);
    EligibilityManager eligibilityManager = (EligibilityManager) ServiceLocator.getComponent(EligibilityManager.class);

    /**
     * -11 means nothing is cached; it is below -1, so isValidLimit rejects it and applyCachedLimit
     * does nothing until a real value is stored. -1 is kept distinct because it stands for no
     * limit on that dimension.
     */
    private static long cachedDurationInSec = -11;
    private static long cachedDataUsageInBytes = -11;

    private int poolSize = 1;
    /**
     * Guards cInfo and userData. Java monitors are reentrant, so methods such as setCInfo can call
     * updateStatus or saveUserData while already holding it.
     */
    Object lock = new Object();
    /**
     * Set by setCInfo only for a locally created cid-0 record without server user data;
     * onServerTime consumes it once to move the start times onto the server clock.
     */
    private boolean shouldUpdateStartTime = false;

    private SponsoredSessionHandler() {
        // single thread pool ensure that tasks are executed chronologically serially.
        scheduler = new ScheduledThreadPoolExecutor(poolSize);
        // Restores cInfo and userData from preferences, so a campaign survives a process restart
        // before any setCInfo call.
        loadSponsoredSessionData();
    }

    /**
     * Persists cInfo as a JSON string; a null cInfo leaves the stored value unchanged.
     */
    private void saveCInfo() {
        synchronized (lock) {
            if (cInfo != null) {
                storage.setString(PreferenceKey.CINFO, cInfo.toString());
            }
        }
    }

    /**
     * Passes the current data limit (-1 when none) and the bytes used in the current period to
     * EligibilityManager; within this class it is called when the timer starts and after a period
     * closes, so the reset counter is seen.
     */
    final void notifyEligibility(){
        eligibilityManager.setSponsoredDataLimit(getDataLimitInBytes(), getElapsedDataUsage());
    }

    /**
     * Maps a recurrence unit to the Calendar field used with Calendar.add; any unit not listed
     * leaves the result at 0.
     */
    private int getCalendarField(RecurrenceUnit recurUnit) {
        int c = 0;
        switch (recurUnit) {
            case MINUTE:
                c = Calendar.MINUTE;
                break;
            case HOUR:
                c = Calendar.HOUR;
                break;
            case DAY:
                c = Calendar.DAY_OF_MONTH;
                break;
            case WEEK:
                c = Calendar.WEEK_OF_MONTH;
                break;
            case MONTH:
                c = Calendar.MONTH;
                break;
        }
        return c;
    }

    /**
     * Measures one recurrence length by adding recurPeriod units to the current local time and
     * subtracting, so the result depends on today's date: a MONTH period of 1 yields 28 to 31 days
     * in milliseconds, and a DAY crossing a daylight-saving change yields 23 or 25 hours.
     */
    long getMilliForRecurInterval(String recurType, int recurPeriod) {
        RecurrenceUnit recurUnit = RecurrenceUnit.fromName(recurType);
        int calendarField = getCalendarField(recurUnit);

        Calendar cal = Calendar.getInstance();
        long startInMilli = cal.getTimeInMillis();
        cal.add(calendarField, recurPeriod);
        long endInMilli = cal.getTimeInMillis();
        long intervalInMill = endInMilli - startInMilli;

        Logger.debugWithDetail(LOG_TAG, "", "getMilliForRecurInterval=> " + recurUnit + ", intervalInMill: " + intervalInMill);
        return intervalInMill;
    }


    /**
     * setSponsoredSessionLimit method
     * Use this method to set the limit on data usage limit in bytes and duration in sec.
     * If the SDK is not initialized yet, the limit is cached and applied later.
     * @param dataUsageInBytes data limit in bytes
     * @param durationInSec time limit in second
     * @return returns ErrorCode NONE on success, INVALID_ARGUMENT for invalid limits
     *         or INVALID_STATE if the limit could not be applied.
     */
    public static ErrorCode setSponsoredSessionLimit(long dataUsageInBytes, long durationInSec) {
        ErrorCode errorCode = ErrorCode.NONE;
        // Limits below -1 are rejected; -1 is accepted and leaves that dimension unlimited, so
        // (-1, 3600) limits only the duration, to one hour.
        if (isValidLimit(dataUsageInBytes, durationInSec)) {
            // Before initialization the values are only cached and NONE is returned; a later call
            // overwrites the cache, and applyCachedLimit applies the values once the component is
            // bound.
            if (SdkStateGuard.isInitialized()) {
                // setLimit returns INVALID_STATE when a server campaign with a non-zero cid is
                // active and neither done nor force-expired, so a local limit cannot displace it.
                errorCode = getInstance().setLimit(dataUsageInBytes, durationInSec);
            } else {
                cachedDurationInSec = durationInSec;
                cachedDataUsageInBytes = dataUsageInBytes;
            }
        } else {
            errorCode = ErrorCode.INVALID_ARGUMENT;
        }
        Logger.debugWithDetail(LOG_TAG, "", String.format("setSponsoredSessionLimit=> dataUsageInBytes = %s, durationInSec = %s, errorCode = %s", dataUsageInBytes, durationInSec, errorCode));
        return errorCode;
    }

    public static SponsoredSessionHandler getInstance() {
        // Double-checked locking on the class; the field is volatile.
        if (instance == null) {
            synchronized (SponsoredSessionHandler.class) {
                if (instance == null)
                    instance = new SponsoredSessionHandler();
            }
        }
        return instance;
    }

    /**
     * Converts a usage record (keys cid, dl, tl) into a campaign record (SponsoredSessionKey
     * keys); the result is never recurring, missing numbers read as 0 through optInt and optLong,
     * and null input gives null.
     */
    private JSONObject buildCInfo(JSONObject rawCInfo) {
        JSONObject cInfo = null;
        if (rawCInfo != null) {
            try {
                cInfo = new JSONObject();
                cInfo.put(SponsoredSessionKey.cid.name(), rawCInfo.optInt(SponsoredSessionField.cid.name()));
                cInfo.put(SponsoredSessionKey.dlimit.name(), rawCInfo.optLong(SponsoredSessionField.dl.name()));
                cInfo.put(SponsoredSessionKey.tlimit.name(), rawCInfo.optLong(SponsoredSessionField.tl.name()));
                cInfo.put(SponsoredSessionKey.recur.name(), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cInfo;
    }

    /**
     * Writes the status into userData and persists it at once; with no userData nothing happens.
     */
    private void updateStatus(SponsoredSessionStatus status) {
        synchronized (lock) {
            try {
                if (userData != null) {
                    userData.put(SponsoredSessionField.st.name(), status.name());
                    saveUserData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when activeCInfoId appears in the "cids" array; an id below 0, a null object or a
     * missing or empty array gives false. Entries that are not numbers read as 0 through optInt.
     */
    private boolean isCInfoIdInForceExpireIds(int activeCInfoId, JSONObject forceExpireCampaigns) {
        synchronized (lock) {
            boolean isCInfoIdMatchInForceExpireIds = false;
            if (activeCInfoId > -1 && forceExpireCampaigns != null) {
                JSONArray forceExpireCIds = forceExpireCampaigns.optJSONArray("cids");
                if (forceExpireCIds != null && forceExpireCIds.length() > 0) {
                    for (int i = 0; i < forceExpireCIds.length(); i++) {
                        int fid = forceExpireCIds.optInt(i);
                        if (fid == activeCInfoId) {
                            isCInfoIdMatchInForceExpireIds = true;
                            break;
                        }
                    }
                }
            }
            Logger.debugWithDetail(LOG_TAG, "", "isCInfoIdMatchInForceExpireIds=> isCInfoIdMatchInForceExpireIds: " + isCInfoIdMatchInForceExpireIds);
            return isCInfoIdMatchInForceExpireIds;
        }
    }

    /**
     * Steps from startTimeInMillis in recurPeriod units and returns {last boundary reached, number
     * of steps}. Each step projects the next boundary by adding the last step's length, and the
     * loop stops once that projection passes currentServerTime. Example with DAY, period 1 and
     * currentServerTime = start + 2.5 days: step 1 reaches start+1d and projects start+2d, which
     * has not passed, so the loop continues; step 2 reaches start+2d and projects start+3d, which
     * has passed, giving {start+2d, 2}. A start after currentServerTime gives {0, 0}.
     */
    final long[] computeRecurTimes(long startTimeInMillis, String recurType, int recurPeriod) {
        RecurrenceUnit recurUnit = RecurrenceUnit.fromName(recurType);
        int calendarField = getCalendarField(recurUnit);
        long lastRecurTime = 0;
        long recurCountPassed = 0;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTimeInMillis);

        long currentMillisStart = cal.getTimeInMillis();
        long currMillis = currentMillisStart;

        Logger.debugWithDetail(LOG_TAG, "", "currentMillisStart: " + currentMillisStart + " , currentServerTime: " + currentServerTime);

        while (currMillis <= currentServerTime) {
            cal.add(calendarField, recurPeriod);
            recurCountPassed++;
            lastRecurTime = cal.getTimeInMillis();
            long tempTime = lastRecurTime - currMillis + lastRecurTime;
            if (tempTime > currentServerTime) {
                break;
            }
            currMillis = lastRecurTime;
        }
        Logger.debugWithDetail(LOG_TAG, "", "updated last time: " + lastRecurTime + " , recurCountPassed: " + recurCountPassed);
        return new long[]{lastRecurTime, recurCountPassed};
    }

    /**
     * Accepted only when no campaign exists, when the current one is itself a local cid-0 limit,
     * or when it is done or force-expired. The new record gets cid 0 and is applied through
     * setCInfo with the device clock and shouldUpdateStartTime true, so its start time can later
     * be rebased onto server time.
     */
    private ErrorCode setLimit(long dataUsageInBytes, long durationInSec) {
        ErrorCode errorCode = ErrorCode.INVALID_STATE;
        if (cInfo == null || cInfo.optInt(SponsoredSessionKey.cid.name()) == 0 || isExhaustedOrExpired()) {
            try {
                JSONObject customCInfo = new JSONObject();
                customCInfo.put(SponsoredSessionKey.cid.name(), 0);
                customCInfo.put(SponsoredSessionKey.dlimit.name(), dataUsageInBytes);
                customCInfo.put(SponsoredSessionKey.tlimit.name(), durationInSec);
                customCInfo.put(SponsoredSessionKey.recur.name(), false);

                setCInfo(customCInfo, null, null, System.currentTimeMillis(), true);

                errorCode = ErrorCode.NONE;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorCode;
    }

    /**
     * Applies limits that setSponsoredSessionLimit cached before initialization, then resets both
     * to -11 so they are applied once; the cache is cleared whatever setLimit returns.
     */
    public static void applyCachedLimit() {
        if (isValidLimit(cachedDataUsageInBytes, cachedDurationInSec) && Session.isComponentBound()) {
            SponsoredSessionHandler.getInstance().setLimit(cachedDataUsageInBytes, cachedDurationInSec);
            cachedDataUsageInBytes = -11;
            cachedDurationInSec = -11;
            Logger.debugWithDetail(LOG_TAG, "", String.format("setCachedSponsoredSessionLimit => set cached sponsored session limit because setSponsoredSessionLimit method was called before SDK initialization  dataUsageInBytes = %s, durationInSec = %s", cachedDataUsageInBytes, cachedDurationInSec));
        }
    }

    /**
     * Replaces userData with a fresh record built from cInfo, starting it and lt at the given time
     * with status active. A recurring campaign stores its recurrence settings, rc = 1 and one
     * period length in rpim instead of tl. A missing dl or tl becomes -1, meaning no limit. With
     * cInfo null, an empty record is saved.
     */
    private void createUserData(long currentServerTime) {
        Logger.debugWithDetail(LOG_TAG, "", "createUserData");
        synchronized (lock) {
            userData = new JSONObject();
            if (cInfo != null) {
                try {
                    userData.put(SponsoredSessionField.cid.name(), cInfo.optInt(SponsoredSessionKey.cid.name()));
                    userData.put(SponsoredSessionField.dl.name(), cInfo.optLong(SponsoredSessionKey.dlimit.name(), -1));
                    userData.put(SponsoredSessionField.it.name(), currentServerTime);
                    userData.put(SponsoredSessionField.lt.name(), currentServerTime);

                    if (cInfo.optBoolean(SponsoredSessionKey.recur.name())) {
                        userData.put(SponsoredSessionField.r.name(), cInfo.optBoolean(SponsoredSessionKey.recur.name()));
                        userData.put(SponsoredSessionField.rt.name(), cInfo.optString(SponsoredSessionKey.recurType.name()));
                        userData.put(SponsoredSessionField.rp.name(), cInfo.optInt(SponsoredSessionKey.recurPeriod.name()));
                        userData.put(SponsoredSessionField.mr.name(), cInfo.optInt(SponsoredSessionKey.maxRecur.name()));
                        userData.put(SponsoredSessionField.rc.name(), 1);

                        long recurPeriodInMilli = getMilliForRecurInterval(cInfo.optString(SponsoredSessionKey.recurType.name()),
                                cInfo.optInt(SponsoredSessionKey.recurPeriod.name()));

                        userData.put(SponsoredSessionField.rpim.name(), recurPeriodInMilli);
                    } else {
                        userData.put(SponsoredSessionField.tl.name(), cInfo.optLong(SponsoredSessionKey.tlimit.name(), -1));
                    }

                    userData.put(SponsoredSessionField.st.name(), SponsoredSessionStatus.active.name());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveUserData();
        }
    }

    /**
     * Overlays server-supplied values onto the record that createUserData just built. it and lt
     * fall back to the device time; edis, euib and tu fall back to 0; st falls back to active; rc
     * falls back to 1, for recurring records only. Any value the server sends replaces the local
     * one outright.
     */
    private void updateUserData(JSONObject userDataInfo) {
        Logger.debugWithDetail(LOG_TAG, "", "updateUserData");
        synchronized (lock) {
            if (userData == null) {
                Logger.debugWithDetail(LOG_TAG, "", "updateUserData=> mUserData null this should never happen");
                return;
            }
            if (cInfo != null) {
                try {
                    long currentTimeInMilli = System.currentTimeMillis();
                    JSONObject tempUserData = userData;

                    userData.put(SponsoredSessionField.it.name(), userDataInfo.has(SponsoredSessionField.it.name()) ? userDataInfo.optLong(SponsoredSessionField.it.name()) : currentTimeInMilli);
                    userData.put(SponsoredSessionField.lt.name(), userDataInfo.has(SponsoredSessionField.lt.name()) ? userDataInfo.optLong(SponsoredSessionField.lt.name()) : currentTimeInMilli);
                    userData.put(SponsoredSessionField.edis.name(), userDataInfo.has(SponsoredSessionField.edis.name()) ? userDataInfo.optLong(SponsoredSessionField.edis.name()) : 0l);
                    userData.put(SponsoredSessionField.euib.name(), userDataInfo.has(SponsoredSessionField.euib.name()) ? userDataInfo.optLong(SponsoredSessionField.euib.name()) : 0l);
                    userData.put(SponsoredSessionField.tu.name(), userDataInfo.has(SponsoredSessionField.tu.name()) ? userDataInfo.optLong(SponsoredSessionField.tu.name()) : 0l);

                    if (tempUserData.optBoolean(SponsoredSessionField.r.name())) {
                        userData.put(SponsoredSessionField.rc.name(), userDataInfo.has(SponsoredSessionField.rc.name()) ? userDataInfo.optInt(SponsoredSessionField.rc.name()) : 1);
                    }

                    userData.put(SponsoredSessionField.st.name(), userDataInfo.has(SponsoredSessionField.st.name()) ? userDataInfo.optString(SponsoredSessionField.st.name()) : SponsoredSessionStatus.active.name());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveUserData();
        }
    }

    /**
     * When bound, returns buildLimitMap, which is non-null only for a local cid-0 limit. When
     * unbound, reports the cached values, leaving out a side that is -1: cached 5000 bytes and -1
     * seconds give a map holding only dataUsageLimitInBytes. With nothing cached, null is
     * returned.
     */
    public static Map getSponsoredSessionLimit() {
        Map limit = null;
        if (Session.isComponentBound()) {
            limit = SponsoredSessionHandler.getInstance().buildLimitMap();
        } else if (cachedDurationInSec != -11 && cachedDataUsageInBytes != -11) {
            // if setSponsoredSessionLimit method call before SDK initialization
            limit = new HashMap();
            if (cachedDataUsageInBytes != -1) {
                limit.put(SponsoredLimitField.dataUsageLimitInBytes.name(), cachedDataUsageInBytes);
            }
            if (cachedDurationInSec != -1) {
                limit.put(SponsoredLimitField.durationLimitInSec.name(), cachedDurationInSec);
            }
        }
        Logger.debugWithDetail(LOG_TAG, "", "getSponsoredSessionLimit=> " + (limit != null ? limit.toString() : null) + "isComponentBound: " + Session.isComponentBound());
        return limit;
    }

    /**
     * Accepts -1 (no limit) and any non-negative value; the cache sentinel -11 fails.
     */
    private static boolean isValidLimit(long dataUsageInBytes, long durationInSec) {
        return dataUsageInBytes >= -1 && durationInSec >= -1;
    }

    /**
     * Clamps the reported usage to the limits before storing, so values written here never exceed
     * a limit above -1. With dl 1000 and 1500 bytes reported, 1000 is stored; with a 60-second
     * limit and 75000 ms reported, edis becomes 60. A recurring record measures duration against
     * rpim / 1000 instead of tl, and duration is stored in whole seconds, dropping leftover
     * milliseconds.
     */
    final void saveElapsedInfo(long elapsedDataUsageInBytes, long elapsedDurationInMilli) {
        synchronized (lock) {
            if (userData != null) {
                try {
                    long durationInSec;
                    if (userData.optBoolean(SponsoredSessionField.r.name())) {
                        durationInSec = (userData.optLong(SponsoredSessionField.rpim.name()) / 1000);
                    } else {
                        durationInSec = userData.optLong(SponsoredSessionField.tl.name());
                    }

                    long dataUsageLimitInBytes = userData.optLong(SponsoredSessionField.dl.name());
                    if (dataUsageLimitInBytes > -1 && elapsedDataUsageInBytes > dataUsageLimitInBytes) {
                        elapsedDataUsageInBytes = dataUsageLimitInBytes;
                    }

                    long durationLimitInSec = durationInSec;
                    if (durationInSec > -1 && ((elapsedDurationInMilli / 1000) > durationInSec)) {
                        elapsedDurationInMilli = durationInSec * 1000;
                    }

                    userData.put(SponsoredSessionField.euib.name(), elapsedDataUsageInBytes);
                    userData.put(SponsoredSessionField.edis.name(), (elapsedDurationInMilli / 1000));
                    saveUserData();
                    Logger.debugWithDetail(LOG_TAG, "", String.format("saveElapsedInfo=> [elapsedUsageBytes/dataUsageLimitInBytes : %s/%s], [elapsedDurationInSec/durationLimitInSec: %s/%s]", elapsedDataUsageInBytes, dataUsageLimitInBytes, (elapsedDurationInMilli / 1000), durationLimitInSec));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads both records from preferences; a string that fails to parse is erased from storage so
     * it is not read again, and the field keeps its previous value.
     */
    private void loadSponsoredSessionData() {
        String cInfoString = storage.getString(PreferenceKey.CINFO);
        String userDataInfoString = storage.getString(PreferenceKey.USER_DATA);

        Logger.debugWithDetail(LOG_TAG, "", "loadSponsoredSessionData=> cinfo: " + cInfoString + ", userDataInfo: " + userDataInfoString);

        if (!TextUtils.isEmpty(cInfoString)) {
            try {
                cInfo = new JSONObject(cInfoString);
            } catch (JSONException e) {
                storage.setString(PreferenceKey.CINFO, null);
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(userDataInfoString)) {
            try {
                userData = new JSONObject(userDataInfoString);
            } catch (JSONException e) {
                storage.setString(PreferenceKey.USER_DATA, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes userData to preferences as a JSON string; a null userData leaves storage as it was.
     */
    final void saveUserData() {
        synchronized (lock) {
            if (userData != null) {
                storage.setString(PreferenceKey.USER_DATA, userData.toString());
            }
        }
    }

    /**
     * True only for the terminal statuses done and forceExpired; paused, active and a missing
     * userData all give false.
     */
    final boolean isExhaustedOrExpired() {
        synchronized (lock) {
            boolean isExhaustedOrExpired = false;
            if (userData != null) {
                final String currentStatus = userData.optString(SponsoredSessionField.st.name());
                Logger.debugWithDetail(LOG_TAG, "", "isCampaignExhaustOrExpired=> status: " + currentStatus);
                isExhaustedOrExpired = TextUtils.equals(currentStatus, SponsoredSessionStatus.done.name()) || TextUtils.equals(currentStatus, SponsoredSessionStatus.forceExpired.name());
            }
            return isExhaustedOrExpired;
        }
    }

    private boolean isCampaignDone() {
        synchronized (lock) {
            return userData != null && TextUtils.equals(userData.optString(SponsoredSessionField.st.name()), SponsoredSessionStatus.done.name());
        }
    }

    private boolean isForceExpired() {
        synchronized (lock) {
            return userData != null && TextUtils.equals(userData.optString(SponsoredSessionField.st.name()), SponsoredSessionStatus.forceExpired.name());
        }
    }

    /**
     * Not guarded by lock; a non-null future counts as running, and stopTimer clears it only when
     * cancel reports success.
     */
    private boolean isTimerRunning() {
        return timerFuture != null;
    }

    /**
     * Stops any previous timer first, then registers for server times before scheduling, because
     * stopTimer clears the callback.
     */
    private void startTimer() {
        Logger.debugWithDetail(LOG_TAG, "", "startTimer");
        stopTimer();

        WebService.setServerTimeCallback(this);
        scheduleTimer();
    }

    /**
     * cancel(true) interrupts the task if it is mid-run; the server time callback is cleared
     * whether or not a timer existed.
     */
    final void stopTimer() {
        tickCount = 0;
        WebService.clearServerTimeCallback();
        if (timerFuture != null && timerFuture.cancel(true)) {
            Logger.debugWithDetail(LOG_TAG, "", "stopTimer");
            timerFuture = null;
        }
    }

    /**
     * Builds the request while holding lock, so userData is serialized in one consistent state,
     * then calls FreewayApi outside this method's synchronized block. Nothing is sent without
     * userData or a non-empty stored auth token, and an InterruptedException is only printed.
     */
    final void uploadUserData() {
        Logger.debugWithDetail(LOG_TAG, "", "uploadUserData=>upload user data called");
        String userDataUpdateRequestInfo = null;

        synchronized (lock) {
            String accToken = storage.getString(PreferenceKey.AUTH_TOKEN);
            if (userData != null && !TextUtils.isEmpty(accToken)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("accessToken", accToken);
                    jsonObject.put("userData", userData);
                    userDataUpdateRequestInfo = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (userDataUpdateRequestInfo != null) {
            Logger.debugWithDetail(LOG_TAG, "", "uploadUserData=>going to upload user data");
            try {
                FreewayApi.setUserData(new SponsoredUploadHandler(this, null), null, userDataUpdateRequestInfo);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports limits only for a local cid-0 campaign, adding the elapsed counters when userData
     * exists; a server campaign or no campaign gives null instead of an empty map.
     */
    private Map buildLimitMap() {
        Map limitMap = new HashMap();
        synchronized (lock) {
            if (cInfo != null && cInfo.optInt(SponsoredSessionKey.cid.name()) == 0) {

                limitMap.put(SponsoredLimitField.dataUsageLimitInBytes.name(), cInfo.optLong(SponsoredSessionKey.dlimit.name()));
                limitMap.put(SponsoredLimitField.durationLimitInSec.name(), cInfo.optLong(SponsoredSessionKey.tlimit.name()));

                if (userData != null) {
                    limitMap.put(SponsoredLimitField.elapsedDataUsageInBytes.name(), userData.optLong(SponsoredSessionField.euib.name()));
                    limitMap.put(SponsoredLimitField.elapsedDurationInSec.name(), userData.optLong(SponsoredSessionField.edis.name()));
                }
            }
            limitMap = limitMap.size() == 0 ? null : limitMap;
        }
        return limitMap;
    }

    /**
     * Runs SponsoredTimerTask on the single-thread scheduler, first after 10 seconds and then
     * every 10 seconds; keeping the future lets stopTimer cancel it.
     */
    private void scheduleTimer() {
        Logger.debugWithDetail(LOG_TAG, "", "scheduleTimer=> timer started to track sponsored session limit");
        timerFuture = scheduler.scheduleAtFixedRate(new SponsoredTimerTask(this), timerPeriodSec, timerPeriodSec, TimeUnit.SECONDS);
    }

    /**
     * Closes the current period once a limit is hit. A non-recurring campaign, or a recurring one
     * whose rc has reached maxRecur (-1 means unlimited), becomes done. Otherwise, if less than
     * rpim has passed since lt, the campaign is paused; if the period has run out, rc is
     * incremented, lt moves to currentServerTime and rpim is recomputed. Example: with rpim of one
     * day and lt one hour ago, the campaign is paused.
     */
    final void updateStatusToLimitExceeded() {
        synchronized (lock) {
            try {
                if (cInfo != null) {
                    boolean recurInfo = cInfo.optBoolean(SponsoredSessionKey.recur.name());
                    if (recurInfo) {
                        int maxRecur = cInfo.optInt(SponsoredSessionKey.maxRecur.name());
                        int recurCount = userData.optInt(SponsoredSessionField.rc.name());
                        Logger.debugWithDetail(LOG_TAG, "", "updateUserDataStatusToLimitExceeded=> maxRecur: " + maxRecur + " , recurCount: " + recurCount);
                        if (maxRecur == -1 || recurCount < maxRecur) {
                            long lastTime = userData.optLong(SponsoredSessionField.lt.name());
                            boolean isPause = (currentServerTime - lastTime) < userData.optLong(SponsoredSessionField.rpim.name());

                            if (isPause) {
                                Logger.debugWithDetail(LOG_TAG, "", "updateUserDataStatusToLimitExceeded=> set campaigin status as pause");
                                updateStatus(SponsoredSessionStatus.paused);
                            } else {
                                userData.put(SponsoredSessionField.rc.name(), recurCount + 1);
                                userData.put(SponsoredSessionField.lt.name(), currentServerTime);
                                long recurPeriodInMilli = getMilliForRecurInterval(cInfo.optString(SponsoredSessionKey.recurType.name()),
                                        cInfo.optInt(SponsoredSessionKey.recurPeriod.name()));

                                userData.put(SponsoredSessionField.rpim.name(), recurPeriodInMilli);
                                Logger.debugWithDetail(LOG_TAG, "", "updateUserDataStatusToLimitExceeded=> set new recurring period in millies " + recurPeriodInMilli + " , updated lastTime: " + currentServerTime);
                            }
                        } else {
                            userData.put(SponsoredSessionField.st.name(), SponsoredSessionStatus.done.name());
                        }
                    } else {
                        userData.put(SponsoredSessionField.st.name(), SponsoredSessionStatus.done.name());
                    }
                    // Each branch ends here: euib is added to tu and both elapsed counters restart
                    // at 0, so the next period counts from zero, and EligibilityManager is told
                    // about the reset before saving.
                    long totalUsageInMilli = userData.optLong(SponsoredSessionField.tu.name()) + userData.optLong(SponsoredSessionField.euib.name());
                    userData.put(SponsoredSessionField.tu.name(), totalUsageInMilli);
                    userData.put(SponsoredSessionField.euib.name(), 0);
                    userData.put(SponsoredSessionField.edis.name(), 0);

                    notifyEligibility(); // To update eligibility data usage
                    saveUserData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 when userData or its dl is missing, the same value that means no limit.
     */
    private long getDataLimitInBytes() {
        synchronized (lock) {
            long dataLimit = -1;
            if (userData != null) {
                dataLimit = userData.optLong(SponsoredSessionField.dl.name(), -1);
            }
            return dataLimit;
        }
    }

    private long getElapsedDataUsage() {
        synchronized (lock) {
            long euib = 0;
            if (userData != null) {
                euib = userData.optLong(SponsoredSessionField.euib.name(), 0);
            }
            return euib;
        }
    }

    /**
     * A missing dl reads as 0 here through optLong, unlike getDataLimitInBytes, which defaults it
     * to -1.
     */
    final boolean hasDataLimit() {
        synchronized (lock) {
            return (userData != null && userData.optLong(SponsoredSessionField.dl.name()) > -1);
        }
    }

    /**
     * Uses the same duration rule as isLimitExceeded: rpim / 1000 for recurring records, tl
     * otherwise; only -1 or lower means no duration limit.
     */
    final boolean hasDurationLimit() {
        synchronized (lock) {
            boolean hasDurationLimit = false;
            if (userData != null) {
                long durationInSec;
                if (userData.optBoolean(SponsoredSessionField.r.name())) {
                    durationInSec = userData.optLong(SponsoredSessionField.rpim.name()) / 1000;
                } else {
                    durationInSec = userData.optLong(SponsoredSessionField.tl.name());
                }
                hasDurationLimit = durationInSec > -1;
            }
            return hasDurationLimit;
        }
    }

    /**
     * Reads the r flag that createUserData copies from cInfo; this flag selects the duration rule
     * in saveElapsedInfo, hasDurationLimit and isLimitExceeded.
     */
    final boolean isRecurring() {
        boolean userDataRecurOpt;
        synchronized (lock) {
            userDataRecurOpt = userData.optBoolean(SponsoredSessionField.r.name());
        }
        Logger.debugWithDetail(LOG_TAG, "", "isRecurring=> is campaign recur : " + userDataRecurOpt);
        return userDataRecurOpt;
    }

    /**
     * True only when the stored status is paused; it does not check whether the period has since
     * run out, which isPausedStateChangedToResume does.
     */
    final boolean isPaused() {
        synchronized (lock) {
            boolean isPause = false;
            if (userData != null) {
                String currentStatus = userData.optString(SponsoredSessionField.st.name());
                isPause = SponsoredSessionStatus.paused.name().equals(currentStatus);
                Logger.debugWithDetail(LOG_TAG, "", "isSponsoredSessionPaused=> is state paused for currently running recurring period : " + isPause + ", currentStatus: " + currentStatus);
            }
            return isPause;
        }
    }

    /**
     * True once more than rpim milliseconds separate currentServerTime from lt; at exactly rpim it
     * is still false. It only reports this and leaves the status unchanged.
     */
    final boolean isPausedStateChangedToResume() {
        synchronized (lock) {
            boolean timeExceeds = false;
            if (userData != null) {
                long lastTime = userData.optLong(SponsoredSessionField.lt.name());
                timeExceeds = (currentServerTime - lastTime) > userData.optLong(SponsoredSessionField.rpim.name());
                if(timeExceeds){
                    Logger.debugWithDetail(LOG_TAG, "", "isPausedStateChangedToResume=> based on recuring period condition now session is resumed so updating pause status as false");
                }
            }
            return timeExceeds;
        }
    }


    /**
     * Limits use >=, so reaching a limit exactly counts: with tl 60 and edis 60 the result is
     * true. A side set to -1 is ignored, so dl -1 checks duration only.
     */
    final boolean isLimitExceeded() {
        synchronized (lock) {
            boolean softLimitExcceeded = false;
            if (userData != null) {
                final long durationInSec;
                if (userData.optBoolean(SponsoredSessionField.r.name())) {
                    durationInSec = (userData.optLong(SponsoredSessionField.rpim.name()) / 1000);
                } else {
                    durationInSec = userData.optLong(SponsoredSessionField.tl.name());
                }

                final long dataUsageLimitInBytes = userData.optLong(SponsoredSessionField.dl.name());
                final long elapsedDataUsageInBytes = userData.optLong(SponsoredSessionField.euib.name());
                final long elapsedDurationInSec = userData.optLong(SponsoredSessionField.edis.name());
                softLimitExcceeded = ((dataUsageLimitInBytes != -1 && elapsedDataUsageInBytes >= dataUsageLimitInBytes) ||
                        (durationInSec != -1 && elapsedDurationInSec >= durationInSec));

                Logger.debugWithDetail(LOG_TAG, "", String.format("isSponsoredLimitExceed=> [elapsedUsageBytes/dataUsageLimitInBytes : %s/%s], [elapsedDurationInSec/durationLimitInSec: %s/%s]", elapsedDataUsageInBytes, dataUsageLimitInBytes, elapsedDurationInSec, durationInSec));
            }
            return softLimitExcceeded;
        }
    }

    /**
     * Acts only on the first server time after a local cid-0 limit was set, then clears the flag.
     * It keeps the elapsed offset while moving onto the server clock: currentServerTime 10000, lt
     * 4000 and server time 50000 give an offset of 6000, so it and lt both become 44000 and
     * currentServerTime becomes 50000. Done or force-expired campaigns are left unchanged.
     */
    @Override
    public void onServerTime(long serverTimeInMilli) {
        Logger.debugWithDetail(LOG_TAG, "", "updateTime=> serverTime: " + serverTimeInMilli);
        synchronized (lock) {
            if (shouldUpdateStartTime) {
                shouldUpdateStartTime = false;

                if (userData != null && !isExhaustedOrExpired()) {
                    long timeDiff = currentServerTime - userData.optLong(SponsoredSessionField.lt.name());
                    long updatedStartTime = serverTimeInMilli - timeDiff;
                    Logger.debugWithDetail(LOG_TAG, "", "updateTime=> starttime and current time diff: " + timeDiff + " , now startTime is: " + updatedStartTime);

                    try {
                        userData.put(SponsoredSessionField.it.name(), updatedStartTime);
                        userData.put(SponsoredSessionField.lt.name(), updatedStartTime);
                        saveUserData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    currentServerTime = serverTimeInMilli;
                }
            }
        }
    }

    /**
     * Merges a new campaign record, an optional server usage record and a force-expire list into
     * the current state, in order. First, when both campaign records are null, it rebuilds a cid-0
     * record from userDataInfo or returns. Next, it force-expires the active campaign if listed,
     * decides whether the new cInfo replaces the current one, and rebuilds userData when needed.
     * Last, it restarts the timer.
     */
    void setCInfo(JSONObject cInfo, JSONObject userDataInfo, JSONObject forceExpireCampaigns, long currentTimeInMilli, boolean shouldUpdateStartTime) {
        synchronized (lock) {
            boolean isCInfoUpdated = false;
            Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> cInfo: currentTime: " + currentTimeInMilli + " , shouldUpdateStartTime: " + shouldUpdateStartTime);
            Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> cInfo: " + (cInfo != null ? cInfo.toString() : "null"));
            Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> newUserData: " + (userDataInfo != null ? userDataInfo.toString() : "null"));
            Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> forceExpireCampaigns: " + (forceExpireCampaigns != null ? forceExpireCampaigns.toString() : "null"));

            // When no campaign is known at all, only server user data with cid 0 can restore a
            // local limit; anything else leaves the state untouched.
            if (cInfo == null && this.cInfo == null) {
                if (userDataInfo != null && userDataInfo.optInt(SponsoredSessionField.cid.name()) == 0) {
                    Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> cInfo snd mCinfo both are null but new userdata has 0 cid. so creating local cinfo object.");
                    this.cInfo = buildCInfo(userDataInfo);
                    saveCInfo();
                    isCInfoUpdated = true;
                    Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> mCinfo is created: " + this.cInfo);
                    if (this.cInfo == null) {
                        Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> mCinfo is still null so return");
                        return;
                    }
                } else {
                    Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> cInfo snd mCinfo both are null so return");
                    return;
                }
            }

            // The list is matched against the cid stored in userData, and the check is skipped
            // when the record is already force-expired.
            if (this.cInfo != null && userData != null && forceExpireCampaigns != null && !isForceExpired()){
                int activeCInfoId = userData.optInt(SponsoredSessionField.cid.name());
                if(isCInfoIdInForceExpireIds(activeCInfoId, forceExpireCampaigns)){
                    isCInfoUpdated = true;
                    Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> activeCInfoId: " + activeCInfoId + " is availble in forceExpireCampaigns so expire this campaign. forceExpireCampaigns : " + forceExpireCampaigns);
                    updateStatus(SponsoredSessionStatus.forceExpired);
                }
            }

            // check and set new dlimit and tlimit
            if (cInfo!=null){
                int currentCInfoId = cInfo.optInt(SponsoredSessionKey.cid.name());
                // A live campaign is displaced only when it is a local cid-0 limit; a live server
                // campaign keeps its record and the passed one is ignored.
                if(this.cInfo != null && !isExhaustedOrExpired()) {
                    // a limit set through setSponsoredSessionLimit (cid 0) is always replaced
                    if(this.cInfo.optInt(SponsoredSessionKey.cid.name()) == 0){
                        this.cInfo = cInfo;
                        saveCInfo();
                        isCInfoUpdated = true;
                    }
                } else {
                    // When the current campaign is done, force-expired or absent, the new record
                    // is adopted unless its own cid is on the force-expire list.
                    if (isCInfoIdInForceExpireIds(currentCInfoId, forceExpireCampaigns)){
                        Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> currentCInfoId: " + currentCInfoId + " is availble in forceExpireCampaigns so do not set this campaign. forceExpireCampaigns : " + forceExpireCampaigns);
                    } else {
                        // no active campaign: take the new one as the current campaign limit
                        this.cInfo = cInfo;
                        saveCInfo();
                        isCInfoUpdated = true;
                    }
                }
            }

            Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> isCInfoUpdated: " + isCInfoUpdated);
            // Any change uploads the current usage record and stops the timer before userData is
            // rebuilt below, so the upload carries the counters of the previous state.
            if (isCInfoUpdated) {
                uploadAndStopTimer();
            }

            if (this.cInfo != null) {
                int cInfoId = this.cInfo.optInt(SponsoredSessionKey.cid.name());
                // The condition mixes the field (cInfoId from this.cInfo) with the parameter
                // cInfo. userData is rebuilt when missing, when it belongs to another cid, or when
                // a record was passed while the active one has cid 0, so every setLimit call
                // restarts the local counters.
                if (userData == null || (cInfoId != userData.optInt(SponsoredSessionField.cid.name())) || (cInfo != null && cInfoId == 0)) {
                    createUserData(currentTimeInMilli);
                    if (userDataInfo != null) {
                        // if campaigns are same in both
                        if (cInfoId == userDataInfo.optInt(SponsoredSessionField.cid.name())) {
                            updateUserData(userDataInfo);
                        }
                    } else {
                        // Without server data, a cid-0 record built here starts on the device
                        // clock, so onServerTime is asked to rebase it; in every other case the
                        // flag is cleared.
                        this.shouldUpdateStartTime = shouldUpdateStartTime && cInfoId == 0;
                    }
                }

                if(isCInfoUpdated){
                    // Lets EligibilityManager re-evaluate against the changed campaign record.
                    eligibilityManager.checkLimitExpired();
                }

                Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> shouldUpdateStartTime: " + this.shouldUpdateStartTime);
                // Done or force-expired campaigns keep their previous reference time.
                if(!isExhaustedOrExpired()){
                    currentServerTime = currentTimeInMilli;
                    Logger.debugWithDetail(LOG_TAG, "", "setCInfo=> assign currentTime in mCurrentServerTime: "+ currentTimeInMilli);
                }

                // The timer restarts only for a live campaign; after a change it was stopped
                // above, so it starts again here after eligibility gets the fresh limit.
                if (!isTimerRunning() && !isExhaustedOrExpired()) {
                    notifyEligibility();
                    startTimer();
                }
            }
        }
    }

    /**
     * Sends the usage record when an auth token exists, then cancels the timer and clears the
     * server time callback.
     */
    public void uploadAndStopTimer() {
        uploadUserData();
        stopTimer();
    }

    /**
     * Paused and done count here but force-expired does not, unlike isExhaustedOrExpired, which
     * counts done and forceExpired but not paused.
     */
    public boolean isLimitExpired() {
        synchronized (lock) {
            boolean isLimitExceedOrExpired = (isPaused() || isCampaignDone());
            Logger.debugWithDetail(LOG_TAG, "", "isLimitExpired=> is limt has been reached: " + isLimitExceedOrExpired);
            return isLimitExceedOrExpired;
        }
    }

    /**
     * Milliseconds from lt to currentServerTime; for a recurring campaign,
     * updateStatusToLimitExceeded moves lt to the start of each new period.
     */
    protected long getTimeSinceStart() {
        synchronized (lock) {
            long startTime = userData.optLong(SponsoredSessionField.lt.name());
            return currentServerTime - startTime;
        }
    }

}
