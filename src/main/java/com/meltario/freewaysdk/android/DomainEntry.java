package com.meltario.freewaysdk.android;

import android.text.TextUtils;

/**
 * Host names of the API, CSP, AT&T and Verizon servers and the addresses they resolve to.
 */
public class DomainEntry {

    public String cspHost = "";
    public String attHost = "";
    public final String apiHost;
    public String verizonHost = "";
    public String cspIp = "";
    public String attIp = "";
    public String verizonIp = "";
    public String apiIp = "";

    public DomainEntry(String attHost, String cspHost, String apiHost){
        this.attHost = attHost;
        this.cspHost = cspHost;
        // A null or empty API host is stored as "", so apiHost is never null.
        this.apiHost = TextUtils.isEmpty(apiHost)?"":apiHost;
    }

    public boolean hasApiIp(){
        // Checks only for null, so an empty string still counts as present.
        return apiIp != null;
    }

    public boolean hasApiHost(){
        return !TextUtils.isEmpty(apiHost);
    }
}
