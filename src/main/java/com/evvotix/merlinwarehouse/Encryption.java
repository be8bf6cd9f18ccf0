/*
 * Turns a text key into a Triple DES key by taking the MD5 digest of its UTF-8 bytes, then
 * encrypts or decrypts whole byte arrays with that key in ECB mode with PKCS5 padding. The
 * constructor builds the key once, and encrypt and decrypt both go through doCipher with only the
 * mode differing, so data can only be decrypted by an instance built from the same key text.
 */
package com.evvotix.merlinwarehouse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    /**
     * PKCS5 padding rounds the output up to the next multiple of 8 bytes and adds a full block
     * when the input is already a multiple, so 10 clear bytes give 16 and 16 give 24; ECB turns
     * equal 8-byte blocks into equal output blocks.
     */
    private static String ENCRYPTION_ALGORITHM = "DESede/ECB/PKCS5Padding";
    public static int MAX_KEY_LENGTH = 24;
    private static String ENCRYPTION_KEY_TYPE = "DESede";
    private SecretKeySpec keySpec;

    public Encryption( String encryptionKey ) {
        byte[] key;

        try {
            key = encryptionKey.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }

        // The digest is 16 bytes whatever the length of the key text, so short and long key
        // strings give keys of the same size.
        key = md5(key); // 128 bit MD5 digest of the key text

        keySpec = new SecretKeySpec(key, ENCRYPTION_KEY_TYPE);
    }

    public byte[] encrypt(byte[] clearText) throws GeneralSecurityException {
        return doCipher(clearText, Cipher.ENCRYPT_MODE);
    }

    public byte[] decrypt(byte[] crypted) throws GeneralSecurityException {
        return doCipher(crypted, Cipher.DECRYPT_MODE);
    }

    private byte[] doCipher(byte[] bytes, int encryptMode) throws GeneralSecurityException {
        // A fresh Cipher is made on every call, so no cipher state carries over between calls and
        // only keySpec is shared.
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(encryptMode, keySpec);
        byte[] encrypted = cipher.doFinal(bytes);
        return encrypted;
    }

    private byte[] md5(byte[] inputKey) {
        MessageDigest md;

        InputStream is = new ByteArrayInputStream(inputKey);
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Common.WriteLog(e, null);
            md = null;
        }
        try {
            while (true) {
                // The stream reads the array's own bytes back into it, so its contents stay the
                // same and every input byte reaches the digest; an empty key reads 0 and breaks at
                // once, giving the digest of empty input.
                int numRead = is.read(inputKey);
                if (numRead <= 0) {
                    break;
                }
                md.update(inputKey, 0, numRead);
            }
        } catch (IOException e) {
            Common.WriteLog(e, null);
        }

        return md.digest();
    }

}
