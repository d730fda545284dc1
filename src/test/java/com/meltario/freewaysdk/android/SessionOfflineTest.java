/*
 * Checks that an initialize made with no network answers DEVICE_OFFLINE without contacting the
 * backend. The next network change then completes the initialization with the same key, with no
 * second call from the host.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionOfflineTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void offlineInitializeIsRetriedWhenTheNetworkReturns() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setNoNetwork();

        // DEVICE_OFFLINE is returned synchronously, and the empty request list confirms that
        // nothing reached the backend.
        assertEquals(ErrorCode.DEVICE_OFFLINE, Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
        assertTrue(host.backend.accessTokenRequests.isEmpty());

        host.setWifi();
        // The broadcast is what lets the SDK notice wifi and retry, since setWifi only changes the
        // simulated network.
        host.broadcastNetworkChange();

        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000));
        assertEquals(ErrorCode.NONE, host.delegate.results.get(0));
        assertEquals(TestHost.KNOWN_KEY, host.backend.lastAccessTokenRequest().get("devKey"));
    }
}
