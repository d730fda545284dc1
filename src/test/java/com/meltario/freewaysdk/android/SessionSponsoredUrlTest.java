package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sponsored URLs through Session: getSponsoredUrl while sponsorship and the operator's local server are on. */
@RunWith(RobolectricTestRunner.class)
public class SessionSponsoredUrlTest {
    private TestHost host;
    /**
     * JDK HTTP server acting as the upstream origin; tearDown stops it with no delay before
     * stopping the host.
     */
    private com.sun.net.httpserver.HttpServer upstream;

    @After
    public void tearDown() {
        if (upstream != null) upstream.stop(0);
        if (host != null) host.stop();
    }

    @Test
    public void sponsoredUrlIsTheLocalServerWhileSponsoredAndFetchesTheUpstream() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress to build
        // the URL.
        upstream = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/clip.txt", exchange -> {
            byte[] bytes = "upstream clip".getBytes(StandardCharsets.UTF_8);
            // The exact byte length is declared, so the body is sent with a fixed length and the
            // client reads exactly "upstream clip".
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        upstream.start();
        String url = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/clip.txt";

        host = new TestHost(RuntimeEnvironment.getApplication());
        // Operator id 1 is the id TestHost registers for 310/260; the flag is set before
        // initialize so the config fetched during eligibility carries it.
        host.backend.operatorConfig.get(1).put("enableLocalServerSupport", true);
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        // Before initialize, getSponsoredUrl hands back its input unchanged.
        assertEquals(url, Session.getSponsoredUrl(url));

        assertEquals(ErrorCode.NONE, Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000));
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000)); // the status comes just before the SDK counts as initialized
        assertEquals(ErrorCode.NONE, Session.startSponsoredSession());
        assertTrue(TestHost.await(() -> Session.getStatus() == Status.SPONSORED, 20000));

        // the local server starts on the eligibility thread as the operator config arrives
        assertTrue(TestHost.await(() -> !url.equals(Session.getSponsoredUrl(url)), 20000));
        String localUrl = Session.getSponsoredUrl(url);
        // The URL is the assertion message, so a wrong prefix shows what was returned.
        assertTrue(localUrl, localUrl.startsWith("http://127.0.0.1:" + HttpServerHandler.getInstance().getListeningPort() + "/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(localUrl).openConnection();
        // A 200 from the local URL shows the local server answered and forwarded the request.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("upstream clip", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
