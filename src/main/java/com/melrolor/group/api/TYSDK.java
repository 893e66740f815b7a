/*
 * Exposes a single `API` enum constant as the game-facing entry point, which forwards most calls
 * to an `AbstractSdk` plugin created once by reflection, falling back to `DefaultSdk`. Several
 * public methods forward to a plugin method with a different name, so the mapping must be read
 * line by line rather than guessed from names. User info, OAID and request signing bypass the
 * plugin and go straight to `PreferenceCache` and `ApiClient`. The deprecated `init` overload
 * stores game id, secret and channel in the cache before handing over to the plugin.
 */
package com.melrolor.group.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.lifecycle.AbstractSdk;
import com.melrolor.group.lifecycle.DefaultSdk;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.util.Logger;
import com.melrolor.group.util.ReflectUtil;

import org.json.JSONException;
import org.json.JSONObject;

public enum TYSDK {
    API;

    /**
     * Built once when the enum constant is constructed and never reassigned, so every delegating
     * method below shares this one plugin instance for the life of the process.
     */
    private AbstractSdk plugin = createPlugin();

    private AbstractSdk createPlugin() {
        String clsName = "com.melrolor.group.GZPermissionsProject";
        // If `ReflectUtil` yields null or an object that is not an `AbstractSdk`, the method falls
        // through to `DefaultSdk`, so `plugin` is never null.
        Object object = ReflectUtil.newInstance(clsName);
        if (object != null && object instanceof AbstractSdk) {
            return (AbstractSdk) object;
        }
        return new DefaultSdk();
    }

    /**
     * 获取SDK的版本号
     *
     * @return 版本号
     */
    public String getSdkVersionName() {
        // The version is a fixed literal and does not depend on the plugin or any cache.
        return "2.5";
    }

    /**
     * 初始化
     *
     * @param activity  活动页
     * @param callback 回调接口
     */
    public void init(Activity activity, TYCallback callback) {
        Logger.log("--TYSDK-----init------");
        plugin.initSdk(activity, callback);
    }

    /**
     * 初始化
     *
     * @param activity     活动页
     * @param gameId     游戏ID
     * @param channelId  渠道码
     * @param gameSecret 游戏密钥
     * @param callback   回调接口
     */
    @Deprecated
    public void init(Activity activity, String gameId, String channelId, String gameSecret,
                     TYCallback callback) {
        Logger.log("--TYSDK-----init------" + gameId + "|" + channelId);

        // `game_id` and `game_secret` are saved through `saveValue`, while the caller's channel
        // goes only to memory under `channel_id_old` here.
        PreferenceCache.CACHE.saveValue("game_id", gameId);
        PreferenceCache.CACHE.saveValue("game_secret", gameSecret);
        PreferenceCache.CACHE.putMemoryValue("channel_id_old", channelId);

        // The channel is persisted as `channel_id` only when `ApiClient.getChannelId()` is null or
        // empty; otherwise only the in-memory copy keeps the value passed in.
        if (TextUtils.isEmpty(ApiClient.API.getChannelId())) {
            //替换新的ChannelId
            PreferenceCache.CACHE.saveValue("channel_id", channelId);
        }
        // Delegation happens after the cache writes, so the values are already stored when
        // `plugin.initSdk` runs.
        plugin.initSdk(activity, callback);
    }

    /**
     * 登录
     *
     * @param activity 活动页
     */
    public void login(Activity activity) {
        Logger.log("--TYSDK-----login------");
        // The parameterless login goes to `plugin.onReady`, not to a login method.
        plugin.onReady(activity);
    }

    /**
     * 登录
     *
     * @param activity 活动页
     * @param params   携带数据
     */
    public void login(Activity activity, JSONObject params) {
        // `params` must be non-null because `toString` is called for the log before delegating to
        // `plugin.onPreLogin`.
        Logger.log("--TYSDK-----login------" + params.toString());
        plugin.onPreLogin(activity, params);
    }

    /**
     * 上报用户角色数据
     *
     * @param context  上下文对象
     * @param jsonData 用户角色数据
     */
    public void reportData(Context context, JSONObject jsonData) {
        Logger.log("--TYSDK-----reportData------" + jsonData.toString());
        // Role data is forwarded to `plugin.init(context, jsonData)`; `jsonData` must be non-null
        // for the log line.
        plugin.init(context, jsonData);
    }

    /**
     * 支付
     *
     * @param activity 活动页
     * @param json     支付信息
     */
    public void pay(Activity activity, JSONObject json) {
        Logger.log("--TYSDK-----pay------" + json.toString());
        // Payment is forwarded to `plugin.login(activity, json)`.
        plugin.login(activity, json);
    }

    /**
     * 切换
     *
     * @param activity 活动页
     */
    public void switchAccount(Activity activity) {
        Logger.log("--TYSDK-----switchAccount------");
        // Account switching is forwarded to `plugin.showToolbar`.
        plugin.showToolbar(activity);
    }

    /**
     * 退出
     *
     * @param activity 活动页
     */
    public void exitGame(Activity activity) {
        Logger.log("--TYSDK-----exitGame------");
        // Exiting is forwarded to `plugin.showPlatformView`.
        plugin.showPlatformView(activity);
    }

    /**
     * 权限处理
     *
     * @param context     上下文对象
     * @param permissions 权限
     */
    public void setResultPermissions(Context context, String[] permissions) {
        Logger.log("--TYSDK-----setResultPermissions------");
        plugin.saveResultPermissions(context, permissions);
    }

    /**
     * 防沉迷认证
     *
     * @param activity 活动页
     */
    public void showTrigAntiIndulgence(Activity activity, int position) {
        Logger.log("--TYSDK-----showTrigAntiIndulgence------" + position);
        // The `position` value is passed through unchanged to `plugin.onIntEvent`.
        plugin.onIntEvent(activity, position);
    }

    /**
     * 获取用户信息
     */
    public JSONObject getUserInfo() {
        // Only the in-memory value is read; a new `JSONObject` is parsed on every call, and null
        // is returned when the value is empty or fails to parse.
        String accountCache = PreferenceCache.CACHE.getMemoryValue("user_info");
        if (!TextUtils.isEmpty(accountCache)) {
            try {
                return new JSONObject(accountCache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取用户ID
     */
    public String getUserID() {
        JSONObject object = getUserInfo();
        if (object != null) {
            try {
                // A missing `user_id` key throws a `JSONException` that is caught here, so the
                // caller gets null just as it does when there is no user info.
                return object.getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 设置设备OAID
     *
     * @param oaid 设备唯一编号
     */
    public void setOAID(String oaid) {
        // Values shorter than 10 characters are silently dropped; for example, "abc" (length 3)
        // changes nothing, and null is ignored too.
        if (!TextUtils.isEmpty(oaid) && oaid.length() >= 10) {
            Logger.log("--TYSDK-----setOAID------" + oaid);
            PreferenceCache.CACHE.putMemoryValue("device_oaid", oaid);
            // Written both to memory and to the encrypted setting so that `getOAID` can recover
            // the value after the memory copy is lost.
            PreferenceCache.CACHE.putEncryptedSetting("device_oaid", oaid);//存入缓存中
        }
    }

    /**
     * 获取设备OAID
     */
    public String getOAID() {
        // Memory is checked first, then the encrypted setting; a hit there is copied back to
        // memory so later calls skip the encrypted read, and the method returns null or empty when
        // both are empty.
        String oaid = PreferenceCache.CACHE.getMemoryValue("device_oaid");
        if (TextUtils.isEmpty(oaid)) {
            oaid = PreferenceCache.CACHE.getEncryptedSetting("device_oaid");
            if (!TextUtils.isEmpty(oaid)) {
                PreferenceCache.CACHE.putMemoryValue("device_oaid", oaid);
            }
        }
        return oaid;
    }

    /**
     * 获取请求签名处理
     *
     * @param jsonObject 需要加签的JSON数据
     * @return 签名字符串
     */
    public String getSign(JSONObject jsonObject, String timestamp) {
        // `timestamp` fills the second argument of `signRequest`, and the result is upper-cased
        // before it is returned.
        return ApiClient.API.signRequest(jsonObject, timestamp).toUpperCase();
    }

    @Deprecated
    public String getSign(JSONObject jsonObject) {
        // This overload passes the game secret in the same second slot that the newer overload
        // fills with a timestamp.
        return ApiClient.API.signRequest(jsonObject,
                ApiClient.API.getGameSecret()).toUpperCase();
    }

    //生命周期事件
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Logger.log("--TYSDK-----onCreate------");

        plugin.onCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        Logger.log("--TYSDK-----onStart------");

        // `onStart` is forwarded to `plugin.onResume`.
        plugin.onResume(activity);
    }

    public void onResume(Activity activity) {
        Logger.log("--TYSDK-----onResume------");

        // `onResume` is forwarded to `plugin.onPause`.
        plugin.onPause(activity);
    }

    public void onPause(Activity activity) {
        Logger.log("--TYSDK-----onPause------");

        // `onPause` is forwarded to `plugin.onStop`.
        plugin.onStop(activity);
    }

    public void onStop(Activity activity) {
        Logger.log("--TYSDK-----onStop------");
        // `onStop` is forwarded to `plugin.onDestroy`.
        plugin.onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        Logger.log("--TYSDK-----onRestart------");
        plugin.onRestart(activity);
    }

    public void onDestroy(Activity activity) {
        Logger.log("--TYSDK-----onDestroy------");
        // `onDestroy` is forwarded to `plugin.onStart`.
        plugin.onStart(activity);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        Logger.log("--TYSDK-----onWindowFocusChanged------");

        plugin.onWindowFocusChanged(activity, hasFocus);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        Logger.log("--TYSDK-----onConfigurationChanged------");

        plugin.onConfigurationChanged(activity, newConfig);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Logger.log("--TYSDK-----onNewIntent------");

        plugin.onNewIntent(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.log("--TYSDK-----onActivityResult------");

        plugin.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Logger.log("--TYSDK-----onRequestPermissionsResult------");

        plugin.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
