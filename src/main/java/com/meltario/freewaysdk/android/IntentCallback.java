/*
 * Callback that receives an Intent together with a ConnectionState.
 */
package com.meltario.freewaysdk.android;

import android.content.Intent;

public interface IntentCallback {
    void onIntentReceived(Intent intent, ConnectionState state);
}
