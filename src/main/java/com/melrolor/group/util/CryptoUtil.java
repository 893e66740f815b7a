/*
 * Encrypts strings for local storage with AES-GCM, deriving a 128-bit key as the MD5 of the key
 * text. A fresh random 12-byte IV goes in front of the ciphertext, and the whole result is written
 * as uppercase hex. decrypt reverses this layout, and both sides share cipher() so key derivation
 * and tag length stay in step.
 */
package com.melrolor.group.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地存储加解密：AES/GCM，密钥为key的MD5，结果为随机IV加密文的十六进制。
 * 解密非本类生成的数据返回null。
 */
public class CryptoUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String key, String text) {
        try {
            // A new IV per call means encrypting the same text twice gives different output.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is IV(12) + ciphertext + 16-byte tag, so "abc" gives 12+3+16 = 31 bytes,
            // which is 62 hex characters.
            byte[] all = new byte[iv.length + out.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(out, 0, all, iv.length, out.length);
            StringBuilder builder = new StringBuilder();
            for (byte b : all) {
                builder.append(String.format("%02X", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Any failure prints the stack trace and yields null.
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String key, String text) {
        try {
            // Two hex digits make one byte; parseInt accepts either case, and an odd trailing
            // character is ignored.
            byte[] all = new byte[text.length() / 2];
            for (int i = 0; i < all.length; i++) {
                all[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
            }
            byte[] iv = new byte[12];
            System.arraycopy(all, 0, iv, 0, iv.length);
            // GCM checks the tag here, so a wrong key or an altered byte throws and the method
            // returns null; input shorter than 12 bytes also ends in null.
            byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, iv.length, all.length - iv.length);
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5")
                .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
