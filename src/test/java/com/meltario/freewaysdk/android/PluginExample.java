/*
 * Prints a whole session as a page would see it: status and phone before initialize, then a
 * refused and an accepted initialize. Register and settings follow on Wi-Fi, then a move to a
 * sponsored mobile network announced by broadcast. A sponsored session is started and stopped, and
 * the run ends with unregister and close.
 */
package com.meltario.freewaysdk.android;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cordova's part for FreewaySDKPlugin: an activity behind a CordovaInterface, the plugin made as Cordova
 * makes it, execute called for each action with the JSON arguments a page sends, and every result the
 * plugin sends on a callback context printed as the page would receive it.
 * Run: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private final PrintStream out = System.out;
    /**
     * Keeps insertion order, so printNew visits contexts in the order their actions were called.
     * The value is the action name, used as the printed label.
     */
    private final Map<CallbackContext, String> contexts = new LinkedHashMap<>();
    /**
     * How many results of each context have been printed, so that later passes print only new
     * ones.
     */
    private final Map<CallbackContext, Integer> printed = new LinkedHashMap<>();
    private FreewaySDKPlugin plugin;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestHost host = new TestHost(activity.getApplicationContext());
        try {
            host.setWifi();
            out.println("network: wifi");

            plugin = new FreewaySDKPlugin();
            plugin.cordova = () -> activity;

            call("getStatus", "[]");
            call("setUserPhoneNumber", "[\"+15550100\"]");
            // With only the key, this initialize is refused, matching the too-few-arguments case.
            // The next call adds the second value.
            call("initialize", "[\"" + TestHost.KNOWN_KEY + "\"]");
            CallbackContext init = call("initialize", "[\"" + TestHost.KNOWN_KEY + "\", \"publisher\"]");
            waitFor(init, "afterInitialization");
            // The phone number set before initialize is read back from the backend's last
            // access-token request.
            out.println("  (access-token request's phone: " + host.backend.lastAccessTokenRequest().get("phone") + ")");

            CallbackContext reg = call("register", "[]");
            call("getStatus", "[]");
            call("setConfigParam", "[{\"logLevel\": \"DEBUG\"}]");
            call("setSponsoredIPs", "[\"127.0.0.1\", \"127.0.0.2\"]");
            call("setSponsoredSessionLimit", "[52428800, 1800]");
            call("getSponsoredSessionLimit", "[]");

            host.setMobile(TestHost.SPONSORED_MCC, TestHost.SPONSORED_MNC, false);
            host.broadcastNetworkChange();
            out.println("network: mobile " + TestHost.SPONSORED_MCC + "/" + TestHost.SPONSORED_MNC + ", not roaming (connectivity broadcast)");
            // Status changes after register arrive on reg, the context register was given, so the
            // waits watch it.
            waitFor(reg, "ELIGIBLE_FOR_SPONSORSHIP");

            call("startSponsoredSession", "[]");
            // The trailing quote ends the match at the close of the JSON string, so a status name
            // that only begins with SPONSORED does not count.
            waitFor(reg, "SPONSORED\"");
            call("getStatus", "[]");
            call("getSponsoredSessionLimit", "[]");
            call("stopSponsoredSession", "[false]");
            call("unregister", "[]");
            call("close", "[]");
            call("getStatus", "[]");
        } finally {
            host.stop();
        }
    }

    /** What Cordova does when the page calls the plugin: execute with a fresh callback context. */
    private CallbackContext call(String action, String argsJson) throws Exception {
        CallbackContext callbackContext = new CallbackContext();
        contexts.put(callbackContext, action);
        printed.put(callbackContext, 0);
        boolean handled = plugin.execute(action, new JSONArray(argsJson), callbackContext);
        out.println("execute(\"" + action + "\", " + argsJson + ") -> " + handled);
        // An always-false condition just idles for 300 ms, so results sent asynchronously land
        // before printing.
        TestHost.await(() -> false, 300);
        printNew();
        return callbackContext;
    }

    /** Idles the main looper until a result on the context holds the text, printing what arrives. */
    private void waitFor(CallbackContext context, String text) {
        // Gives up silently after 20 seconds; whatever arrived is printed either way.
        TestHost.await(() -> {
            synchronized (context.results) {
                for (PluginResult result : context.results) {
                    if (result.getMessage().contains(text)) return true;
                }
            }
            return false;
        }, 20000);
        printNew();
    }

    private void printNew() {
        for (Map.Entry<CallbackContext, String> entry : contexts.entrySet()) {
            CallbackContext context = entry.getKey();
            int done = printed.get(context);
            // Starts from the stored count so each result is printed once, then stores the new
            // count.
            for (; done < context.results.size(); done++) {
                PluginResult result = context.results.get(done);
                out.println("  " + entry.getValue() + "'s callback <- " + result);
            }
            printed.put(context, done);
        }
    }
}
