/*
 * Single-constant enum that holds the cipher settings RsaDecryptor configures: transformation,
 * provider and private key. These are fields of an enum constant, so every decryptor shares one
 * copy, and the settings from the most recent constructor apply to all of them.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.security.Key;

/**
 * Enum containing possible cipher implementation instances
 */
enum CipherAlgorithm {
    RSA;

    private int blockSize = -1;

    /**
     * Stays -1 until setKey runs, and is 256 after that; RsaDecryptor.decrypt splits ciphertext
     * into chunks of this length.
     */
    private int maxDecryptSize = -1;

    private String transformation, provider;

    private Key key;

    void setTransformation(String transformation) {
        this.transformation = transformation;
    }

    void setKey(Key key) {
        this.key = key;
        updateMaxSize(key);
    }

    void setProvider(String provider) {
        this.provider = provider;
    }

    private void updateMaxSize(Key k) {
        switch (this) {
            case RSA:
                maxDecryptSize = maxBlockSize();
                break;
        }

        Logger.debugWithDetail(RsaDecryptor.LOG_TAG, "", "------------- mDecryptionMaxAllowedSize ----------- = " + maxDecryptSize);
    }

    private int maxBlockSize() {
        return 256;
    }

    public String getTransformation() {
        String trans = this.transformation;
        // Falls back to the constant's name, RSA, when no transformation was set or it is empty.
        return TextUtils.isEmpty(trans) ? name() : trans;
    }

    public String getProvider() {
        return provider;
    }

    public Key getKey() {
        return key;
    }

    public int getMaxDecryptSize() {
        return maxDecryptSize;
    }
}
