/*
 * Runs the SDK against the TestHost backend with client events switched on. It drives initialize,
 * a network broadcast, a sponsored session started and stopped, and a move to Wi-Fi. It then
 * starts the event upload and counts the event names found in the setEventData batches.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltario.freewaysdk.android.event.MetricsHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionClientEventsTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** The names of the events the backend received ("freewayAPIcall:<api>" for API calls); checks each entry's token. */
    private List<String> receivedEvents() throws Exception {
        // Walks batch.eventData[] and, for each entry, events[0].reports[].events[]. An event with
        // methodArguments.apiName gets ":" and that name appended, as in
        // freewayAPIcall:getAccessToken.
        List<String> names = new ArrayList<>();
        for (JSONObject batch : host.backend.eventBatches) {
            JSONArray entries = batch.getJSONArray("eventData");
            for (int i = 0; i < entries.length(); i++) {
                assertTrue(host.backend.isIssued(entries.getJSONObject(i).getString("accessToken")));
                JSONArray reports = entries.getJSONObject(i).getJSONArray("events").getJSONObject(0).getJSONArray("reports");
                for (int r = 0; r < reports.length(); r++) {
                    JSONArray events = reports.getJSONObject(r).getJSONArray("events");
                    for (int e = 0; e < events.length(); e++) {
                        JSONObject event = events.getJSONObject(e);
                        String api = event.getJSONObject("methodArguments").optString("apiName", null);
                        names.add(event.getString("event") + (api == null ? "" : ":" + api));
                    }
                }
            }
        }
        return names;
    }

    /** The SDK receives network broadcasts on its own thread: let it handle the one just sent. */
    private static void idleNetworkThread() {
        // Only the looper whose thread is named NetworkStateManager is idled, running its queued
        // work before the test goes on.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("NetworkStateManager".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
    }

    @Test
    public void eventsOfInitApiCallsNetworkChangesAndSponsorshipArePostedWithSetEventData() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        // Set before initialize, so the config the SDK fetches while initializing has client
        // events enabled.
        host.backend.clientConfig.put("enableClientEvents", true);
        assertEquals(ErrorCode.NONE, Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000)); // the status comes just before the SDK counts as initialized
        host.broadcastNetworkChange(); // the sticky broadcast the system sends to a new receiver
        idleNetworkThread();

        assertEquals(ErrorCode.NONE, Session.startSponsoredSession());
        assertEquals(ErrorCode.NONE, Session.stopSponsoredSession(false));
        host.setWifi();
        host.broadcastNetworkChange();
        idleNetworkThread();
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 10000));
        TestHost.await(() -> false, 500); // the SDK's event thread files the last events

        // The upload timer is started by hand, and the next wait gives it up to 15 seconds to post
        // a batch that contains network_change.
        ServiceLocator.<MetricsHandler>getComponent(MetricsHandler.class).startEventUploadTimer();
        assertTrue(TestHost.await(() -> {
            try {
                // receivedEvents throws checked exceptions, which the condition lambda cannot
                // throw, so they are rethrown as AssertionError.
                return receivedEvents().contains("network_change");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000));
        // One more second lets later batches arrive before the counts, each of which must be
        // exactly one.
        TestHost.await(() -> false, 1000);
        List<String> events = receivedEvents();
        assertEquals(events.toString(), 1, Collections.frequency(events, "init"));
        assertEquals(events.toString(), 1, Collections.frequency(events, "startSponsorship"));
        assertEquals(events.toString(), 1, Collections.frequency(events, "sponsorshipStop"));
        assertEquals(events.toString(), 1, Collections.frequency(events, "network_change"));
        assertEquals(events.toString(), 1, Collections.frequency(events, "freewayAPIcall:getAccessToken"));
        // setSessionState only has to appear, any number of times.
        assertTrue(events.toString(), events.contains("freewayAPIcall:setSessionState"));
        // The backend records each call as method and name, so this confirms the events were
        // delivered by POST.
        assertTrue(host.backend.requests.contains("POST setEventData"));
    }
}
