package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backend forgets the SDK's token: the call it refuses (401) is sent again with a new token. */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenExpiryTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void expiredTokenIsReplacedAndTheRefusedSessionStateSentAgain() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        // A sponsored operator, so the SDK becomes eligible.
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context);
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000)); // the status comes just before the SDK counts as initialized
        // Counted before the tokens are revoked, so the later check sees a report sent afterwards.
        int reports = host.backend.networkReports.size();

        // From here the backend refuses every token it issued earlier.
        host.backend.revokeTokens();
        assertEquals(ErrorCode.NONE, Session.startSponsoredSession());

        assertTrue(TestHost.await(() -> host.backend.sessionStates.size() == 1, 20000));
        // One request at start-up and one after the refusal.
        assertEquals(2, host.backend.accessTokenRequests.size());
        String newToken = host.backend.sessionStates.get(0).get("");
        assertTrue(host.backend.isIssued(newToken));
        assertEquals("START", host.backend.sessionStates.get(0).get("state"));
        // Eligibility is checked again with the new token, and the session stays sponsored.
        assertTrue(TestHost.await(() -> host.backend.networkReports.size() > reports, 20000));
        assertEquals(newToken, host.backend.networkReports.get(host.backend.networkReports.size() - 1).get(""));
        // Waits 500 ms so that a late status change would show.
        TestHost.await(() -> false, 500);
        assertEquals(Status.SPONSORED, Session.getStatus());
    }
}
