/*
 * Observer that handles a new mode string. For a non-empty mode it clears forced eligibility
 * unless the mode is sandbox, points the CSP domain at the mode's proxy endpoint, stores the mode
 * if one is already stored and passes the sandbox flag to the manager.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

/**
 * Listener for mode change events
 */
class SdkModeListener extends ValueObserver {
    final EligibilityManager manager;

    SdkModeListener(EligibilityManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onChanged(ObservableValue observable, Object... args) {
        String mode = (String) observable.getValue();
        if (!TextUtils.isEmpty(mode)) {
            boolean setForTest = "sandbox".equalsIgnoreCase(mode);
            if (!setForTest) {
                manager.applyForceEligible(false);
            }
            String endpoint = manager.endpointConfig.getProxyEndpoint(mode);
            manager.checkModeChange(mode);
            // Only overwrites a stored mode that already exists; a missing entry is not created
            // here.
            if (manager.cacheStore.hasPreference(AppPreferenceKey.APP_OPERATOR_MODE)) {
                manager.cacheStore.setPreference(AppPreferenceKey.APP_OPERATOR_MODE, mode);
            }
            manager.domainCacheManager.setCspDomain(endpoint);
            manager.setModeNative(setForTest);
        }

        // Runs even when the mode is empty or null.
        manager.startStatsTracking(mode);
    }
}
