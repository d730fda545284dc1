/*
 * Calls execute with short argument arrays and calls the plugin's static converters directly, then
 * checks only their results; no TestHost or backend is involved.
 */
package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** How the plugin reads a page's arguments; none of these calls reaches the SDK. */
@RunWith(RobolectricTestRunner.class)
public class FreewaySDKPluginArgumentsTest {

    @Test
    public void tooFewArgsAreRefusedAndArraysAndMapsAreRead() throws Exception {
        FreewaySDKPlugin plugin = new FreewaySDKPlugin();
        // Each pair is an action and a JSON argument array holding fewer values than that action
        // reads. Examples are initialize with a key but no second value, and
        // setSponsoredSessionLimit with one number.
        String[][] tooFew = {{"initialize", "[\"dev-key\"]"}, {"setUserPhoneNumber", "[]"}, {"setSponsoredIPs", "[]"},
                {"stopSponsoredSession", "[]"}, {"setConfigParam", "[]"}, {"setSponsoredSessionLimit", "[1024]"}};
        for (String[] call : tooFew) {
            CallbackContext context = new CallbackContext();
            // The action name is the assertion message, so a failure names the call. A refused
            // call must return false and send no result.
            assertFalse(call[0], plugin.execute(call[0], new JSONArray(call[1]), context));
            assertTrue(call[0], context.results.isEmpty());
        }

        assertArrayEquals(new String[] {"127.0.0.1", "127.0.0.2"},
                FreewaySDKPlugin.toStringArray(new JSONArray("[\"127.0.0.1\", \"127.0.0.2\"]")));

        Map<String, String> expected = new HashMap<>();
        expected.put("mode", "fast");
        expected.put("retries", "3");
        // Values are turned into strings, so the number 3 comes back as "3".
        assertEquals(expected, FreewaySDKPlugin.getConfigParamMap(new JSONArray("[{\"mode\": \"fast\", \"retries\": 3}]")));
        // A first element that is not an object yields an empty map, not an error.
        assertEquals(new HashMap<String, String>(), FreewaySDKPlugin.getConfigParamMap(new JSONArray("[\"not a map\"]")));
    }
}
