/*
 * Registers one eagerly created instance for each SDK service class when configure runs, and
 * passes the Android context to the components that are built with it.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;

import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.event.MetricsHandler;

final class ServiceModule extends Module {

    /**
     * The context handed to each component that takes one; configure reads it, so it must be set
     * at construction.
     */
    final Context context;

    ServiceModule(Context context) {
        this.context = context;
    }

    /**
     * Each call to configure builds new instances of every component before binding them.
     */
    @Override
    protected void configure() {
        Logger.debug(Session.logTag, "");
        bind(HttpExecutor.class, new SocketConnector(), null);
        bind(VerizonAuthManager.class, new VerizonAuthManager(), null);
        bind(ManifestEligibilityVerifier.class, new ManifestEligibilityVerifier(), null);
        bind(EligibilityManager.class, new EligibilityManager(context), null);
        bind(SdkPreferences.class, new SdkPreferences(context), null);
        bind(PreferenceStore.class, new PreferenceStore(context), null);
        bind(DomainCacheManager.class, new DomainCacheManager(), null);
        bind(StatsManager.class, new StatsManager(context), null);
        bind(NetworkStateManager.class, new NetworkStateManager(context), null);
        bind(SDKAutoInitializer.class, new SDKAutoInitializer(), null);
        bind(MetricsHandler.class, new MetricsHandler(context), null);
        bind(MetricsReporter.class, new MetricsReporter(), null);
    }
}
