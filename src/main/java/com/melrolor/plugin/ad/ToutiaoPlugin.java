/*
 * Passes plugin lifecycle callbacks to the AppLog SDK and mirrors key moments through the base
 * plugin's putReportParam and sendReport. The SDK is set up once: on activity creation when
 * phone-state permission is held or not needed, otherwise after the permission result arrives
 * either way. The initialized flag is the shared state; role, login and pay events are dropped
 * until it is set. Slot 1 of each report holds a code: "1" init, "2" OAID loaded, "3" register,
 * "4" purchase.
 */
package com.melrolor.plugin.ad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.plugin.BasePlugin;
import com.melrolor.group.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头条广告SDK插件。
 **/
public class ToutiaoPlugin extends BasePlugin {

    /** 初始化状态 */
    private boolean initialized;

    @Override
    public void onApplicationCreate(Application application, String ad) {
        // 类的初始化
        super.onApplicationCreate(application, ad);
    }

    @Override
    public void onActivityCreate(final Activity activity) {
        super.onActivityCreate(activity);
        // When permission is still missing, setup waits for onPermissionsGranted or
        // onPermissionsDenied.
        if (hasPhoneStatePermission(activity)) {
            initSdk(activity.getApplicationContext());
        }
    }

    /**
     * 初始化头条广告SDK
     *
     * @param context 上下文
     */
    private void initSdk(Context context) {
        if (initialized) return;
        // The flag is set first so the activity callback and both permission callbacks can all
        // call initSdk while setup runs only once.
        initialized = true;

        String[] config = getConfig();

        InitConfig initConfig = new InitConfig(config[1], getChannel());
        initConfig.setUriConfig(0);
        initConfig.setEnablePlay(true);// 开启头条游戏玩法

        // 调试模式下，是否输出调试信息
        AppLog.setEnableLog(Logger.isEnabled());
        AppLog.init(context, initConfig);

        log("头条广告SDK初始化成功");

        try {
            // Code "1" in slot 1 marks the setup report.
            putReportParam(1, "1");
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 设置OAID观察者
        AppLog.setOaidObserver(new IOaidObserver() {
            @Override
            public void onOaidLoaded(final IOaidObserver.Oaid oaid) {
                if (oaid != null && !TextUtils.isEmpty(oaid.id)) {
                    Log.d("demo_sdk_ad", "头条广告SDK获取OAID=" + oaid.id);
                    try {
                        putReportParam(1, "2");
                        putReportParam(7, oaid.id);
                        sendReport();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 判断是否有系统权限
     *
     * @param activity Activity
     * @return 有系统授权返回true，否则返回false
     */
    private boolean hasPhoneStatePermission(final Activity activity) {
        // Below Android 6.0 permissions are granted at install time, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                // Android 6.0(M)以上系统，targetSdkVersion>=23 检查获取手机信息权限
                if (packageInfo != null && packageInfo.applicationInfo.targetSdkVersion >=
                        Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onPermissionsGranted(final Activity activity, final String[] data) {
        initSdk(activity.getApplicationContext());
    }

    @Override
    public void onPermissionsDenied(final Activity activity, final String[] data) {
        // Setup runs whichever way the user answered; initSdk's flag keeps it to one run.
        initSdk(activity.getApplicationContext());
    }

    @Override
    public void onRoleEvent(final Context context, JSONObject ep) {
        super.onRoleEvent(context, ep);
        try {
            if (!initialized) return;
            // getString throws JSONException when req_type is missing, which the catch below
            // absorbs.
            String reqType = ep.getString("req_type");
            // 创建角色
            if (reqType.equals("create_role")) {
                GameReportHelper.onEventCreateGameRole(ep.getString("role_id"));
                log("上报了头条用户创建角色事件");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginResult(final int type, final JSONObject data) {
        super.onLoginResult(type, data);
        if (!initialized) return;
        // optBoolean gives false when the key is absent, so only explicit registrations are
        // reported.
        if (data.optBoolean("is_register")) {
            GameReportHelper.onEventRegister("account", true);
            log("-----上报了头条注册事件------");
            try {
                putReportParam(1, "3");
                // optString gives an empty string when user_id is missing, and that is what goes
                // into slot 8.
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
        // Only code -1 counts as failure; any other code is reported as a purchase, and this check
        // comes before the initialized check.
        if (code == -1) {
            log("支付失败，不调用sdk上报");
            return;
        }

        if (!initialized) return;
        // optInt gives 0 when total_fee is missing, so such a purchase is reported with amount 0.
        int total_fee = data.optInt("total_fee");

        GameReportHelper.onEventPurchase(null, null,
                null, 1, null,
                "¥", true, total_fee);
        log("上报了头条支付事件=" + total_fee);
        try {
            putReportParam(1, "4");
            // Slots 8, 9 and 10 carry the user ID from TYSDK, the amount and the order ID.
            putReportParam(8, TYSDK.API.getUserID());
            putReportParam(9, String.valueOf(total_fee));
            putReportParam(10, data.optString("order_id"));
            sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
