/*
 * Shows an exit screen with two buttons, and each button sends a fixed code back through
 * returnResultCode.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;

/**
 * 退出页（tag 34）：退出游戏交回0，继续游戏交回-1，SdkUiManager把它作为退出码交给游戏
 */
public class QrLoginFragment extends BaseFragment {

    public static QrLoginFragment newInstance() {
        return new QrLoginFragment();
    }

    @Override
    protected View createView() {
        View view = inflateLayout("gz_fragment_qr_login");
        view.findViewById(getIdRes("gz_qr_btn_exit")).setOnClickListener(this);
        view.findViewById(getIdRes("gz_qr_btn_continue")).setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindData() {
        setTitle("退出游戏");
    }

    @Override
    protected void onClick(int id) {
        // A click on any other view matches neither ID and sends no code.
        if (actions == null) return;
        if (id == getIdRes("gz_qr_btn_exit")) {
            actions.returnResultCode(0);
        } else if (id == getIdRes("gz_qr_btn_continue")) {
            actions.returnResultCode(-1);
        }
    }
}
