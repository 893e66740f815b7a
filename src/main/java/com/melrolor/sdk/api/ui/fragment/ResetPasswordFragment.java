package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 找回密码页
 */
public class ResetPasswordFragment extends BaseFragment {

    public static ResetPasswordFragment newInstance() {
        ResetPasswordFragment f = new ResetPasswordFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("找回密码");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
