package com.melrolor.sdk.api.ui.fragment;

import com.melrolor.sdk.api.network.NetworkApi;

/**
 * 设置导航第一项（BaseActivity.onNavItemSelected(0)，个人中心“分享游戏”）的页面：服务器的分享网页
 */
public class ContentFragmentFactory {

    public static BaseFragment create() {
        return ShareFragment.newInstance("分享游戏", NetworkApi.buildPageUrl("df"), false, false);
    }
}
