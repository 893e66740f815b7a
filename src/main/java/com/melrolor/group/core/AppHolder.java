/*
 * Single-element enum holding the process-wide SDK state: the application context, a weak
 * reference to the latest activity, the channel chosen from assets, and the shared update and web
 * helpers. start runs once, triggered either by SdkApplication.onCreate or by the first attach.
 * Later calls return early because channel is already set. getContext and getChannel return null
 * until start has run.
 */
package com.melrolor.group.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.ForegroundChecker;
import com.melrolor.group.plugin.BaseChannel;
import com.melrolor.group.plugin.DialogChannel;
import com.melrolor.group.report.ReportManager;
import com.melrolor.group.util.Logger;
import com.melrolor.group.util.ReflectUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Properties;

/**
 * 保存应用上下文、当前渠道与全局帮助对象
 */
public enum AppHolder {
    getInstance;

    private Context context;
    /**
     * Weak, so holding the latest page does not keep a destroyed activity in memory. It starts
     * empty, so getActivity returns null before any attach.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private BaseChannel channel;
    private final UpdateHandler updateHandler = new UpdateHandler();
    private final WebHelper webHelper = new WebHelper();
    private String errorMessage;

    /**
     * 保存当前页面；未声明SdkApplication的应用在这里完成SDK的启动
     */
    public synchronized void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
        // Each activity can call attach; only the first start call sets up the SDK, and later ones
        // just record the page.
        start(activity.getApplication());
    }

    /**
     * SDK的启动：保存上下文，初始化缓存，创建渠道与广告插件。只在第一次调用时创建。
     */
    public synchronized void start(Application application) {
        // A non-null channel marks the SDK as started.
        if (channel != null) {
            return;
        }
        context = application;
        PreferenceCache.CACHE.init(application);
        // Registered once, here, so ForegroundChecker counts only activities resumed after start.
        application.registerActivityLifecycleCallbacks(new ForegroundChecker());
        channel = createChannel(application);
        channel.initSdk(application);
        ReportManager.getInstance.onApplicationCreate(application);
    }

    /**
     * 渠道类名来自assets/gzyx_config的channel_class，没有或无法创建时使用DialogChannel
     */
    private BaseChannel createChannel(Context context) {
        String className = null;
        // Read in Properties format, so the file holds a line of the form
        // channel_class=fully.qualified.ClassName.
        try (InputStream stream = context.getAssets().open("gzyx_config")) {
            Properties properties = new Properties();
            properties.load(stream);
            className = properties.getProperty("channel_class");
        } catch (Exception ignored) {
            // 没有配置文件
        }
        // Any result that is not a BaseChannel, null included, falls through to DialogChannel.
        // This covers a channel_class naming some other type.
        Object object = className == null ? null : ReflectUtil.newInstance(className);
        if (object instanceof BaseChannel) {
            return (BaseChannel) object;
        }
        Logger.log("使用默认渠道DialogChannel");
        return new DialogChannel();
    }

    public Context getContext() {
        return context;
    }

    /**
     * 最近一次attach的页面，已销毁时为null
     */
    public Activity getActivity() {
        return activity.get();
    }

    public BaseChannel getChannel() {
        return channel;
    }

    public UpdateHandler getUpdateHandler() {
        return updateHandler;
    }

    public WebHelper getWebHelper() {
        return webHelper;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
