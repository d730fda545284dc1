/*
 * Handles connectivity broadcasts by turning each intent into a ConnectionState and handing the
 * intent and state to the IntentCallback at the head of the listeners list. The state becomes
 * NO_CONNECTION when the intent carries the no-connectivity extra, and otherwise comes from
 * NetworkUtils.getConnectionState.
 */
package com.meltario.freewaysdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class ConnectivityReceiver extends BroadcastReceiver {

	private final List listeners = new LinkedList<IntentCallback>();

	@Override
	public void onReceive(Context context, Intent intent) {

        HashUtils.logIntent(intent);
		ConnectionState isConnected = ConnectionState.NOT_CONNECTED;
		final boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		if(noConnectivity){
			
			isConnected = ConnectionState.NO_CONNECTION;
			
		}
		else{
			isConnected = NetworkUtils.getConnectionState(context);
		}

		// Only the first listener is called; with an empty list nothing beyond logging happens.
		Iterator i = listeners.iterator();
		
		if(i.hasNext()) {

			IntentCallback l = (IntentCallback) i.next();
			l.onIntentReceived(intent, isConnected);
		}
	}
}
