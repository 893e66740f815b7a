/*
 * Non-final wrapper that sends both directions to Crypto, so text written with encrypt is read
 * back with decrypt.
 */
package com.elsavia.tagent;

import com.melrolor.group.network.crypto.Crypto;

/**
 * 事件文件与上传应答的加解密，使用SDK的接口加密（AES，Base64文本）。
 */
public class Encryptor {

    public String encrypt(String text) {
        return Crypto.encrypt(text);
    }

    public String decrypt(String text) {
        return Crypto.decrypt(text);
    }
}
