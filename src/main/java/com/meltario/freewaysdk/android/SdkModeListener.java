package com.meltario.freewaysdk.android;

import android.text.TextUtils;

/**
 * Listener for mode change events
 */
class SdkModeListener extends EventObserver {
    final EligibilityManager manager;

    SdkModeListener(EligibilityManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onEvent(Event event, Object... args) {
        String mode = (String) event.getValue();
        if (!TextUtils.isEmpty(mode)) {
            boolean setForTest = "sandbox".equalsIgnoreCase(mode);
            if (!setForTest) {
                manager.resetRecoveryModeIfNeeded(false);
            }
            String endpoint = manager.endpointConfig.endpointFor(mode);
            manager.checkModeChange(mode);
            if (manager.cacheStore.contains(CacheKey.APP_OPERATOR_MODE)) {
                manager.cacheStore.put(CacheKey.APP_OPERATOR_MODE, mode);
            }
            manager.domainCacheManager.update(endpoint);
            manager.setModeNative(setForTest);
        }

        manager.scheduleModeUpdate(mode);
    }
}
