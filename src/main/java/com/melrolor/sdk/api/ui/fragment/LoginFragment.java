package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.Callback2;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.util.AppUtils;
import com.melrolor.sdk.ui.SdkPluginBridge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号登录页（tag 31）：账号密码登录，微信/QQ登录（经SdkPluginBridge），
 * 去注册、找回密码、联系客服
 */
public class LoginFragment extends BaseFragment {
    private EditText etAccount;
    private EditText etPassword;

    public static LoginFragment newInstance() {
        LoginFragment f = new LoginFragment();
        return f;
    }

    /**
     * 账号登录或注册（isLogin："1"登录，"0"注册），成功后由LoginCallback保存账号并把结果交回游戏
     */
    static void submitAccount(ActivityActions actions, String name, String password, String isLogin) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            actions.showToast("账号或密码不能为空");
            return;
        }
        JSONObject loginParams = new JSONObject();
        try {
            loginParams.put("user_name", name);
            loginParams.put("user_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray arr = new JSONArray();
        arr.put("ae");
        arr.put(name);
        arr.put(AppUtils.encrypt(password));
        arr.put(isLogin);
        arr.put("");
        arr.put("");
        ApiClient.API.enqueueRawPostCallback("https://login.vendor.example", new LoginCallback(actions, arr, loginParams), arr);
    }

    @Override
    protected View createView() {
        return inflateLayout("gz_fragment_login");
    }

    @Override
    protected void onViewCreated(View view) {
        etAccount = view.findViewById(getIdRes("gz_login_et_account"));
        etPassword = view.findViewById(getIdRes("gz_login_et_password"));
        String[] buttons = {"gz_login_btn_login", "gz_login_tv_register", "gz_login_tv_forget",
                "gz_login_tv_wx", "gz_login_tv_qq", "gz_login_tv_service"};
        for (String name : buttons) {
            view.findViewById(getIdRes(name)).setOnClickListener(this);
        }
    }

    @Override
    protected void bindData() {
        setTitleRes(getStringRes("gz_login_title"));
        // 填入最近登录过的账号名
        ArrayList<JSONObject> accounts = PreferenceCache.CACHE.getAccountList();
        if (!accounts.isEmpty()) {
            etAccount.setText(accounts.get(0).optString("user_name"));
        }
    }

    @Override
    protected void onClick(int id) {
        if (actions == null) {
            return;
        }
        if (id == getIdRes("gz_login_btn_login")) {
            submitAccount(actions, etAccount.getText().toString().trim(), etPassword.getText().toString(), "1");
        } else if (id == getIdRes("gz_login_tv_register")) {
            actions.showRegisterFragment();
        } else if (id == getIdRes("gz_login_tv_forget")) {
            actions.showResetPasswordFragment();
        } else if (id == getIdRes("gz_login_tv_service")) {
            actions.showAgreementFragment();
        } else if (id == getIdRes("gz_login_tv_wx")) {
            SdkPluginBridge.loginWeixin(getActivity(), new JSONObject(), new Callback2<String>() {
                @Override
                public void onSuccess(String data) {
                    try {
                        actions.loginWithWx(new JSONObject(data));
                    } catch (JSONException e) {
                        actions.showToast("登录参数错误，请重新登录");
                    }
                }

                @Override
                public void onError(int code, String message) {
                    actions.showToast(message);
                }
            });
        } else if (id == getIdRes("gz_login_tv_qq")) {
            SdkPluginBridge.loginQq(getActivity(), "", new Callback2<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    actions.loginWithQq(data);
                }

                @Override
                public void onError(int code, String message) {
                    actions.showToast(message);
                }
            });
        }
    }
}
