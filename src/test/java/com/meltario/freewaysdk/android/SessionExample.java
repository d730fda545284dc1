package com.meltario.freewaysdk.android;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The host app's part: the backend stand-in and the device's network, then each Session job in
 * order, printing each call and what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        TestHost host = new TestHost(RuntimeEnvironment.getApplication());
        try {
            out.println("backend stand-in at " + host.backend.hostAndPort());
            host.setWifi();
            out.println("network: wifi");
            out.println("getStatus() -> " + Session.getStatus());
            out.println("initialize(\"\", ...) -> " + Session.initialize("", "publisher", host.delegate, host.context));
            out.println("setUserPhoneNumber(\"+15550100\") -> " + Session.setUserPhoneNumber("+15550100"));
            out.println("initialize(\"" + TestHost.KNOWN_KEY + "\", ...) -> "
                    + Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
            out.println("beforeInitialization(" + host.delegate.future + ")");
            out.println("register(callback) -> " + Session.register(host.callback));
            TestHost.await(() -> !host.delegate.results.isEmpty(), 20000);
            out.println("afterInitialization(" + host.delegate.results + ")");
            out.println("backend received getAccessToken with phone=" + host.backend.lastAccessTokenRequest().get("phone"));
            out.println("getStatus() -> " + Session.getStatus());
            out.println("onStatusChange so far: " + host.callback.statuses);
            out.println("initialize again -> " + Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
            out.println("setCustomAttributes(\"tier=gold\") -> " + Session.setCustomAttributes("tier=gold"));
            ArrayList<BasicNameValuePair> config = new ArrayList<>();
            config.add(new BasicNameValuePair("logLevel", "DEBUG"));
            out.println("setConfigParam([logLevel=DEBUG]) -> " + Session.setConfigParam(config));
            out.println("setConfigParam({logLevel=DEBUG}) -> " + Session.setConfigParam(Collections.singletonMap("logLevel", "DEBUG")));
            out.println("setSponsoredIPs([10.1.2.3]) -> " + Session.setSponsoredIPs(new String[]{"10.1.2.3"}));
            // fragments

            out.println("unregister(callback) -> " + Session.unregister(host.callback));
            out.println("close() -> " + Session.close());
            out.println("getStatus() -> " + Session.getStatus());
            out.println("initialize(\"" + TestHost.OTHER_KNOWN_KEY + "\", ...) -> "
                    + Session.initialize(TestHost.OTHER_KNOWN_KEY, "publisher", host.delegate, host.context));
            TestHost.await(() -> host.delegate.results.size() > 1, 20000);
            out.println("afterInitialization(" + host.delegate.results + ")");
            out.println("getStatus() -> " + Session.getStatus());
            out.println("close() -> " + Session.close());
        } finally {
            host.stop();
        }
    }
}
