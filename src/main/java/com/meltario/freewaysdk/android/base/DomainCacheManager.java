/*
 * Keeps the API, CSP, ATT and Verizon proxy hostnames with their resolved IPs in a DomainEntry,
 * resolves them through DnsLookupTask, persists the IPs in SdkPreferences and hands everything to
 * native code through nativeSetProxyEndPoint and updateIP. init must run before start, because
 * start and the helpers read settings and ipMap. start reloads cached endpoints, resolves them if
 * no API IP is cached, schedules periodic re-resolution on a one-thread scheduler, then applies
 * the endpoints and notifies eligibility. setCspDomain and setVerizonDomain swap one hostname and
 * re-resolve and re-apply it, and stop cancels the schedule and shuts the scheduler down.
 */
package com.meltario.freewaysdk.android.base;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.DnsLookupTask;
import com.meltario.freewaysdk.android.DomainCacheRefreshTask;
import com.meltario.freewaysdk.android.DomainEntry;
import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.OperatorConfigManager;
import com.meltario.freewaysdk.android.EndpointConfig;
import com.meltario.freewaysdk.android.Initializable;
import com.meltario.freewaysdk.android.Logger;
import com.meltario.freewaysdk.android.PreferenceKey;
import com.meltario.freewaysdk.android.ProxyManager;
import com.meltario.freewaysdk.android.SdkPreferences;
import com.meltario.freewaysdk.android.ServiceLocator;
import com.meltario.freewaysdk.android.TimingConfig;
import com.meltario.freewaysdk.android.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class provide all operations related to manage current cached endpoints. Also provide
 * methods to refresh Endpoints, get Endpoints and set Endpoints in native.
 *
 */
public class DomainCacheManager implements Initializable {
    private SdkPreferences settings;
    private EligibilityManager eligibilityManager;
    /**
     * Raw map from hostname to resolved IP; getIpMap returns this live map, so entries added by
     * callers are re-resolved by resolveMappedIps and pushed to native code by pushMappedIps.
     */
    private Map ipMap;
    private DomainEntry endpoints;
    /**
     * The single pending periodic DomainCacheRefreshTask; scheduleRefresh cancels it before
     * scheduling a new one, so at most one schedule from this manager is active.
     */
    private ScheduledFuture refreshFuture;
    private ScheduledExecutorService scheduler;
    private String logTag;

    /**
     * Each constant carries a mutable int; only VERIZON's is set here, by setVerizonDomain, and it
     * is passed to native code as the Verizon port. Enum constants are process-wide, so this value
     * is shared by every manager instance.
     */
    public enum SERVER_TYPE {
        ALL,
        CSP,
        ATT,
        API,
        SQUID,
        VERIZON;

        private int value;

        final int getValue() {
            return value;
        }

        final void setValue(int value) {
            this.value = value;
        }
    }

    {
        logTag = "freeway " + Utils.decode("");
    }


    public native void updateIP(SERVER_TYPE type, String host, String ip);

    public static String getLogTag(DomainCacheManager manager) {
        return manager.logTag;
    }

    /**
     * Only writes resolved IPs into the endpoints fields; nothing is persisted or sent to native
     * code until applyProxyEndpoints runs. SQUID has no case, so it resolves nothing.
     */
    private void refreshEndpoints(SERVER_TYPE serverType) {
        switch (serverType) {
            // Resolves API and ATT unconditionally, and CSP and Verizon only when a host is set,
            // then re-resolves every hostname in ipMap.
            case ALL: {
                endpoints.apiIp = DnsLookupTask
                        .resolveAddress(endpoints.apiHost);
                endpoints.attIp = DnsLookupTask
                        .resolveAddress(endpoints.attHost);
                if (endpoints.cspHost != null) {
                    endpoints.cspIp = DnsLookupTask.resolveAddressOfType(
                            endpoints.cspHost, SERVER_TYPE.CSP);
                }
                if (endpoints.verizonHost != null) {
                    endpoints.verizonIp = DnsLookupTask
                            .resolveAddress(endpoints.verizonHost);
                }
                // Only a full refresh stamps LAST_DNS, so the elapsed time that scheduleRefresh
                // measures counts from the last full resolution, not from a single-type one.
                settings.setLong(PreferenceKey.LAST_DNS, System.currentTimeMillis());
                resolveMappedIps();
            }
            break;

            case API: {
                endpoints.apiIp = DnsLookupTask
                        .resolveAddress(endpoints.apiHost);
                resolveMappedIps();
            }
            break;

            case CSP:
                // The CSP host is resolved with resolveAddressOfType instead of resolveAddress;
                // the other hosts use resolveAddress.
                endpoints.cspIp = DnsLookupTask.resolveAddressOfType(endpoints.cspHost, SERVER_TYPE.CSP);
                Logger.debugWithDetail(logTag, "", endpoints.cspIp + "");
                break;
            case ATT: {
                endpoints.attIp = DnsLookupTask
                        .resolveAddress(endpoints.attHost);
            }
            break;

            case VERIZON: {
                if (endpoints.verizonHost != null) {
                    endpoints.verizonIp = DnsLookupTask
                            .resolveAddress(endpoints.verizonHost);
                }
            }
            break;
        }
    }

    public static void refreshEndpointsFor(DomainCacheManager manager, SERVER_TYPE serverType) {
        manager.refreshEndpoints(serverType);
    }

    /**
     * Interval is 15 minutes when isResolveMeltarioProxy is set, otherwise one day. Example with a
     * 900000 ms interval and LAST_DNS stamped 600000 ms ago, not immediate: nothing is resolved
     * now, the first task runs after 300000 ms, then every 900000 ms. When immediate, or when
     * 900000 ms or more have passed, it resolves right away and the first task waits the full
     * interval.
     */
    private void scheduleRefresh(boolean immediate, final SERVER_TYPE type) {
        try {
            if (refreshFuture != null)
                refreshFuture.cancel(true);
            refreshFuture = null;

            // Perform immediate DNS lookup if the refresh interval has elapsed
            // since the last one (or there was none)
            long lastDns = settings.getLong(PreferenceKey.LAST_DNS);
            long currentTimestamp = System.currentTimeMillis();
            long interval = OperatorConfigManager.getInstance().isResolveMeltarioProxy() ? TimingConfig.getMinuteInMillis() * 15 :
                    TimingConfig.getDayInMillis();
            long diff = (currentTimestamp - lastDns);
            Logger.debugWithDetail(logTag, "", diff + "");
            if (diff >= interval || immediate) {
                refreshEndpoints(type);
                // A null type matches neither ALL nor CSP in notifyEligibility, so immediate
                // refreshes skip setVerizonData here; non-immediate ones pass CSP and do call it.
                notifyEligibility(immediate ? null : SERVER_TYPE.CSP);
            }
            // Schedule refresh (initial delay of the full interval or of the
            // remaining time of the interval)
            DomainCacheRefreshTask r = new DomainCacheRefreshTask(this);
            // Throws RejectedExecutionException once stop has shut the scheduler down; that case
            // is caught below and only logged.
            refreshFuture = scheduler.scheduleAtFixedRate(r,
                    (diff < interval && !immediate) ? interval - diff : interval,
                    interval,
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException err) {
            Logger.debugWithDetail(logTag, "", "executor already shutdown");
            err.printStackTrace();
        }
    }

    /**
     * Persists the current API, CSP and ATT IPs, then sends all hosts and IPs to native code. The
     * CSP port is read back from preferences, ATT always gets port 8080, and Verizon gets
     * SERVER_TYPE.VERIZON's value, so callers must store those ports before calling this. It
     * finishes by pushing the ipMap entries.
     */
    private void applyProxyEndpoints(SERVER_TYPE serverType) {
        settings.setString(PreferenceKey.API_ENDPOINT_IP, endpoints.apiIp);

        settings.setString(PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP, endpoints.cspIp);

        settings.setString(PreferenceKey.ATT_PROXY_IP, endpoints.attIp);

        int cspPort = settings.getInt(PreferenceKey.PREVIOUS_CSP_PROXY_PORT);

        String log = String.format("Api hostname = %s, Api hostIp = %s, Csp hostname = %s, Csp hostIp = %s, Csp port = %s, Att hostname = %s, Att hostIp = %s, Att port = %s, Verizon hostname = %s, Verizon hostIp = %s, Verizon port = %s",
                endpoints.apiHost, endpoints.apiIp,
                endpoints.cspHost, endpoints.cspIp, cspPort,
                endpoints.attHost, endpoints.attIp, (short) 8080,
                endpoints.verizonHost, endpoints.verizonIp, SERVER_TYPE.VERIZON.getValue());

        Logger.debugWithDetail(logTag, "", "nativeSetProxyEndPoint -> " + log);
        nativeSetProxyEndPoint(endpoints.apiHost, endpoints.apiIp,
                endpoints.cspHost, endpoints.cspIp,
                cspPort,
                endpoints.attHost, endpoints.attIp,
                8080, endpoints.verizonHost, endpoints.verizonIp, SERVER_TYPE.VERIZON.getValue());

        pushMappedIps();
    }

    public static void applyProxyEndpointsFor(DomainCacheManager manager, SERVER_TYPE serverType) {
        manager.applyProxyEndpoints(serverType);
    }

    /**
     * Only ALL and CSP trigger setVerizonData; this is skipped when init obtained no
     * EligibilityManager.
     */
    private void notifyEligibility(SERVER_TYPE serverType) {
        if (serverType == SERVER_TYPE.ALL || serverType == SERVER_TYPE.CSP) {
            if (eligibilityManager != null)
                eligibilityManager.setVerizonData();
        }
    }

    public static void notifyEligibilityFor(DomainCacheManager manager, SERVER_TYPE serverType) {
        manager.notifyEligibility(serverType);
    }

    /**
     * Replaces endpoints with a fresh DomainEntry built from stored values; a false result makes
     * start return false.
     */
    private boolean prepareEndpoints() {
        endpoints = buildEndpoints();
        return endpoints.hasApiHost();
    }

    /**
     * Asks ProxyManager for the next proxy endpoint of the stored environment mode and, when it is
     * non-empty, installs it through setCspDomain, which re-resolves only when the host or port
     * differs from the stored one. Returns whether an endpoint was available.
     */
    private boolean applyEnvironmentDomain() {

        String env = settings
                .getString(PreferenceKey.ENVIRONMENT_MODE);
        String log1 = String.format(Utils.decode(""), env);
        Logger.debugWithDetail(logTag, "", log1);
        ProxyManager proxyManager = ProxyManager.getInstance();
        String proxyEndpoint = proxyManager.getNextProxyEndpoint(env);

        if (!TextUtils.isEmpty(proxyEndpoint)) {
            setCspDomain(proxyEndpoint);
            String log2 = String.format(Utils.decode(""), proxyEndpoint);
            Logger.debugWithDetail(logTag, "", log2);

            return true;
        } else
            return false;
    }

    /**
     * Reloads the last persisted IPs so start can skip DNS when an API IP is already cached; the
     * CSP IP is reloaded only when a CSP host is present.
     */
    private DomainEntry buildEndpoints() {
        DomainEntry newEndpoints = new DomainEntry(EndpointConfig.getEmptyValue(),
                settings.getString(PreferenceKey.PREVIOUS_CSP_DOMAIN), EndpointConfig.getHostname());

        newEndpoints.attIp = settings
                .getString(PreferenceKey.ATT_PROXY_IP);
        newEndpoints.apiIp = settings
                .getString(PreferenceKey.API_ENDPOINT_IP);
        if (newEndpoints.cspHost != null) {
            newEndpoints.cspIp = settings
                    .getString(PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP);
        }

        return newEndpoints;
    }

    private void resolveMappedIps() {
        // Replacing a value under an existing key is not a structural change to the HashMap, so
        // the put inside this loop does not break the iteration. A lookup that returns an empty IP
        // keeps the previous value.
        Set<Map.Entry<String, String>> set = ipMap.entrySet();
        Map.Entry<String, String> entry;
        for (Object aSet : set) {
            entry = (Map.Entry<String, String>) aSet;
            String ip = DnsLookupTask.resolveAddress(entry.getKey());
            if (!TextUtils.isEmpty(ip)) {
                ipMap.put(entry.getKey(), ip);
            }
        }
    }

    private void pushMappedIps() {
        // Each hostname and IP pair is sent to native code tagged as SERVER_TYPE.API, whatever
        // host it belongs to.
        Set<Map.Entry<String, String>> set = ipMap.entrySet();
        Map.Entry<String, String> entry;
        for (Object aSet : set) {
            entry = (Map.Entry<String, String>) aSet;
            updateIP(SERVER_TYPE.API, entry.getKey(), entry.getValue());
        }
    }

    private native void nativeSetProxyEndPoint(String apiHostname, String apiHostIp, String cspHostname,
                                               String cspHostIp, int cspPort, String attHostname, String attHostIp,
                                               int attPort, String verizonHostname, String verizonHostIp, int verizonPort);

    // Re-resolves the endpoints once the retry interval has passed, otherwise
    // switches to the next proxy endpoint of the environment
    private boolean retryDNS(SERVER_TYPE type) {
        long lastDns = settings.getLong(PreferenceKey.LAST_DNS);
        long elapsed = System.currentTimeMillis() - lastDns;
        long retryInterval = TimingConfig.getHourInMillis();
        boolean result = true;
        if (elapsed >= retryInterval) {
            scheduleRefresh(true, type);
            applyProxyEndpoints(type);
            notifyEligibility(type);
        } else {
            result = applyEnvironmentDomain();
        }
        Logger.debugWithDetail(logTag, "", "" + elapsed);
        Logger.debugWithDetail(logTag, "", "" + result);
        return result;
    }

    /**
     * Accepts "host" or "host:port" and defaults to port 443. Only a value with exactly one colon
     * is split: "host:8443" gives host "host" and port 8443, while "a:b:c" stays whole with port
     * 443. A non-numeric port makes Integer.parseInt throw NumberFormatException.
     */
    public void setCspDomain(String cspProxyDomain) {
        if (TextUtils.isEmpty(cspProxyDomain))
            return;

        String oldCspEndpoint = settings
                .getString(PreferenceKey.PREVIOUS_CSP_DOMAIN);

        Logger.debugWithDetail(logTag, "", oldCspEndpoint);
        Logger.debugWithDetail(logTag, "", cspProxyDomain);
        int prevPort = settings.getInt(PreferenceKey.PREVIOUS_CSP_PROXY_PORT);
        int currPort = 443;
        if (cspProxyDomain.contains(":")) {
            String[] data = cspProxyDomain.split(":");
            if (data.length == 2) {
                cspProxyDomain = data[0];
                currPort = Integer.parseInt(data[1]);
            }
        }

        Logger.debugWithDetail(logTag, "", "previous Csp Port: " + prevPort
                + " , current Csp Port: " + currPort);
        // The host is compared without case against the stored CSP domain, and a port change alone
        // is also treated as a change.
        if (!cspProxyDomain.equalsIgnoreCase(oldCspEndpoint)
                || prevPort != currPort) {
            settings.setString(PreferenceKey.PREVIOUS_CSP_PROXY_ENDPOINT_IP, null);
            endpoints.cspHost = cspProxyDomain;
            // The new port is stored before applyProxyEndpoints runs, because that method reads
            // the CSP port back from preferences.
            settings.setInt(PreferenceKey.PREVIOUS_CSP_PROXY_PORT, currPort);
            refreshEndpoints(SERVER_TYPE.CSP);
            applyProxyEndpoints(SERVER_TYPE.CSP);
            notifyEligibility(SERVER_TYPE.CSP);

            // The domain is persisted only when it resolved to a non-empty IP. Otherwise it is
            // cleared, so a later call with the same domain counts as a change and resolves again.
            if (!TextUtils.isEmpty(endpoints.cspIp)) {
                settings.setString(PreferenceKey.PREVIOUS_CSP_DOMAIN,
                        cspProxyDomain);
            } else {
                settings.setString(PreferenceKey.PREVIOUS_CSP_DOMAIN, null);
            }
        }
    }

    /**
     * Empty input, or a host equal to the current one ignoring case, is ignored, even when only
     * the port differs.
     */
    public void setVerizonDomain(String verizonProxyDomain, int verizonProxyPort) {
        Logger.debugWithDetail(logTag, "", "verizonProxyDomain : " + verizonProxyDomain + ", verizonProxy Port = " + verizonProxyPort);
        if (TextUtils.isEmpty(verizonProxyDomain))
            return;

        if (verizonProxyDomain.equalsIgnoreCase(endpoints.verizonHost)) {
            return;
        }

        endpoints.verizonIp = null;
        endpoints.verizonHost = verizonProxyDomain;
        // The port is set before the apply below, which reads it from this enum constant.
        SERVER_TYPE.VERIZON.setValue(verizonProxyPort);

        Logger.debugWithDetail(logTag, "", "Updated verizon ip : " + endpoints.verizonIp);

        // Runs a full refresh, which re-resolves every host and stamps LAST_DNS, not just the
        // Verizon host.
        refreshEndpoints(SERVER_TYPE.ALL);
        applyProxyEndpoints(SERVER_TYPE.ALL);
    }

    /**
     * Creates a new single-thread scheduler on each call, before validation. Returns false without
     * resolving or scheduling when no API host is available.
     */
    public boolean start() {
        scheduler = Executors.newScheduledThreadPool(1);

        //Load old Endpoints
        boolean isValid;
        if (!(isValid = prepareEndpoints())) {
            return false;
        }
        // See if we need initial DNS resolution
        if (!endpoints.hasApiIp()) {
            refreshEndpoints(SERVER_TYPE.ALL);
        }
        // Calculate time to (re)check DNS and then do initial lookup if
        // needed
        scheduleRefresh(false, SERVER_TYPE.ALL);

        applyProxyEndpoints(SERVER_TYPE.ALL);

        notifyEligibility(SERVER_TYPE.ALL);

        return isValid;
    }

    public Map getIpMap() {
        return ipMap;
    }

    /**
     * A non-immediate reschedule: it resolves only if the interval has elapsed, and each call
     * replaces the pending task.
     */
    public void refresh() {
        scheduleRefresh(false, SERVER_TYPE.ALL);
    }

    /**
     * Cancels the pending task with interruption and calls shutdownNow, after which
     * scheduleRefresh can no longer schedule on this scheduler.
     */
    public void stop() {
        if (ipMap != null) {
            ipMap.clear();
        }
        if (refreshFuture != null) {
            refreshFuture.cancel(true);
        }
        refreshFuture = null;
        scheduler.shutdownNow();
    }

    @Override
    public void init() {
        // Must run before start, because start and every helper read settings and ipMap.
        ipMap = new HashMap();
        settings = ServiceLocator.getComponent(SdkPreferences.class);
        eligibilityManager = ServiceLocator.getComponent(EligibilityManager.class);
    }
}
