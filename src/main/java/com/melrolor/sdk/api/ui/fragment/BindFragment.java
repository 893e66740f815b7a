package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;

/**
 * 登录绑定页（tag 33，SdkUiManager.openLoginPage的参数）：同绑定手机页，参数交给服务器的绑定网页
 */
public class BindFragment extends BrowserFragment {

    public static BindFragment newInstance(String params) {
        BindFragment f = new BindFragment();
        Bundle data = new Bundle();
        data.putString("type", params);
        f.setArguments(data);
        return f;
    }

    @Override
    protected void bindData() {
        super.bindData();
        setTitle("账号绑定");
    }
}
