/*
 * Encrypts and decrypts strings with AES/ECB/PKCS5Padding under one fixed key. Plaintext is
 * handled as UTF-8 and ciphertext as Base64 without line wraps.
 */
package com.ralvodex.sdk.purchase.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final String KEY = "RalvodexPurchase";

    public static String encrypt(String text) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("utf-8")), Base64.NO_WRAP);
    }

    /**
     * Throws for text that is not Base64 of whole 16-byte cipher blocks under this key, such as a
     * plain-text reply.
     */
    public static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "utf-8");
    }

    /**
     * Makes a new Cipher on every call, because Cipher objects hold state and are not thread-safe.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes("utf-8"), "AES"));
        return cipher;
    }
}
