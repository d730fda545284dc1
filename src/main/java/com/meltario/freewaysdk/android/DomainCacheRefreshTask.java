/*
 * Refreshes the domain cache for every server type in three steps: endpoints are refreshed, proxy
 * endpoints are applied, and eligibility is notified.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.DomainCacheManager;

final public class DomainCacheRefreshTask implements Runnable {

    final DomainCacheManager manager;

    public DomainCacheRefreshTask(DomainCacheManager _instance) {
        this.manager = _instance;
    }

    /**
     * Update the central points and eligibility.
     */
    @Override
    public void run() {
        Logger.debug(DomainCacheManager.getLogTag(manager), "2945162c2d2f53161645211c0f55313216345a58225729185b0a");

        // Each call starts only after the previous one returns, so eligibility is notified after
        // the refresh and proxy calls.
        DomainCacheManager.refreshEndpointsFor(manager,DomainCacheManager.SERVER_TYPE.ALL);

        DomainCacheManager.applyProxyEndpointsFor(manager,DomainCacheManager.SERVER_TYPE.ALL);

        DomainCacheManager.notifyEligibilityFor(manager,DomainCacheManager.SERVER_TYPE.ALL);
    }
}
