/*
 * Shows read-only text with the game ID and channel ID from ApiClient and the version from
 * AppVersions, filled once in bindData, plus a button that opens the log page.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.TextView;

import com.melrolor.group.network.ApiClient;
import com.melrolor.sdk.api.image.AppVersions;

/**
 * 更多设置页：游戏与渠道、版本信息，可打开日志页
 */
public class SettingsFragment extends BaseFragment {

    private TextView infoView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_settings");
        infoView = view.findViewById(getIdRes("gz_settings_tv"));
        view.findViewById(getIdRes("gz_settings_btn_log")).setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("更多设置");
        setBackButtonVisible(true);
        // infoView is assigned in createView, so this line depends on createView having run first.
        infoView.setText("游戏ID：" + ApiClient.API.getGameId() + "\n渠道ID：" + ApiClient.API.getChannelId()
                + "\n版本：" + AppVersions.getVersion(getActivity()));
    }

    @Override
    protected void onClick(int id) {
        if (actions != null && id == getIdRes("gz_settings_btn_log")) {
            // The screen width in pixels is passed as a string; on a display 1080 pixels wide this
            // sends "1080".
            actions.showLogFragment(String.valueOf(getResources().getDisplayMetrics().widthPixels));
        }
    }
}
