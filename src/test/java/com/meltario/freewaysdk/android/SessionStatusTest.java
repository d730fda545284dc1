/*
 * Checks status callbacks through Session. Before initialize the status is SDK_NOT_INITIALIZED and
 * registering null is rejected. A callback registered right after initialize hears
 * ELIGIBLE_FOR_SPONSORSHIP. After unregister, the move to Wi-Fi still changes the status, but the
 * callback's list does not grow.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStatusTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void registeredCallbackHearsEachStatusUntilUnregistered() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        assertEquals(Status.SDK_NOT_INITIALIZED, Session.getStatus());
        // A null callback gives INVALID_ARGUMENT even before the SDK is initialized.
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.register(null));

        Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context);
        // Registered straight after initialize and before any status is awaited, so the eligible
        // status is delivered to it.
        assertEquals(ErrorCode.NONE, Session.register(host.callback));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty()
                && Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000));
        assertTrue(TestHost.await(() -> host.callback.statuses.contains(Status.ELIGIBLE_FOR_SPONSORSHIP), 5000));

        assertEquals(ErrorCode.NONE, Session.unregister(host.callback));
        // Count heard so far, compared after the Wi-Fi change to show no further status reached
        // the unregistered callback.
        int heard = host.callback.statuses.size();
        host.setWifi();
        host.broadcastNetworkChange();
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000));
        assertEquals(heard, host.callback.statuses.size());
        assertFalse(host.callback.statuses.contains(Status.INELIGIBLE_WIFI));
    }
}
