/*
 * Writes debug messages only while a static flag is on, which is off until setEnabled(true) is
 * called. Each message gets the calling thread, class, method, file and line appended, may be
 * appended to a log file when a flag file in the log folder says "1", and goes to Logcat in
 * chunks.
 */
package com.melrolor.group.util;

import android.util.Log;

import com.melrolor.group.core.AppHolder;
import com.melrolor.sdk.api.util.CacheDirs;

import java.io.File;

public class Logger {

    /**
     * 标签名
     */
    private static final String TAG = "demo_sdk_group";

    /**
     * 是否启用日志调试
      */
    private static boolean enabled = false;

    /**
     * 设置是否启用
     */
    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * 判断是否启用
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 输出日志信息
     *
     * @param info 日志内容
     */
    public static void log(String info) {
        if (enabled) {
            // 获取调用信息
            info += getCallerInfo();
            // Saving happens before splitting, so the file gets the whole message on one line.
            save(info);
            // 如果大于1987则使用多条打印
            int limit = 1987;
            // Logcat output is split into pieces of 1987 characters; for example, a 4000-character
            // message prints as 1987, 1987 and 26 characters.
            while (info.length() > limit) {
                Log.d(TAG, info.substring(0, limit));
                info = info.substring(limit);
            }
            Log.d(TAG, info);
        }
    }

    /**
     * 日志目录的.log_set为"1"时（日志页开启保存），把日志追加到log_all.log
     */
    private static void save(String info) {
        // Without a context in AppHolder nothing is saved.
        if (AppHolder.getInstance.getContext() == null) {
            return;
        }
        File dir = CacheDirs.getLogDir();
        // readFile joins lines, so a flag file holding "1" with a trailing newline also matches; a
        // missing file reads as null and never matches.
        if ("1".equals(DeviceIdProvider.readFile(new File(dir, ".log_set")))) {
            // append is true so entries pile up, each with a time, the message and a newline.
            DeviceIdProvider.writeFile(AppUtils.currentTime() + " " + info + "\n", new File(dir, "log_all.log"), true);
        }
    }

    /**
     * 获取调用者信息
     *
     * @return 输出格式，[ Thread:MyThreadName,
     * xxx.xxx.CallerClassName.CallerMethodName(SourceFileName:123) ]
     */
    private static String getCallerInfo() {
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace != null) {
            for (final StackTraceElement item : trace) {
                // The stack trace begins with Thread.getStackTrace and Logger's own frames; the
                // first frame that is neither native, Thread nor Logger is the code that called
                // log.
                if (!item.isNativeMethod() &&
                        !item.getClassName().equals(Thread.class.getName()) &&
                        !item.getClassName().equals(Logger.class.getName())) {
                    return "[ " +
                            "Thread:" + Thread.currentThread().getName() + ", " +
                            item.getClassName() + "." + item.getMethodName() + "(" + // 类，方法
                            item.getFileName() + ":" + item.getLineNumber() + ")" + // 文件，行号
                            " ]";
                }
            }
        }
        return null;
    }
}
