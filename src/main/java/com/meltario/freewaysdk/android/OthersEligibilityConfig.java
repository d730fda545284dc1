package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OthersEligibilityConfig extends EligibilityConfig
{

    private List directDomains;

    private void clearDomains()
    {
        directDomains = new ArrayList();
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
    }

    public String[] getDirectDomains()
    {
        String[] domains = null;
        if(directDomains != null && directDomains.size() > 0)
            domains = (String[])directDomains.toArray(new String[directDomains.size()]);
        return domains;
    }

}
