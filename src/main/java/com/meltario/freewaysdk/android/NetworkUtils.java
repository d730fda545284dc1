/*
 * Static helpers that read the active network from ConnectivityManager. One turns it into a
 * ConnectionState tagged with mobile, roaming and operator details; the other only reports whether
 * an available network exists.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The type Network utils.
 */
public final class NetworkUtils {

    /**
     * The Receiver.
     */
    private final static ConnectivityReceiver receiver = new ConnectivityReceiver();


    /**
     * Gets connection state.
     *
     * @param context the context
     * @return the connection state
     */
    public static ConnectionState getConnectionState(Context context) {
        ConnectionState state = ConnectionState.NOT_CONNECTED;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isAvailable()) {
            // For an available network, roaming outranks connected, and connected outranks
            // connecting. For example, a network that is both roaming and connected reports
            // ROAMING.
            state = activeNetwork.isRoaming() ? ConnectionState.ROAMING : activeNetwork.isConnected() ? ConnectionState.CONNECTED : activeNetwork.isConnectedOrConnecting() ? ConnectionState.CONNECTING : ConnectionState.NOT_CONNECTED;
        } else {
            // No active network, or one that is not available, gives NO_CONNECTION. NOT_CONNECTED
            // instead means a network that is available but neither connected nor connecting.
            state = ConnectionState.NO_CONNECTION;
        }

        // The mobile and roaming flags are set for any network that exists, even one that is not
        // available.
        if (activeNetwork != null) {
            state.setMobile(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
            state.setRoaming(activeNetwork.isRoaming());
        }

        // Operator name and code come from the telephony service and are filled in whatever the
        // connectivity is.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            state.setOperatorName(manager.getNetworkOperatorName());
            state.setOperatorCode(manager.getNetworkOperator());
        }
        return state;
    }


    /**
     * Is network available boolean.
     *
     * @return the boolean
     */
    public static boolean isNetworkAvailable() {
        // Runs the same availability test as getConnectionState, using the application context,
        // without building a state object.
        Context ctx = AppContext.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }
}
