package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 绑定手机页（tag 39）
 */
public class BrowserFragment extends BaseFragment {

    public static BrowserFragment newInstance(String type) {
        BrowserFragment f = new BrowserFragment();
        Bundle data = new Bundle();
        data.putString("type", type);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("绑定手机");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
