package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 更多设置页
 */
public class SettingsFragment extends BaseFragment {

    public static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("更多设置");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
