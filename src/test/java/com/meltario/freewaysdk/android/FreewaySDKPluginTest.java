/*
 * Runs initialize through the plugin against a TestHost on Wi-Fi, then checks the exact JSON each
 * callback context receives for initialize, getStatus, register and unregister.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreewaySDKPluginTest {
    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void initializeAnswersAndKeepsItsCallbackForAfterInitialization() throws Exception {
        // A fully created activity is what the plugin's cordova field hands out, supplied here by
        // a lambda.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new TestHost(activity.getApplicationContext());
        // On Wi-Fi the SDK reports INELIGIBLE_WIFI, which the getStatus check later expects.
        host.setWifi();
        FreewaySDKPlugin plugin = new FreewaySDKPlugin();
        plugin.cordova = () -> activity;
        CallbackContext init = new CallbackContext();

        // The same context gets an immediate initialize answer and, up to 20 seconds later, an
        // afterInitialization answer. Both keep the callback so that the second can still be
        // delivered.
        assertTrue(plugin.execute("initialize", new JSONArray("[\"" + TestHost.KNOWN_KEY + "\", \"publisher\"]"), init));

        assertEquals("{\"action\":\"initialize\",\"errorCode\":\"NONE\"}", init.results.get(0).getMessage());
        assertTrue(TestHost.await(() -> init.results.size() > 1, 20000));
        assertEquals("{\"action\":\"afterInitialization\",\"errorCode\":\"NONE\"}", init.results.get(1).getMessage());
        assertTrue(init.results.get(0).getKeepCallback() && init.results.get(1).getKeepCallback());

        CallbackContext status = new CallbackContext();
        // The getStatus answer is already present when execute returns, so results.get(0) is read
        // without waiting.
        plugin.execute("getStatus", new JSONArray(), status);
        assertEquals("{\"action\":\"getStatus\",\"status\":\"INELIGIBLE_WIFI\"}", status.results.get(0).getMessage());

        // unregister answers its own caller; the register callback keeps only register's answer.
        CallbackContext register = new CallbackContext();
        CallbackContext unregister = new CallbackContext();
        plugin.execute("register", new JSONArray(), register);
        plugin.execute("unregister", new JSONArray(), unregister);
        assertEquals("{\"action\":\"unregister\",\"errorCode\":\"NONE\"}", unregister.results.get(0).getMessage());
        assertEquals(1, register.results.size());
    }
}
