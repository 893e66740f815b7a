package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * 意见反馈页
 */
public class FeedbackFragment extends BaseFragment {

    public static FeedbackFragment newInstance() {
        FeedbackFragment f = new FeedbackFragment();
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText("意见反馈");
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
