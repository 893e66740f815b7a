package com.melrolor.plugin.weixin;

import android.content.Context;

import com.melrolor.group.callback.Callback2;

import org.json.JSONObject;

/** A WeChat plugin as SdkPluginBridge finds it: its pay fails while running, and it has no login. */
public class WeixinSDK {

    public static int payCalls;

    private static final WeixinSDK INSTANCE = new WeixinSDK();

    public static WeixinSDK getInstance() {
        return INSTANCE;
    }

    public void pay(Context context, JSONObject data, Callback2<String> callback) {
        payCalls++;
        throw new IllegalStateException("pay failed");
    }
}
