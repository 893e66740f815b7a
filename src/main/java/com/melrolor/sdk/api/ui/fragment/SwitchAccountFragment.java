package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 公众号页（菜单“公众号”）
 */
public class SwitchAccountFragment extends BaseFragment {

    public static SwitchAccountFragment newInstance() {
        SwitchAccountFragment f = new SwitchAccountFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("公众号");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
