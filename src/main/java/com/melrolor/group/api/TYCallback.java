package com.melrolor.group.api;

import org.json.JSONObject;

/**
 * 游戏接收SDK结果的回调接口
 */
public interface TYCallback {

    /**
     * 登录结果
     */
    void loginNotify(int code, JSONObject response);

    /**
     * 切换账号结果
     */
    void switchAccountNotify(int code);

    /**
     * 支付结果
     */
    void payNotify(int code, JSONObject response);

    /**
     * 实名认证结果
     */
    void realNameNotify(int code, JSONObject response);

    /**
     * 退出游戏结果，0为退出
     */
    void exitGame(int code);
}
