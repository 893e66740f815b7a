/*
 * Shows an official-account name and, when the copy button is clicked, copies the text currently
 * in nameView to the system clipboard and shows a toast. No code here sets that text, so it is
 * whatever the layout provides.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * 公众号页（菜单“公众号”）：显示公众号，可复制后到微信搜索关注
 */
public class SwitchAccountFragment extends BaseFragment {

    private TextView nameView;

    public static SwitchAccountFragment newInstance() {
        return new SwitchAccountFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_switch_account");
        nameView = view.findViewById(getIdRes("gz_switch_tv"));
        view.findViewById(getIdRes("gz_switch_btn_copy")).setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("公众号");
        setBackButtonVisible(true);
    }

    @Override
    protected void onClick(int id) {
        if (actions != null && id == getIdRes("gz_switch_btn_copy")) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // "text" is only the clip's label; the copied content is the text nameView is showing
            // at the moment of the click.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", nameView.getText()));
            actions.showToast("已复制公众号，请到微信搜索关注");
        }
    }
}
