package com.melrolor.sdk.api.ui.fragment;

import androidx.fragment.app.Fragment;

import com.melrolor.sdk.api.ui.adapter.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK页面所在activity（BaseActivity）交给各页面的操作
 */
public interface ActivityActions {

    /**
     * 请求账号信息并刷新个人中心
     */
    void sendMainRequest();

    void showOrderFragment(String type, boolean fromGame);

    void showBrowserFragment(String type);

    void showAgreementFragment();

    void showFeedbackFragment();

    void dismissFeedbackFragment();

    void showShareFragment(String subtag, String content, boolean hasRed, boolean popRed);

    void showPaymentFragment(String name, String content);

    void showLogFragment(String width);

    void dismissShareFragment();

    void showLoginFragment();

    void showRegisterFragment();

    void showResetPasswordFragment();

    void showLoadingView();

    void dismissLoadingView();

    void closeFragment(Fragment f);

    void onFragmentClosed(Fragment f);

    void showToast(String msg);

    /**
     * 设置消息角标数
     */
    void setBadgeCount(int badgeCount);

    void onMenuItemSelected(MenuItem item);

    void showDownloadDialog(String data);

    /**
     * 登录结果交回游戏（结果码31）
     */
    void returnLoginData(JSONObject jsonObject);

    void returnRealNameResult(String result);

    void returnSwitchAccount();

    void returnResultCode(int result);

    void onBindCompleted(String content);

    void onUnbindCompleted(String content);

    void onSessionExpired(String content);

    boolean openExternalApp(String protocol, boolean shouldFinish);

    void returnResult(String data);

    void loginWithQq(JSONObject object);

    void loginWithWx(JSONObject object);

    void onDownloadClicked();

    void onSettingsClicked();

    void onNavItemSelected(int position);

    void onShareChannelSelected(JSONArray data, int channel);
}
