/*
 * Keeps one process-wide set of operator configs: a default (dummy) config, one per carrier type
 * and one for other operators. parseConfig splits the incoming JSON into a client section and an
 * operator section. It loads the dummy config from the client section and uses OperatorOverrides
 * to choose which operator sub-object feeds each carrier config. setCurrentOperator then selects
 * which config answers the flag getters, while several getters always delegate to the DomainConfig
 * instance. loadOthersConfig reuses the client section saved by the last parseConfig, so it sees
 * none until parseConfig has run.
 */
package com.meltario.freewaysdk.android;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class OperatorConfigManager
{
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
     * other threads.
     */
    private static volatile OperatorConfigManager instance       = null;
    private static final String              TAG            = "freeway " + OperatorConfigManager.class.getSimpleName();

    /**
     * Starts at DUMMY, so the flag getters answer from dummyConfig until an operator is set.
     */
    private EligibilityManager.OPERATOR currentOperator = EligibilityManager.OPERATOR.DUMMY;
    /**
     * Saved from the last parse and reused by later loadOthersConfig calls.
     */
    private JSONObject              clientConfig   = null;
    private EligibilityConfig       dummyConfig    = new EligibilityConfig();
    private DomainConfig verizonConfig  = new DomainConfig();
    private AttEligibilityConfig    attConfig      = new AttEligibilityConfig();
    private OthersEligibilityConfig othersConfig   = new OthersEligibilityConfig();

    private OperatorConfigManager()
    {
    }

    public static OperatorConfigManager getInstance()
    {
        if(instance == null)
        {
            synchronized(OperatorConfigManager.class)
            {
                if(instance == null)
                    instance = new OperatorConfigManager();
            }
        }
        return instance;
    }

    /**
     * The input must be non-null, which parseConfig checks. Carrier configs are loaded only when
     * overrides exist and an operatorConfig section is present; otherwise only the dummy config
     * changes.
     */
    private ErrorCode parseOperatorConfigs(JSONObject jsonObject)
    {
        ErrorCode             errorCode        = ErrorCode.NONE;

        clientConfig = jsonObject.optJSONObject("clientConfig");
        JSONObject operatorConfig =
                jsonObject.optJSONObject("operatorConfig");

        dummyConfig.loadClientConfig(clientConfig);
        
        // Overrides map an Integer carrier type code to an Integer naming an operatorConfig key;
        // an override of 7, for example, selects operatorConfig.optJSONObject("7").
        Map              overrides = OperatorOverrides.getOverrides();
        if(overrides != null && overrides.size() > 0 && operatorConfig != null)
        {
            Set set = overrides.keySet();
            int typeCount = set.size();

            // The update clause resets errorCode to NONE after each pass, so a carrier failure
            // survives only through the break below. A loop that runs to the end returns NONE.
            for(Iterator iterator = set.iterator(); iterator.hasNext(); errorCode = ErrorCode.NONE)
            {
                int   type     = ((Integer)iterator.next()).intValue();
                int                override = ((Integer)overrides.get(Integer.valueOf(type)))
                        .intValue();
                // When fromCode gives null, this code is skipped.
                CarrierType        carrier  = CarrierType.fromCode(type);
                
                if(carrier != null)
                {
                    switch(carrier)
                    {
                        case ATT:
                        {
                            // A missing sub-object is passed as null; if clientConfig is also
                            // null, loadConfig resets the flags and clears the domains.
                            attConfig.loadConfig(operatorConfig.optJSONObject(String
                                    .valueOf(override)), clientConfig);
                            break;
                        }

                        case VERIZON:
                        {
                            JSONObject sponsorshipObject = operatorConfig.optJSONObject(String
                                    .valueOf(override));
                            // Only this branch sets errorCode; the other branches leave it at
                            // NONE.
                            errorCode = verizonConfig.parseConfig(sponsorshipObject, clientConfig);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // An UNKNOWN parse result is returned only when this is the sole override entry;
                // with more entries, the loop update clears the failure.
                if(CarrierType.VERIZON == carrier && errorCode == ErrorCode.UNKNOWN && typeCount == 1)
                {
                    Logger.debugWithDetail(TAG, "",
                            "parseConfig=> verizon operator config parsing failed. So returning with errorCode UNKNOWN becuase only VERIZON eligibility type is available");
                    break;
                }
            }

        }
        return errorCode;
    }

    /**
     * Maps each operator to its config; a null operator gives null.
     */
    public EligibilityConfig getConfig(EligibilityManager.OPERATOR operator)
    {
        if(operator != null)
            switch(operator)
            {
                case ATT:
                    return attConfig;

                case VERIZON:
                    return verizonConfig;

                case OTHERS:
                    return othersConfig;

                case DUMMY:
                    return dummyConfig;
            }
        return null;
    }

    public String buildAuthHeader(MediaFileInfo mediaFileInfo, String subscriberId)
    {
        return verizonConfig.buildAuthHeader(mediaFileInfo, subscriberId);
    }

    public void loadOthersConfig(JSONObject jsonObject)
    {
        othersConfig.loadConfig(jsonObject, clientConfig);
    }

    /**
     * Returns UNKNOWN for null input without touching any stored config.
     */
    public ErrorCode parseConfig(JSONObject jsonObject)
    {
        ErrorCode result = ErrorCode.UNKNOWN;

        if(jsonObject != null)
            result = parseOperatorConfigs(jsonObject);

        return result;
    }

    public void setCurrentOperator(EligibilityManager.OPERATOR operator)
    {
        // A null operator is stored as DUMMY.
        this.currentOperator = (operator != null ? operator : EligibilityManager.OPERATOR.DUMMY);
        Logger.debugWithDetail(TAG, "", "setCurrentOperator=> operator = " + operator);
    }

    /**
     * Reads the flag straight from the selected config's field. DUMMY has no case and keeps the
     * dummyConfig value, and the three getters below repeat the same selection.
     */
    public boolean isClientEventsEnabled()
    {
        boolean clientEventsEnabled = dummyConfig.clientEvents;
        if(currentOperator != null)
            switch(currentOperator)
            {
                case ATT:
                    clientEventsEnabled = attConfig.clientEvents;
                    break;

                case VERIZON:
                    clientEventsEnabled = verizonConfig.clientEvents;
                    break;

                case OTHERS:
                    clientEventsEnabled = othersConfig.clientEvents;
                    break;
            }
        return clientEventsEnabled;
    }

    public boolean isLocalServerSupportEnabled()
    {
        boolean localServerEnabled = dummyConfig.localServerSupport;
        if(currentOperator != null)
            switch(currentOperator)
            {
                case ATT:
                    localServerEnabled = attConfig.localServerSupport;
                    break;

                case VERIZON:
                    localServerEnabled = verizonConfig.localServerSupport;
                    break;

                case OTHERS:
                    localServerEnabled = othersConfig.localServerSupport;
                    break;
            }


        return localServerEnabled;
    }

    public boolean isContinueNonSponsored()
    {
        boolean continueNonSponsored = dummyConfig.continueNonSponsored;
        if(currentOperator != null)
            switch(currentOperator)
            {
                case ATT:
                    continueNonSponsored = attConfig.continueNonSponsored;
                    break;

                case VERIZON:
                    continueNonSponsored = verizonConfig.continueNonSponsored;
                    break;

                case OTHERS:
                    continueNonSponsored = othersConfig.continueNonSponsored;
                    break;
            }
        return continueNonSponsored;
    }

    public boolean isCloseNonSponsoredSockets()
    {
        boolean closeNonSponsoredSockets = dummyConfig.closeNonSponsoredSockets;
        if(currentOperator != null)
            switch(currentOperator)
            {
                case ATT:
                    closeNonSponsoredSockets = attConfig.closeNonSponsoredSockets;
                    break;

                case VERIZON:
                    closeNonSponsoredSockets = verizonConfig.closeNonSponsoredSockets;
                    break;

                case OTHERS:
                    closeNonSponsoredSockets = othersConfig.closeNonSponsoredSockets;
                    break;
            }
        return closeNonSponsoredSockets;
    }
    
    /**
     * This getter and those following it always answer from the DomainConfig instance, whatever
     * operator is current.
     */
    public List getDirectSponsoredDomains()
    {
        return verizonConfig.getDirectSponsoredDomains();
    }
    

    public boolean isResolveMeltarioProxy()
    {
        return verizonConfig.isResolveMeltarioProxy();
    }

    public Set getVastElements()
    {
        return verizonConfig.getVastElements();
    }

    public Set getProxyElements()
    {
        return verizonConfig.getProxyElements();
    }

    
    public String getSessionToken()
    {
        return verizonConfig.getSessionToken();
    }
}
