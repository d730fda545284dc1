/*
 * Checks that Session.close ends an initialized SDK and allows a fresh start. The test initializes
 * with one key, closes, and checks that both the public status and the internal state guard are
 * back to their starting values. It then initializes again with a second key and confirms that the
 * test backend received that key.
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
public class SessionCloseTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void closeReturnsToNotInitializedAndInitializeWorksAgain() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setWifi();
        // Before any initialize call there is nothing to close, so close answers INVALID_STATE.
        assertEquals(ErrorCode.INVALID_STATE, Session.close());
        Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context);
        // Closing is only meaningful once the first afterInitialization result has arrived, so the
        // test waits for it.
        assertTrue(TestHost.await(() -> host.delegate.results.size() == 1, 20000));

        assertEquals(ErrorCode.NONE, Session.close());

        assertEquals(Status.SDK_NOT_INITIALIZED, Session.getStatus());
        assertEquals(SdkState.UNIITIALIZED, SdkStateGuard.getState());
        assertEquals(ErrorCode.NONE, Session.initialize(TestHost.OTHER_KNOWN_KEY, "publisher", host.delegate, host.context));
        assertTrue(TestHost.await(() -> host.delegate.results.size() == 2, 20000));
        assertEquals(ErrorCode.NONE, host.delegate.results.get(1));
        // The newest access token request carries the second key, so the re-initialization really
        // reached the backend.
        assertEquals(TestHost.OTHER_KNOWN_KEY, host.backend.lastAccessTokenRequest().get("devKey"));
    }
}
