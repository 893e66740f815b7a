/*
 * Finds the app's own resource ids by name and type, and offers small helpers used around SDK
 * pages: page liveness, phone number format, client order ids and url cache keys.
 */
package com.melrolor.sdk.api.util;

import android.app.Activity;
import android.content.Context;

import com.melrolor.group.util.AppUtils;

import java.util.Random;

/**
 * 资源查找与常用判断
 */
public class CacheKeys {

    /**
     * One generator shared by every order id.
     */
    private static final Random RANDOM = new Random();

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    /**
     * Looks the name up in the app's own package; Resources.getIdentifier returns 0 when no
     * resource of that name and type exists, so callers get 0 instead of an exception.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 页面为空、正在结束或已销毁
     */
    public static boolean isFinishing(Activity activity) {
        // The null test comes first, so a null activity never reaches the calls on it.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * 中国大陆11位手机号
     */
    public static boolean isPhoneNumber(String phone) {
        // matches must fit the whole string: an 11-digit number starting 13 to 19 passes, while
        // one starting 12, or with 10 or 12 digits, fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * 客户端订单号：毫秒时间加4位随机数
     */
    public static String generateOrderId() {
        // With a random value of 42 the suffix is 0042, so the id is the millisecond count
        // followed by exactly four digits; ids made in the same millisecond differ only in that
        // suffix.
        return System.currentTimeMillis() + String.format("%04d", RANDOM.nextInt(10000));
    }

    /**
     * 地址对应的缓存键
     */
    public static String toKey(String url) {
        return AppUtils.getStringMd5(url);
    }
}
