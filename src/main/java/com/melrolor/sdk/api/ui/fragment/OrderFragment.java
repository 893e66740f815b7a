package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 实名认证页（tag 35与菜单“实名认证”），以returnRealNameResult结束
 */
public class OrderFragment extends BaseFragment {

    public static OrderFragment newInstance(String type, boolean fromGame) {
        OrderFragment f = new OrderFragment();
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putBoolean("fromGame", fromGame);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("实名认证");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
