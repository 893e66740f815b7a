/*
 * Handles the login request as an ApiTask. The constructor shows the loading view, and parse maps
 * the positional response array to a named user JSONObject. onSuccess hands that object to the
 * listener and stores a credentials record in PreferenceCache, keyed by user_id. onError and
 * onFailure either reopen the login screen when the request was an auto-login, or show the server
 * or transport message. onFinish hides the loading view and clears both references.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.network.ApiTask;
import com.melrolor.group.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginCallback extends ApiTask {
    private ActivityActions listener;
    protected JSONObject loginParams;

    /**
     * The loading view appears as soon as the task is built, so only onFinish hides it again.
     */
    public LoginCallback(ActivityActions actions, JSONArray params, JSONObject loginParams) {
        super(params);
        listener = actions;
        this.loginParams = loginParams;
        actions.showLoadingView();
    }

    /**
     * Index 0 is skipped because it carries the status code that onError checks. For a response
     * like ["0","123","sig",...], user_id becomes "123". Missing indexes yield "" for strings and
     * false for is_register.
     */
    public JSONObject toUserJson(JSONArray params) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", params.optString(1));
            json.put("verifysign", params.optString(2));
            json.put("verifytime", params.optString(3));
            json.put("is_register", params.optBoolean(4));
            json.put("idcard_age", params.optString(5));
            json.put("idcard_status", params.optString(6));
            json.put("idcard_force_verify", params.optString(7));
            json.put("source", params.optString(8));
            json.put("game_url", params.optString(9));
            json.put("unionid", params.optString(10));
            json.put("phone_status", params.optString(11));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The listener gets the login data before the credentials record is built. The record's source
     * "KD" is the value MainFragment uses to show the stored user_name.
     */
    public void saveAccount(JSONObject json) {
        listener.returnLoginData(json);
        try {
            JSONObject ja = new JSONObject();
            ja.put("user_name", loginParams.optString("user_name"));
            ja.put("user_password", loginParams.optString("user_password"));
            ja.put("source", "KD");
            ja.put("time", AppUtils.currentTime());
            ja.put("user_id", json.optString("user_id"));
            PreferenceCache.CACHE.saveAccount(json.optString("user_id"), ja.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(JSONArray response) {
        // Auto-login errors skip all messages and just send the user back to the login screen.
        if (loginParams.optBoolean("is_aut_login")) {
            listener.showLoginFragment();
            return;
        }
        try {
            // If the code is "10020", the text at index 1 goes to the download dialog instead of a
            // toast. When index 0 or 1 is missing, the JSONException is printed and the plain
            // message attempt below still runs.
            if (response.getString(0).equals("10020")) {
                listener.showDownloadDialog(response.getString(1));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If index 1 is missing or empty, nothing is shown.
            String message = response.getString(1);
            if (!TextUtils.isEmpty(message)) listener.showToast(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String err) {
        if (loginParams.optBoolean("is_aut_login")) {
            listener.showLoginFragment();
            return;
        }
        listener.showToast(err);
    }

    @Override
    public Object parse(JSONArray response) {
        return toUserJson(response);
    }

    @Override
    public void onSuccess(Object object) {
        // parse always returns the JSONObject from toUserJson, and this cast depends on that.
        saveAccount((JSONObject) object);
    }

    @Override
    public void onFinish() {
        listener.dismissLoadingView();
        // After this both fields are null, so onFinish has to be the last callback an instance
        // receives.
        listener = null;
        loginParams = null;
    }
}
