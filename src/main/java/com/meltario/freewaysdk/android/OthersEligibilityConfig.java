/*
 * Adds a direct-domain list and an enable4G flag to the shared operator flags, loaded with the
 * same operator-over-client precedence.
 */
package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OthersEligibilityConfig extends EligibilityConfig
{

    private List directDomains;
    private boolean fourGEnabled = false;

    /**
     * Also turns fourGEnabled off, so a load with no JSON at all leaves both extras at their
     * defaults.
     */
    private void clearDomains()
    {
        directDomains = new ArrayList();
        fourGEnabled = false;
    }

    public void loadConfig(JSONObject operatorConfig, JSONObject clientConfig)
    {
        loadFlags(operatorConfig, clientConfig);
        if(operatorConfig == null && clientConfig == null)
        {
            clearDomains();
            return;
        }
        directDomains = JsonConfigReader.getStringList("directDomains", operatorConfig,
                clientConfig);
        // If the key is missing from both objects, the flag stays false.
        fourGEnabled = (Boolean) JsonConfigReader.getConfigValue("enable4G", false, operatorConfig, clientConfig, Boolean.class);
    }

    public boolean isFourGEnabled()
    {
        return fourGEnabled;
    }

    /**
     * Returns null rather than an empty array when no domains are held.
     */
    public String[] getDirectDomains()
    {
        String[] domains = null;
        if(directDomains != null && directDomains.size() > 0)
            domains = (String[])directDomains.toArray(new String[directDomains.size()]);
        return domains;
    }

}
