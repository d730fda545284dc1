/*
 * Sends one network update to NetworkStateManager's shared listener list while holding that list's
 * lock. Each pass clears the manager's listener-changed flag and walks the list, skipping the
 * listeners already recorded in notifiedListeners. As a result, a listener reached again after a
 * restart is not called a second time.
 */
package com.meltario.freewaysdk.android;

import android.content.Intent;

import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifies each registered network listener once, starting over when the listeners change
 */
public class NetworkListenerNotifier implements Runnable {

    final NetworkStateManager manager;
    final Intent intent;
    final NetworkState state;

    public NetworkListenerNotifier(NetworkStateManager _instance, Intent intent, NetworkState state){
        this.manager = _instance;
        this.intent = intent;
        this.state = state;
    }

    @Override
    public void run() {
        // Java monitors are reentrant, so a callback on this thread can still change the list,
        // while other threads that lock it must wait.
        synchronized (NetworkStateManager.getListeners()) {
            if (!NetworkStateManager.getListeners().isEmpty()) {
                List notifiedListeners = new ArrayList<NetworkStateManager.NetworkChangeListener>();
                boolean pass = true;
                while (pass) {
                    pass = false;
                    NetworkStateManager.setListenerChanged(manager,false);
                    for (NetworkStateManager.NetworkChangeListener l : NetworkStateManager.getListeners()) {
                        if (!notifiedListeners.contains(l)) {
                            notifiedListeners.add(l);
                            l.onNetworkUpdate(intent, state);
                            // A set flag means the list may have changed, so the loop stops before
                            // iterating further and a new pass begins. For example, if listener A
                            // adds C, the next pass skips A and calls the remaining listeners,
                            // including C.
                            if (NetworkStateManager.isListenerChanged(manager)) {
                                NetworkStateManager.setListenerChanged(manager,false);
                                pass = true;
                                break;
                            }
                        }
                    }
                }

                notifiedListeners.clear();
            }
        }
    }
}
