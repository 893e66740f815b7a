/*
 * Reads device and app facts for the SDK: signing certificate hash, build fields, manifest
 * meta-data, language and connectivity. Most methods return an empty string rather than null when
 * a value is absent. getMetaValue is the exception and returns null, which getChannel maps to "".
 */
package com.melrolor.group.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

public class DeviceInfo {

    /**
     * 应用签名证书的MD5，无签名时为空串
     */
    public static String getAppSign(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed, as the 32-character MD5 of its character form.
            if (info.signatures != null && info.signatures.length > 0) {
                return AppUtils.getStringMd5(info.signatures[0].toCharsString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 清单中meta-data "CHANNEL"给出的设备渠道，没有时为空串
     */
    public static String getChannel(Context context) {
        String channel = getMetaValue(context, "CHANNEL");
        return channel == null ? "" : channel;
    }

    public static String getLanguage(Context context) {
        // The context is not used; the result comes from the JVM default locale, for example "zh"
        // or "en".
        return Locale.getDefault().getLanguage();
    }

    /**
     * 广告标识(IDFA)只在iOS上有，Android上为空串
     */
    public static String getIdfa(Context context) {
        return "";
    }

    /**
     * 用于计算设备ID的本机参数
     */
    public static String getDeviceParams(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Plain concatenation without separators; a null ANDROID_ID appears as the text "null".
        return androidId + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
    }

    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                // Non-string values are converted with String.valueOf, so a numeric CHANNEL of 5
                // reads as "5".
                return value == null ? null : String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Only code 0 counts as offline; WiFi, mobile and other connections all count as
        // available.
        return NetworkUtils.getNetworkType(context) != 0;
    }
}
