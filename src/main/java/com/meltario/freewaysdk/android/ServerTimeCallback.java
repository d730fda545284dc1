/*
 * Receives the serverTime value that WebService finds in JSON response bodies.
 */
package com.meltario.freewaysdk.android;

public interface ServerTimeCallback {
    public void onServerTime(long serverTime);
}
