/*
 * Before each test, a JDK HttpServer on a free loopback port serves fixed upstream routes, and the
 * SDK's singleton proxy is started; after each test, both stop. Upstream URLs are rewritten with
 * rewriteUrl and fetched through the proxy with HttpURLConnection. The results are checked for
 * forwarded status, headers and bodies, for rewritten media URIs in playlists and VAST, and for
 * the error answers and the cut-short body.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltario.freewaysdk.android.http.server.M3U8Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local proxy server: started as EligibilityManager starts it, mapped with the call
 * Session.getSponsoredUrl makes, fetched from a loopback upstream.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyServerTest {

    private com.sun.net.httpserver.HttpServer upstream;
    private String origin;

    @Before
    public void startServers() throws IOException {
        // Port 0 lets the OS choose a free port, which is read back on the next line to build
        // origin. A backlog of 0 means the system default.
        upstream = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin = "http://127.0.0.1:" + upstream.getAddress().getPort();
        // Reads the request body for every method, then answers GET with fixed text and any other
        // method with "posted:" plus what was sent. The X-Upstream header shows whether response
        // headers pass through.
        upstream.createContext("/plain.txt", exchange -> {
            byte[] posted = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("X-Upstream", "yes");
            answer(exchange, "GET".equals(exchange.getRequestMethod())
                    ? "hello upstream" : "posted:" + new String(posted, StandardCharsets.UTF_8));
        });
        // The playlist mixes relative URIs (key.bin, seg1.ts) with an absolute one (seg2.ts), so
        // both forms must be resolved against /media/ and rewritten.
        upstream.createContext("/media/list.m3u8", exchange -> answer(exchange,
                "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\n"
                        + origin + "/media/seg2.ts\n#EXT-X-ENDLIST\n"));
        // Only seg1.ts has a route; key.bin and seg2.ts are compared as rewritten text and never
        // fetched.
        upstream.createContext("/media/seg1.ts", exchange -> answer(exchange, "segment-1"));
        upstream.createContext("/vast.xml", exchange -> answer(exchange,
                "<VAST version=\"3.0\"><Ad><InLine><Impression>" + origin + "/track</Impression>"
                        + "<MediaFiles><MediaFile type=\"video/mp2t\">" + origin + "/media/seg1.ts</MediaFile>"
                        + "</MediaFiles></InLine></Ad></VAST>"));
        upstream.createContext("/short.txt", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("only ten b".getBytes(StandardCharsets.UTF_8));
            exchange.close(); // refused for the 90 bytes missing: the connection is dropped
        });
        upstream.start();
        HttpServerHandler.getInstance().startServer();
    }

    @After
    public void stopServers() {
        HttpServerHandler.getInstance().stopServer();
        upstream.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The call Session.getSponsoredUrl makes while sponsorship and the local server are on. */
    private static String local(String url) {
        return HttpServerHandler.getInstance().rewriteUrl(url);
    }

    /**
     * The POST body is written before getResponseCode, which sends the request and reads the
     * status. Callers can therefore read the status and headers from the returned connection at
     * once.
     */
    private static HttpURLConnection fetch(String url, String postBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (postBody != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // For a status of 400 or above, getInputStream would throw, so the error stream is read
        // instead. The body is decoded as UTF-8.
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void localUrlAnswersWithTheUpstreamForGetAndPost() throws IOException {
        String localUrl = local(origin + "/plain.txt");
        // A rewritten URL targets the proxy's loopback port, not origin.
        assertTrue(localUrl, localUrl.startsWith("http://127.0.0.1:" + HttpServerHandler.getInstance().getListeningPort() + "/"));

        HttpURLConnection get = fetch(localUrl, null);
        assertEquals(200, get.getResponseCode());
        assertEquals("yes", get.getHeaderField("X-Upstream"));
        assertEquals("hello upstream", body(get));
        assertEquals("posted:abc", body(fetch(localUrl, "abc")));
    }

    @Test
    public void playlistUrisPointAtTheLocalServer() throws IOException {
        String playlist = body(fetch(local(origin + "/media/list.m3u8"), null));
        String[] lines = playlist.split("\n");
        // lines[0] is #EXTM3U, so the key tag is lines[1] and the segments are lines[3] and
        // lines[5]. The relative key.bin is expected as origin/media/key.bin, rewritten.
        assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"" + local(origin + "/media/key.bin") + "\"", lines[1]);
        assertEquals("#EXTINF:10,", lines[2]);
        assertEquals(local(origin + "/media/seg1.ts"), lines[3]);
        assertEquals(local(origin + "/media/seg2.ts"), lines[5]);
        assertEquals("segment-1", body(fetch(lines[3], null)));
        // Text that starts with #EXTINF instead of #EXTM3U is not treated as a playlist.
        assertFalse(new M3U8Parser().isM3U8("#EXTINF:10,\nseg1.ts"));
    }

    @Test
    public void vastMediaFileUrlsPointAtTheLocalServer() throws IOException {
        String vast = body(fetch(local(origin + "/vast.xml"), null));
        String mediaFile = local(origin + "/media/seg1.ts");
        assertTrue(vast, vast.contains(">" + mediaFile + "</MediaFile>"));
        // Only the MediaFile URL is rewritten; the Impression URL still points at the upstream.
        assertTrue(vast, vast.contains("<Impression>" + origin + "/track</Impression>"));
        assertEquals("segment-1", body(fetch(mediaFile, null)));
    }

    @Test
    public void upstreamThatIsDownGives500WithTheMessage() throws IOException {
        int deadPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            deadPort = socket.getLocalPort();
        }
        HttpURLConnection connection = fetch(local("http://127.0.0.1:" + deadPort + "/plain.txt"), null);
        assertEquals(500, connection.getResponseCode());
        // The proxy reports the refused connection as a 500 whose body mentions the refusal.
        assertTrue(body(connection).toLowerCase().contains("refused"));

        // An error status comes through with the upstream's own body.
        HttpURLConnection missing = fetch(local(origin + "/missing.txt"), null);
        assertEquals(404, missing.getResponseCode());
        String missingBody = body(missing);
        // The JDK server answers an unregistered path with its own 404 page, which contains this
        // text.
        assertTrue(missingBody, missingBody.contains("404 Not Found"));
    }

    @Test
    public void bodyCutShortIsNotPaddedOut() throws IOException {
        HttpURLConnection connection = fetch(local(origin + "/short.txt"), null);
        String received;
        // Reading may throw IOException when the upstream drops the connection. Either outcome
        // passes, as long as 100 characters are not delivered.
        try {
            received = body(connection);
        } catch (IOException cutShort) {
            received = null;
        }
        assertFalse(String.valueOf(received), received != null && received.length() == 100);
    }
}
