package com.meltario.freewaysdk.android;

import android.text.TextUtils;

/**
 * One API domain with its endpoint, sponsor and proxy details.
 */
public class DomainEntry {

    public String endpoint = "";
    public String domain = "";
    public final String sponsorId;
    public String label = "";
    public String region = "";
    public String proxyEndpoint = "";
    public String proxyIp = "";
    public String proxyDomain = "";

    public DomainEntry(String d, String ep, String spId){
        domain = d;
        endpoint = ep;
        // A null or empty sponsor id is stored as "", so sponsorId is never null.
        this.sponsorId = TextUtils.isEmpty(spId)?"":spId;
    }

    public boolean hasProxyDomain(){
        // Checks only for null, so an empty string still counts as present.
        return proxyDomain != null;
    }

    public boolean hasSponsorId(){
        return !TextUtils.isEmpty(sponsorId);
    }
}
