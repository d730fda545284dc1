/*
 * Tests the HTTP client layer against a BackendStandIn on a local port. setUp sets the app
 * context, binds ServiceModule into ServiceLocator if nothing is bound yet, starts the backend
 * with key dev-key-1 and operator 310/260 as id 7, and overrides the endpoint host; tearDown stops
 * the backend and clears the override. The tests cover token issuing with 403 and 401 answers,
 * form and JSON request bodies, and mapping failures to ErrorType and ErrorCode. They also cover
 * header parsing from a raw socket, and the retry rule with its backoff doubling.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.meltario.freewaysdk.android.backend.BackendStandIn;
import com.meltario.freewaysdk.android.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The HTTP client (FreewayApi → WebService → RequestExecutor → SocketConnector) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * A new backend per test, started in setUp and stopped in tearDown.
     */
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        // getComponent throws when no module is bound, and only then is one bound, so a module
        // bound earlier in the same process is kept.
        try {
            ServiceLocator.getComponent(SdkPreferences.class);
        } catch (RuntimeException unbound) {
            ServiceLocator.bindModule(new ServiceModule(app)); // as Session.initialize does
        }
        // Operator id 7 is what setNetworkInfo returns as operatorId below.
        backend = new BackendStandIn().addDeveloperKey("dev-key-1").addSponsoredOperator("310", "260", 7).start();
        EndpointConfig.setHostOverride(backend.hostAndPort());
    }

    @After
    public void tearDown() {
        backend.stop();
        // Null clears the static override, so later tests do not reach a stopped port or the
        // closed port set below.
        EndpointConfig.setHostOverride(null);
    }

    private static ApiResponse token(String devKey) throws InterruptedException {
        // Only the developer key varies; the phone number is checked below as received by the
        // backend.
        return FreewayApi.getAccessToken(devKey, "user-1", null, null, "+15550100", null, "device-1", null);
    }

    @Test
    public void accessTokenForKnownKeyOnlyAndBadTokenGets401() throws Exception {
        ApiResponse ok = token("dev-key-1");
        String issued = ((JSONObject) ok.body.data).getString("accessToken");
        System.out.println("known key:   " + ok.status + " " + ok.httpStatus + " accessToken=" + issued);
        assertEquals(ResultStatus.SUCCESS, ok.status);
        assertEquals(200, ok.httpStatus);
        assertTrue(backend.isIssued(issued));
        assertEquals("+15550100", backend.lastAccessTokenRequest().get("phone"));

        ApiResponse unknown = token("no-such-key");
        System.out.println("unknown key: " + unknown.status + " " + unknown.httpStatus + " " + unknown.error + " " + unknown.body.data);
        assertEquals(ResultStatus.FAIL, unknown.status);
        // An unknown developer key is refused with 403 and FAIL.
        assertEquals(403, unknown.httpStatus);

        ApiResponse badToken = FreewayApi.setSessionState("not-issued", "START");
        System.out.println("bad token:   " + badToken.status + " " + badToken.httpStatus + " " + badToken.body.data);
        assertEquals(ResultStatus.FAIL, badToken.status);
        // A token the backend never issued gets 401, and sessionStates stays empty, so the
        // rejected call left no record.
        assertEquals(401, badToken.httpStatus);
        assertTrue(backend.sessionStates.isEmpty());
    }

    @Test
    public void formAndJsonBodiesRoundTrip() throws Exception {
        String issued = ((JSONObject) token("dev-key-1").body.data).getString("accessToken");

        // Form body, token under the empty-named field: WWAN on the sponsored 310/260, then the same roaming.
        ApiResponse home = FreewayApi.setNetworkInfo(issued, "{}", null, new NetworkInfoKey(null, "310", "260", "310", "260", false));
        // Identical to the request above except for the final boolean, and that roaming report
        // comes back as not eligible.
        ApiResponse roaming = FreewayApi.setNetworkInfo(issued, "{}", null, new NetworkInfoKey(null, "310", "260", "310", "260", true));
        assertTrue(((JSONObject) home.body.data).getBoolean("isEligible"));
        assertEquals(7, ((JSONObject) home.body.data).getInt("operatorId"));
        assertFalse(((JSONObject) roaming.body.data).getBoolean("isEligible"));
        // networkReports keeps each form body's fields by name, so the first report's token and
        // connection type can be read back.
        assertEquals(issued, backend.networkReports.get(0).get(""));
        assertEquals("WWAN", backend.networkReports.get(0).get("connectionType"));

        assertEquals(200, FreewayApi.setSessionState(issued, "START").httpStatus);
        assertEquals("START", backend.sessionStates.get(0).get("state"));

        // JSON body.
        ApiResponse usage = FreewayApi.setNativeUsage("{\"usage\":{\"accessToken\":\"" + issued + "\",\"sponsored\":{\"k\":{\"bytesReceived\":42}}}}");
        assertEquals(200, usage.httpStatus);
        assertEquals(1, ((JSONObject) usage.body.data).getInt("received"));
        assertEquals(42, backend.usageUploads.get(0).getJSONObject("usage").getJSONObject("sponsored")
                .getJSONObject("k").getInt("bytesReceived"));
    }

    @Test
    public void failedAnswersMapToErrorCodes() throws Exception {
        ApiResponse unknown = token("no-such-key");
        assertEquals(ErrorType.NO_2XX, unknown.error);
        // The 403 comes back as ErrorType NO_2XX, which toErrorCode turns into DEVKEY_INVALID.
        assertEquals(ErrorCode.DEVKEY_INVALID, Utils.toErrorCode(unknown.httpStatus, (ErrorType) unknown.error));

        // No server behind the port: retried, then ERROR with no HTTP status and the exception.
        int closedPort;
        // Binding port 0 and closing straight away leaves a local port with nothing listening on
        // it.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        EndpointConfig.setHostOverride("127.0.0.1:" + closedPort);
        ApiResponse none = token("dev-key-1");
        assertEquals(ResultStatus.ERROR, none.status);
        // -1 stands for no HTTP status at all, and isRetryable treats it as retryable.
        assertEquals(-1, none.httpStatus);
        assertTrue(none.error instanceof IOException);
        assertTrue(ErrorMapper.isRetryable(none.httpStatus));

        // A certificate that does not name the host it is reached by is refused.
        EndpointConfig.setHostOverride("localhost:" + backend.hostAndPort().split(":")[1]);
        ApiResponse otherName = token("dev-key-1");
        assertEquals(ResultStatus.ERROR, otherName.status);
        assertTrue(String.valueOf(otherName.error), otherName.error instanceof SSLPeerUnverifiedException);
    }

    @Test
    public void headerValuesMayHoldColonsOrBeEmpty() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A one-shot raw server: it reads the request once, writes a fixed response, and
            // closes the socket.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // The Location value holds colons beyond the header separator, and X-Empty has
                    // no value; a 200 result shows both lines parsed.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nLocation: http://127.0.0.1/a\r\nX-Empty:\r\n\r\n{}".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // Goes straight through the HttpExecutor from ServiceLocator with a
            // BaseHeaderInterceptor, without FreewayApi.
            ApiResponse answer = ServiceLocator.<HttpExecutor>getComponent(HttpExecutor.class).execute(new BaseHeaderInterceptor(
                    HttpMethod.GET, "http://127.0.0.1:" + server.getLocalPort() + "/", null, null, new JsonResponseParser()));
            assertEquals(200, answer.httpStatus);
        }
    }

    @Test
    public void retryRule() {
        // -1, 408, 429 and 5xx codes are retried; 200 and the other 4xx codes are not.
        for (int code : new int[] {-1, 408, 429, 500, 503}) assertTrue(code + "", ErrorMapper.isRetryable(code));
        for (int code : new int[] {200, 400, 401, 403, 404}) assertFalse(code + "", ErrorMapper.isRetryable(code));

        List<Integer> sentAtDelay = new ArrayList<>();
        // The send callback adds a placeholder value; only the count of calls matters, as a record
        // of each send.
        RetryScheduler scheduler = new RetryScheduler(RequestType.SET_SESSION, new HashMap(), (type, params) -> sentAtDelay.add(-1));
        RetryTask task = new RetryTask(scheduler);
        List<Integer> delays = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            task.run();                      // first run only sets up the backoff, later runs send
            scheduler.cancelTimer(false);    // this test drives the runs itself
            // The delay doubles on each run: 1, 2, 4, 8. The first run sends nothing, so four runs
            // give three sends.
            delays.add(scheduler.retryDelay);
        }
        assertEquals(List.of(1, 2, 4, 8), delays);
        assertEquals(3, sentAtDelay.size());

        // No network: wait 2 seconds, do not send.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network so the next run finds no connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        task.run();
        scheduler.cancelTimer(true);
        // With no network the delay becomes 2 instead of doubling 8 to 16, and the send count
        // stays at 3.
        assertEquals(2, scheduler.retryDelay);
        assertEquals(3, sentAtDelay.size());
    }
}
