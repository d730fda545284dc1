/*
 * Reads typed settings and string lists from two JSON objects, taking a key from the operator
 * object when it has it and otherwise from the client object. Only the chosen object is read. A
 * key that is present but holds an unusable value therefore does not fall back to the other
 * object.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonConfigReader
{
    private static final String TAG = "freeway " + JsonConfigReader.class.getSimpleName();

    /**
     * Supports Boolean, String and JSONObject types; any other type returns defaultValue
     * unchanged. When the key is in neither object, defaultValue is returned exactly as given,
     * whatever the type.
     */
    static Object getConfigValue(String key, Object defaultValue, JSONObject operatorConfig, JSONObject clientConfig, Class type)
    {
        Object value = defaultValue;
        
        JSONObject enableConfigObj = null;
        
        if(operatorConfig != null && operatorConfig.has(key))
            enableConfigObj = operatorConfig;
        else if(clientConfig != null && clientConfig.has(key))
            enableConfigObj = clientConfig;

        if(enableConfigObj != null)
        {
            if(type.isAssignableFrom(Boolean.class))
            {
                // A missing or non-Boolean default becomes false so that optBoolean has a
                // primitive fallback; this replacement only applies once the key has been found.
                if(defaultValue instanceof Boolean == false)
                    defaultValue = Boolean.valueOf(false);
               value = Boolean.valueOf(enableConfigObj.optBoolean(key, ((Boolean) defaultValue)
                        .booleanValue()));
            }
            else if(type.isAssignableFrom(String.class))
                value = enableConfigObj.optString(key, ((String) defaultValue));
            else if(type.isAssignableFrom(JSONObject.class))
                value = enableConfigObj.optJSONObject(key);
            else
            {
                return defaultValue;
            }
            // Casting null succeeds, so a JSONObject lookup whose value is not a JSON object
            // returns null.
            value = type.cast(value);
            
        }
        return value;
    }
    
    /**
     * Returns a trimmed, de-duplicated list in first-seen order, never null; it is empty when
     * neither object has the key. A JSON array is read element by element, and any other value is
     * taken as a comma-separated string. For example, "a.com, b.com,a.com" gives [a.com, b.com].
     */
    static List getStringList(String key, JSONObject operatorConfig, JSONObject clientConfig)
    {
        List  domainList= new ArrayList();
        JSONArray jsonArray = null;
        String[] domainArr = null;
        JSONObject enableConfigObj = null;
        
        if(operatorConfig != null && operatorConfig.has(key))
            enableConfigObj = operatorConfig;
        else if(clientConfig != null && clientConfig.has(key))
            enableConfigObj = clientConfig;

        if(enableConfigObj != null)
        {
            // optJSONArray returns null for a value that is not an array, which sends the lookup
            // on to the string form.
            jsonArray = enableConfigObj.optJSONArray(key);
            if(jsonArray == null)
            {
                String domains = enableConfigObj.optString(key);
                if(!TextUtils.isEmpty(domains))
                {
                    domains = domains.trim();
                    if(domains.length() > 0)
                        domainArr = domains.split(",");
                }
            }
        }
       
        Logger.debugWithDetail(TAG, "", "getList=> jsonArray is null: " + (jsonArray == null)
                + ", string array is null: " + (domainArr == null) + " for key: " + key);
       
        if(jsonArray != null)
        {
            int length = jsonArray.length();
            if(length > 0)
            {
                for(int i = 0; i < length; i++)
                {
                    String domain = jsonArray.optString(i);

                    if(!TextUtils.isEmpty(domain))
                    {
                        domain = domain.trim();
                        // Blank entries are dropped, and duplicates are skipped by a linear
                        // contains check on the list built so far.
                        if(domain.length() > 0 && !domainList.contains(domain))
                            domainList.add(domain);
                    }
                }
            }
        }
        else if(domainArr != null)
        {
            int length = domainArr.length;
            if(length > 0)
            {
                for(String domain : domainArr)
                {
                    if(!TextUtils.isEmpty(domain))
                    {
                        domain = domain.trim();
                        if(domain.length() > 0 && !domainList.contains(domain))
                           domainList.add(domain);
                    }
                }
            }
        }
        return domainList;
    }
}
