/*
 * Entry point that wires the statistics pipeline. init maps GismConfig onto a TagentConfig and
 * creates the TagentManager. It also creates a ForegroundTracker whose session callbacks become
 * "detect"/"session" events through the same manager. onEvent, onLaunchApp and onExitApp use the
 * static manager and tracker, so init must run first; otherwise those fields are null and the
 * calls throw NullPointerException.
 */
package com.elsavia.sdk;

import android.app.Application;

import com.elsavia.service.detect.DetectListener;
import com.elsavia.service.detect.ForegroundTracker;
import com.elsavia.service.detect.TryReportTask;
import com.elsavia.tagent.Encryptor;
import com.elsavia.tagent.TagentConfig;
import com.elsavia.tagent.TagentManager;
import com.elsavia.tool.LogUtil;

import java.util.HashMap;

/**
 * 统计SDK入口：事件计数后加密写入文件并上传，前台检测记录页面停留并在启动时上报一次。
 */
public final class GismSDK {

    static final String VERSION = "1.0.0";

    private static TagentManager manager;
    private static ForegroundTracker tracker;

    private GismSDK() {
    }

    public static void init(GismConfig config) {
        Application application = config.application;
        TagentConfig tagentConfig = new TagentConfig();
        tagentConfig.appId = config.appID;
        // The app name is passed on as the component's appKey; GismConfig has no separate key
        // field.
        tagentConfig.appKey = config.appName;
        tagentConfig.channel = config.appChannel;
        tagentConfig.sdkVersion = VERSION;
        // If the package info cannot be read, appVersion stays null and initialisation continues.
        try {
            tagentConfig.appVersion = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.d("GismSDK", "no version name");
        }
        manager = new TagentManager(application, new Encryptor());
        manager.init(application, tagentConfig);

        tracker = new ForegroundTracker(application);
        tracker.listener = new DetectListener() {
            @Override
            public void onSession(long duration, long startTime, String sessionLog) {
                // Session data takes the same manager.onEvent path as game events, marked with
                // ev_ct "detect" so the two can be told apart.
                HashMap<String, String> values = new HashMap<>();
                values.put("ev_ct", "detect");
                values.put("ev_ac", "session");
                values.put("dur", String.valueOf(duration));
                values.put("st", String.valueOf(startTime));
                values.put("log", sessionLog);
                manager.onEvent("session", values);
            }

            @Override
            public void onReportResult(long amount, boolean nextCreatedEmpty, boolean lastResumedEmpty) {
                // The report answer is only logged, and the log appears only while
                // TagentDebug.enabled is true.
                LogUtil.d("GismSDK", "report result " + amount + "," + nextCreatedEmpty + "," + lastResumedEmpty);
            }
        };
    }

    public static void onEvent(GismEventBuilder.Event event) {
        manager.onEvent(event.key, event.values);
    }

    /**
     * 应用启动（权限申请结束后）：允许前台检测做本次启动的上报
     */
    public static void onLaunchApp() {
        // Posts rather than runs, so TryReportTask executes on the looper of the tracker's timer
        // and not on the caller's thread.
        tracker.timer.post(new TryReportTask(tracker));
    }

    /**
     * 退出应用：结束前台检测，把缓存写入文件并上传
     */
    public static void onExitApp() {
        // The tracker is stopped first, then the manager's action 1 runs before action 2.
        tracker.stop();
        manager.handleAction(1);
        manager.handleAction(2);
    }
}
