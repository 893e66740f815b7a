/*
 * Hosts SDK pages and passes activity results on to the QQ plugin bridge.
 */
package com.melrolor.sdk.ui;

import android.content.Intent;

import com.melrolor.sdk.api.ui.activity.BaseActivity;

/**
 * SDK页面的activity，SdkUiManager按类名启动，SHOW_TAG_FRAGMENT指明页面
 */
public class GZYXActivity extends BaseActivity {

    /**
     * QQ登录页面的返回结果交给QQ插件（没有插件时忽略）
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called after super, so BaseActivity handles the result first.
        SdkPluginBridge.onQqActivityResult(requestCode, resultCode, data);
    }
}
