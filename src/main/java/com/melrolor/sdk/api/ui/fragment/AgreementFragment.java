package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 客服页（tag 37与菜单“客服”）
 */
public class AgreementFragment extends BaseFragment {

    public static AgreementFragment newInstance() {
        AgreementFragment f = new AgreementFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("联系客服");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
