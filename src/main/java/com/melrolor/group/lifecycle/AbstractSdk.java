/*
 * Fans host Activity lifecycle callbacks and permission steps out to two singletons:
 * ReportManager.getInstance first, then the channel from AppHolder.getInstance.getChannel(), so
 * reporting sees each of these events before the channel does. Window focus, configuration,
 * onIntEvent and onExtraEvent go to the channel only. Subclasses supply initSdk, onReady,
 * showToolbar, showPlatformView and login. The permission list lives as one string in
 * PreferenceCache.CACHE's memory store under "result_permissions", written by
 * saveResultPermissions and read back by getResultPermissions.
 */
package com.melrolor.group.lifecycle;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.report.ReportManager;

import org.json.JSONObject;

public abstract class AbstractSdk {

    /**
     * Receives the host activity and the game-facing callback; implementations must set up the
     * channel here before any other method relies on it.
     */
    public abstract void initSdk(final Activity activity, TYCallback callback);

    /**
     * Reporting is initialised with the params before the channel reports the same params.
     */
    public void init(Context context, JSONObject params) {
        ReportManager.getInstance.init(context, params);
        AppHolder.getInstance.getChannel().reportData(context, params);
    }

    /**
     * Passes the position straight to the channel's showTrigAntiIndulgence; nothing is reported.
     */
    public void onIntEvent(Activity activity, int position) {
        AppHolder.getInstance.getChannel().showTrigAntiIndulgence(activity, position);
    }

    /**
     * The activity may be null here, since DefaultSdk forwards server notices with no activity.
     */
    public void onExtraEvent(Activity activity, JSONObject data) {
        AppHolder.getInstance.getChannel().onExtraEvent(activity, data);
    }

    public void onCreate(Activity activity, Bundle bundle) {
        ReportManager.getInstance.onCreate(activity, bundle);
        AppHolder.getInstance.getChannel().onCreate(activity, bundle);
    }

    public void onResume(Activity activity) {
        ReportManager.getInstance.onResume(activity);
        AppHolder.getInstance.getChannel().onResume(activity);
    }

    public void onPause(Activity activity) {
        ReportManager.getInstance.onPause(activity);
        AppHolder.getInstance.getChannel().onPause(activity);
    }

    public void onStop(Activity activity) {
        ReportManager.getInstance.onStop(activity);
        AppHolder.getInstance.getChannel().onStop(activity);
    }

    public void onDestroy(Activity activity) {
        ReportManager.getInstance.onDestroy(activity);
        AppHolder.getInstance.getChannel().onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        ReportManager.getInstance.onRestart(activity);
        AppHolder.getInstance.getChannel().onRestart(activity);
    }

    public void onStart(Activity activity) {
        ReportManager.getInstance.onStart(activity);
        AppHolder.getInstance.getChannel().onStart(activity);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        AppHolder.getInstance.getChannel().onWindowFocusChanged(activity, hasFocus);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        AppHolder.getInstance.getChannel().onConfigurationChanged(activity, newConfig);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        ReportManager.getInstance.onNewIntent(activity, intent);
        AppHolder.getInstance.getChannel().onNewIntent(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReportManager.getInstance.onActivityResult(activity, requestCode, resultCode, data);
        AppHolder.getInstance.getChannel().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ReportManager.getInstance.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        AppHolder.getInstance.getChannel().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * Empty by default, so a login handed in here is ignored unless a subclass overrides it.
     */
    public void onPreLogin(Activity activity, JSONObject object) {

    }

    // Stores the permissions joined by ';'
    public void saveResultPermissions(Context context, String[] permissions) {
        String value = "";
        // Example: {"A","B"} builds "A;B"; the separator is skipped after the last entry. A null
        // array throws on length.
        for (int i = 0; i < permissions.length; i++) {
            value += permissions[i];
            if (i < permissions.length - 1) {
                value += ";";
            }
        }
        // An empty array gives an empty string, so nothing is written and any earlier stored list
        // stays in place.
        if(!TextUtils.isEmpty(value)) {
            PreferenceCache.CACHE.putMemoryValue("result_permissions", value);
        }
    }

    /**
     * Splits the stored string on ';', so "A;B" gives {"A","B"}; when nothing or an empty string
     * is stored it returns the two default permissions instead.
     */
    public String [] getResultPermissions() {
        final String permString = PreferenceCache.CACHE.getMemoryValue("result_permissions");
        if(!TextUtils.isEmpty(permString)) {
            return permString.split(";");
        } else {
            return new String [] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    public void requestPermissions(final Activity activity, final String [] permissions) {
        // URL parameters are rebuilt from the application context before reporting and the channel
        // see the request.
        PreferenceCache.CACHE.buildUrlParameters(activity.getApplicationContext());
        ReportManager.getInstance.requestPermissions(activity, permissions);
        AppHolder.getInstance.getChannel().setResultPermissions(activity, permissions);
    }

    /**
     * Same order as requestPermissions, but the channel receives the list through
     * onResultPermissions.
     */
    public void checkPermissions(final Activity activity, final String [] permissions) {
        PreferenceCache.CACHE.buildUrlParameters(activity.getApplicationContext());
        ReportManager.getInstance.checkPermissions(activity, permissions);
        AppHolder.getInstance.getChannel().onResultPermissions(activity, permissions);
    }

    public abstract void onReady(final Activity activity);

    public abstract void showToolbar(final Activity activity);

    public abstract void showPlatformView(final Activity activity);

    public abstract void login(final Activity activity, JSONObject params);
}
