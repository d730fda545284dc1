/*
 * Decrypts Base64 text with an RSA private key built from the key text the builder supplies. The
 * constructor parses the key and stores it, together with the transformation and provider, on the
 * shared CipherAlgorithm constant. decrypt splits the ciphertext into chunks of maxDecryptSize
 * bytes and runs each through decryptBlock, which makes a new Cipher from those shared settings
 * and trims trailing zero bytes from the plaintext.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;
import android.util.Base64;

import com.meltario.freewaysdk.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA based decryption implementation
 */
public class RsaDecryptor {
    static final String LOG_TAG = "freeway " + RsaDecryptor.class.getSimpleName();

    private final CipherAlgorithm cipherType;
    private final String charset;
    private final String algorithm;
    private final String keyText;

    /**
     * Strips marker patterns built from decoded constants out of non-empty key text,
     * Base64-decodes it and parses it as a PKCS#8 private key. A header is added first when the
     * text contained the first marker. Empty key text leaves the key null.
     */
    RsaDecryptor(DecryptorBuilder builder) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        keyText = builder.keyText;
        algorithm = builder.algorithm;
        charset = builder.charset;
        cipherType = findCipherType(algorithm);
        cipherType.setTransformation(builder.transformation);
        cipherType.setProvider(builder.provider);
        String keyString = keyText;
        String cryptType = Utils.decodeString("");
        String strippedKey;
        boolean prependChar = false;
        PrivateKey privateKey = null;
        if (!TextUtils.isEmpty(keyString)) {
            if (keyString.contains(Utils.format(Utils.decodeString(""), cryptType))) {
                strippedKey = keyString.replaceAll(Utils.format(Utils.decodeString(""), cryptType), "");
                prependChar = true;
            } else {
                strippedKey = keyString.replaceAll(Utils.format(Utils.decodeString(""), cryptType), "");
            }
            // The stripped text is turned into bytes in the builder charset before decoding; an
            // unknown charset name throws UnsupportedEncodingException.
            byte[] decode = Base64.decode(strippedKey.replaceAll("", "").getBytes(charset), Base64.DEFAULT);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(prependChar ? prependHeader(decode) : decode);
            // Throws InvalidKeySpecException when the bytes do not form a valid PKCS#8 key for the
            // algorithm.
            privateKey = KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
        }
        // Setting the key also sets maxDecryptSize on the enum, even when the key is null.
        cipherType.setKey(privateKey);
    }

    /**
     * Returns the first constant whose lowercased name appears in the lowercased algorithm, so
     * "rsa/ecb" matches RSA. Empty or unmatched input falls back to RSA, which makes the result
     * RSA in every case.
     */
    private CipherAlgorithm findCipherType(String dAlgorithm) {
        CipherAlgorithm cipherType = CipherAlgorithm.RSA;
        if (!TextUtils.isEmpty(dAlgorithm)) {
            for (CipherAlgorithm type : CipherAlgorithm.values()) {
                if (dAlgorithm.toLowerCase(Locale.ENGLISH).contains(type.name().toLowerCase(Locale.ENGLISH))) {
                    return type;
                }
            }
        }

        return cipherType;
    }

    /**
     * Copies 26 constant header bytes, then writes the total length minus 4 at offsets 2-3 and the
     * key length at offsets 24-25, taking each from the first two bytes of toByteArray. For a
     * 1192-byte key the array is 1218 bytes, so 2-3 get 0x04 0xBE and 24-25 get 0x04 0xA8. This
     * holds only for lengths from 128 to 32767, where toByteArray gives exactly two bytes.
     */
    private byte[] prependHeader(byte[] keyBytes) {
        byte[] merged = new byte[26 + keyBytes.length];
        //prepend the header
        System.arraycopy(Base64.decode("", Base64.DEFAULT), 0, merged, 0, 26);

        //set the size- short
        byte[] rriSizeMinus4 = BigInteger.valueOf(merged.length - 4).toByteArray();
        System.arraycopy(rriSizeMinus4, 0, merged, 2, 2);

        //set the size field
        byte[] lenBytes = BigInteger.valueOf(keyBytes.length).toByteArray();
        System.arraycopy(lenBytes, 0, merged, 24, 2);

        //append private key
        System.arraycopy(keyBytes, 0, merged, 26, keyBytes.length);
        return merged;
    }


    /**
     * Builds a string with the platform default charset after dropping trailing zero bytes. For
     * example, {'a','b',0,0} gives "ab", and an all-zero array gives "".
     */
    private String toTrimmedString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        // Find the last non-null byte.
        int endIndex = bytes.length - 1;

        while (endIndex >= 0 && bytes[endIndex] == '\0') {
            endIndex--;
        }

        // Find out if there were any characters *not* null.

        if (endIndex < 0) {
            return "";
        }

        return new String(bytes, 0, endIndex + 1);
    }

    /**
     * Null text throws NullPointerException. Otherwise the text is Base64-decoded and, once a
     * chunk size is set, decrypted in chunks of that size whose results are joined; 512 bytes with
     * a size of 256 give two blocks. With the size still -1, the whole array is decrypted in one
     * go.
     */
    public String decrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (text == null) {
            //shouldn't decrypt null
            throw new NullPointerException("Text to decrypt can't be null");
        }
        byte[] encryptedData = Base64.decode(text, Base64.DEFAULT);
        int maxDecryptSize = cipherType.getMaxDecryptSize();
        if (maxDecryptSize != -1) {
            ByteBuffer buffer = ByteBuffer.wrap(encryptedData);
            String result = "";

            // While there remains input to process
            while (buffer.position() < buffer.limit()) {
                // Compute buffer size
                int remaining = buffer.remaining();
                int length = Math.min(remaining, maxDecryptSize);
                // A chunk size of 0 would make length 0, so this break returns what has been
                // decrypted so far instead of looping forever.
                if (length == 0) {
                    break;
                }

                // Get new block
                final byte[] encryptedDataBlock = new byte[length];
                // get advances the buffer position, and that is what moves the loop forward.
                buffer.get(encryptedDataBlock, 0, encryptedDataBlock.length);

                // Add to end of result
                result += decryptBlock(encryptedDataBlock);
            }
            return result;
        } else {
            return "" + decryptBlock(encryptedData);
        }
    }

    /**
     * Makes and initializes a new Cipher for each block from the shared enum settings, so every
     * call uses the latest transformation, provider and key. A null key is rejected first.
     */
    public String decryptBlock(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (cipherType.getKey() == null) {
            throw new NullPointerException("Null Decryption Key.");
        }

        Cipher cipher;
        // An empty provider uses the default provider lookup, while a named provider that is not
        // installed throws NoSuchProviderException.
        if (!TextUtils.isEmpty(cipherType.getProvider())) {
            cipher = Cipher.getInstance(cipherType.getTransformation(), cipherType.getProvider());
        } else {
            cipher = Cipher.getInstance(cipherType.getTransformation());
        }

        cipher.init(Cipher.DECRYPT_MODE, cipherType.getKey());
        byte[] plaintext = cipher.doFinal(data);

        return toTrimmedString(plaintext);
    }
}
