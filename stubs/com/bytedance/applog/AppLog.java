/*
 * Stand-in for the ad SDK (AppLog), which is not part of this project. It sends nothing; it
 * records each init and the OAID observer, so tests can check what the plugin told it.
 */
package com.bytedance.applog;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLog {

    /** The settings of every init call, in order. */
    public static final List<InitConfig> inits = new CopyOnWriteArrayList<>();
    public static volatile boolean enableLog;
    public static volatile IOaidObserver oaidObserver;

    private AppLog() {
    }

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void init(Context context, InitConfig config) {
        inits.add(config);
    }

    public static void setOaidObserver(IOaidObserver observer) {
        oaidObserver = observer;
    }
}
