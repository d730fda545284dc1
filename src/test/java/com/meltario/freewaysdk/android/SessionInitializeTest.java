/*
 * Checks how Session.initialize treats its arguments, its two delegate reports and a repeated
 * call. An empty key or a null delegate is rejected before anything starts. A valid call returns
 * NONE, and the delegate's future is set at once. The afterInitialization result comes later, once
 * the backend has received the key. After that, the five-argument form still checks its arguments
 * first and otherwise refuses with INVALID_STATE.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionInitializeTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void initializeChecksItsArgumentsReportsBeforeAndAfterThenRefusesASecondTime() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setWifi();
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.initialize("", "publisher", host.delegate, host.context));
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.initialize(TestHost.KNOWN_KEY, "publisher", null, host.context));

        ErrorCode code = Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context);

        assertEquals(ErrorCode.NONE, code);
        // The future is set synchronously, while the results list is still empty, so the
        // beforeInitialization report precedes afterInitialization.
        assertNotNull(host.delegate.future);
        assertTrue(host.delegate.results.isEmpty());
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000));
        assertEquals(ErrorCode.NONE, host.delegate.results.get(0));
        assertEquals(TestHost.KNOWN_KEY, host.backend.lastAccessTokenRequest().get("devKey"));
        // A null context is reported as INVALID_ARGUMENT even though the SDK is already
        // initialized, so arguments are checked before state.
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.initialize(TestHost.KNOWN_KEY, "publisher", "partner", host.delegate, null));
        assertEquals(ErrorCode.INVALID_STATE, Session.initialize(TestHost.KNOWN_KEY, "publisher", "partner", host.delegate, host.context));
    }
}
