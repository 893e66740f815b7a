package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 支付页：显示订单的支付网页（tag 32）
 */
public class PaymentFragment extends BaseFragment {

    public static PaymentFragment newInstance(String name, String url) {
        PaymentFragment f = new PaymentFragment();
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("url", url);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText(getArguments().getString("name"));
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
