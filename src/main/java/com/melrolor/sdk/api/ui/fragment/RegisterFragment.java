package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 账号注册页（tag 31，首次启动）
 */
public class RegisterFragment extends BaseFragment {

    public static RegisterFragment newInstance() {
        RegisterFragment f = new RegisterFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("账号注册");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
