package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 消息页（菜单“消息”）
 */
public class AccountFragment extends BaseFragment {

    public static AccountFragment newInstance() {
        AccountFragment f = new AccountFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("消息");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
