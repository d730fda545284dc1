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
            networkStatusAndSponsoredSession(host, out);
            sponsoredUrlAndLocalServer(host, out);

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

    /**
     * Issue 6: the status for each network, a network change moving it (with the onStatusChange the registered
     * callback heard), and a sponsored session started and stopped, with the session states the backend stand-in
     * received. Expects host.callback registered (the example does so before the fragments); ends on wifi.
     */
    static void networkStatusAndSponsoredSession(TestHost host, java.io.PrintStream out) throws Exception {
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
        Object[][] networks = {
                {"mobile 310/260 roaming", "310", "260", true, Status.INELIGIBLE_WWAN},
                {"mobile 310/260 (sponsored operator)", "310", "260", false, Status.ELIGIBLE_FOR_SPONSORSHIP},
                {"mobile 310/410 (operator not sponsored)", "310", "410", false, Status.INELIGIBLE_WWAN},
                {"wifi", null, null, false, Status.INELIGIBLE_WIFI},
        };
        for (Object[] n : networks) {
            int reports = host.backend.networkReports.size();
            int heard = host.callback.statuses.size();
            if (n[1] == null) host.setWifi();
            else host.setMobile((String) n[1], (String) n[2], (Boolean) n[3]);
            host.broadcastNetworkChange();
            TestHost.await(() -> host.backend.networkReports.size() > reports && Session.getStatus() == n[4], 20000);
            TestHost.await(() -> false, 500);
            java.util.Map<String, String> report = new java.util.LinkedHashMap<>(
                    host.backend.networkReports.get(host.backend.networkReports.size() - 1));
            report.remove(""); // the access token
            out.println("network: " + n[0] + " (CONNECTIVITY_ACTION broadcast)");
            out.println("  backend received setNetworkInfo " + report);
            out.println("  onStatusChange heard " + host.callback.statuses.subList(heard, host.callback.statuses.size()));
            out.println("  getStatus() -> " + Session.getStatus());
        }
        int heard = host.callback.statuses.size();
        host.setNoNetwork();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_NO_NETWORK, 15000);
        out.println("network: none (CONNECTIVITY_ACTION broadcast; the SDK reports a lost network after 8 s)");
        out.println("  onStatusChange heard " + host.callback.statuses.subList(heard, host.callback.statuses.size()));
        out.println("  getStatus() -> " + Session.getStatus());
        out.println("  startSponsoredSession() -> " + Session.startSponsoredSession());

        host.setWifi();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000);
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
        out.println("  startSponsoredSession() -> " + Session.startSponsoredSession());

        host.setMobile("310", "260", false);
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000);
        out.println("network: mobile 310/260, getStatus() -> " + Session.getStatus());
        int states = host.backend.sessionStates.size();
        out.println("  startSponsoredSession() -> " + Session.startSponsoredSession());
        out.println("  getStatus() -> " + Session.getStatus());
        TestHost.await(() -> host.backend.sessionStates.size() > states, 10000);
        out.println("  stopSponsoredSession(true) -> " + Session.stopSponsoredSession(true));
        out.println("  getStatus() -> " + Session.getStatus());
        TestHost.await(() -> host.backend.sessionStates.size() > states + 1, 10000);
        java.util.List<String> received = new java.util.ArrayList<>();
        for (java.util.Map<String, String> s : host.backend.sessionStates.subList(states, host.backend.sessionStates.size())) {
            received.add(s.get("state"));
        }
        out.println("  backend received setSessionState " + received);

        host.setWifi();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000);
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
    }

    /**
     * Issue 7 (job 6): getSponsoredUrl and the local proxy server. A loopback upstream serves a plain
     * body, an HLS playlist and a VAST document; the operator config turns the local server on, the
     * device moves to the sponsored operator, a sponsored session starts, and the local URLs are fetched.
     */
    static void sponsoredUrlAndLocalServer(TestHost host, java.io.PrintStream out) throws Exception {
        com.sun.net.httpserver.HttpServer upstream =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String origin = "http://127.0.0.1:" + upstream.getAddress().getPort();
        java.util.Map<String, String> files = new java.util.LinkedHashMap<>();
        files.put("/plain.txt", "hello from the upstream");
        files.put("/media/list.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\n"
                + origin + "/media/seg2.ts\n#EXT-X-ENDLIST\n");
        files.put("/media/seg1.ts", "segment-1 bytes");
        files.put("/media/seg2.ts", "segment-2 bytes");
        files.put("/vast.xml", "<VAST version=\"3.0\"><Ad><InLine><Impression>" + origin + "/track</Impression>"
                + "<Creatives><Creative><Linear><MediaFiles><MediaFile type=\"video/mp2t\">" + origin
                + "/media/seg1.ts</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        for (java.util.Map.Entry<String, String> file : files.entrySet()) {
            upstream.createContext(file.getKey(), exchange -> {
                byte[] bytes = file.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        upstream.start();
        interface Fetch { String get(String url) throws java.io.IOException; }
        Fetch fetch = url -> {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            int code = connection.getResponseCode();
            try (java.io.InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return "HTTP " + code + "\n" + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        };

        String plainUrl = origin + "/plain.txt";
        out.println("upstream on " + origin);
        out.println("getStatus() -> " + Session.getStatus());
        out.println("getSponsoredUrl(\"" + plainUrl + "\") -> " + Session.getSponsoredUrl(plainUrl));

        host.backend.operatorConfig.get(1).put("enableLocalServerSupport", true);
        out.println("backend: operatorConfig[1] = " + host.backend.operatorConfig.get(1));
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000);
        out.println("network: mobile " + TestHost.SPONSORED_MCC + "/" + TestHost.SPONSORED_MNC + ", getStatus() -> " + Session.getStatus());
        out.println("startSponsoredSession() -> " + Session.startSponsoredSession());
        TestHost.await(() -> Session.getStatus() == Status.SPONSORED
                && !plainUrl.equals(Session.getSponsoredUrl(plainUrl)), 20000);
        out.println("getStatus() -> " + Session.getStatus());

        String segmentUrl = null;
        String mediaFileUrl = null;
        for (String path : new String[] {"/plain.txt", "/media/list.m3u8", "/vast.xml"}) {
            String localUrl = Session.getSponsoredUrl(origin + path);
            out.println("getSponsoredUrl(\"" + origin + path + "\") -> " + localUrl);
            String answer = fetch.get(localUrl);
            out.println("GET " + localUrl + " -> " + answer.strip().replace("\n", "\n    "));
            for (String line : answer.split("\n")) {
                if (segmentUrl == null && line.startsWith("http") && line.endsWith(".ts")) segmentUrl = line;
            }
            java.util.regex.Matcher media = java.util.regex.Pattern.compile("<MediaFile[^>]*>([^<]+)</MediaFile>").matcher(answer);
            if (media.find()) mediaFileUrl = media.group(1).trim();
        }
        out.println("GET rewritten segment " + segmentUrl + " -> " + fetch.get(segmentUrl).replace("\n", " "));
        out.println("GET rewritten VAST MediaFile " + mediaFileUrl + " -> " + fetch.get(mediaFileUrl).replace("\n", " "));

        out.println("stopSponsoredSession(false) -> " + Session.stopSponsoredSession(false));
        TestHost.await(() -> Session.getStatus() != Status.SPONSORED, 10000);
        out.println("getStatus() -> " + Session.getStatus());
        host.setWifi();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000);
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
        out.println("getSponsoredUrl(\"" + plainUrl + "\") -> " + Session.getSponsoredUrl(plainUrl));
        upstream.stop(0);
    }
}
