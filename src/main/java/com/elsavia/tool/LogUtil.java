/*
 * Gates debug logging on TagentDebug.enabled. The one-argument form uses the tag "Tagent".
 */
package com.elsavia.tool;

import android.util.Log;

import com.elsavia.tagent.TagentDebug;

/**
 * 统计组件的日志，只在调试开关打开时输出。
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String msg) {
        d("Tagent", msg);
    }

    public static void d(String tag, String msg) {
        if (TagentDebug.enabled) {
            Log.d(tag, msg);
        }
    }
}
