package com.melrolor.sdk.api.ui.fragment;

import android.view.View;

/**
 * 帮助页（设置导航第二项）：常见问题，可联系客服或提交意见反馈
 */
public class HelpFragment extends BaseFragment {

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_help");
        view.findViewById(getIdRes("gz_help_btn_service")).setOnClickListener(this);
        view.findViewById(getIdRes("gz_help_btn_feedback")).setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("帮助");
        setBackButtonVisible(true);
    }

    @Override
    protected void onClick(int id) {
        if (actions == null) return;
        if (id == getIdRes("gz_help_btn_service")) {
            actions.showAgreementFragment();
        } else if (id == getIdRes("gz_help_btn_feedback")) {
            actions.showFeedbackFragment();
        }
    }
}
