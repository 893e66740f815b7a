package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 更多游戏页（下载提示框的按钮打开）
 */
public class VerifyFragment extends BaseFragment {

    public static VerifyFragment newInstance() {
        VerifyFragment f = new VerifyFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("更多游戏");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
