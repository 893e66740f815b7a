/*
 * Encrypts and decrypts API payloads with AES in CBC mode, using either the built-in key and IV or
 * a pair supplied by the caller. Ciphertext travels as single-line Base64. Both directions build a
 * fresh Cipher per call through cipher() and wrap any failure in IllegalStateException.
 * randomString draws alphanumeric strings from a shared SecureRandom.
 */
package com.melrolor.group.network.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口数据加解密：AES/CBC/PKCS5Padding，密文为Base64文本
 */
public class Crypto {

    private static final String KEY = "gzsdk-api-key-16";
    private static final String IV = "gzsdk-api-iv-016";
    private static final String LETTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String text) {
        return encrypt(KEY, IV, text);
    }

    public static String decrypt(String text) {
        return decrypt(KEY, IV, text);
    }

    public static String encrypt(String key, String iv, String text) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv)
                    .doFinal(text.getBytes(StandardCharsets.UTF_8));
            // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of UTF-8 become one 16-byte
            // block (24 Base64 characters) and exactly 16 bytes become 32 bytes (44 characters).
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String key, String iv, String text) {
        try {
            // Surrounding whitespace is trimmed before decoding; a wrong key, bad padding or
            // malformed Base64 all surface as IllegalStateException.
            byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv)
                    .doFinal(Base64.decode(text.trim(), Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV are taken as UTF-8 bytes; AES needs a 16, 24 or 32 byte key and CBC a 16 byte
        // IV, otherwise init throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    /**
     * 随机字母数字串
     */
    public static String randomString(int length) {
        // Each character is drawn uniformly from the 62 letters and digits; a length of 0 yields
        // an empty string.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return builder.toString();
    }
}
