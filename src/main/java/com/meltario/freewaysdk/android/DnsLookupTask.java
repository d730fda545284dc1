/*
 * Resolves a hostname to one IP address string by running the lookup as an AsyncTask on the shared
 * thread pool and blocking the caller until it finishes. resolveAddressOfType builds a new task
 * for each call, doInBackground hands the hostname array to resolveIp, and get() returns its
 * result. The empty string stands for every failure: an empty hostname, an unknown host, an
 * interruption or an execution error. The server type given at construction decides which of the
 * resolved addresses is returned.
 */
package com.meltario.freewaysdk.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.base.DomainCacheManager.SERVER_TYPE;
import com.meltario.freewaysdk.android.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

public class DnsLookupTask extends AsyncTask {
    private static final String LOG_TAG = "freeway " + DnsLookupTask.class.getSimpleName();

    /**
     * Only compared against SERVER_TYPE.CSP; null or any other type selects the first resolved
     * address.
     */
    private SERVER_TYPE serverType;

    private DnsLookupTask(SERVER_TYPE serverType) {
        this.serverType = serverType;
    }

    /**
     * Passes a null server type, so the first address from the lookup is used.
     */
    public static String resolveAddress(String hostname) {
        return DnsLookupTask.resolveAddressOfType(hostname, null);
    }

    public static String resolveAddressOfType(String hostname, SERVER_TYPE serverType) {
        String ipAddress = "";
        try {
            if (!TextUtils.isEmpty(hostname)) {
                AsyncTask dnsTask = new DnsLookupTask(serverType);
                // A new task is built per call because an AsyncTask instance can run only once;
                // get() then blocks this thread until resolveIp returns.
                ipAddress = (String)dnsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{hostname}).get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return ipAddress;
    }

    protected String resolveIp(String... params) {
        String hostname = null;
        // Only the first parameter is used; a null or empty array leaves hostname null, and the
        // result is the empty string.
        if (null != params && params.length > 0) {
            hostname = params[0];
        }

        String ipAddress = "";
        if (!TextUtils.isEmpty(hostname)) {
            try {
                int ipAddressIndex = 0;
                InetAddress[] address = InetAddress.getAllByName(hostname);
                if (null != address && address.length > 0) {
                    if (serverType == SERVER_TYPE.CSP) {
                        // CSP servers may use any of the resolved addresses
                        ipAddressIndex = Utils.pickIndex(address.length);
                    }

                    Logger.debugWithDetail(LOG_TAG, "", "Index to get IP address = " + ipAddressIndex + ", Server Type = " + serverType);
                    InetAddress singleAddress = address[ipAddressIndex];
                    if (null != singleAddress) {
                        final String hostAddress = singleAddress.getHostAddress();
                        if (!TextUtils.isEmpty(hostAddress)) {
                            ipAddress = hostAddress;
                        }
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        Logger.debugWithDetail(LOG_TAG, "", "Returning IP address = " + ipAddress + " for host = " + hostname);

        return ipAddress;
    }

    /**
     * Passes the string on to the base onPostExecute; synchronous callers read the same value
     * through get() instead.
     */
    protected void deliverResult(String result){
        super.onPostExecute(result);
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // The cast holds because the constructor is private and resolveAddressOfType, the only
        // place tasks are created, passes a String array.
        return resolveIp((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String)result);
    }


}
