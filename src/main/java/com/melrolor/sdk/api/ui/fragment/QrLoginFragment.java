package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 退出页（tag 34），以returnResultCode结束
 */
public class QrLoginFragment extends BaseFragment {

    public static QrLoginFragment newInstance() {
        QrLoginFragment f = new QrLoginFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("退出游戏");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
