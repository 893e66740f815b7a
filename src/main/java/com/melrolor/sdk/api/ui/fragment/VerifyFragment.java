/*
 * Web page whose address comes from NetworkApi.buildPageUrl("dd") instead of the "url" argument,
 * so newInstance needs no Bundle.
 */
package com.melrolor.sdk.api.ui.fragment;

import com.melrolor.sdk.api.network.NetworkApi;

/**
 * 更多游戏页（下载提示框“下载其他游戏”与个人中心“更多游戏”）：服务器的游戏下载网页
 */
public class VerifyFragment extends WebFragment {

    public static VerifyFragment newInstance() {
        return new VerifyFragment();
    }

    @Override
    protected String getUrl() {
        return NetworkApi.buildPageUrl("dd");
    }

    @Override
    protected void bindData() {
        super.bindData();
        setTitle("更多游戏");
    }
}
