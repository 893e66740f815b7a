package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 帮助页
 */
public class HelpFragment extends BaseFragment {

    public static HelpFragment newInstance() {
        HelpFragment f = new HelpFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("帮助");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
