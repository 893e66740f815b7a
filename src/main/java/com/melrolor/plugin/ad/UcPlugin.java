/*
 * Passes plugin lifecycle callbacks to GismSDK and mirrors registration, purchase and launch
 * through the base plugin's putReportParam and sendReport. The SDK is set up directly in
 * onApplicationCreate, so there is no initialized flag and later callbacks report at once. Launch
 * is reported after the permission request ends, whether granted or denied. Slot 1 of each report
 * holds a code: "1" launch, "3" register, "4" purchase.
 */
package com.melrolor.plugin.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.elsavia.sdk.GismConfig;
import com.elsavia.sdk.GismEventBuilder;
import com.elsavia.sdk.GismSDK;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.plugin.BasePlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UC广告平台插件.
 **/
public class UcPlugin extends BasePlugin {

    @Override
    public void onApplicationCreate(Application application, String ad) {
        // 类的初始化
        super.onApplicationCreate(application, ad);

        // Elements 1 and 2 of the config array become the Gism app ID and app name.
        String[] config = getConfig();
        // 初始化SDK
        GismSDK.init(
                GismConfig.newBuilder(application)
                        .appID(config[1])
                        .appName(config[2])
                        .appChannel(getChannel())
                        .build()
        );
        log("----初始化了UC广告 sdk----");
    }

    @Override
    public void onRoleEvent(Context context, JSONObject ep) {
        super.onRoleEvent(context, ep);
        try {
            // A missing req_type makes getString throw, and the catch below absorbs it.
            String reqType = ep.getString("req_type");
            // 创建角色事件
            if (reqType.equals("create_role")) {
                GismSDK.onEvent(GismEventBuilder.onRoleEVent().build());
                log("上报了UC用户创建角色事件");
            } else if (reqType.equals("role_upgrade")) {
                // optInt gives 0 when role_level is missing, so the upgrade is then reported at
                // level 0.
                GismSDK.onEvent(
                        GismEventBuilder.onUpgradeEvent().level(ep.optInt("role_level")).build());
                log("上报了UC用户角色升级事件" + ep.optInt("role_level"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginResult(final int type, final JSONObject data) {
        super.onLoginResult(type, data);
        // optBoolean gives false when is_register is absent, so only explicit registrations are
        // reported.
        if (data.optBoolean("is_register")) {
            GismSDK.onEvent(GismEventBuilder.onRegisterEvent()
                    .isRegisterSuccess(true)
                    .registerType("account")
                    .build());
            log("上报了UC广告SDK注册统计");
            try {
                putReportParam(1, "3");
                putReportParam(8, data.optString("user_id"));
                sendReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPayResult(final int code, final JSONObject data) {
        super.onPayResult(code, data);
        try {
            // getInt throws when total_fee is missing or not a number, and the catch then skips
            // both the Gism event and the own report.
            int total_fee = data.getInt("total_fee");

            GismSDK.onEvent(GismEventBuilder.onPayEvent()
                    .isPaySuccess(true)
                    .payAmount(total_fee)
                    .build());
            log("上报了UC广告SDK支付统计");

            // Code "4" in slot 1, then user ID, amount and order ID in slots 8 to 10.
            putReportParam(1, "4");
            putReportParam(8, TYSDK.API.getUserID());
            putReportParam(9, String.valueOf(total_fee));
            putReportParam(10, data.optString("order_id"));
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExit(final int type) {
        super.onExit(type);
        // Only type 0 reports leaving the app to Gism; other types reach the base class alone.
        if (type == 0) {
            log("上报了UC广告SDK退出游戏");
            GismSDK.onExitApp();
        }
    }

    @Override
    public void onPermissionsGranted(final Activity activity, final String[] data) {
        super.onPermissionsGranted(activity, data);
        reportAppLaunch();
    }

    @Override
    public void onPermissionsDenied(final Activity activity, final String[] data) {
        super.onPermissionsDenied(activity, data);
        // Launch is reported once the permission request ends, whichever way the user answered.
        reportAppLaunch();
    }

    /**
     * 上报App启动
     */
    private void reportAppLaunch() {
        // The launch event goes to Gism first, then the own report with code "1" in slot 1.
        GismSDK.onLaunchApp();
        try {
            putReportParam(1, "1");
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
