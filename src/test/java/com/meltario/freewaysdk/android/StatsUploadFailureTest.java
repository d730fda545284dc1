/*
 * Exercises usage upload failures. With no network, the post fails and the feed is saved under
 * SAVED_USAGE_STATS. After revokeTokens, the post gets a 401, the feed is still kept and a new
 * token is requested. The third upload goes out with network and a valid token, carries all three
 * feeds merged, and clears the saved entry. The feeds differ only in bytesSent (1, 10, 100), so
 * the merged total shows each was kept exactly once.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StatsUploadFailureTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /**
     * Every feed shares the key WWAN:310:260:example.com, so saved and new feeds merge into one
     * entry.
     */
    private static StatsUploader.Feed feed(long sent) {
        return new StatsUploader.Feed("SPONSORED", StatsManager.STAT_TYPE.WWAN, "310", "260", "example.com", sent, 1, 1000, 2000);
    }

    @Test
    public void failedPostsKeepTheUsageForTheNextUploadAndA401FetchesANewToken() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        assertEquals(ErrorCode.NONE, Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
        StatsManager stats = ServiceLocator.getComponent(StatsManager.class);
        assertTrue(TestHost.await(stats::isRunning, 20000));
        SdkPreferences prefs = ServiceLocator.getComponent(SdkPreferences.class);

        // No network: the post fails and the usage is kept.
        host.setNoNetwork();
        // Uploaded while there is no active network, so the post cannot be made.
        stats.uploader.upload(Collections.singletonList(feed(1)));
        // The network comes back right after the failed upload, so the token fetch and the later
        // posts can reach the backend.
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        assertTrue(host.backend.usageUploads.isEmpty());
        assertTrue(prefs.getString(PreferenceKey.SAVED_USAGE_STATS).contains("example.com"));

        // The backend forgets the token: 401, the usage is still kept and a new token is fetched.
        int tokenRequests = host.backend.accessTokenRequests.size();
        host.backend.revokeTokens();
        stats.uploader.upload(Collections.singletonList(feed(10)));
        assertTrue(host.backend.usageUploads.isEmpty());
        // The new token is fetched asynchronously, so the test waits for both a new request and a
        // stored AUTH_TOKEN the backend issued.
        assertTrue(TestHost.await(() -> host.backend.accessTokenRequests.size() > tokenRequests
                && host.backend.isIssued(prefs.getString(PreferenceKey.AUTH_TOKEN)), 15000));

        // The next upload carries both kept feeds with the new one.
        stats.uploader.upload(Collections.singletonList(feed(100)));
        // Only one post ever arrived, because the two failed attempts never reached usageUploads.
        assertEquals(1, host.backend.usageUploads.size());
        JSONObject usage = host.backend.usageUploads.get(0).getJSONObject("usage");
        assertEquals(prefs.getString(PreferenceKey.AUTH_TOKEN), usage.getString("accessToken"));
        // The saved feeds and the new one add up: 1 + 10 + 100 = 111.
        assertEquals(111, usage.getJSONObject("sponsoredUsage").getJSONObject("WWAN:310:260:example.com").getLong("bytesSent"));
        // The saved entry is removed once its usage has been posted.
        assertNull(prefs.getString(PreferenceKey.SAVED_USAGE_STATS));
    }
}
