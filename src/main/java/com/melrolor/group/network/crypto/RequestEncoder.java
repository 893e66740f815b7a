/*
 * Packs a handshake as a JSON array of the key, the IV and the text encrypted with that same pair,
 * in that order: [key, iv, ciphertext].
 */
package com.melrolor.group.network.crypto;

import org.json.JSONArray;

/**
 * 握手请求：带上本次随机的key与iv，正文用它们加密
 */
public class RequestEncoder {

    public static JSONArray encode(String key, String iv, String text) {
        JSONArray array = new JSONArray();
        array.put(key);
        array.put(iv);
        array.put(Crypto.encrypt(key, iv, text));
        return array;
    }
}
