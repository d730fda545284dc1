/*
 * Runs a full sponsored time-limit cycle through Session on the real SDK timer. TestHost supplies
 * a mobile network on the sponsored operator and a local BackendStandIn. The test awaits
 * initialization until the status is eligible, then sets a 1,000,000-byte and 10-second limit and
 * reads it back. It waits until the status becomes INELIGIBLE_LIMIT_EXPIRED and inspects the last
 * userData post the backend received.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionSponsoredLimitTest {
    /**
     * Created inside the test, so tearDown stops its backend only if construction got that far.
     */
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void aTimeLimitRunsOutOnTheTimerAndTheRecordReachesTheBackend() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        // Eligibility and the delegate result arrive later, on other threads, so each is awaited
        // below rather than read right after this call.
        assertEquals(ErrorCode.NONE, Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000)); // the status comes just before the SDK counts as initialized

        assertEquals(ErrorCode.NONE, Session.setSponsoredSessionLimit(1000000, 10));
        Map limit = Session.getSponsoredSessionLimit();
        // The map holds boxed Long values, so the expected values are long literals; an Integer
        // 1000000 would not equal a Long.
        assertEquals(1000000L, limit.get("dataUsageLimitInBytes"));
        assertEquals(10L, limit.get("durationLimitInSec"));
        assertEquals(0L, limit.get("elapsedDataUsageInBytes"));
        assertEquals(0L, limit.get("elapsedDurationInSec"));

        // The SDK's timer ticks every 10 s of real time; the first tick uses up the 10 s.
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_LIMIT_EXPIRED, 25000));
        // The record is posted asynchronously after expiry, so the backend list is awaited and its
        // newest entry is checked.
        assertTrue(TestHost.await(() -> !host.backend.userData.isEmpty(), 10000));
        JSONObject posted = host.backend.userData.get(host.backend.userData.size() - 1);
        // The posted record must carry an access token the backend itself issued.
        assertTrue(host.backend.isIssued(posted.getString("accessToken")));
        JSONObject record = posted.getJSONObject("userData");
        assertEquals(0, record.getInt("cid"));
        // tl and dl repeat the 10-second and 1,000,000-byte limit set above, and st is "done" once
        // the limit has run out.
        assertEquals(10, record.getLong("tl"));
        assertEquals(1000000, record.getLong("dl"));
        assertEquals("done", record.getString("st"));
        // The configured duration limit is still reported after the session has expired.
        assertEquals(10L, Session.getSponsoredSessionLimit().get("durationLimitInSec"));
    }
}
