/*
 * Process-wide static store of the fields sent with every upload. Setters fill the fields at
 * initialisation, refresh stamps the current time in seconds, and toArray packs everything in a
 * fixed order that Uploader attaches to its request. Every field starts as an empty string, so an
 * unset value is still sent in its position.
 */
package com.elsavia.tagent;

import android.content.Context;

import org.json.JSONArray;

/**
 * 每次上传附带的公共参数。
 */
public final class CommonParams {

    private static String packageName = "";
    private static String appKey = "";
    private static String appVersion = "";
    private static String channel = "";
    private static String sdkVersion = "";
    private static String appId = "";
    private static String time = "";

    private CommonParams() {
    }

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public static void setAppKey(String value) {
        appKey = value;
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static void setChannel(String value) {
        channel = value;
    }

    public static void setSdkVersion(String value) {
        sdkVersion = value;
    }

    public static void setAppId(String value) {
        appId = value;
    }

    /**
     * 上传前更新时间
     */
    public static void refresh() {
        // The time stays until the next refresh, so an upload made without refreshing reuses the
        // previous timestamp, or the initial empty string.
        time = TagentUtil.timestamp();
    }

    /**
     * [appId, appKey, appVersion, channel, sdkVersion, packageName, time]
     */
    static JSONArray toArray() {
        // Array order is fixed here; reordering the puts changes what each position of the request
        // carries.
        return new JSONArray().put(appId).put(appKey).put(appVersion).put(channel).put(sdkVersion)
                .put(packageName).put(time);
    }
}
