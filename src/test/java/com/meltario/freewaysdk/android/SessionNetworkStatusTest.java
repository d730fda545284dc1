package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The status follows the device's network: each change is a CONNECTIVITY_ACTION broadcast, the SDK reports the
 * network to the backend stand-in, and getStatus and the registered callback give the verdict.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionNetworkStatusTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void statusFollowsNetworkChangesAndTheCallbackHearsThem() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setWifi();
        assertEquals(ErrorCode.NONE, Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000));
        assertEquals(Status.INELIGIBLE_WIFI, Session.getStatus());
        assertEquals("WLAN", lastReport().get("connectionType"));
        assertEquals(ErrorCode.NONE, Session.register(host.callback));

        // Each moveTo needs a new backend report as well as the status, so a step passes only once
        // the SDK has actually sent the new network.
        moveTo(() -> host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false), Status.ELIGIBLE_FOR_SPONSORSHIP);
        assertEquals("WWAN", lastReport().get("connectionType"));

        // An operator the backend does not sponsor.
        moveTo(() -> host.setMobile("310", "410", false), Status.INELIGIBLE_WWAN);
        assertEquals("410", lastReport().get("networkMNC"));

        moveTo(() -> host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false), Status.ELIGIBLE_FOR_SPONSORSHIP);

        // The sponsored operator, roaming.
        moveTo(() -> host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, true), Status.INELIGIBLE_WWAN);
        assertEquals("true", lastReport().get("roamingState"));

        // The report count is taken before the network is dropped, so the final assertion proves
        // the lost network sent nothing.
        moveTo(() -> host.setWifi(), Status.INELIGIBLE_WIFI);

        // A lost network is reported after the SDK's 8 s delay; nothing is sent to the backend.
        int reports = host.backend.networkReports.size();
        host.setNoNetwork();
        host.broadcastNetworkChange();
        // 15000 ms leaves room beyond the 8 s delay.
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_NO_NETWORK, 15000));
        // The callback can lag behind getStatus, so it gets its own short wait.
        assertTrue(TestHost.await(() -> lastHeard() == Status.INELIGIBLE_NO_NETWORK, 2000));
        assertEquals(reports, host.backend.networkReports.size());
    }

    /** Sets the network, broadcasts the change and waits for the backend's verdict on the reported network. */
    private void moveTo(Runnable network, Status expected) {
        // The await below needs a report newer than this count, so a verdict left over from the
        // previous network cannot satisfy it.
        int reports = host.backend.networkReports.size();
        network.run();
        host.broadcastNetworkChange();
        assertTrue(TestHost.await(() -> host.backend.networkReports.size() > reports
                && Session.getStatus() == expected && lastHeard() == expected, 20000));
        // This only sleeps 500 ms. The checks after it catch a status that flips again after first
        // matching.
        TestHost.await(() -> false, 500);
        assertEquals(expected, Session.getStatus());
        assertEquals(expected, lastHeard());
    }

    private Map<String, String> lastReport() {
        // Assumes at least one report. An empty list throws IndexOutOfBoundsException.
        return host.backend.networkReports.get(host.backend.networkReports.size() - 1);
    }

    private Status lastHeard() {
        int n = host.callback.statuses.size();
        // null when nothing has been heard yet, so a comparison with the expected status fails
        // instead of throwing.
        return n == 0 ? null : host.callback.statuses.get(n - 1);
    }
}
