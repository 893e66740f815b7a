package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 网页页（tag 36/40与菜单“礼包”）及分享渠道
 */
public class ShareFragment extends BaseFragment {

    public static ShareFragment newInstance(String subtag, String url, boolean hasRed, boolean popRed) {
        ShareFragment f = new ShareFragment();
        Bundle data = new Bundle();
        data.putString("subtag", subtag);
        data.putString("url", url);
        data.putBoolean("hasRed", hasRed);
        data.putBoolean("popRed", popRed);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        TextView view = new TextView(getActivity());
        view.setText(getArguments().getString("subtag"));
        return view;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
    }
}
