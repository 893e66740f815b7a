package com.melrolor.sdk.api.network;

import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.RequestListener;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.network.ApiClient;
import com.melrolor.group.network.ApiTask;
import com.melrolor.sdk.api.model.Account;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络访问api实现
 */

public class NetworkApi {

    /**
     * 上报事件
     */
    public static void reportEvent(String id, final String message) {
        JSONArray params = new JSONArray();
        params.put("");
        params.put(id); // id
        params.put(message);
        params.put(TYSDK.API.getUserID());
        ApiClient.API.enqueueEncryptedPost("", new ApiTask<JSONArray>(params) {
            @Override
            public void onErrorResponse(JSONArray response) {
                // 错误
            }

            @Override
            public void onFailure(String message) {
                // 请求执行失败
            }

            @Override
            public void handleResult(JSONArray result) {
                // 处理成功
            }

            @Override
            public JSONArray getResult(JSONArray response) {
                return response;
            }

            @Override
            public void onFinished() {

            }
        }, params);
    }

    /**
     * 请求账号信息，成功后缓存结果
     *
     * @param callback 结果回调
     */
    public static void fetchAccountInfo(final ResultCallback<JSONArray> callback) {

        JSONArray params = new JSONArray();
        params.put("");

        JSONObject openId = PreferenceCache.CACHE.getLoginInfo();
        if (openId == null) {
            String msg = "";
            callback.onError(-1, msg);
            return;
        }
        String deviceid = openId.optString("user_name");
        if (TextUtils.isEmpty(deviceid)) {
            deviceid = openId.optString("unionid");
            if (TextUtils.isEmpty(deviceid)) {
                deviceid = openId.optString("openid");
            }
        }
        params.put(deviceid);

        params.put(TYSDK.API.getUserID());
        ApiClient.API.enqueueEncryptedPost("", new ApiTask<JSONArray>(params) {
            @Override
            public void handleResult(JSONArray result) {
                PreferenceCache.CACHE.putCache("account_userinfo", result.toString());
                callback.onSuccess(result);
            }

            @Override
            public void onErrorResponse(JSONArray response) {
                callback.onError(-1, response.toString());
            }

            @Override
            public void onFailure(String message) {
                callback.onError(-1, message);
            }


            @Override
            public JSONArray getResult(JSONArray response) {
                return response;
            }

            @Override
            public void onFinished() {

            }
        }, params);
    }


    /**
     * 上传文件
     *
     * @param file 要上传的文件
     */
    public static String uploadFile(File file) {
        return ApiClient.API.uploadFile("", file);
    }

    /**
     * 构建get请求url
     *
     * @return url
     */
    public static String fetchSignature() {
        String userId = TYSDK.API.getUserID();
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        JSONArray params = new JSONArray();
        params.put("");
        params.put(userId);
        return ApiClient.API.buildGetUrl("", params);
    }

    /**
     * 构建get请求url
     *
     * @param account 用户对象
     * @return url
     */
    public static String fetchSignatureForUser(Account account) {
        JSONArray params = new JSONArray();
        params.put("");
        params.put(TYSDK.API.getUserID());
        params.put(account.getInfo1());
        params.put(account.getInfo9());
        params.put(account.getInfo10());
        return ApiClient.API.buildGetUrl("", params);
    }

    /**
     * 提交用户信息
     *
     * @param account  用户对象
     * @param listener 监听
     */
    public static void submitUserInfo(Account account, RequestListener listener) {
        JSONArray params = new JSONArray();
        params.put("");
        params.put(TYSDK.API.getUserID());
        params.put(account.getInfo1());
        params.put(account.getInfo9());
        params.put(account.getInfo10());
        ApiClient.API.postAfterValidation("", listener, params);
    }

    /**
     * 使用缓存的用户信息提交请求
     *
     * @param id       请求标识
     * @param message  首个参数
     * @param listener 监听
     */
    public static void postWithCachedUser(String id, String message, RequestListener listener) {
        JSONArray params = new JSONArray();
        params.put(message);
        params.put(TYSDK.API.getUserID());
        Account account = NetworkCache.getUserInfo();
        params.put(account.getInfo1());
        params.put(account.getInfo9());
        params.put(account.getInfo10());
        ApiClient.API.postAfterValidation(id, listener, params);
    }

}
