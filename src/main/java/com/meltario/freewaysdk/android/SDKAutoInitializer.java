/*
 * Retries SDK initialization when the network comes back after an initialization failed because
 * the device was offline. init must run first: it fetches the NetworkStateManager, clears the
 * saved parameters and registers this object for network updates. setInitializeParams stores the
 * arguments and the offline flag in static fields shared by all instances, and onNetworkUpdate
 * later passes them to Session.initialize.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.Intent;

import com.meltario.freewaysdk.android.base.NetworkStateManager;

public class SDKAutoInitializer implements NetworkStateManager.NetworkChangeListener, Initializable {

    private static NetworkStateManager networkStateManager;
    private static String developerKey;
    private static String userId;
    private static String sponsorId;
    private static Delegate delegate;
    private static Context context;
    private static boolean initFailedDueToDeviceOffline;

    /**
     * Resets to empty strings and null instead of keeping the old values, and drops the offline
     * flag so that no retry fires.
     */
    private void clearParams() {
        developerKey = "";
        userId = "";
        sponsorId = "";
        delegate = null;
        context = null;
        initFailedDueToDeviceOffline = false;
    }

    private void registerNetworkListener() {
        Logger.debugWithDetail("freeway SDKAutoInitializer", "", "registerNetworkChangeListener");
        networkStateManager.registerListener(this);
    }

    public void setInitializeParams(String params_developerKey, String params_userId, String params_sponsorId, Delegate params_delegate, Context params_context, boolean isInitFailedDueToDeviceOffline) {
        Logger.debugWithDetail("freeway SDKAutoInitializer", "", String.format("setInitializeParams with Parameters : [Developer Key = %s, User Id = %s, SponsorId = %s, Delegate Class = %s, Context Class = %s], isInitializationFailedDueToDeviceOffile = %s", params_developerKey, params_userId, params_sponsorId, params_delegate == null ? null : params_delegate.getClass().getName(), params_context == null ? null : params_context.getClass().getName(), isInitFailedDueToDeviceOffline ? "true" : "false"));
        developerKey = params_developerKey;
        userId = params_userId;
        sponsorId = params_sponsorId;
        delegate = params_delegate;
        context = params_context;
        initFailedDueToDeviceOffline = isInitFailedDueToDeviceOffline;
    }

    @Override
    public void onNetworkUpdate(Intent intent, NetworkStateManager.NetworkState networkState) {
        Logger.debugWithDetail("freeway SDKAutoInitializer", "", String.format("onNetworkUpdate  mIsInitializationFailedDueToDeviceOffile [%s]", initFailedDueToDeviceOffline ? "true" : "false"));
        // The flag is cleared before Session.initialize, so only one attempt runs per offline
        // failure. After a failed attempt the parameters remain, but no further retry happens
        // until setInitializeParams sets the flag again.
        if (initFailedDueToDeviceOffline && NetworkUtils.isNetworkAvailable()) {
            initFailedDueToDeviceOffline = false;
            ErrorCode initialize = Session.initialize(developerKey, userId, sponsorId, delegate, context);
            Logger.debugWithDetail("freeway SDKAutoInitializer", "", String.format("onNetworkUpdate auto SDK Initialize Status [%s]", initialize.name()));

            // Parameters are cleared only on success, that is ErrorCode.NONE.
            if (initialize == ErrorCode.NONE) {
                clearParams();
            }

        }
    }

    @Override
    public void init() {
        // registerNetworkListener uses this field, so it must be set before the listener is
        // registered.
        networkStateManager = ServiceLocator.getComponent(NetworkStateManager.class);
        clearParams();
        registerNetworkListener();
    }
}
