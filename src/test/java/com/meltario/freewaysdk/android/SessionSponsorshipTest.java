/*
 * Walks the sponsorship states through Session. On Wi-Fi the SDK reports INELIGIBLE_WIFI and
 * startSponsoredSession returns INELIGIBLE. Switching TestHost to the sponsored mobile operator
 * and broadcasting the change makes it eligible. Start and stop then change the status at once,
 * and each posts one session state, START then STOP, to the backend. The test ends by checking
 * that DomainCacheManager.setCspDomain stores the proxy port in SdkPreferences.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltario.freewaysdk.android.base.DomainCacheManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionSponsorshipTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void sponsoredSessionStartsWhenEligibleAndStops() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setWifi();
        // The return code is not checked here; the awaited status and delegate result show
        // initialization finished.
        Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context);
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000)); // the status comes just before the SDK counts as initialized

        // The refused start leaves the status where it was.
        assertEquals(ErrorCode.INELIGIBLE, Session.startSponsoredSession());
        assertEquals(Status.INELIGIBLE_WIFI, Session.getStatus());

        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        // setMobile only changes the shadowed system services; the CONNECTIVITY_ACTION broadcast
        // tells the SDK the network changed.
        host.broadcastNetworkChange();
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000));

        assertEquals(ErrorCode.NONE, Session.startSponsoredSession());
        // The status is SPONSORED as soon as start returns, while the backend post is asynchronous
        // and awaited below.
        assertEquals(Status.SPONSORED, Session.getStatus());
        assertTrue(TestHost.await(() -> host.backend.sessionStates.size() == 1, 10000));

        assertEquals(ErrorCode.NONE, Session.stopSponsoredSession(true));
        assertEquals(Status.ELIGIBLE_FOR_SPONSORSHIP, Session.getStatus());
        // A count of exactly 2 shows one post per transition, in call order.
        assertTrue(TestHost.await(() -> host.backend.sessionStates.size() == 2, 10000));
        assertEquals("START", host.backend.sessionStates.get(0).get("state"));
        assertEquals("STOP", host.backend.sessionStates.get(1).get("state"));

        // A proxy domain's port above 32767 is kept whole.
        ServiceLocator.<DomainCacheManager>getComponent(DomainCacheManager.class).setCspDomain("127.0.0.1:44300");
        // 44300 is above 32767, so a port narrowed to a 16-bit signed value would read back as
        // 44300 − 65536 = −21236 instead.
        assertEquals(44300, ServiceLocator.<SdkPreferences>getComponent(SdkPreferences.class).getInt(PreferenceKey.PREVIOUS_CSP_PROXY_PORT));
    }
}
