package com.melrolor.game.web;

public interface WebCallback {

    /**
     * 隐藏loading
     */
    void onPageFinished();

    /**
     * js调用pay方法获取支付参数并调起支付
     * @param pay_params
     */
    void pay(String pay_params);

    /**
     * js调用submitGameInfo方法获取游戏信息并上传到sdk
     * @param game_info
     */
    void submitGameInfo(String game_info);

    void upGameInfo(String game_info);

    /**
     * js调用toast方法弹出toast提示
     * @param message
     */
    void showToast(String message);

    /**
     * js调用openUrl方法打开网页
     * @param url
     */
    void openUrl(String url);

    /**
     * 页面跳转拦截，处理自定义跳转方案
     * @param url
     */
    void handleScheme(String url);

}
