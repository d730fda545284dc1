/*
 * Holds the settings RsaDecryptor's constructor reads: algorithm, transformation, provider and
 * charset defaults, plus the key text the caller gives. build() parses the key right away, so key
 * errors come out as its declared exceptions.
 */
package com.meltario.freewaysdk.android;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Builder class to generate RsaDecryptor instance
 */
public class DecryptorBuilder {

    String transformation = "RSA/ECB/PKCS1Padding";

    String provider = "AndroidOpenSSL";

    String algorithm = "RSA";

    String charset = "UTF-8";

    /**
     * Null unless withKeyText is called, in which case the decryptor keeps no key.
     */
    String keyText;

    public RsaDecryptor build() throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        return new RsaDecryptor(this);
    }

    public DecryptorBuilder withKeyText(String keyText) {
        this.keyText = keyText;
        return this;
    }
}
