package com.meltario.freewaysdk.android;

import android.content.Context;

import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.event.MetricsHandler;

final class ServiceModule extends BaseServiceModule {

    final Context context;

    ServiceModule(Context context) {
        this.context = context;
    }

    @Override
    protected void registerServices() {
        Logger.debug(Session.logTag, "");
        register(HttpExecutor.class, new SocketConnector(), null);
        register(CarrierAuthManager.class, new CarrierAuthManager(), null);
        register(ManifestEligibilityVerifier.class, new ManifestEligibilityVerifier(), null);
        register(EligibilityManager.class, new EligibilityManager(context), null);
        register(SdkPreferences.class, new SdkPreferences(context), null);
        register(PreferenceStore.class, new PreferenceStore(context), null);
        register(DomainCacheManager.class, new DomainCacheManager(), null);
        register(StatsManager.class, new StatsManager(context), null);
        register(NetworkStateManager.class, new NetworkStateManager(context), null);
        register(SDKAutoInitializer.class, new SDKAutoInitializer(), null);
        register(MetricsHandler.class, new MetricsHandler(context), null);
        register(MetricsReporter.class, new MetricsReporter(), null);
    }
}
