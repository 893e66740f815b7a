/*
 * Settings menu page whose buttons forward to the activity. The real-name button opens
 * OrderFragment with type "0" and fromGame false, and the more-settings button calls
 * onSettingsClicked. The first three buttons map to navigation indexes by their position in
 * BUTTONS.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;

/**
 * 设置页（菜单“设置”）：分享游戏、帮助、绑定手机（设置导航0-2）、实名认证与更多设置
 */
public class RecordFragment extends BaseFragment {

    /**
     * Order matters: onClick uses the first three positions as navigation indexes 0 to 2, so
     * reordering these names changes which item each button selects.
     */
    private static final String[] BUTTONS = {"gz_record_btn_share", "gz_record_btn_help", "gz_record_btn_phone",
            "gz_record_btn_realname", "gz_record_btn_settings"};

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_record");
        for (String name : BUTTONS) {
            view.findViewById(getIdRes(name)).setOnClickListener(this);
        }
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("设置");
        setBackButtonVisible(true);
    }

    @Override
    protected void onClick(int id) {
        if (actions == null) return;
        if (id == getIdRes("gz_record_btn_realname")) {
            // Type "0" keeps the back button, and fromGame false makes OrderFragment show a toast
            // and close instead of returning a result to the game.
            actions.showOrderFragment("0", false);
        } else if (id == getIdRes("gz_record_btn_settings")) {
            actions.onSettingsClicked();
        } else {
            // For example, a click on the help button matches BUTTONS[1] and calls
            // onNavItemSelected(1). The last two names are never reached here because the branches
            // above handle them.
            for (int i = 0; i < 3; i++) {
                if (id == getIdRes(BUTTONS[i])) {
                    actions.onNavItemSelected(i);
                }
            }
        }
    }
}
