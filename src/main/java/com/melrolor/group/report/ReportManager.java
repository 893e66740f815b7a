/*
 * A single enum instance fans SDK events out to ad plugins. onApplicationCreate must run first: it
 * reads the setting, creates each plugin by class name through ReflectUtil and hands it its
 * segment. Every later call loops over that list in creation order. Permission checks go through
 * ActivityCompat, and the outcome reaches plugins as one granted or denied verdict for the whole
 * set, either directly or via onRequestPermissionsResult.
 */
package com.melrolor.group.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.plugin.BasePlugin;
import com.melrolor.group.util.Logger;
import com.melrolor.group.util.ReflectUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 把生命周期、角色、登录、支付、退出和权限结果交给广告插件。
 * 插件来自内存值 ad_sdk_setting：每个插件一段，以";"分隔，段内以","分隔，第一项为插件类名。
 */
public enum ReportManager {
    getInstance;

    public static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Filled only by onApplicationCreate; while it is empty, every forwarding method does nothing.
     */
    private final List<BasePlugin> plugins = new ArrayList<>();

    /**
     * 创建广告插件，应用启动时调用一次
     */
    public void onApplicationCreate(Application application) {
        String setting = PreferenceCache.CACHE.getMemoryValue("ad_sdk_setting");
        if (TextUtils.isEmpty(setting)) {
            return;
        }
        // A segment whose first item names no class, cannot be instantiated or is not a BasePlugin
        // is skipped silently. An empty segment yields an empty class name and is skipped the same
        // way. Each call appends, so plugins from an earlier call remain.
        for (String ad : setting.split(";")) {
            Object object = ReflectUtil.newInstance(ad.split(",")[0].trim());
            if (object instanceof BasePlugin) {
                BasePlugin plugin = (BasePlugin) object;
                plugin.onApplicationCreate(application, ad);
                plugins.add(plugin);
                Logger.log("创建广告插件：" + ad);
            }
        }
    }

    /**
     * Role data reaches plugins through onRoleEvent.
     */
    public void init(Context context, JSONObject params) {
        for (BasePlugin plugin : plugins) {
            plugin.onRoleEvent(context, params);
        }
    }

    public void onCreate(Activity activity, Bundle bundle) {
        for (BasePlugin plugin : plugins) {
            plugin.onActivityCreate(activity);
        }
    }

    public void onLoginSuccess(int code, JSONObject object) {
        for (BasePlugin plugin : plugins) {
            plugin.onLoginResult(code, object);
        }
    }

    public void reportPay(int code, JSONObject object) {
        for (BasePlugin plugin : plugins) {
            plugin.onPayResult(code, object);
        }
    }

    public void onExit(int code) {
        for (BasePlugin plugin : plugins) {
            plugin.onExit(code);
        }
    }

    /**
     * 向系统申请尚未授予的权限，都已授予时直接通知插件
     */
    public void requestPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are requested: for CAMERA and RECORD_AUDIO with
            // CAMERA already granted, just RECORD_AUDIO is asked for.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            notifyPermissions(activity, permissions, true);
        } else {
            // The answer returns through onRequestPermissionsResult with PERMISSION_REQUEST_CODE,
            // so plugins then see only the requested subset.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 只检查不申请，按当前授权状态通知插件
     */
    public void checkPermissions(Activity activity, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // &= keeps false once any permission is missing; with an empty array the result stays
            // true.
            granted &= ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        notifyPermissions(activity, permissions, granted);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for requests made elsewhere with other codes are ignored.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        boolean granted = true;
        for (int result : grantResults) {
            // The set counts as granted only when every returned result is PERMISSION_GRANTED; one
            // denial marks the whole set denied.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        notifyPermissions(activity, permissions, granted);
    }

    /**
     * All plugins get the same verdict for the whole array; there is no per-permission split.
     */
    private void notifyPermissions(Activity activity, String[] permissions, boolean granted) {
        for (BasePlugin plugin : plugins) {
            if (granted) {
                plugin.onPermissionsGranted(activity, permissions);
            } else {
                plugin.onPermissionsDenied(activity, permissions);
            }
        }
    }

    // 以下生命周期插件没有处理
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
