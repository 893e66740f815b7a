package com.melrolor.sdk.api.ui;

import android.app.Activity;
import android.content.Intent;

import com.melrolor.group.callback.SdkCallback;
import com.melrolor.group.plugin.BaseChannel;

import org.json.JSONObject;

/**
 * SDK自己的渠道：登录、支付、切换账号、退出等都交给SdkUiManager的页面与弹框。
 * 在assets/gzyx_config的channel_class中写本类名即可使用。
 */
public class SdkChannel extends BaseChannel {

    private SdkUiManager manager() {
        return SdkUiManager.getInstance();
    }

    @Override
    public void init(Activity activity, SdkCallback callback) {
        super.init(activity, callback);
        manager().attach(activity, callback);
    }

    /**
     * 打开登录页（tag 31，有保存的账号时自动登录）
     */
    @Override
    public void showLogin(Activity activity) {
        manager().showLoginPage(activity);
    }

    /**
     * 打开支付页（tag 32）
     */
    @Override
    public void pay(Activity activity, JSONObject jsonObject) {
        manager().startPay(activity, jsonObject);
    }

    @Override
    public void switchAccount(Activity activity) {
        manager().switchAccount();
    }

    /**
     * 打开退出页（tag 34），页面返回的退出码交给游戏
     */
    @Override
    public void exitGame(Activity activity) {
        manager().openAccountCenter(activity);
    }

    /**
     * 拉取防沉迷提示并按类型显示
     */
    @Override
    public void showTrigAntiIndulgence(Activity activity, int position) {
        manager().fetchNotice(activity, position);
    }

    /**
     * 登录成功后：悬浮球、长连接、公告、绑定手机与实名、未完成订单
     */
    @Override
    public void onResult(int status, JSONObject obj) {
        manager().onLoginResult(obj);
    }

    @Override
    public void onExtraEvent(Activity activity, JSONObject data) {
        manager().showDialog(activity, data);
    }

    @Override
    public void showLoading() {
        manager().showLoading();
    }

    @Override
    public void hideLoading() {
        manager().hideLoading();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        manager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 游戏页面onResume（TYSDK按生命周期标签转为onPause）
     */
    @Override
    public void onPause(Activity activity) {
        manager().onResume(activity);
    }

    /**
     * 游戏页面onPause（标签onStop）
     */
    @Override
    public void onStop(Activity activity) {
        manager().onPause(activity);
    }

    /**
     * 游戏页面onDestroy（标签onStart）
     */
    @Override
    public void onStart(Activity activity) {
        manager().onDestroy(activity);
    }
}
