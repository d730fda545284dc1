package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * The limit rules, with the SDK's 10 s timer ticks run by hand (each SponsoredTimerTask run counts 10 s). The native
 * stand-in counts no sponsored bytes, so data is used up only by a limit of 0.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsoredLimitRulesTest {
    private TestHost host;
    private SponsoredSessionHandler handler;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    private void tick(int times) {
        // Each run of a new task counts one 10 s tick against the handler.
        for (int i = 0; i < times; i++) new SponsoredTimerTask(handler).run();
    }

    private void expectStatus(Status status) {
        assertTrue("status " + Session.getStatus() + ", expected " + status, TestHost.await(() -> Session.getStatus() == status, 5000));
    }

    private void setLimit(long bytes, long seconds) {
        assertEquals(ErrorCode.NONE, Session.setSponsoredSessionLimit(bytes, seconds));
        // Setting a limit starts the SDK's own timer. Stopping it leaves every tick to the test,
        // so elapsed counts are exact.
        handler.stopTimer(); // the test ticks instead
        expectStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
    }

    private void setCampaign(int cid, long dataLimit, int maxRecur) throws Exception {
        // A campaign recurring every minute, with dlimit bytes per period and no time limit
        // (tlimit -1).
        JSONObject cInfo = new JSONObject().put("cid", cid).put("dlimit", dataLimit).put("tlimit", -1).put("recur", true)
                .put("recurType", "MINUTE").put("recurPeriod", 1).put("maxRecur", maxRecur);
        handler.setCInfo(cInfo, null, null, System.currentTimeMillis(), false);
        // Stopped for the same reason as in setLimit.
        handler.stopTimer();
        expectStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
    }

    @Test
    public void protectedValuesStoredWithoutSignatureFallBackToTheirDefault() {
        Context app = RuntimeEnvironment.getApplication();
        // Written straight to the file without a signature. The protected ELAPSED_TIME then reads
        // back as its default "-1", while LAST_DNS reads back as written.
        app.getSharedPreferences("sdk_preferences_file", Context.MODE_PRIVATE).edit()
                .putString(PreferenceKey.ELAPSED_TIME.name(), "5").putString(PreferenceKey.LAST_DNS.name(), "7").commit();
        assertEquals("-1", new SdkPreferences(app).getString(PreferenceKey.ELAPSED_TIME));
        assertEquals("7", new SdkPreferences(app).getString(PreferenceKey.LAST_DNS)); // not protected

        // setLong stores the value signed, so it reads back as written.
        new SdkPreferences(app).setLong(PreferenceKey.ELAPSED_TIME, 5); // written signed
        assertEquals("5", new SdkPreferences(app).getString(PreferenceKey.ELAPSED_TIME));
    }

    @Test
    public void timeDataAndRecurrenceLimits() throws Exception {
        host = new TestHost(RuntimeEnvironment.getApplication());
        host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
        // Before initialize the limit is kept and reported as set; initialize applies it.
        assertEquals(ErrorCode.NONE, Session.setSponsoredSessionLimit(-1, 30));
        assertEquals(Collections.singletonMap("durationLimitInSec", 30L), Session.getSponsoredSessionLimit());
        Session.initialize(TestHost.KNOWN_KEY, "publisher", host.delegate, host.context);
        expectStatusWithin(Status.ELIGIBLE_FOR_SPONSORSHIP, 20000);
        assertTrue(TestHost.await(() -> !host.delegate.results.isEmpty(), 20000));
        // afterInitialization is posted just before the kept limit is applied
        assertTrue(TestHost.await(() -> Session.getSponsoredSessionLimit() != null, 5000));
        Map applied = Session.getSponsoredSessionLimit();
        assertEquals(String.valueOf(applied), 30L, applied.get("durationLimitInSec"));
        assertEquals(0L, applied.get("elapsedDurationInSec"));
        handler = SponsoredSessionHandler.getInstance();

        // Time: the elapsed time counts up per tick and the limit runs out when it is reached, not before.
        setLimit(-1, 30);
        tick(2);
        // Two ticks make 20 s of the 30. The third reaches 30 and expires it.
        assertEquals(20L, Session.getSponsoredSessionLimit().get("elapsedDurationInSec"));
        expectStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
        tick(1);
        expectStatus(Status.INELIGIBLE_LIMIT_EXPIRED);
        // -2 is refused; of the negatives only -1 is taken, meaning no limit.
        assertEquals(ErrorCode.INVALID_ARGUMENT, Session.setSponsoredSessionLimit(-2, 30));

        // Data: a new limit lifts the expiry; -1 never runs out, an unused limit holds, a limit of 0 runs out.
        setLimit(-1, -1);
        tick(3);
        expectStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
        // No sponsored bytes are counted, so 100 bytes stays unused. A limit of 0 runs out on the
        // first tick.
        setLimit(100, -1);
        tick(3);
        expectStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
        setLimit(0, -1);
        tick(1);
        expectStatus(Status.INELIGIBLE_LIMIT_EXPIRED);

        // Recurrence by time: each one-minute period ends and the next starts until maxRecur periods are used.
        setCampaign(7, -1, 2);
        // A campaign set from the backend cannot be replaced by the app's limit.
        assertEquals("a campaign of the backend's is not replaced", ErrorCode.INVALID_STATE, Session.setSponsoredSessionLimit(-1, 30));
        // Six ticks make 60 s, one period. The second period is then running (rc 2, st active).
        // Six more end it, so maxRecur 2 is used up and st becomes done.
        tick(6);
        assertEquals(2, handler.userData.getInt("rc"));
        assertEquals("active", handler.userData.getString("st"));
        expectStatus(Status.ELIGIBLE_FOR_SPONSORSHIP);
        tick(6);
        assertEquals("done", handler.userData.getString("st"));
        expectStatus(Status.INELIGIBLE_LIMIT_EXPIRED);

        // Recurrence with the data of a period used up: paused until the period ends, then the next period starts
        // at the period's boundary.
        setCampaign(8, 0, -1);
        // lt is the start of the current period, in milliseconds.
        long start = handler.userData.getLong("lt");
        // A dlimit of 0 runs out on the first tick. With maxRecur -1 the campaign is paused, not
        // done.
        tick(1);
        assertEquals("paused", handler.userData.getString("st"));
        expectStatus(Status.INELIGIBLE_LIMIT_EXPIRED);
        // After six ticks in all the first period is still counted. The seventh tick starts the
        // second period.
        tick(5);
        assertEquals(1, handler.userData.getInt("rc"));
        tick(1);
        assertEquals(2, handler.userData.getInt("rc"));
        // The new period starts at the old one's start plus 60000 ms, not at the time of the tick.
        assertEquals(start + 60000, handler.userData.getLong("lt"));
    }

    private void expectStatusWithin(Status status, long ms) {
        // The first status after initialize needs a longer wait than expectStatus's 5 s.
        assertTrue(TestHost.await(() -> Session.getStatus() == status, ms));
    }
}
