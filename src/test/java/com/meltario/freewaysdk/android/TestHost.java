/*
 * Sets up the host side of an app for Robolectric tests. Construction starts a BackendStandIn with
 * two developer keys and operator 310/260 as id 1, and points EndpointConfig at it. setWifi,
 * setMobile and setNoNetwork rewrite the shadowed ConnectivityManager and TelephonyManager, and
 * broadcastNetworkChange announces the new state. await pumps the main looper while polling a
 * condition. RecordingDelegate and RecordingCallback collect what the SDK reports in concurrent
 * lists that test threads read.
 */
package com.meltario.freewaysdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.meltario.freewaysdk.android.backend.BackendStandIn;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The host app's part for the tests and examples: the device's network, the backend stand-in,
 * and a delegate and status callback that record what the SDK tells them.
 */
public class TestHost {
    /**
     * Developer keys the backend is told to accept.
     */
    public static final String KNOWN_KEY = "dev-key-1";
    public static final String OTHER_KNOWN_KEY = "dev-key-2";
    /**
     * Sponsored operator codes; the shadowed operator string is their concatenation, "310260".
     */
    public static final String SPONSORED_MCC = "310";
    public static final String SPONSORED_MNC = "260";

    public final Context context;
    public final BackendStandIn backend;
    public final RecordingDelegate delegate = new RecordingDelegate();
    public final RecordingCallback callback = new RecordingCallback();

    public TestHost(Context context) throws Exception {
        this.context = context;
        backend = new BackendStandIn().addDeveloperKey(KNOWN_KEY).addDeveloperKey(OTHER_KNOWN_KEY)
                .addSponsoredOperator(SPONSORED_MCC, SPONSORED_MNC, 1).start();
        // The override is static, so every new TestHost points the SDK at its own backend's host
        // and port.
        EndpointConfig.setHostOverride(backend.hostAndPort());
    }

    public void stop() {
        backend.stop();
    }

    public void setWifi() {
        setNetwork(ConnectivityManager.TYPE_WIFI, false, null, null);
    }

    public void setMobile(String mcc, String mnc, boolean roaming) {
        setNetwork(ConnectivityManager.TYPE_MOBILE, roaming, mcc, mnc);
    }

    public void setNoNetwork() {
        // A null active network models having no connection at all.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private void setNetwork(int type, boolean roaming, String mcc, String mnc) {
        // A connected, available network of the given type with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf(connectivity()).setActiveNetworkInfo(info);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // MCC followed by MNC, e.g. "310" + "260" gives "310260"; Wi-Fi passes null and gets empty
        // strings.
        shadowOf(telephony).setNetworkOperator(mcc == null ? "" : mcc + mnc);
        shadowOf(telephony).setSimOperator(mcc == null ? "" : mcc + mnc);
        // Roaming is set on both the NetworkInfo and the TelephonyManager, so a check through
        // either one sees it.
        shadowOf(telephony).setIsNetworkRoaming(roaming);
    }

    /** The system's CONNECTIVITY_ACTION broadcast for the network now set. */
    public void broadcastNetworkChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs the main looper, as the host's process would, until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is measured in wall-clock time, because background threads in the SDK run
        // in real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs pending main-looper work before each check, so callbacks posted to the main
            // thread, such as afterInitialization, can run.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                // The short sleep lets background threads progress between checks; an interrupt
                // ends the wait with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One more idle and check after the deadline, so work queued during the last interval
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static class RecordingDelegate extends DelegateWithAttributes {
        /**
         * Volatile because it is written on the SDK's calling thread and read on the test thread.
         */
        public volatile Future future;
        public final List<ErrorCode> results = new CopyOnWriteArrayList<>();
        public volatile boolean beforeCalledOnMainThread;

        @Override
        public void beforeInitialization(Future future) {
            this.future = future;
            beforeCalledOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void afterInitialization(ErrorCode errorCode) {
            // Only calls made on the main looper are recorded, so a non-empty results list also
            // shows afterInitialization ran on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) results.add(errorCode);
        }
    }

    public static class RecordingCallback extends StatusChangeWithAttributesCallback {
        /**
         * A CopyOnWriteArrayList, so tests can read it while SDK threads add to it.
         */
        public final List<Status> statuses = new CopyOnWriteArrayList<>();

        @Override
        public void onStatusChange(Status status) {
            statuses.add(status);
        }
    }
}
