/*
 * Hands three StatsUploader.Feed records straight to the running StatsManager's uploader, as the
 * native core would. It then checks the single usage post the backend receives. Feeds are keyed by
 * type, MCC, MNC and domain joined with colons, split into sponsoredUsage and nonSponsoredUsage.
 * Feeds that share a key are merged into one entry.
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionUsageStatsTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void feedsOfTheNativeCoreAreMergedAndPostedWithSetNativeUsage() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        assertEquals(ErrorCode.NONE, Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
        StatsManager stats = ServiceLocator.getComponent(StatsManager.class);
        // The uploader is used only after the eligibility flow has started the stats.
        assertTrue("the eligibility flow starts the stats", TestHost.await(stats::isRunning, 20000));

        // What the native core would hand over after counting traffic: two runs on one domain, one elsewhere.
        stats.uploader.upload(Arrays.asList(
                new StatsUploader.Feed("SPONSORED", StatsManager.STAT_TYPE.WWAN, "310", "260", "example.com", 100, 2000, 1000, 2000),
                new StatsUploader.Feed("SPONSORED", StatsManager.STAT_TYPE.WWAN, "310", "260", "example.com", 50, 1000, 1500, 4000),
                new StatsUploader.Feed("NON_SPONSORED", StatsManager.STAT_TYPE.WIFI, "", "", "other.org", 10, 20, 3000, 3500)));

        // Checked without awaiting, so upload posts before it returns; the three feeds go out as
        // one post.
        assertEquals(1, host.backend.usageUploads.size());
        JSONObject usage = host.backend.usageUploads.get(0).getJSONObject("usage");
        assertTrue(host.backend.isIssued(usage.getString("accessToken")));
        // The key is "WWAN:310:260:example.com"; the Wi-Fi feed has empty MCC and MNC, giving
        // "WIFI:::other.org".
        JSONObject sponsored = usage.getJSONObject("sponsoredUsage").getJSONObject("WWAN:310:260:example.com");
        // The two example.com feeds merge: bytesSent 100 + 50 = 150 and bytesReceived 2000 + 1000
        // = 3000. startTime is the earlier start, 1000, and endTime is the later end, 4000.
        assertEquals(150, sponsored.getLong("bytesSent"));
        assertEquals(3000, sponsored.getLong("bytesReceived"));
        assertEquals(1000, sponsored.getLong("startTime"));
        assertEquals(4000, sponsored.getLong("endTime"));
        assertEquals(20, usage.getJSONObject("nonSponsoredUsage").getJSONObject("WIFI:::other.org").getLong("bytesReceived"));
    }
}
