/*
 * Returns the app's own versionCode, or 1 when its package info cannot be found.
 */
package com.melrolor.sdk.api.image;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用版本号，图片缓存随版本更新而失效
 */
public class AppVersions {

    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
