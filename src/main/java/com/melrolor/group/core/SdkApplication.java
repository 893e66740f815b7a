/*
 * Registered as the manifest application. super.onCreate runs before start, and later attach calls
 * from activities find the SDK already started.
 */
package com.melrolor.group.core;

import android.app.Application;

/**
 * SDK的应用：在任何页面之前完成SDK的启动（缓存、渠道、广告插件），插件从第一个页面起就能看到所有页面。
 * 在AndroidManifest.xml的application中声明。
 */
public class SdkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppHolder.getInstance.start(this);
    }
}
