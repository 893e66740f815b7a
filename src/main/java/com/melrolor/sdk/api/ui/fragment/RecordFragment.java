package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 设置页（菜单“设置”）
 */
public class RecordFragment extends BaseFragment {

    public static RecordFragment newInstance() {
        RecordFragment f = new RecordFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("设置");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
