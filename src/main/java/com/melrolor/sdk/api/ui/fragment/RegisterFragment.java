/*
 * Registration page that finds its inputs and links in onViewCreated. The register button passes
 * the account and password to LoginFragment.submitAccount with "0", so validation and the request
 * itself happen there. Two text links switch to the login page or to the agreement page.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.EditText;

/**
 * 账号注册页（tag 31，首次启动）：注册成功即登录
 */
public class RegisterFragment extends BaseFragment {
    private EditText etAccount;
    private EditText etPassword;

    public static RegisterFragment newInstance() {
        RegisterFragment f = new RegisterFragment();
        return f;
    }

    @Override
    protected View createView() {
        return inflateLayout("gz_fragment_register");
    }

    @Override
    protected void onViewCreated(View view) {
        // Views are looked up here rather than in createView, so etAccount and etPassword are set
        // only after this has run.
        etAccount = view.findViewById(getIdRes("gz_register_et_account"));
        etPassword = view.findViewById(getIdRes("gz_register_et_password"));
        view.findViewById(getIdRes("gz_register_btn_register")).setOnClickListener(this);
        view.findViewById(getIdRes("gz_register_tv_login")).setOnClickListener(this);
        view.findViewById(getIdRes("gz_register_tv_service")).setOnClickListener(this);
    }

    @Override
    protected void bindData() {
        setTitleRes(getStringRes("gz_register_title"));
    }

    @Override
    protected void onClick(int id) {
        if (actions == null) {
            return;
        }
        if (id == getIdRes("gz_register_btn_register")) {
            // The account is trimmed but the password is passed exactly as typed, so spaces in a
            // password are kept.
            LoginFragment.submitAccount(actions, etAccount.getText().toString().trim(), etPassword.getText().toString(), "0");
        } else if (id == getIdRes("gz_register_tv_login")) {
            actions.showLoginFragment();
        } else if (id == getIdRes("gz_register_tv_service")) {
            actions.showAgreementFragment();
        }
    }
}
