/*
 * Each report method packs its arguments into two maps: event details, and response data with a
 * status and formatted request and response times. It wraps them with an EventType in a
 * MetricsEvent and submits it to one static MetricsHandler shared by every instance. The handler
 * is looked up in init, so instance reports made earlier are discarded. The two static
 * session-limit methods instead store the event through MetricsHandler.addEventToLocal.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;

import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.event.MetricsHandler;
import com.meltario.freewaysdk.android.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds one MetricsEvent per SDK action and hands it to the shared MetricsHandler; the instance
 * methods drop the event when no handler has been set by init.
 */
public class MetricsReporter implements Initializable {

    /**
     * Static and assigned by any instance's init, so every instance and both static methods see
     * the last handler looked up. It is null until init runs.
     */
    private static MetricsHandler metricsHandler;

    public MetricsReporter() {
    }


    /**
     * Reports the outcome of SDK initialisation. The keys, ids and app metadata from the context
     * go into the details. The status is stored as text, so a null ErrorCode becomes "null".
     */
    public void reportInit(Context context, String devKey, String userId, String sponsorId, long requestStartTime, long responseReceivedTime, ErrorCode status) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.DevKey.toString(), devKey);
        eventInfoMap.put(EventKey.UserId.toString(), userId);
        eventInfoMap.put(EventKey.SponsorId.toString(), sponsorId);
        eventInfoMap.put(EventKey.appMetaData.toString(), Utils.getAppMetaData(context));

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), String.valueOf(status));
        // Both times go through Utils.formatTime, as in every other method here that stores them.
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap,eventResponse ,EventType.init);

        // Without a handler the event is built and then discarded. Unlike the static methods
        // below, nothing is kept for later.
        if(metricsHandler != null){
            metricsHandler.submitEvent(event);
        }

    }

    /**
     * Reports minimum, maximum and average connect times as boxed Integers. The response map
     * carries only the integer status 0, whereas several other methods store status as text.
     */
    public void reportConnect(int minConnectTime, int maxConnectTime, int avgConnectTime,  long requestStartTime, long responseReceivedTime ) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.minConnectTime.toString(), minConnectTime);
        eventInfoMap.put(EventKey.maxConnectTime.toString(), maxConnectTime);
        eventInfoMap.put(EventKey.avgConnectTime.toString(), avgConnectTime);

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), 0);

        MetricsEvent event = new MetricsEvent(eventInfoMap,eventResponse ,EventType.connect);

        if(metricsHandler != null){
            metricsHandler.submitEvent(event);
        }

    }

    /**
     * Reports a sponsorship start. The current status and the error code are both stored via
     * String.valueOf, so null arguments appear as "null".
     */
    public void reportSponsorshipStart(Status currentSponsorShipStatus, ErrorCode status, long requestStartTime, long responseReceivedTime) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.currentEligibilityStatus.toString(),String.valueOf(currentSponsorShipStatus) );

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), String.valueOf(status));
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap,eventResponse, EventType.startSponsorship);

        if(metricsHandler != null){
            metricsHandler.submitEvent(event);
        }

    }



    /**
     * Reports a sponsorship status change. The previous status is stored as text, but the new
     * status is stored as the Status object itself. The new status's text also becomes the
     * response status, so here the response status is a sponsorship state rather than an
     * ErrorCode.
     */
    public void reportSponsorshipStatusChange(Status previousSponsorShipStatus, Status newSponsorShipStatus, long requestStartTime, long responseReceivedTime) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.previousEligibilityStatus.toString(),String.valueOf(previousSponsorShipStatus) );
        eventInfoMap.put(EventKey.newEligibilityStatus.toString(),newSponsorShipStatus);

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), String.valueOf(newSponsorShipStatus));
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap,eventResponse, EventType.sponsorshipStatusChange);

        if(metricsHandler != null){
            metricsHandler.submitEvent(event);
        }

    }


    /**
     * Reports a sponsorship stop. It records whether active connections are kept as a boxed
     * Boolean, alongside the status text.
     */
    public void reportSponsorshipStop(Status currentSponsorshipStatus, boolean keepActiveConnections, ErrorCode status, long requestStartTime, long responseReceivedTime) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.currentEligibilityStatus.toString(),String.valueOf(currentSponsorshipStatus));
        eventInfoMap.put(EventKey.keepActiveConnections.toString(),keepActiveConnections);

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), String.valueOf(status));
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap,eventResponse, EventType.sponsorshipStop);

        if(metricsHandler != null){
            metricsHandler.submitEvent(event);
        }

    }

    /**
     * Reports a connectivity change as one of the strings NO_NETWORK, WLAN, WWAN, NONE or Other.
     */
    public void reportNetworkChange(NetworkStateManager.NetworkState previousNetworkState,NetworkStateManager.NetworkState currentNetworkState, long requestStartTime, long responseReceivedTime) {

        Map<String, Object> eventInfoMap = new HashMap<>();

        // Default used when currentNetworkState is null; the switch below maps it to NONE.
        int newNetworkTypeInt = -1;

        if(currentNetworkState != null){
            newNetworkTypeInt = currentNetworkState.getNetworkType();
        }

        String networkStatus;

        // A disconnected state takes priority over the type. NO_CONNECTION or NOT_CONNECTED yields
        // NO_NETWORK whatever getNetworkType returns.
        if (currentNetworkState != null && (currentNetworkState.getNetworkState() == ConnectionState.NO_CONNECTION || currentNetworkState.getNetworkState() == ConnectionState.NOT_CONNECTED)) {
            networkStatus = "NO_NETWORK";
        }
        else {

            // Type codes map as follows: 1 to WLAN, 0 to WWAN, -1 and -4 to NONE, and anything
            // else to Other. For example, a connected state with type 1 gives WLAN, a null state
            // gives NONE, and type 7 gives Other.
            switch (newNetworkTypeInt) {
                case 1:
                    networkStatus = "WLAN";
                    break;
                case 0:
                    networkStatus = "WWAN";
                    break;
                case -1:
                    networkStatus = "NONE";
                    break;
                case -4:
                    networkStatus = "NONE";
                    break;
                default:
                    networkStatus = "Other";
            }

        }


        eventInfoMap.put(EventKey.networkStatus.toString(),networkStatus);

        Map<String, Object> eventResponse = new HashMap<>();
        // Status is always the integer 0 for this event.
        eventResponse.put(EventKey.status.toString(), 0);
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap,eventResponse, EventType.network_change);

        if(metricsHandler != null){
            metricsHandler.submitEvent(event);
        }

    }
    /**
     * Reports one API call with a caller-chosen EventTiming. This is the only instance method that
     * passes a timing to MetricsEvent. The status is stored as the int given.
     */
    public void reportApiCall(String apiname, int status, long requestStartTime, long responseReceivedTime, EventTiming timing) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.apiName.toString(),apiname);

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), status);
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));
        MetricsEvent event;

        if ("freeway".toLowerCase(Locale.ENGLISH).equals(ProductType.freeway.name())){
            event = new MetricsEvent(eventInfoMap,eventResponse, EventType.freewayAPIcall, timing);
        }
        else {
            event = new MetricsEvent(eventInfoMap,eventResponse, EventType.click2sdxAPIcall, timing);
        }

        if(metricsHandler != null){
            metricsHandler.submitEvent(event);
        }

    }

    /**
     * Reports a network failure. The type, destination address, port and error number go into the
     * details, and the int status goes into the response.
     */
    public void reportNetworkFailure(String type, String destIP, int destPort, int errno, int status,
                                     long requestStartTime, long responseReceivedTime) {
        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.type.toString(), type);
        eventInfoMap.put(EventKey.destIP.toString(), destIP);
        eventInfoMap.put(EventKey.destPort.toString(), destPort);
        eventInfoMap.put(EventKey.errNo.toString(), errno);

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), status);
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));
        MetricsEvent event = new MetricsEvent(eventInfoMap,eventResponse, EventType.network_failure);

        if (metricsHandler != null) {
            metricsHandler.submitEvent(event);
        }

    }

    /**
     * Reports a validation exchange by storing the request and response JSONObjects themselves in
     * the details map.
     */
    public void reportValidation(JSONObject requestJson, JSONObject responseJson, int status,
                                 long requestStartTime, long responseReceivedTime) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.requestJson.toString(), requestJson);
        eventInfoMap.put(EventKey.responseJson.toString(), responseJson);


        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), status);
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap, eventResponse, EventType.validation);
        if (metricsHandler != null) {
            metricsHandler.submitEvent(event);
        }

    }

    /**
     * Each argument is added only when non-null, so an absent value leaves its key out instead of
     * storing null. The response map stays empty, with no status or times.
     */
    public void reportMissingValidationPayload(JSONObject requestPayload,
                                               String campaignToken,
                                               String reqId,
                                               String deviceID) {

        Map<String, Object> eventInfoMap = new HashMap<>();
        if (requestPayload != null) {
            eventInfoMap.put(EventKey.requestPayload.toString(), requestPayload);
        }
        if (campaignToken != null) {
            eventInfoMap.put(EventKey.campaignToken.toString(), campaignToken);
        }
        if (reqId != null) {
            eventInfoMap.put(EventKey.reqId.toString(), reqId);
        }
        if (deviceID != null) {
            eventInfoMap.put(EventKey.deviceID.toString(), deviceID);
        }

        Map<String, Object> eventResponse = new HashMap<>();

        MetricsEvent event = new MetricsEvent(eventInfoMap, eventResponse, EventType.missingValidationPayload);
        if (metricsHandler != null) {
            metricsHandler.submitEvent(event);
        }

    }


    /**
     * Static, so it can be called before any instance's init. It reports a session data limit and
     * duration limit, with the status stored as text.
     */
    public static void reportSponsoredSessionLimit(long dataUsageLimit,
                                                   long durationInSec,
                                                   long requestStartTime,
                                                   long responseReceivedTime,
                                                   ErrorCode status) {
        Map<String, Object> eventInfoMap = new HashMap<>();
        eventInfoMap.put(EventKey.dataUsageLimitInBytes.toString(), dataUsageLimit);
        eventInfoMap.put(EventKey.durationLimitInSec.toString(), durationInSec);

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.status.toString(), String.valueOf(status));
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap, eventResponse, EventType.setSponsoredSessionLimit);

        // Before init the event is kept through MetricsHandler.addEventToLocal rather than
        // dropped.
        if (metricsHandler != null) {
            metricsHandler.submitEvent(event);
        } else {
            MetricsHandler.addEventToLocal(event);
        }

    }

    /**
     * The caller supplies the whole details map, which is handed to MetricsEvent as given. The
     * response carries only the two formatted times and no status. Like
     * reportSponsoredSessionLimit, it keeps the event locally when no handler is set.
     */
    public static void reportSponsoredSessionQuery(Map<String, Object> eventInfoMap,
                                                   long requestStartTime,
                                                   long responseReceivedTime) {

        Map<String, Object> eventResponse = new HashMap<>();
        eventResponse.put(EventKey.requestStartTime.toString(), Utils.formatTime(requestStartTime));
        eventResponse.put(EventKey.responseReceivedTime.toString(), Utils.formatTime(responseReceivedTime));

        MetricsEvent event = new MetricsEvent(eventInfoMap, eventResponse, EventType.getSponsoredSessionLimit);

        if (metricsHandler != null) {
            metricsHandler.submitEvent(event);
        } else {
            MetricsHandler.addEventToLocal(event);
        }

    }

    /**
     * Fetches the MetricsHandler from ServiceLocator. Until this runs, instance reports are
     * dropped. Calling it again replaces the shared handler for every instance and for the static
     * methods.
     */
    @Override
    public void init() {
        this.metricsHandler = ServiceLocator.getComponent(MetricsHandler.class);
    }

}
