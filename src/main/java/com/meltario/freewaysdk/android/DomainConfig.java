/*
 * Builds domain settings from a current and a payload JSON config, read through JsonConfigReader:
 * four boolean flags, VAST element names, direct and direct sponsored domain lists, and a session
 * token and key that arrive encrypted in a "v4Blob" value. The constructor derives the session key
 * that decrypts that blob. parseConfig must succeed before buildAuthHeader can work, since the
 * header needs the token and decryption key it stores. buildAuthHeader decrypts the media file's
 * mimeType value with that key, HMACs the domain with the token, and Base64-encodes a user name
 * followed by the decrypted key bytes. The getters return the live parsed state.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;
import android.util.Base64;

import com.meltario.freewaysdk.android.utils.Utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Holds the <b>flags</b> of the <b>domain configuration</b>.
 <p>
 * It also keeps the <i>VAST Ad</i> elements/attributes used to locate the creative media,
 * the direct and direct sponsored domain lists, and the session token and key used to build authorisation headers.
 <p>
 */
public class DomainConfig extends EligibilityConfig
{
    private static final String logTag = null;
    /**
     * Refilled from defaultVastElements whenever the config gives no list or an empty one; as a
     * Set, duplicate names collapse.
     */
    private Set vastElements;
    /**
     * Filled from defaultProxyElements only in the constructor; neither parseConfig nor resetFlags
     * changes it.
     */
    private Set proxyElements;
    private List directDomains;
    private List directSponsoredDomains;
    /**
     * Kept across parseConfig calls when a new blob yields no token, so an earlier value can still
     * satisfy the success check.
     */
    private String sessionToken;
    private boolean sponsored;
    private boolean forceDirectSponsored;
    private boolean resolveMeltarioProxy;
    private boolean resolveAddresses;

    /**
     * Computed once in the constructor and used only to decrypt the v4Blob in parseConfig.
     */
    private String sessionKey;
    /**
     * Taken from the blob's Key with line breaks removed; decrypts mediaFileInfo.mimeType in
     * buildAuthHeader.
     */
    private String decryptionKey;

    /**
     * hashDomain uses HMAC-MD5 with the key's UTF-8 bytes as the secret, giving a 16-byte digest.
     */
    private final String hmacAlgorithm = "HmacMD5";
    private final String charset = "UTF-8";

    private String[] defaultVastElements = new String[] {"", "wrapper", "mediaFile", "MediaFile"};
    private String[] defaultProxyElements = new String[] {"adTagURI", "src"};

    /**
     * All four flags start false; the domain lists, token and decryption key stay null until
     * parseConfig fills them.
     */
    public DomainConfig()
    {
        vastElements = new HashSet();
        proxyElements = new HashSet();
        sponsored = false;
        forceDirectSponsored = false;
        resolveMeltarioProxy = false;
        resolveAddresses = false;
        // Built before any parse so parseConfig can decrypt the blob on its first call.
        sessionKey = buildSessionKey();
        vastElements.addAll(Arrays.asList(defaultVastElements));
        proxyElements.addAll(Arrays.asList(defaultProxyElements));
    }

    /**
     * Returns the HMAC of the domain's ASCII bytes, keyed with the given key and encoded by
     * Utils.encodeBytes. A null domain or key throws; buildAuthHeader catches this and returns
     * null.
     */
    private String hashDomain(String domain, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
    {
        Logger.debugWithDetail(logTag, "", String.format("getHashedDomainWithSessionToken -> domain[%s]", domain));

        Mac mac;
        SecretKeySpec secret;
        byte[] keyBytes;

        mac = Mac.getInstance(hmacAlgorithm);
        secret = new SecretKeySpec(key.getBytes(charset), hmacAlgorithm);
        mac.init(secret);
        // The ASCII charset turns any non-ASCII character into '?', so such domains hash as if
        // spelled with '?'.
        keyBytes = mac.doFinal(domain.getBytes("ASCII"));

        return Utils.encodeBytes(keyBytes);
    }

    /**
     * Returns array1 followed by array2: for lengths 3 and 2, result[3] is array2[0] and result[4]
     * is array2[1]. Neither array may be null.
     */
    private byte[] concatBytes(byte[] array1, byte[] array2)
    {
        byte[] result = new byte[array1.length + array2.length];

        for(int i = 0; i < result.length; i ++)
        {
            result[i] = (i < array1.length) ? array1[i] : array2[i-array1.length];
        }

        return result;
    }

    /**
     * Lists become empty rather than null, so the array getters return null. The token, decryption
     * key and proxy elements are left as they were.
     */
    private void resetFlags()
    {
        vastElements.clear();
        vastElements.addAll(Arrays.asList(defaultVastElements));

        directDomains = new ArrayList();
        directSponsoredDomains = new ArrayList();
        sponsored = false;
        forceDirectSponsored = false;
        resolveMeltarioProxy = false;
        resolveAddresses = false;
    }

    /**
     * Joins three parts, each decoded by Utils with the same seed, in a fixed order.
     */
    private String buildSessionKey()
    {
        String seed = Utils.decodeString("");
        String firstPart = Utils.decodeString("");
        String secondPart = Utils.decodeString("");
        String thirdPart = Utils.decodeString("");

        return Utils.decodeWithSeed(firstPart, seed) + Utils.decodeWithSeed(secondPart, seed) + Utils.decodeWithSeed(thirdPart, seed);
    }

    /**
     * parse the configuration
     * @param currentConfig
     * @param payloadConfig
      * @return error code
     */
    public ErrorCode parseConfig(JSONObject currentConfig, JSONObject payloadConfig)
    {
        ErrorCode errorCode;
        String token;
        String key;
        String jsonConfigV4Blob;

        // Stays UNKNOWN unless both the token and the key are non-empty at the end, counting
        // values kept from an earlier call.
        errorCode = ErrorCode.UNKNOWN;

        // Runs before this class's own parsing, even when both configs are null.
        loadFlags(currentConfig, payloadConfig);

        //no configuration at all
        if ((currentConfig == null) && (payloadConfig == null))
        {
            // The token and key are not cleared here, so a call with no config still returns NONE
            // after an earlier successful parse.
            resetFlags();
        }
        else
        {
            token = null;
            key = null;

            //simple flag
            sponsored = (Boolean) JsonConfigReader.getConfigValue("", false, currentConfig, payloadConfig, Boolean.class);
            forceDirectSponsored = (Boolean) JsonConfigReader.getConfigValue("forceDirectSponsored", false, currentConfig, payloadConfig, Boolean.class);
            resolveMeltarioProxy = (Boolean) JsonConfigReader.getConfigValue("resolveMeltarioProxy", false, currentConfig, payloadConfig, Boolean.class);
            resolveAddresses = (Boolean) JsonConfigReader.getConfigValue("resolveAddresses", false, currentConfig, payloadConfig, Boolean.class);

            //get Token & Key
            jsonConfigV4Blob = (String) JsonConfigReader.getConfigValue("v4Blob", null, currentConfig, payloadConfig, String.class);
            // With no blob, token and key stay null and the stored values from before are kept.
            if (!TextUtils.isEmpty(jsonConfigV4Blob))
            {
                try
                {
                    // The decrypted text must be a JSON object with "Token" and "Key" entries.
                    String decrypted = new DecryptorBuilder().withKeyText(sessionKey).build().decrypt(jsonConfigV4Blob);
                    JSONObject holder = new JSONObject(decrypted);

                    // optString gives an empty string for a missing entry, which counts as absent
                    // below.
                    token = holder.optString("Token");
                    key = holder.optString("Key");

                    if (!TextUtils.isEmpty(key))
                    {
                        StringBuilder sb = new StringBuilder();
                        StringReader sr = new StringReader(key);
                        BufferedReader br = new BufferedReader(sr);
                        String cl = null;

                        // readLine splits on \n, \r or \r\n, so "ab\ncd" becomes "abcd".
                        while ((cl=br.readLine()) != null)
                        {
                            sb.append(cl);
                        }

                        key = sb.toString();

                        sr.close();
                        br.close();
                    }
                }
                catch (Exception e)
                {
                    // A decrypt or JSON failure is printed and ignored; token and key stay null,
                    // so the earlier values are kept.
                    e.printStackTrace();
                }
            }

            //vast elements
            vastElements.clear();
            // A non-empty list from the config replaces the defaults outright. The domain lists
            // read next may be null when their keys are missing.
            List _vastElements = JsonConfigReader.getStringList("vastAdElements", currentConfig, payloadConfig);
            if ((_vastElements != null) && (_vastElements.size() > 0))
            {
                vastElements.addAll(_vastElements);
            }
            else
            {
                vastElements.addAll(Arrays.asList(defaultVastElements));
            }

            //sponsored domains
            directSponsoredDomains = JsonConfigReader.getStringList("directSponsoredDomains", currentConfig, payloadConfig);
            //direct domains
            directDomains = JsonConfigReader.getStringList("directDomains", currentConfig, payloadConfig);

            //token
            sessionToken = TextUtils.isEmpty(token) ? sessionToken : token;
            //key
            decryptionKey = TextUtils.isEmpty(key) ? decryptionKey : key;
        }

        // Checked after both branches, so the result reflects what is stored, not just this call's
        // input.
        if (!TextUtils.isEmpty(sessionToken) && !TextUtils.isEmpty(decryptionKey))
        {
            errorCode = ErrorCode.NONE;
        }

        return errorCode;
    }

    /**
     * build authorisation header string
     * @param mediaFileInfo
     * @param domain
      * @return authorisation header
     */
    public String buildAuthHeader(MediaFileInfo mediaFileInfo, String domain)
    {
        String userName;
        String authHeader;

        // mimeType holds the ciphertext decrypted below; without it no header is built.
        if ((mediaFileInfo == null) || TextUtils.isEmpty(mediaFileInfo.mimeType))
        {
            return null;
        }

        userName = "";
        authHeader = "";

        try
        {
            // The decrypted text is Base64 and decodes to the key bytes appended after the user
            // name.
            String decrypted = new DecryptorBuilder().withKeyText(decryptionKey).build().decrypt(mediaFileInfo.mimeType);
            byte[] key = Base64.decode(decrypted, Base64.DEFAULT);
            // A null sessionToken makes this throw, and the catch turns that into a null header.
            String dnSessionToken = hashDomain(domain, sessionToken);

            Logger.debugWithDetail(logTag, "", "hashedDomainWithSessionToken " + dnSessionToken);
            userName = String.format("", mediaFileInfo.rowIndex, mediaFileInfo.lastModified, dnSessionToken);
            Logger.debugWithDetail(logTag, "", "userName " + userName);

            byte[] userNames = userName.getBytes("UTF-8");
            // The header is the NO_WRAP Base64 of the user name's UTF-8 bytes plus the key bytes;
            // for a 10-byte name and a 16-byte key, 26 bytes give 36 characters.
            authHeader += Base64.encodeToString(concatBytes(userNames, key), Base64.NO_WRAP);
            Logger.debugWithDetail(logTag, "", "Auth header built");
        }
        catch (Exception e)
        {
            // Any failure returns null, the same as a missing mimeType, so callers cannot tell the
            // two apart.
            authHeader = null;
            Logger.errorThrowable(e);
        }

        return authHeader;
    }

    /**
     * Returns null, not an empty array, when the list is null or empty.
     */
    public String[] getDirectDomainArray()
    {
        String[] bypassEligibilityDomains = null;

        if( ((directDomains != null) && (directDomains.size() > 0)) )
        {
            bypassEligibilityDomains = (String[]) directDomains.toArray(new String[directDomains.size()]);
        }

        return bypassEligibilityDomains;
    }

    public boolean isSponsored()
    {
        return sponsored;
    }

    public boolean isResolveMeltarioProxy()
    {
        return resolveMeltarioProxy;
    }

    public boolean isResolveAddresses()
    {
        return resolveAddresses;
    }

    public boolean isForceDirectSponsored()
    {
        return forceDirectSponsored;
    }

    /**
     * Returns the stored list itself, which is null before the first parseConfig and may be null
     * after it.
     */
    public List getDirectSponsoredDomains()
    {
        return directSponsoredDomains;
    }

    public String[] getDirectSponsoredDomainArray()
    {
        String[] bypassEligibilityDomains = null;

        if((directSponsoredDomains != null) && (directSponsoredDomains.size() > 0))
        {
            bypassEligibilityDomains = (String[]) directSponsoredDomains.toArray(new String[directSponsoredDomains.size()]);
        }

        return bypassEligibilityDomains;
    }

    /**
     * Returns the live set; a caller's edits remain until the next parseConfig or reset replaces
     * its contents.
     */
    public Set getVastElements()
    {
        return vastElements;
    }

    public Set getProxyElements()
    {
        return proxyElements;
    }

    public String getSessionToken()
    {
        return sessionToken;
    }
}
