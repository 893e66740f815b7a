package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 登录绑定页（tag 33，SdkUiManager.openLoginPage的参数）
 */
public class BindFragment extends BaseFragment {

    public static BindFragment newInstance(String params) {
        BindFragment f = new BindFragment();
        Bundle data = new Bundle();
        data.putString("params", params);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("账号绑定");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
