/*
 * Provides the base for channel plugins: it keeps the `SdkCallback` that subclasses report
 * through, loads an OAID helper by reflection at SDK start, and turns role report JSON into
 * ordered arrays for `ServerApi`. Most other public methods are empty hooks that subclasses
 * override. `init` is the only shown place that sets the callback, so `getCallback()` returns null
 * until `init` has run.
 */
package com.melrolor.group.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.melrolor.group.core.AppHolder;
import com.melrolor.group.callback.SdkCallback;
import com.melrolor.group.network.ServerApi;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseChannel {
    /**
     * Null until `init` or `setCallback` runs; subclasses read it through `getCallback()` without
     * a null check.
     */
    private SdkCallback callback;

    protected void setCallback(SdkCallback callback) {
        this.callback = callback;
    }

    protected SdkCallback getCallback() {
        return callback;
    }

    /**
     * SDK初始化
     */
    public void initSdk(Application application) {
        // At this level, SDK start only sets up OAID; subclasses can add their own steps.
        initOaid(application);
    }

    /**
     * 初始化OAID接口
     */
    private void initOaid(Application application) {
        String className = "com.melrolor.plugin.oaid.MsaSDK";
        String initMethodName = "initApp";
        try {
            // When the helper class is absent from the build, `ClassNotFoundException` is caught
            // and printed, so `initSdk` still returns normally.
            Class<?> msaClass = Class.forName(className);
            // `newInstance` needs an accessible no-argument constructor; failures arrive as
            // `InstantiationException` or `IllegalAccessException` and are only printed.
            Object msaSdk = msaClass.newInstance();
            Class<?>[] classes = new Class<?>[]{Application.class};
            Object[] objects = new Object[]{application};
            invokeMethod(msaSdk, initMethodName, classes, objects);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the method by exact parameter types, first with `getMethod` (public, including
     * inherited), then with `getDeclaredMethod` (any access, declared on this class only); it
     * returns the invocation result, or null when both attempts fail.
     */
    private Object invokeMethod(Object obj, String methodName, Class<?>[] classes,
                                Object[] objects) {
        Object result = null;
        Class<?> c = obj.getClass();
        try {
            Method method = c.getMethod(methodName, classes);
            // `setAccessible(true)` lets a non-public method be invoked once it is found.
            method.setAccessible(true);
            result = method.invoke(obj, objects);
        } catch (Exception e) {
            try {
                Method method = c.getDeclaredMethod(methodName, classes);
                method.setAccessible(true);
                result = method.invoke(obj, objects);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 初始化
     */
    public void init(Activity activity, SdkCallback callback) {
        this.setCallback(callback);
    }

    /**
     * 上报角色数据接口
     *
     * @param jsonObject 上报的角色数据
     */
    public void reportData(Context context, JSONObject jsonObject) {
        // The array is positional: index 0 is always "ar", index 1 is the request type, and the
        // fields follow in a fixed order that the server call depends on.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("ar");

        // `optString` yields an empty string for missing keys, so every slot is still filled and
        // positions never shift; a request type not listed below builds the array but sends
        // nothing.
        String reqType = jsonObject.optString("req_type");
        jsonArray.put(reqType);

        // Sizes by type: `enter_game_data` gives 2+5+6+3 = 16 entries, `role_upgrade` gives 13,
        // and `buy_goods` gives 2+5+7 = 14.
        if (reqType.equals("enter_game_data") || reqType.equals("role_upgrade")
                || reqType.equals("buy_goods")) {
            jsonArray.put(jsonObject.optString("user_id"));
            jsonArray.put(jsonObject.optString("role_id"));
            jsonArray.put(jsonObject.optString("role_level"));
            jsonArray.put(jsonObject.optString("role_name"));
            jsonArray.put(jsonObject.optString("server_id"));

            // Only these two types carry the currency, points and time fields; `buy_goods` takes
            // the cost and goods fields in the else branch.
            if (reqType.equals("enter_game_data") || reqType.equals("role_upgrade")) {
                //enter_game_data 进入游戏数据上报
                //role_upgrade 角色升级数据
                jsonArray.put(jsonObject.optString("member_level"));
                jsonArray.put(jsonObject.optString("currency"));
                jsonArray.put(jsonObject.optString("bind_currency"));
                jsonArray.put(jsonObject.optString("point"));
                jsonArray.put(jsonObject.optString("role_create_time"));
                jsonArray.put(jsonObject.optString("last_upgrade_time"));
                // The power, new-role flag and login time are appended last, and only for the
                // enter-game report.
                if (reqType.equals("enter_game_data")) {
                    jsonArray.put(jsonObject.optString("power"));
                    jsonArray.put(jsonObject.optString("is_new"));
                    jsonArray.put(jsonObject.optString("login_time"));
                }
            } else {
                //buy_goods 角色购买数据
                jsonArray.put(jsonObject.optString("cost_currency"));
                jsonArray.put(jsonObject.optString("cost_bind_currency"));
                jsonArray.put(jsonObject.optString("currency_remain"));
                jsonArray.put(jsonObject.optString("bind_currency_remain"));
                jsonArray.put(jsonObject.optString("goods_num"));
                jsonArray.put(jsonObject.optString("goods_name"));
                jsonArray.put(jsonObject.optString("goods_desc"));
            }
            // All three of these types share one endpoint and are told apart by the request type
            // at index 1.
            ServerApi.reportData(jsonArray);
        } else if (reqType.equals("create_role") || reqType.equals("role_rename")) {
            //创建角色上传 或者 角色重命名
            jsonArray.put(jsonObject.optString("cur_channel"));
            // Create and rename reports use their own field set, starting with `cur_channel`, and
            // produce 11 entries for `create_role`.
            jsonArray.put(jsonObject.optString("user_id"));
            jsonArray.put(jsonObject.optString("role_id"));
            jsonArray.put(jsonObject.optString("role_name"));
            jsonArray.put(jsonObject.optString("game_server"));
            jsonArray.put(jsonObject.optString("op_time"));
            jsonArray.put(jsonObject.optString("op_ip"));
            jsonArray.put(jsonObject.optString("nonce_str"));
            jsonArray.put(jsonObject.optString("attach"));
            // Rename adds `is_sdk` as the 12th entry and goes to a separate endpoint from
            // `create_role`.
            if (reqType.equals("role_rename")) {
                jsonArray.put(jsonObject.optString("is_sdk"));
                ServerApi.reportRoleRename(jsonArray);
            } else {
                ServerApi.reportCreateRole(jsonArray);
            }
        }
    }

    /**
     * 显示Toast
     */
    public void showToast(String msg) {
        // The context comes from `AppHolder` rather than a parameter, so a toast can be shown
        // without an Activity; it is always shown with the long duration.
        Context context = AppHolder.getInstance.getContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    /**
     * SDK初始化成功调用
     */
    public void onSdkInit() {

    }

    /**
     * 显示登录界面
     */
    public void showLogin(Activity activity) {

    }

    /**
     * 显示防沉迷认证界面
     */
    public void showTrigAntiIndulgence(Activity activity, int position) {

    }

    /**
     * 开启调起的其他页面返回时调用
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        Intent返回结果
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * 权限申请返回结果通知
     *
     * @param requestCode  请求码
     * @param permissions 所需权限
     * @param grantResults 结果码
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {

    }

    /**
     * 游戏内部有新的Intent唤醒Activity调用
     */
    public void onNewIntent(Activity activity, Intent intent) {

    }

    /**
     * 配置变发生化时
     *
     * @param config   配置
     */
    public void onConfigurationChanged(Activity activity, Configuration config) {

    }

    /**
     * 初始化Activity时调用
     *
     * @param saved    携带数据
     */
    public void onCreate(Activity activity, Bundle saved) {

    }

    /**
     * 传入用户信息到SDK
     */
    public void onUserInfo(Activity activity, String userId) {

    }

    /**
     * 调起支付接口
     *
     * @param activity      当前活动页面
     * @param jsonObject 携带的支付数据
     */
    public void pay(Activity activity, JSONObject jsonObject) {

    }

    /**
     * 获取焦点改变时调用
     *
     * @param hasFocus 是否获得焦点
     */
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    /**
     * 设置权限回调
     *
     * @param permissions 权限列表
     */
    public void setResultPermissions(Activity activity, String[] permissions) {

    }

    /**
     * SDK销毁调用
     */
    public void onSdkDestroy() {

    }

    /**
     * 接收返回状态值
     *
     * @param status 状态值
     * @param obj    自定义参数
     */
    public void onResult(int status, JSONObject obj) {

    }

    /**
     * 登录
     */
    public void login(Activity activity) {
    }

    /**
     * 登录接口
     *
     * @param jsonObject 携带参数
     */
    public void loginWithParams(Activity activity, JSONObject jsonObject) {

    }

    /**
     * 处理权限回调结果
     *
     * @param permissions 权限列表
     */
    public void onResultPermissions(Activity activity, String[] permissions) {

    }

    /**
     * 切换账号
     */
    public void switchAccount(Activity activity) {
    }

    /**
     * 登录切换
     *
     * @param jsonObject 携带切换数据
     */
    public void onSwitchAccount(Activity activity, JSONObject jsonObject) {

    }

    /**
     * 退出提示框接口
     */
    public void exitGame(Activity activity) {

    }

    /**
     * 显示加载中
     */
    public void showLoading() {

    }

    /**
     * 隐藏加载中
     */
    public void hideLoading() {

    }

    /**
     * 接收服务器推送的扩展事件(公告等)
     *
     * @param data 事件数据
     */
    public void onExtraEvent(Activity activity, JSONObject data) {

    }

    //=====以下接口为SDK生命周期处理接口==========

    /**
     * 暂无用
     */
    public void onStart(Activity activity) {

    }

    /**
     * 暂无用
     */
    public void onResume(Activity activity) {

    }

    /**
     * 暂无用
     */
    public void onPause(Activity activity) {

    }

    /**
     * 暂无用
     */
    public void onStop(Activity activity) {

    }

    /**
     * 暂无用
     */
    public void onRestart(Activity activity) {

    }

    /**
     * 页面销毁时调用
     */
    public void onDestroy(Activity activity) {

    }
}
