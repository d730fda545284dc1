/*
 * Carries one network state transition (old state, new state, intent and creation time) and, when
 * run, forwards it to NetworkStateManager.dispatchStateChangeFor unless it has been cancelled.
 * Cancellation is set from outside through the static setCancelledOf, so a task that is already
 * queued can be turned into a no-op before it runs.
 */
package com.meltario.freewaysdk.android;

import android.content.Intent;

import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;

public class DelayedNetworkCallback implements Runnable {
    private final NetworkState oldState;
    private final NetworkState newState;
    private final long createdAt;
    private final Intent intent;
    /**
     * Starts false; once it is true, run only logs and skips the dispatch.
     */
    private boolean cancelled;

    final NetworkStateManager manager;

    public DelayedNetworkCallback(NetworkStateManager _instance,Intent intent, NetworkState oldState, NetworkState newState, long createdAt) {
        this.manager = _instance;
        this.oldState = oldState;
        this.newState = newState;
        this.intent = intent;
        this.createdAt = createdAt;
    }

    public static void setCancelledOf(DelayedNetworkCallback task, boolean cancelled){
        task.setCancelled(cancelled);
    }

    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void run() {
        // The logged difference is how long after creation the task actually ran.
        Logger.debugWithDetail(NetworkStateManager.getLogTag(), "", "DelayedNetworkCallbackRunnable run method called. Time diff = " + (System.currentTimeMillis()-createdAt)+", Is Cancelled = "+cancelled);
        if(!cancelled) {
            // createdAt is passed on, so the manager receives the creation time and not the run
            // time.
            NetworkStateManager.dispatchStateChangeFor(manager,oldState, newState, intent, createdAt);
        }
    }
}
