/*
 * Turns text or bytes into single-line Base64 (NO_WRAP, so no line breaks even for long input);
 * text is encoded as UTF-8 first.
 */
package com.melrolor.group.network.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 请求体的Base64编码
 */
public class Base64Codec {

    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
