/*
 * Small static helpers for time strings, MD5 hashing, Base64 encoding and a package lookup.
 * digest, encrypt and toStorageKey all route through getStringMd5, so they return identical output
 * for identical input, and encodeValue delegates to Base64Codec.
 */
package com.melrolor.group.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melrolor.group.network.crypto.Base64Codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String currentTime() {
        // Uses the device's default time zone; the fixed locale keeps the digits and pattern
        // independent of the user's language settings.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA).format(new Date());
    }

    /**
     * 当前毫秒时间
     */
    public static String currentTimeMillis() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 当前秒级时间戳
     */
    public static String timestamp() {
        // Integer division truncates, so 12345678 ms gives "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 签名摘要
     */
    public static String digest(String text) {
        return getStringMd5(text);
    }

    /**
     * MD5小写十六进制，null按空串计算
     */
    public static String getStringMd5(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes, printed as 32 lowercase hex digits.
            byte[] bytes = md5.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff turns a negative byte such as -1 into 255, so it prints as "ff" and not
                // as a sign-extended value.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 内存中保存的会话密钥编码
     */
    public static String encodeValue(String value) {
        return Base64Codec.encode(value);
    }

    /**
     * 提交前的密码处理
     */
    public static String encrypt(String password) {
        return getStringMd5(password);
    }

    /**
     * 账号存储使用的键
     */
    public static String toStorageKey(String key) {
        return getStringMd5(key);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only NameNotFoundException means not installed; other exceptions propagate to the
            // caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
