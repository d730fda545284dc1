/*
 * Holds a network state and its intent, and when run calls
 * NetworkStateManager.notifyOnMainThreadFor with them on the thread that runs it.
 */
package com.meltario.freewaysdk.android;

import android.content.Intent;

import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;

/**
 * Passes a network state change on to the NetworkStateManager
 */
public class NetworkStateUpdateTask implements Runnable{

	final NetworkStateManager manager;
	private Intent intent;
	private NetworkState state;

	public NetworkStateUpdateTask(NetworkStateManager manager, Intent intent, NetworkState state){
		this.manager = manager;
		this.intent = intent;
		this.state = state;
	}

	@Override
	public void run() {
		
		// The intent and state are passed exactly as they were captured at construction.
		NetworkStateManager.notifyOnMainThreadFor(manager,intent, state);
	}
}
