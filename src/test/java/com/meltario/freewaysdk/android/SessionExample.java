/*
 * Walks the host-facing Session API end to end against a Robolectric app and prints each call with
 * its answer. A TestHost supplies the test backend, a simulated network and a recording delegate
 * and callback. The run initializes first and registers the callback. It then calls three
 * fragments in a fixed order, each of which ends on wifi: network eligibility, the local proxy
 * server, and limits, usage and events. It finishes by closing, re-initializing with a second key
 * and closing again. The waits use TestHost.await with time limits, and their results are not
 * checked, so the output shows what happened rather than passing or failing.
 */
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
        // The host is stopped in the finally block, so the backend and network hooks are released
        // even when a step throws.
        TestHost host = new TestHost(RuntimeEnvironment.getApplication());
        try {
            out.println("backend stand-in at " + host.backend.hostAndPort());
            host.setWifi();
            out.println("network: wifi");
            // The status is read before initialize, to contrast with the value printed once
            // initialization completes.
            out.println("getStatus() -> " + Session.getStatus());
            // An empty key is rejected as INVALID_ARGUMENT, as SessionInitializeTest asserts, so
            // this call starts nothing.
            out.println("initialize(\"\", ...) -> " + Session.initialize("", "publisher", host.delegate, host.context));
            // A phone number set before initialize is accepted. It travels with the access token
            // request, which is printed a few steps below.
            out.println("setUserPhoneNumber(\"+15550100\") -> " + Session.setUserPhoneNumber("+15550100"));
            out.println("initialize(\"" + TestHost.KNOWN_KEY + "\", ...) -> "
                    + Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
            // The delegate's future is already set when initialize returns, before any
            // afterInitialization result exists.
            out.println("beforeInitialization(" + host.delegate.future + ")");
            out.println("register(callback) -> " + Session.register(host.callback));
            // The callback is registered before this wait, so it hears the status changes that
            // initialization causes.
            TestHost.await(() -> !host.delegate.results.isEmpty(), 20000);
            out.println("afterInitialization(" + host.delegate.results + ")");
            out.println("backend received getAccessToken with phone=" + host.backend.lastAccessTokenRequest().get("phone"));
            out.println("getStatus() -> " + Session.getStatus());
            out.println("onStatusChange so far: " + host.callback.statuses);
            // A second initialize on a live SDK answers INVALID_STATE, as SessionInitializeTest
            // asserts.
            out.println("initialize again -> " + Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context));
            out.println("setCustomAttributes(\"tier=gold\") -> " + Session.setCustomAttributes("tier=gold"));
            ArrayList<BasicNameValuePair> config = new ArrayList<>();
            config.add(new BasicNameValuePair("logLevel", "DEBUG"));
            // Both setConfigParam overloads are shown. SessionSettingsTest asserts that each
            // answers INVALID_ARGUMENT for this key.
            out.println("setConfigParam([logLevel=DEBUG]) -> " + Session.setConfigParam(config));
            out.println("setConfigParam({logLevel=DEBUG}) -> " + Session.setConfigParam(Collections.singletonMap("logLevel", "DEBUG")));
            out.println("setSponsoredIPs([10.1.2.3]) -> " + Session.setSponsoredIPs(new String[]{"10.1.2.3"}));
            // The order of the fragments matters: the first needs the callback registered, and
            // each later one assumes wifi, which is where the previous one ends.
            networkStatusAndSponsoredSession(host, out);
            sponsoredUrlAndLocalServer(host, out);
            limitsUsageAndEvents(host, out);

            // The callback is unregistered before close, so nothing is left registered when the
            // SDK shuts down.
            out.println("unregister(callback) -> " + Session.unregister(host.callback));
            out.println("close() -> " + Session.close());
            out.println("getStatus() -> " + Session.getStatus());
            // The re-initialization after close uses a different key, so the backend's next token
            // request shows the new one.
            out.println("initialize(\"" + TestHost.OTHER_KNOWN_KEY + "\", ...) -> "
                    + Session.initialize(TestHost.OTHER_KNOWN_KEY, "publisher", host.delegate, host.context));
            // The wait is for a second result because the list already holds the first
            // initialization's result.
            TestHost.await(() -> host.delegate.results.size() > 1, 20000);
            out.println("afterInitialization(" + host.delegate.results + ")");
            out.println("getStatus() -> " + Session.getStatus());
            // This close returns the SDK to its uninitialized state, so later tests in the same
            // JVM can initialize it again.
            out.println("close() -> " + Session.close());
        } finally {
            host.stop();
        }
    }

    /**
     * Eligibility: the status for each network, a network change moving it (with the onStatusChange the registered
     * callback heard), and a sponsored session started and stopped, with the session states the backend stand-in
     * received. Expects host.callback registered (the example does so before the fragments); ends on wifi.
     */
    static void networkStatusAndSponsoredSession(TestHost host, java.io.PrintStream out) throws Exception {
        // The status is printed once on wifi before the loop, as the baseline for the changes that
        // follow.
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
        // Each row holds a label, MCC, MNC, roaming flag and the expected status. A null MCC means
        // wifi. Roaming on the same operator is expected to give INELIGIBLE_WWAN, while the same
        // operator without roaming is eligible.
        Object[][] networks = {
                {"mobile 310/260 roaming", "310", "260", true, Status.INELIGIBLE_WWAN},
                {"mobile 310/260 (sponsored operator)", "310", "260", false, Status.ELIGIBLE_FOR_SPONSORSHIP},
                {"mobile 310/410 (operator not sponsored)", "310", "410", false, Status.INELIGIBLE_WWAN},
                {"wifi", null, null, false, Status.INELIGIBLE_WIFI},
        };
        // Each pass snapshots the report and status counts first, so the wait and the printed
        // sublist cover only what this change produced.
        for (Object[] n : networks) {
            int reports = host.backend.networkReports.size();
            int heard = host.callback.statuses.size();
            if (n[1] == null) host.setWifi();
            else host.setMobile((String) n[1], (String) n[2], (Boolean) n[3]);
            host.broadcastNetworkChange();
            // The wait needs both a new network report and the expected status, so a status left
            // over from the previous network cannot end it early.
            TestHost.await(() -> host.backend.networkReports.size() > reports && Session.getStatus() == n[4], 20000);
            // The condition never holds, so this only pauses for the full 500 ms, letting
            // onStatusChange calls that trail the status change reach the list before it is
            // printed.
            TestHost.await(() -> false, 500);
            // The last report is copied into a LinkedHashMap so that removing an entry for
            // printing leaves the backend's recorded report untouched.
            java.util.Map<String, String> report = new java.util.LinkedHashMap<>(
                    host.backend.networkReports.get(host.backend.networkReports.size() - 1));
            report.remove(""); // the access token
            out.println("network: " + n[0] + " (CONNECTIVITY_ACTION broadcast)");
            out.println("  backend received setNetworkInfo " + report);
            out.println("  onStatusChange heard " + host.callback.statuses.subList(heard, host.callback.statuses.size()));
            out.println("  getStatus() -> " + Session.getStatus());
        }
        // The no-network case is handled outside the loop because no report reaches the backend
        // for it. The wait is on the status alone, with 15 s to cover the SDK's 8 s delay.
        int heard = host.callback.statuses.size();
        host.setNoNetwork();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_NO_NETWORK, 15000);
        out.println("network: none (CONNECTIVITY_ACTION broadcast; the SDK reports a lost network after 8 s)");
        out.println("  onStatusChange heard " + host.callback.statuses.subList(heard, host.callback.statuses.size()));
        out.println("  getStatus() -> " + Session.getStatus());
        // startSponsoredSession is called while there is no network, to show how it answers when
        // the device is ineligible.
        out.println("  startSponsoredSession() -> " + Session.startSponsoredSession());

        host.setWifi();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000);
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
        // The same call on wifi shows the answer for the other ineligible case.
        out.println("  startSponsoredSession() -> " + Session.startSponsoredSession());

        host.setMobile("310", "260", false);
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000);
        out.println("network: mobile 310/260, getStatus() -> " + Session.getStatus());
        // The count of session states is taken before starting, so the states collected afterwards
        // belong only to this start and stop.
        int states = host.backend.sessionStates.size();
        out.println("  startSponsoredSession() -> " + Session.startSponsoredSession());
        out.println("  getStatus() -> " + Session.getStatus());
        // The test waits until the backend has recorded the start's state before stopping, so the
        // two states arrive in start-then-stop order.
        TestHost.await(() -> host.backend.sessionStates.size() > states, 10000);
        out.println("  stopSponsoredSession(true) -> " + Session.stopSponsoredSession(true));
        out.println("  getStatus() -> " + Session.getStatus());
        // A second new entry, states + 1, is the stop's report.
        TestHost.await(() -> host.backend.sessionStates.size() > states + 1, 10000);
        java.util.List<String> received = new java.util.ArrayList<>();
        for (java.util.Map<String, String> s : host.backend.sessionStates.subList(states, host.backend.sessionStates.size())) {
            received.add(s.get("state"));
        }
        out.println("  backend received setSessionState " + received);

        // Returning to wifi leaves the state that the next fragment expects.
        host.setWifi();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000);
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
    }

    /**
     * Sponsored URLs: getSponsoredUrl and the local proxy server. A loopback upstream serves a plain
     * body, an HLS playlist and a VAST document; the operator config turns the local server on, the
     * device moves to the sponsored operator, a sponsored session starts, and the local URLs are fetched.
     */
    static void sponsoredUrlAndLocalServer(TestHost host, java.io.PrintStream out) throws Exception {
        // Port 0 lets the system choose a free loopback port, and origin is built from the port
        // actually bound.
        com.sun.net.httpserver.HttpServer upstream =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String origin = "http://127.0.0.1:" + upstream.getAddress().getPort();
        java.util.Map<String, String> files = new java.util.LinkedHashMap<>();
        files.put("/plain.txt", "hello from the upstream");
        // The playlist names one segment by a relative path and one by an absolute URL on the
        // origin, so the rewriting of both forms can be seen in the local server's copy.
        files.put("/media/list.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\n"
                + origin + "/media/seg2.ts\n#EXT-X-ENDLIST\n");
        files.put("/media/seg1.ts", "segment-1 bytes");
        files.put("/media/seg2.ts", "segment-2 bytes");
        // The VAST document points its Impression and its MediaFile at the same origin, so both
        // URLs are candidates for rewriting.
        files.put("/vast.xml", "<VAST version=\"3.0\"><Ad><InLine><Impression>" + origin + "/track</Impression>"
                + "<Creatives><Creative><Linear><MediaFiles><MediaFile type=\"video/mp2t\">" + origin
                + "/media/seg1.ts</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // Each path gets its own context that answers 200 with the body's exact UTF-8 length and
        // then closes the exchange.
        for (java.util.Map.Entry<String, String> file : files.entrySet()) {
            upstream.createContext(file.getKey(), exchange -> {
                byte[] bytes = file.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        upstream.start();
        // A local interface is used because the lambda must throw IOException, which
        // java.util.function.Function does not allow.
        interface Fetch { String get(String url) throws java.io.IOException; }
        Fetch fetch = url -> {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, because
            // HttpURLConnection.getInputStream throws for them. Either way the answer is the code
            // followed by the body.
            try (java.io.InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return "HTTP " + code + "\n" + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        };

        String plainUrl = origin + "/plain.txt";
        out.println("upstream on " + origin);
        out.println("getStatus() -> " + Session.getStatus());
        // No sponsored session exists yet. The wait further down treats a URL returned unchanged
        // as not yet rewritten.
        out.println("getSponsoredUrl(\"" + plainUrl + "\") -> " + Session.getSponsoredUrl(plainUrl));

        // enableLocalServerSupport is set in the backend's operatorConfig entry at index 1 before
        // the network change that follows.
        host.backend.operatorConfig.get(1).put("enableLocalServerSupport", true);
        out.println("backend: operatorConfig[1] = " + host.backend.operatorConfig.get(1));
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP, 20000);
        out.println("network: mobile " + TestHost.SPONSORED_MCC + "/" + TestHost.SPONSORED_MNC + ", getStatus() -> " + Session.getStatus());
        out.println("startSponsoredSession() -> " + Session.startSponsoredSession());
        // SPONSORED alone is not enough: the wait also requires getSponsoredUrl to return
        // something other than the plain URL, a sign that the local server is serving.
        TestHost.await(() -> Session.getStatus() == Status.SPONSORED
                && !plainUrl.equals(Session.getSponsoredUrl(plainUrl)), 20000);
        out.println("getStatus() -> " + Session.getStatus());

        String segmentUrl = null;
        String mediaFileUrl = null;
        // The three upstream documents are fetched through their local URLs. The scan for a
        // segment and the MediaFile match run on every answer, but only the playlist and the VAST
        // document can match.
        for (String path : new String[] {"/plain.txt", "/media/list.m3u8", "/vast.xml"}) {
            String localUrl = Session.getSponsoredUrl(origin + path);
            out.println("getSponsoredUrl(\"" + origin + path + "\") -> " + localUrl);
            String answer = fetch.get(localUrl);
            // strip removes the trailing newline, and the replace indents each later body line
            // under its GET line.
            out.println("GET " + localUrl + " -> " + answer.strip().replace("\n", "\n    "));
            for (String line : answer.split("\n")) {
                // The relative seg1.ts line does not start with http, so the first absolute .ts
                // URL in the rewritten playlist is taken, and later matches are ignored.
                if (segmentUrl == null && line.startsWith("http") && line.endsWith(".ts")) segmentUrl = line;
            }
            // The regex captures the text of the first MediaFile element. The plain and playlist
            // answers contain none, so only the VAST answer sets mediaFileUrl.
            java.util.regex.Matcher media = java.util.regex.Pattern.compile("<MediaFile[^>]*>([^<]+)</MediaFile>").matcher(answer);
            if (media.find()) mediaFileUrl = media.group(1).trim();
        }
        out.println("GET rewritten segment " + segmentUrl + " -> " + fetch.get(segmentUrl).replace("\n", " "));
        out.println("GET rewritten VAST MediaFile " + mediaFileUrl + " -> " + fetch.get(mediaFileUrl).replace("\n", " "));

        // The session is stopped and the network moved back to wifi, so getSponsoredUrl can be
        // printed again once sponsorship has ended.
        out.println("stopSponsoredSession(false) -> " + Session.stopSponsoredSession(false));
        TestHost.await(() -> Session.getStatus() != Status.SPONSORED, 10000);
        out.println("getStatus() -> " + Session.getStatus());
        host.setWifi();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000);
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
        out.println("getSponsoredUrl(\"" + plainUrl + "\") -> " + Session.getSponsoredUrl(plainUrl));
        // stop(0) closes the upstream at once without waiting for open exchanges.
        upstream.stop(0);
    }

    /**
     * Limits, usage stats and client events: usage stats posted with setNativeUsage (and kept when the backend refuses the
     * token), a session limit running out on the SDK's timer with the record posted with setUserData, and the
     * client events the backend receives with setEventData. The backend's clientConfig turns client events on
     * for the tokens it issues from here on; the usage upload refused with 401 makes the SDK fetch one.
     * Ends on wifi with no limit set.
     */
    static void limitsUsageAndEvents(TestHost host, java.io.PrintStream out) throws Exception {
        // clientConfig affects only tokens issued from here on. The refused upload below forces a
        // new token, which carries client events.
        host.backend.clientConfig.put("enableClientEvents", true);
        out.println("backend clientConfig for new tokens: " + host.backend.clientConfig);
        // The event-batch and usage-upload counts are taken first, so the printing loops start at
        // this fragment's own entries.
        int batchesBefore = host.backend.eventBatches.size();
        int usageBefore = host.backend.usageUploads.size();
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        host.broadcastNetworkChange();
        // Either ELIGIBLE_FOR_SPONSORSHIP or SPONSORED is accepted as the state on the sponsored
        // operator.
        TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP || Session.getStatus() == Status.SPONSORED, 20000);
        out.println("network: mobile 310/260, getStatus() -> " + Session.getStatus());

        // Usage stats: the native core counts traffic and hands over feeds; here the run builds them.
        StatsManager stats = ServiceLocator.getComponent(StatsManager.class);
        TestHost.await(stats::isRunning, 20000);
        out.println("stats collection running (started by the eligibility flow): " + stats.isRunning());
        long now = System.currentTimeMillis();
        // A Feed holds the state, type, MCC, MNC, host, bytes sent, bytes received, start and end.
        // For example, the first covers now - 60000 to now - 30000, a 30 s span with 1200 bytes
        // sent and 480000 received.
        java.util.List<StatsUploader.Feed> feeds = java.util.Arrays.asList(
                new StatsUploader.Feed("SPONSORED", StatsManager.STAT_TYPE.WWAN, "310", "260", "video.example.com", 1200, 480000, now - 60000, now - 30000),
                new StatsUploader.Feed("SPONSORED", StatsManager.STAT_TYPE.WWAN, "310", "260", "video.example.com", 800, 320000, now - 30000, now - 1000),
                new StatsUploader.Feed("NON_SPONSORED", StatsManager.STAT_TYPE.WIFI, "", "", "news.example.org", 300, 9000, now - 90000, now - 80000));
        out.println("StatsUploader.upload([SPONSORED WWAN video.example.com 1200/480000 and 800/320000 bytes sent/received, "
                + "NON_SPONSORED WIFI news.example.org 300/9000])");
        stats.uploader.upload(feeds);
        for (int i = usageBefore; i < host.backend.usageUploads.size(); i++) {
            // The usage object is copied through its JSON text, so removing accessToken for
            // printing does not change the backend's stored upload.
            org.json.JSONObject usage = new org.json.JSONObject(host.backend.usageUploads.get(i).getJSONObject("usage").toString());
            usage.remove("accessToken");
            out.println("  backend received setNativeUsage " + usage);
        }
        SdkPreferences prefs = ServiceLocator.getComponent(SdkPreferences.class);
        int tokenRequests = host.backend.accessTokenRequests.size();
        // Once the backend revokes the tokens, the next upload is refused with 401 and its usage
        // stays in the SDK's SAVED_USAGE_STATS preference.
        host.backend.revokeTokens();
        out.println("backend forgets the SDK's token; StatsUploader.upload([SPONSORED WWAN video.example.com 50/7000])");
        int usageCount = host.backend.usageUploads.size();
        stats.uploader.upload(java.util.Collections.singletonList(
                new StatsUploader.Feed("SPONSORED", StatsManager.STAT_TYPE.WWAN, "310", "260", "video.example.com", 50, 7000, now, now + 5000)));
        out.println("  setNativeUsage refused (401), backend kept " + (host.backend.usageUploads.size() - usageCount)
                + "; pending usage kept by the SDK: " + prefs.getString(PreferenceKey.SAVED_USAGE_STATS));
        // The wait needs both a new token request and an AUTH_TOKEN in preferences that the
        // backend issued, so the next upload goes out with a valid token.
        TestHost.await(() -> host.backend.accessTokenRequests.size() > tokenRequests
                && host.backend.isIssued(prefs.getString(PreferenceKey.AUTH_TOKEN)), 20000);
        out.println("  the SDK fetched a new token: getAccessToken requests " + tokenRequests + " -> " + host.backend.accessTokenRequests.size());
        out.println("StatsUploader.upload([SPONSORED WWAN video.example.com 10/500])");
        stats.uploader.upload(java.util.Collections.singletonList(
                new StatsUploader.Feed("SPONSORED", StatsManager.STAT_TYPE.WWAN, "310", "260", "video.example.com", 10, 500, now + 5000, now + 6000)));
        // The loop starts at usageCount, the count before the refused upload, so it prints
        // everything the backend accepted since then.
        for (int i = usageCount; i < host.backend.usageUploads.size(); i++) {
            org.json.JSONObject usage = new org.json.JSONObject(host.backend.usageUploads.get(i).getJSONObject("usage").toString());
            usage.remove("accessToken");
            out.println("  backend received setNativeUsage " + usage);
        }
        out.println("  pending usage now: " + prefs.getString(PreferenceKey.SAVED_USAGE_STATS));

        // Session limit: 10 s, used up on the SDK's first timer tick (every 10 s of real time).
        TestHost.await(() -> Session.getStatus() == Status.ELIGIBLE_FOR_SPONSORSHIP || Session.getStatus() == Status.SPONSORED, 20000);
        out.println("getSponsoredSessionLimit() -> " + Session.getSponsoredSessionLimit());
        // The second argument, 10, is the 10 s limit. Once the SDK's timer ticks after it runs
        // out, the status moves to INELIGIBLE_LIMIT_EXPIRED.
        out.println("setSponsoredSessionLimit(1000000, 10) -> " + Session.setSponsoredSessionLimit(1000000, 10));
        out.println("getSponsoredSessionLimit() -> " + Session.getSponsoredSessionLimit());
        out.println("startSponsoredSession() -> " + Session.startSponsoredSession());
        TestHost.await(() -> Session.getStatus() == Status.SPONSORED, 5000);
        out.println("getStatus() -> " + Session.getStatus());
        int userDataBefore = host.backend.userData.size();
        long start = System.currentTimeMillis();
        // Waiting up to 25 s allows for the limit to run out on the first 10 s timer tick, with
        // margin for a second tick.
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_LIMIT_EXPIRED, 25000);
        // The expiry record is posted with setUserData, so the test waits for a new entry before
        // printing.
        TestHost.await(() -> host.backend.userData.size() > userDataBefore, 10000);
        // The elapsed time is shown in whole seconds by integer division, so for example 10400 ms
        // prints as 10.
        out.println("after " + (System.currentTimeMillis() - start) / 1000 + " s (the SDK's timer ticks every 10 s):");
        out.println("  getStatus() -> " + Session.getStatus());
        out.println("  getSponsoredSessionLimit() -> " + Session.getSponsoredSessionLimit());
        for (int i = userDataBefore; i < host.backend.userData.size(); i++) {
            out.println("  backend received setUserData " + host.backend.userData.get(i).getJSONObject("userData"));
        }
        // The start is retried after expiry to show its answer while the limit is used up.
        out.println("  startSponsoredSession() -> " + Session.startSponsoredSession());
        // Passing -1 for both values removes the limit. The printed status then shows the session
        // that the host started continuing.
        out.println("setSponsoredSessionLimit(-1, -1) -> " + Session.setSponsoredSessionLimit(-1, -1) + " (no limit)");
        TestHost.await(() -> Session.getStatus() == Status.SPONSORED, 10000);
        out.println("getStatus() -> " + Session.getStatus() + " (the session the host started goes on)");
        out.println("getSponsoredSessionLimit() -> " + Session.getSponsoredSessionLimit());
        out.println("stopSponsoredSession(false) -> " + Session.stopSponsoredSession(false));
        out.println("getStatus() -> " + Session.getStatus());

        // Client events: a network change, then the pending events flushed now instead of on the 5 minute timer.
        host.setWifi();
        host.broadcastNetworkChange();
        TestHost.await(() -> Session.getStatus() == Status.INELIGIBLE_WIFI, 20000);
        out.println("network: wifi, getStatus() -> " + Session.getStatus());
        // This is a short pause so that client events from the wifi change are pending before the
        // upload is triggered.
        TestHost.await(() -> false, 500);
        int batches = host.backend.eventBatches.size();
        out.println("MetricsHandler.startEventUploadTimer() (uploads what is pending)");
        // The explicit type witness fixes getComponent's result type, so startEventUploadTimer can
        // be called directly on it.
        ServiceLocator.<com.meltario.freewaysdk.android.event.MetricsHandler>getComponent(
                com.meltario.freewaysdk.android.event.MetricsHandler.class).startEventUploadTimer();
        TestHost.await(() -> host.backend.eventBatches.size() > batches, 15000);
        // The one-second pause lets any batch that follows the first one arrive before the batches
        // are printed.
        TestHost.await(() -> false, 1000);
        org.json.JSONObject example = null;
        for (int b = batchesBefore; b < host.backend.eventBatches.size(); b++) {
            org.json.JSONArray entries = host.backend.eventBatches.get(b).getJSONArray("eventData");
            java.util.List<String> names = new java.util.ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                // Only the first element of each entry's events array is read. Its reports each
                // hold the events that are listed.
                org.json.JSONArray reports = entries.getJSONObject(i).getJSONArray("events").getJSONObject(0).getJSONArray("reports");
                for (int r = 0; r < reports.length(); r++) {
                    org.json.JSONArray events = reports.getJSONObject(r).getJSONArray("events");
                    for (int e = 0; e < events.length(); e++) {
                        org.json.JSONObject event = events.getJSONObject(e);
                        String api = event.getJSONObject("methodArguments").optString("apiName", "");
                        // A name is the event, followed by its apiName in parentheses when one is
                        // given, for example network_change on its own.
                        names.add(event.getString("event") + (api.isEmpty() ? "" : "(" + api + ")"));
                        // The first network_change event seen is kept, and it is printed in full
                        // after all batches.
                        if (example == null && "network_change".equals(event.getString("event"))) example = event;
                    }
                }
            }
            // The wording follows the count: 1 prints "1 entry", and 2 prints "2 entries".
            out.println("backend received setEventData batch " + (b + 1) + ": " + entries.length() + " entr"
                    + (entries.length() == 1 ? "y" : "ies") + ", events " + names);
        }
        if (example != null) out.println("  e.g. " + example);
    }
}
