/*
 * Checks which settings Session accepts before and after initialization, and that accepted values
 * reach the backend. A phone number is taken only before initialize and is sent with the access
 * token request. Sponsored IPs are taken only after initialize. Custom attributes are delivered
 * asynchronously. Every setConfigParam form tried, whether list, null, null-valued map or plain
 * map, answers INVALID_ARGUMENT.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionSettingsTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void settingsAnswerPerStateAndReachTheBackend() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        // Sponsored IPs are refused before initialize, while the phone number on the next line is
        // accepted.
        assertEquals(ErrorCode.INVALID_STATE, Session.setSponsoredIPs(new String[]{"10.1.2.3"}));
        assertEquals(ErrorCode.NONE, Session.setUserPhoneNumber("+15550100"));

        Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context);
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000)); // the status comes just before the SDK counts as initialized
        assertEquals("+15550100", host.backend.lastAccessTokenRequest().get("phone"));
        // Once initialized, the phone number can no longer change, and the backend keeps the first
        // value.
        assertEquals(ErrorCode.INVALID_STATE, Session.setUserPhoneNumber("+15550199"));
        assertEquals(ErrorCode.NONE, Session.setSponsoredIPs(new String[]{"10.1.2.3", "10.1.2.4"}));

        assertEquals(ErrorCode.NONE, Session.setCustomAttributes("tier=gold"));
        // The attributes are sent asynchronously, so the test waits for the backend to record
        // them.
        assertTrue(TestHost.await(() -> host.backend.customAttributes.contains("tier=gold"), 20000));

        // Every configuration key is hidden in the code, so each one given here is refused.
        ArrayList<BasicNameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("logLevel", "DEBUG"));
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.setConfigParam(list));
        // The cast selects the list overload for the null argument.
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.setConfigParam((ArrayList<BasicNameValuePair>) null));
        Map<String, String> map = new HashMap<>();
        // A map whose value is null is refused, just like a map with a value.
        map.put("logLevel", null);
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.setConfigParam(map));
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.setConfigParam(Collections.singletonMap("logLevel", "DEBUG")));
    }
}
