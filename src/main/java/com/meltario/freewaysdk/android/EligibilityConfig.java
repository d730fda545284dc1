/*
 * Holds the boolean feature flags shared by every operator config, loaded from an operator JSON
 * object and a client JSON object. loadFlags reads each flag through JsonConfigReader. A key
 * present in the operator object wins over the client one, and a key found in neither object keeps
 * its built-in default.
 */
package com.meltario.freewaysdk.android;

import org.json.JSONObject;

public class EligibilityConfig
{
    private static final String TAG                    = "freeway " +
            EligibilityConfig.class.getSimpleName();

    /**
     * These initial values match both resetFlags and the defaults passed to getConfigValue, so a
     * fresh config, a reset config and one loaded from JSON without these keys all read the same.
     */
    protected boolean localServerSupport    = false;
    protected boolean syncSupport  = true;
    protected boolean clientEvents = false;
    protected boolean continueNonSponsored = false;
    protected boolean closeNonSponsoredSockets = true;
    protected boolean useV3Protocol            = true;

    public EligibilityConfig()
    {
    }

    private void resetFlags()
    {
        continueNonSponsored = false;
        closeNonSponsoredSockets = true;
        localServerSupport = false;
        syncSupport = true;
        clientEvents = false;
        useV3Protocol = true;
    }

    /**
     * No operator object is passed, so every flag comes from clientConfig or falls back to its
     * default.
     */
    public void loadClientConfig(JSONObject clientConfig)
    {
        loadFlags(null, clientConfig);
    }
    
    public void loadFlags(JSONObject operatorConfig, JSONObject clientConfig)
    {

        // With both objects null no lookup can succeed, so the flags simply return to their
        // defaults.
        if(operatorConfig == null && clientConfig == null)
        {
            resetFlags();
        }
        else
        {
            localServerSupport = (Boolean) JsonConfigReader.getConfigValue("enableLocalServerSupport", false, operatorConfig, clientConfig, Boolean.class);
            continueNonSponsored = (Boolean)JsonConfigReader.getConfigValue("continueNonSponsored", false, operatorConfig, clientConfig, Boolean.class);
            closeNonSponsoredSockets = (Boolean)JsonConfigReader.getConfigValue("closeNonSponsoredSockets", true, operatorConfig, clientConfig, Boolean.class);
            syncSupport = (Boolean)JsonConfigReader.getConfigValue("enableSyncSupport", true, operatorConfig, clientConfig, Boolean.class);
            clientEvents = (Boolean)JsonConfigReader.getConfigValue("enableClientEvents", false, operatorConfig, clientConfig, Boolean.class);
            useV3Protocol = (Boolean)JsonConfigReader.getConfigValue("useV3Protocol", true, operatorConfig, clientConfig, Boolean.class);
        }
    }

    public boolean isLocalServerSupportEnabled()
    {
        return localServerSupport;
    }

    public boolean isSyncSupportEnabled()
    {
        return syncSupport;
    }

    public boolean isClientEventsEnabled()
    {
        return clientEvents ;
    }

    public boolean isV3ProtocolEnabled()
    {
        return useV3Protocol;
    }
}
