/*
 * Default plugin that ReportManager creates and drives; every lifecycle and result callback is
 * empty, so subclasses override only what they need. onApplicationCreate keeps the plugin's
 * comma-split configuration. Subclasses fill a report with putReportParam and send it with
 * sendReport, which posts it encrypted through ApiClient and logs the outcome.
 */
package com.melrolor.group.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.melrolor.group.network.ApiClient;
import com.melrolor.group.network.ApiTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告插件基类。配置为 ad_sdk_setting 中本插件的一段：类名,应用ID,应用名称
 */
public class BasePlugin {

    /**
     * Empty until onApplicationCreate runs, so reading getConfig()[0] before then throws.
     */
    private String[] config = new String[0];
    /**
     * Begins as ["ag"], and every send replaces it with a new array of the same start.
     */
    private JSONArray report = newReport();

    public void onApplicationCreate(Application application, String ad) {
        // A segment like "com.x.AdPlugin,123,Demo" gives three items; trailing empty items are
        // dropped by split.
        config = ad.split(",");
    }

    public void onActivityCreate(Activity activity) {
    }

    public void onRoleEvent(Context context, JSONObject ep) {
    }

    public void onLoginResult(int type, JSONObject data) {
    }

    public void onPayResult(int code, JSONObject data) {
    }

    public void onExit(int type) {
    }

    public void onPermissionsGranted(Activity activity, String[] data) {
    }

    public void onPermissionsDenied(Activity activity, String[] data) {
    }

    /**
     * 配置各项：[0]插件类名，[1]应用ID，[2]应用名称
     */
    protected String[] getConfig() {
        return config;
    }

    protected String getChannel() {
        return ApiClient.API.getChannelId();
    }

    protected void log(String msg) {
        Log.d("demo_sdk_ad", msg);
    }

    /**
     * 设置上报数组的一个位置，位置0为请求码
     */
    protected void putReportParam(int index, String value) throws JSONException {
        // org.json pads with nulls when the index is past the end, so putting at 3 on ["ag"] gives
        // ["ag",null,null,value].
        report.put(index, value);
    }

    /**
     * 把上报数组发给SDK服务器，之后重新开始一份
     */
    protected void sendReport() {
        final JSONArray params = report;
        // Swapped before enqueuing, so parameters written after this call go into the next report
        // and never alter the one in flight.
        report = newReport();
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask<JSONArray>(params) {
            @Override
            public JSONArray parse(JSONArray data) {
                return data;
            }

            @Override
            public void onSuccess(JSONArray result) {
                log("广告上报结果：" + result);
            }

            @Override
            public void onError(JSONArray data) {
                log("广告上报结果：" + data);
            }

            @Override
            public void onFailure(String errorMsg) {
                log("广告上报结果：" + errorMsg);
            }

            @Override
            public void onFinish() {
            }
        }, params);
    }

    private static JSONArray newReport() {
        return new JSONArray().put("ag");
    }
}
