/*
 * Channel implementations report back through these six methods. Each carries a result code, and
 * all but onSwitchAccount and onExit also pass a JSONObject.
 */
package com.melrolor.group.callback;

import org.json.JSONObject;

/**
 * 渠道把登录、切换、支付、退出和实名结果交回SDK的接口
 */
public interface SdkCallback {

    void onLoginResult(int resultCode, JSONObject userInfo);

    void onSwitchAccount(int resultCode);

    void onPayResult(int resultCode, JSONObject object);

    /**
     * 补单结果
     */
    void onRepairPayResult(int resultCode, JSONObject object);

    void onExit(int resultCode);

    void onRealNameResult(int resultCode, JSONObject object);
}
