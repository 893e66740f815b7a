/*
 * Builds the request bodies the SDK sends to its backend. Each body is a JSONArray that usually
 * starts with a short request code, then the current user ID from TYSDK, then values specific to
 * the call. POSTs go through ApiClient.API.enqueueEncryptedPost with an anonymous ApiTask whose
 * parse passes the response array through unchanged. GET requests come back as URLs from
 * buildGetUrl, and the remaining calls go through postAfterValidation. fetchAccountInfo keeps its
 * result in memory under account_userinfo, and NetworkCache.getUserInfo reads it from there, so
 * postWithCachedUser sends real account fields only after that fetch has succeeded.
 */
package com.melrolor.sdk.api.network;

import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.AccountListener;
import com.melrolor.group.callback.Callback2;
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
        // Element order is the protocol: request code, the caller's id, the message, then the user
        // ID. The outcome callbacks below do nothing, so no result reaches the caller.
        JSONArray params = new JSONArray();
        params.put("ah");
        params.put(id); // id
        params.put(message);
        params.put(TYSDK.API.getUserID());
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask<JSONArray>(params) {
            @Override
            public void onError(JSONArray response) {
                // 错误
            }

            @Override
            public void onFailure(String message) {
                // 请求执行失败
            }

            @Override
            public void onSuccess(JSONArray result) {
                // 处理成功
            }

            @Override
            public JSONArray parse(JSONArray response) {
                return response;
            }

            @Override
            public void onFinish() {

            }
        }, params);
    }

    /**
     * 请求账号信息，成功后缓存结果
     *
     * @param callback 结果回调
     */
    public static void fetchAccountInfo(final Callback2<JSONArray> callback) {

        JSONArray params = new JSONArray();
        params.put("ai");

        // Without a cached default account there is nothing to ask about, so the callback fails at
        // once with code -1 and no request is made.
        JSONObject account = PreferenceCache.CACHE.getDefaultAccount();
        if (account == null) {
            callback.onError(-1, "");
            return;
        }
        // The name falls back from user_name to unionid to openid and takes the first non-empty
        // one; if all three are absent, an empty name is sent.
        String accountName = account.optString("user_name");
        if (TextUtils.isEmpty(accountName)) {
            accountName = account.optString("unionid");
            if (TextUtils.isEmpty(accountName)) {
                accountName = account.optString("openid");
            }
        }
        params.put(accountName);

        params.put(TYSDK.API.getUserID());
        ApiClient.API.enqueueEncryptedPost("https://login.gamesdk.example", new ApiTask<JSONArray>(params) {
            @Override
            public void onSuccess(JSONArray result) {
                // The raw response text is cached before the caller hears of success, which is
                // what lets NetworkCache.getUserInfo rebuild an Account later.
                PreferenceCache.CACHE.putMemoryValue("account_userinfo", result.toString());
                callback.onSuccess(result);
            }

            @Override
            public void onError(JSONArray response) {
                callback.onError(-1, response.toString());
            }

            @Override
            public void onFailure(String message) {
                callback.onError(-1, message);
            }


            @Override
            public JSONArray parse(JSONArray response) {
                return response;
            }

            @Override
            public void onFinish() {

            }
        }, params);
    }


    /**
     * 上传文件
     *
     * @param file 要上传的文件
     */
    public static String uploadFile(File file) {
        return ApiClient.API.uploadFile("https://app.gamesdk.example", file);
    }

    /**
     * 构建get请求url
     *
     * @return url
     */
    public static String fetchSignature() {
        // A null user ID is replaced so the user slot always holds a string.
        String userId = TYSDK.API.getUserID();
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        JSONArray params = new JSONArray();
        params.put("aj");
        params.put(userId);
        return ApiClient.API.buildGetUrl("https://app.gamesdk.example", params);
    }

    /**
     * 构建get请求url
     *
     * @param account 用户对象
     * @return url
     */
    public static String fetchSignatureForUser(Account account) {
        // Same layout as submitUserInfo apart from the request code (user ID, then Account fields
        // 1, 9 and 10), but this only returns a GET URL.
        JSONArray params = new JSONArray();
        params.put("am");
        params.put(TYSDK.API.getUserID());
        params.put(account.getInfo1());
        params.put(account.getInfo9());
        params.put(account.getInfo10());
        return ApiClient.API.buildGetUrl("https://app.gamesdk.example", params);
    }

    /**
     * 提交用户信息
     *
     * @param account  用户对象
     * @param listener 监听
     */
    public static void submitUserInfo(Account account, AccountListener listener) {
        JSONArray params = new JSONArray();
        params.put("an");
        params.put(TYSDK.API.getUserID());
        params.put(account.getInfo1());
        params.put(account.getInfo9());
        params.put(account.getInfo10());
        ApiClient.API.postAfterValidation("https://app.gamesdk.example", listener, params);
    }

    /**
     * 使用缓存的用户信息提交请求
     *
     * @param id       请求标识
     * @param message  首个参数
     * @param listener 监听
     */
    public static void postWithCachedUser(String id, String message, AccountListener listener) {
        // Unlike the other builders, the caller's message takes the first slot, and id goes to
        // postAfterValidation as its first argument rather than into the array.
        JSONArray params = new JSONArray();
        params.put(message);
        params.put(TYSDK.API.getUserID());
        // getUserInfo always returns an Account; if nothing was cached or parsing failed, its
        // fields keep Account's defaults.
        Account account = NetworkCache.getUserInfo();
        params.put(account.getInfo1());
        params.put(account.getInfo9());
        params.put(account.getInfo10());
        ApiClient.API.postAfterValidation(id, listener, params);
    }

    /**
     * 构建页面的get请求url：[请求码, 用户id, 其余参数...]
     *
     * @param code   请求码
     * @param values 其余参数
     * @return url
     */
    public static String buildPageUrl(String code, String... values) {
        // Example: buildPageUrl(code, "a", "b") yields [code, userId, "a", "b"]; with no values
        // the array holds only the code and the user ID.
        JSONArray params = new JSONArray();
        params.put(code);
        params.put(TYSDK.API.getUserID());
        for (String value : values) {
            params.put(value);
        }
        return ApiClient.API.buildGetUrl("https://app.gamesdk.example", params);
    }

    /**
     * 提交页面的请求，成功交回应答数组，错误应答交回位置1的消息
     *
     * @param params   请求参数，位置0为请求码
     * @param callback 结果回调
     */
    public static void request(JSONArray params, final Callback2<JSONArray> callback) {
        // Here the caller supplies params, which must already hold its request code at index 0.
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask<JSONArray>(params) {
            @Override
            public JSONArray parse(JSONArray response) {
                return response;
            }

            @Override
            public void onSuccess(JSONArray result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(JSONArray response) {
                // Only index 1 of an error response is passed on as the message.
                callback.onError(-1, response.optString(1));
            }

            @Override
            public void onFailure(String message) {
                callback.onError(-1, message);
            }

            @Override
            public void onFinish() {

            }
        }, params);
    }

}
