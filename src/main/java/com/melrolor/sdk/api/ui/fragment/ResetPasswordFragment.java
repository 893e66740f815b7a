/*
 * Password reset page that checks its input locally before sending anything. It sends the account,
 * the phone number and the encrypted new password to the login server as a positional JSON array,
 * using ApiClient's encrypted POST. The ApiTask callbacks show the server's text or the failure
 * text as a toast. On success they move to the login page, and onFinish closes the loading view.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melrolor.group.network.ApiClient;
import com.melrolor.group.network.ApiTask;
import com.melrolor.group.util.AppUtils;
import com.melrolor.sdk.api.util.CacheKeys;

import org.json.JSONArray;

/**
 * 找回密码页：账号、绑定的手机号与新密码交给服务器核对后重设，成功后回到登录页
 */
public class ResetPasswordFragment extends BaseFragment {
    private EditText etAccount;
    private EditText etPhone;
    private EditText etPassword;

    public static ResetPasswordFragment newInstance() {
        ResetPasswordFragment f = new ResetPasswordFragment();
        return f;
    }

    @Override
    protected View createView() {
        return inflateLayout("gz_fragment_reset_password");
    }

    @Override
    protected void onViewCreated(View view) {
        etAccount = view.findViewById(getIdRes("gz_reset_et_account"));
        etPhone = view.findViewById(getIdRes("gz_reset_et_phone"));
        etPassword = view.findViewById(getIdRes("gz_reset_et_password"));
        view.findViewById(getIdRes("gz_reset_btn_submit")).setOnClickListener(this);
        view.findViewById(getIdRes("gz_reset_tv_login")).setOnClickListener(this);
    }

    @Override
    protected void bindData() {
        setTitleRes(getStringRes("gz_reset_title"));
    }

    @Override
    protected void onClick(int id) {
        if (actions == null) {
            return;
        }
        if (id == getIdRes("gz_reset_tv_login")) {
            actions.showLoginFragment();
        } else if (id == getIdRes("gz_reset_btn_submit")) {
            // The account and phone are trimmed; the password is not, so it is sent as typed.
            String name = etAccount.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            String password = etPassword.getText().toString();
            // Only the account and the password are checked for emptiness here; the phone number
            // is left to the format check below.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                actions.showToast("账号或密码不能为空");
                return;
            }
            // The format check runs after the empty checks, so an empty account is reported before
            // a bad phone number.
            if (!CacheKeys.isPhoneNumber(phone)) {
                actions.showToast("请输入正确的手机号");
                return;
            }
            resetPassword(actions, name, phone, password);
        }
    }

    /**
     * Static, with actions passed in, so the callbacks work through the actions captured at click
     * time rather than through the fragment.
     */
    private static void resetPassword(final ActivityActions actions, String name, String phone, String password) {
        JSONArray params = new JSONArray();
        params.put("ay");
        params.put(name);
        params.put(phone);
        // Only the password goes through AppUtils.encrypt before being added. The same params
        // array is both the task's payload and the last argument of the post call.
        params.put(AppUtils.encrypt(password));
        actions.showLoadingView();
        ApiClient.API.enqueueEncryptedPost("https://login.gamesdk.example", new ApiTask<JSONArray>(params) {
            @Override
            public JSONArray parse(JSONArray data) {
                // The reply array is returned unchanged, so onSuccess receives exactly what the
                // server sent.
                return data;
            }

            @Override
            public void onSuccess(JSONArray result) {
                actions.showToast("密码已重设，请登录");
                actions.showLoginFragment();
            }

            @Override
            public void onError(JSONArray data) {
                // For an error reply, the second element of the array is shown as the message.
                actions.showToast(data.optString(1));
            }

            @Override
            public void onFailure(String errorMsg) {
                actions.showToast(errorMsg);
            }

            @Override
            public void onFinish() {
                // The loading view is closed here rather than in each outcome, which keeps it to
                // one place.
                actions.dismissLoadingView();
            }
        }, params);
    }
}
