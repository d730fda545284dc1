/*
 * Opens the raw socket for each SocketHttpExecutor request: through a proxy tunnel when the
 * request has a proxy, otherwise a TLS or plain socket connected directly with the configured
 * connect and read timeouts. On the direct path the host is resolved here through
 * InetSocketAddress, and the result is compared with the API endpoint IP cached in SdkPreferences,
 * with any change recorded in DomainCacheManager and its per-host IP map. init() must run before
 * openSocket, since preferences and domainCache come from ServiceLocator and are null until then.
 */
package com.meltario.freewaysdk.android;

import android.os.Build;

import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.DomainCacheManager.SERVER_TYPE;
import com.meltario.freewaysdk.android.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class SocketConnector extends SocketHttpExecutor {
    private static final String LOG_TAG = "freeway " + Utils.formatText("");

    private SdkPreferences preferences;
    private DomainCacheManager domainCache;

    /**
     * Check for changes in the ip address associated with the REST API server.
     * If there is a change, the new address is cached.
     */
    private boolean updateCachedIp(InetSocketAddress address) {
        // A change requires a resolved IP and hostname, a cached IP that exists, and a cached IP
        // differing from the new one ignoring case; a missing cached IP never counts as a change.
        boolean isChangeFound = false;

        // cached value
        final String cachedIP = preferences.getString(PreferenceKey.API_ENDPOINT_IP);

        // new value
        final InetAddress inetAddress = address.getAddress();
        String ipAddress = null;
        String hostName = null;
        if (null != inetAddress) {
            ipAddress = inetAddress.getHostAddress();
            // For an address built from a hostname, getHostName returns that name without a
            // reverse lookup.
            hostName = inetAddress.getHostName();
        }

        if (null != ipAddress
                && null != hostName
                && null != cachedIP
                && !cachedIP.equalsIgnoreCase(ipAddress)) {
            Map ipMAp = domainCache.getIpMap();
            // the configured API host is not kept in the map
            if (!hostName.equalsIgnoreCase(EndpointConfig.getHostname())) {
                // A null map returns without updating anything; for a non-API host, a map entry
                // already holding the same IP also means no change.
                if (null == ipMAp
                        || (ipMAp.containsKey(hostName)
                            && ((String) ipMAp.get(hostName)).equalsIgnoreCase(ipAddress))) {
                    return false;
                }
                // remember the new ip for this host
                ipMAp.put(hostName, ipAddress);
            }
            isChangeFound = true;

            // Lastly, save the ip to our cache manager
            domainCache.updateIP(SERVER_TYPE.API, address.getHostName(), ipAddress);
        }
        return isChangeFound;
    }

    @Override
    protected Socket openSocket(URI destination, HttpRequest request) throws IOException {
        Socket socket;

        if (request.hasProxy()) {
            final ProxyConfig proxy = request.getProxy();
            // On the proxy path the connect and read timeouts set below are not applied here.
            socket = connectTunnel(new Socket(proxy.getHost(), proxy.getPort()), destination.getHost(), resolvePort(destination));
            if (null == socket) {
                throw new IOException("Unable to open socket");
            }
        }
        else {
            // Compared case-insensitively with the enum name, so "https" and "HTTPS" both select
            // TLS.
            if (Scheme.HTTPS.name().equalsIgnoreCase(destination.getScheme())) {
                // API levels 16 to 19 use a dedicated TLS socket factory when progress is tracked
                boolean useTlsSocketFactory = false;
                if (request.isTrackingProgress() && Build.VERSION.SDK_INT <= 19 && Build.VERSION.SDK_INT >= 16) {
                    useTlsSocketFactory = true;
                }

                if (useTlsSocketFactory){
                    TlsSocketFactory tlsFactory = null;
                    try {
                        tlsFactory = new TlsSocketFactory();
                    } catch (KeyManagementException ee) {
                        Logger.errorThrowable(ee);
                    } catch (NoSuchAlgorithmException ee) {
                        Logger.errorThrowable(ee);
                    }
                    // If the TLS factory could not be built, the default SSL factory is used
                    // instead.
                    if (null != tlsFactory) {
                        socket = tlsFactory.createSocket();
                    } else {
                        socket = SSLSocketFactory.getDefault().createSocket();
                    }
                }
                else {
                    socket = SSLSocketFactory.getDefault().createSocket();
                }
            } else {
                // A plain socket taken from a SocketChannel has a channel attached to it.
                socket = SocketChannel.open().socket();
            }

            final String host = destination.getHost();
            Logger.debugWithDetail(LOG_TAG, "", "before to resolve host name: " + host);

            // The constructor resolves the hostname right away; if that fails, getAddress() is
            // null, updateCachedIp returns false, and connect throws UnknownHostException.
            InetSocketAddress socketAddress = new InetSocketAddress(host, resolvePort(destination));

            Logger.debugWithDetail(LOG_TAG, "", "after resolved host name. ip: " + socketAddress.getAddress());

            if(updateCachedIp(socketAddress)){
                Logger.debug(LOG_TAG, "");
            }

            // Both timeouts are in milliseconds as the Socket API defines them; zero would mean
            // waiting without limit.
            socket.connect(socketAddress, TimingConfig.getConnectTimeout());
            socket.setSoTimeout(TimingConfig.getReadTimeout());
        }

        return socket;
    }

    @Override
    public void init() {
        preferences = ServiceLocator.getComponent(SdkPreferences.class);
        domainCache = ServiceLocator.getComponent(DomainCacheManager.class);
    }
}
