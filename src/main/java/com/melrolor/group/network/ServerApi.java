/*
 * Builds and sends the SDK's server requests. There is a blocking two-step handshake that gets a
 * session key and a client number, plus asynchronous calls for install reporting, dynamic config,
 * update checks, data and role reports, pay orders, logins and notices. Most asynchronous methods
 * put a short tag at index 0 of a JSONArray, add positional fields, and pass an anonymous ApiTask
 * to ApiClient.API.enqueueEncryptedPost. Each task's onSuccess casts what its parse returned, so
 * the two must agree on type. Results go back through Callback2 or into PreferenceCache entries
 * that other calls read.
 */
package com.melrolor.group.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.callback.AccountListener;
import com.melrolor.group.callback.Callback2;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.network.crypto.Crypto;
import com.melrolor.group.network.crypto.RequestEncoder;
import com.melrolor.group.network.crypto.SessionInfo;
import com.melrolor.group.util.AppUtils;
import com.melrolor.group.util.DeviceInfo;
import com.melrolor.group.util.Logger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：Api接口
 */
public class ServerApi {

    /**
     * 同步设备信息与客户端编号
     */
    public static boolean syncClientNum() {
        // The single catch covers both round trips, so any exception from network, decryption or
        // JSON parsing ends in the final return false.
        try {
            // A fresh key and IV are made on each call. The same pair encrypts both requests and
            // decrypts both responses, so they must not change between the two round trips.
            String clientKey = Crypto.randomString(16);
            String clientIv = Crypto.randomString(16);
            // The common params are read by position, and only indexes 0, 12, 13 and 3 are
            // forwarded, in that order. optString turns a missing index into an empty string
            // instead of failing.
            JSONArray plaintext = ApiClient.API.getCommonParams();
            JSONArray original = new JSONArray();
            original.put(plaintext.optString(0));
            original.put(plaintext.optString(12));
            original.put(plaintext.optString(13));
            original.put(plaintext.optString(3));

            // The Response comes back directly rather than through a callback, so the caller waits
            // for the whole handshake before getting true or false.
            Response response = ApiClient.API.postRawSync("https://app.gamesdk.example/Xieshang/baseInfo"
                    , RequestEncoder.encode(clientKey, clientIv, original.toString()));
            if (response.isSuccessful() && response.body() != null) {
                String resData = response.body().string();
                if (!TextUtils.isEmpty(resData)) {
                    // The response body is decrypted with the same key and IV that encoded the
                    // request.
                    String decrypted = Crypto.decrypt(clientKey, clientIv, resData);
                    JSONArray array = new JSONArray(decrypted);
                    // The first three entries of the decrypted array build the session. Only the
                    // session key is kept, encoded by AppUtils.encodeValue, under "dev_ck" in
                    // memory. The session id is used only in the second request.
                    SessionInfo sessionInfo = new SessionInfo(array.optString(0), array.optString(1), array.optString(2));
                    PreferenceCache.CACHE.putMemoryValue("dev_ck", AppUtils.encodeValue(sessionInfo.getSessionKey()));


                    // The second request is the session id followed by the same four common
                    // values, in the same order as the first request.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(sessionInfo.getSessionId());
                    jsonArray.put(plaintext.optString(0));
                    jsonArray.put(plaintext.optString(12));
                    jsonArray.put(plaintext.optString(13));
                    jsonArray.put(plaintext.optString(3));

                    response = ApiClient.API.postRawSync("https://app.gamesdk.example/Xieshang/clientNum"
                            , RequestEncoder.encode(clientKey, clientIv, jsonArray.toString()));
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        if (!TextUtils.isEmpty(responseBody)) {
                            String decryptedResponse = Crypto.decrypt(clientKey, clientIv, responseBody);
                            JSONArray result = new JSONArray(decryptedResponse);
                            // The reply must have at least two entries. Index 1 is stored as the
                            // client number under "dev_cv" and saveDevTime records the sync. This
                            // is the only path that returns true; a one-entry reply falls through
                            // to false.
                            if (result.length() > 1) {
                                PreferenceCache.CACHE.putMemoryValue("dev_cv", result.optString(1));
                                PreferenceCache.CACHE.saveDevTime();
                                Logger.log("------clientNum-----Success--" + result.optString(1));
                                return true;
                            }
                        }
                    } else {
                        // This branch closes a response that was not successful or had no body;
                        // the other paths do not close the response here.
                        response.close();
                    }
                }
            } else {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on a failed status, an empty body, a short reply or any caught exception.
        return false;
    }


    /**
     * 安装上报
     */
    public static void reportInstall(Context context) {
        // The network check comes before any flag is touched, so an offline call leaves no state
        // behind.
        if (!DeviceInfo.isNetworkAvailable(context)) {
            Logger.log("网络不可用");
            return;
        }
        // The persisted setting marks a report that already succeeded, so once it holds
        // "key_install" no request is ever sent again.
        String value = PreferenceCache.CACHE.getSetting("key_install");
        if (!TextUtils.isEmpty(value) && value.equals("key_install")) {
            return;
        }
        // The memory value marks a report already in flight. It stops a second call made before
        // the first one's response arrives.
        String memoryValue = PreferenceCache.CACHE.getMemoryValue("key_install");
        if (!TextUtils.isEmpty(memoryValue) && memoryValue.equals("key_install")) {
            return;
        }
        // The memory flag is set before enqueueing, so the in-flight guard above works for calls
        // made right after this one.
        PreferenceCache.CACHE.putMemoryValue("key_install", "key_install");
        JSONArray params = new JSONArray();
        params.put("ab");
        // The one-element params array is given to both the ApiTask constructor and
        // enqueueEncryptedPost; the same pattern repeats in each method below.
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask(params) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((JSONArray) result);
            }

            @Override
            public void onError(JSONArray data) {
                // Clearing the memory flag on an error reply lets a later call retry, because the
                // persisted setting has not been written.
                PreferenceCache.CACHE.removeMemoryValue("key_install");
            }

            @Override
            public void onFailure(String errorMsg) {
                // A transport failure clears the flag the same way, so a later call can retry.
                PreferenceCache.CACHE.removeMemoryValue("key_install");
            }

            @Override
            public void onFinish() {

            }

            public JSONArray toResult(JSONArray data) {
                return data;
            }

            public void handleSuccess(JSONArray result) {
                // Only success writes the persisted setting, which makes every later call stop at
                // the first guard even after the memory value is gone.
                PreferenceCache.CACHE.putSetting("key_install", "key_install");
            }

        }, params);
    }


    /**
     * 获取动态配置
     */
    public static void fetchDynamicConfig(final Callback2<JSONArray> callback) {
        // Only the tag is sent; no other fields follow it.
        JSONArray params = new JSONArray();
        params.put("ac");
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask(params) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((JSONArray) result);
            }

            @Override
            public void onError(JSONArray data) {
                callback.onError(-1, data.toString());
            }

            @Override
            public void onFailure(String errorMsg) {
                callback.onError(-1, errorMsg);
            }

            @Override
            public void onFinish() {
            }

            public JSONArray toResult(JSONArray output) {
                return output;
            }

            public void handleSuccess(JSONArray result) {
                try {
                    // The raw reply is stored twice: in memory for the running process, and as an
                    // encrypted setting that persists across runs.
                    PreferenceCache.CACHE.putMemoryValue("key_dynamic", result.toString());
                    PreferenceCache.CACHE.putEncryptedSetting("key_dynamic", result.toString());
                    callback.onSuccess(result);
                    // An update check is chained after the config callback. Its result goes to the
                    // update handler with a null first argument, and its errors are ignored.
                    ServerApi.checkUpdate(new Callback2<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            AppHolder.getInstance.getUpdateHandler().handleUpdate(null, result);
                        }

                        @Override
                        public void onError(int code, String msg) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // If caching or the caller's onSuccess throws, onError is also called, so one
                    // callback can receive onSuccess and then onError.
                    callback.onError(-1, e.getMessage());
                }


            }

        }, params);
    }


    /**
     * 版本更新
     */
    public static void checkUpdate(final Callback2<JSONObject> callback) {
        JSONArray params = new JSONArray();
        params.put("ad");
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask(params) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                // The cast matches the JSONObject that toResult builds below.
                handleResult((JSONObject) result);
            }

            @Override
            public void onError(JSONArray data) {
                callback.onError(-1, data.toString());
            }

            @Override
            public void onFailure(String errorMsg) {
                callback.onError(-1, errorMsg);
            }

            @Override
            public void onFinish() {

            }

            // Maps positions 1 to 4 to named keys and ignores index 0. For example,
            // ["0","1","u","t","2"] gives force_update "1", download_url "u", update_content "t",
            // version "2". Missing positions become empty strings.
            public JSONObject toResult(JSONArray output) {
                JSONObject result = new JSONObject();
                try {
                    result.put("force_update", output.optString(1));
                    result.put("download_url", output.optString(2));
                    result.put("update_content", output.optString(3));
                    result.put("version", output.optString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;

            }

            public void handleResult(JSONObject result) {
                callback.onSuccess(result);
            }

        }, params);
    }


    /**
     * 数据上报
     */
    public static void reportData(JSONArray params) {
        try {
            // Overwrites index 0 of the caller's own array with the tag, so whatever was there is
            // lost and the caller sees the change. On an empty array the tag becomes the first
            // element.
            params.put(0, "ar");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask(params) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((JSONArray) result);
            }

            @Override
            public void onError(JSONArray data) {
                // Every outcome of this report, whether success, error reply or failure, is only
                // logged; no callback is given to the caller.
                Log.d("demo_sdk_group", "数据上报结果：" + data.toString());
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.d("demo_sdk_group", "数据上报结果：" + errorMsg);
            }

            @Override
            public void onFinish() {

            }

            public JSONArray toResult(JSONArray data) {
                return data;
            }

            public void handleSuccess(JSONArray data) {
                Log.d("demo_sdk_group", "数据上报结果：" + data.toString());
            }

        }, params);
    }

    /**
     * 创角上报
     */
    public static void reportCreateRole(JSONArray params) {
        try {
            // Same in-place tag overwrite as reportData. This report, however, goes to the h5api
            // host instead of the app host.
            params.put(0, "as");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.API.enqueueEncryptedPost("https://h5api.gamesdk.example", new ApiTask(params) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((JSONArray) result);
            }

            @Override
            public void onError(JSONArray data) {
                // Outcomes are only logged; the caller gets no result.
                Log.d("demo_sdk_group", "创角上报结果：" + data.toString());
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.d("demo_sdk_group", "创角上报结果：" + errorMsg);
            }

            @Override
            public void onFinish() {

            }

            public JSONArray toResult(JSONArray data) {
                return data;
            }

            public void handleSuccess(JSONArray data) {
                Log.d("demo_sdk_group", "创角上报结果：" + data.toString());
            }

        }, params);
    }


    /**
     * 角色改名
     */
    public static void reportRoleRename(JSONArray params) {
        try {
            // The caller's index 0 is replaced with this method's tag before sending to the h5api
            // host.
            params.put(0, "bd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.API.enqueueEncryptedPost("https://h5api.gamesdk.example", new ApiTask(params) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((JSONArray) result);
            }

            @Override
            public void onError(JSONArray data) {
                // As with the other reports, results are logged only.
                Log.d("demo_sdk_group", "角色改名结果：" + data.toString());
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.d("demo_sdk_group", "角色改名结果：" + errorMsg);
            }

            @Override
            public void onFinish() {

            }

            public JSONArray toResult(JSONArray data) {
                return data;
            }

            public void handleSuccess(JSONArray data) {
                Log.d("demo_sdk_group", "角色改名结果：" + data.toString());
            }

        }, params);
    }

    /**
     * 创建订单
     */
    public static void createPayOrder(JSONObject params, AccountListener listener) {
        // The order is fixed: the tag, then eleven fields read from params. A missing key becomes
        // an empty string, so the server always gets twelve entries.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("ea");
        jsonArray.put(params.optString("trade_id"));
        jsonArray.put(params.optString("user_id"));
        jsonArray.put(params.optString("role_id"));
        jsonArray.put(params.optString("role_level"));
        jsonArray.put(params.optString("game_server"));
        jsonArray.put(params.optString("body"));
        jsonArray.put(params.optString("total_fee"));
        jsonArray.put(params.optString("notify_url"));
        jsonArray.put(params.optString("nonce_str"));
        jsonArray.put(params.optString("attach"));
        jsonArray.put(params.optString("sign"));
        // isNull is true both for a missing key and for a JSON null. Only when account_type has a
        // value is a second five-field array built and passed as an extra argument.
        if (!params.isNull("account_type")) {
            JSONArray array = new JSONArray();
            array.put(params.optString("account_type"));
            array.put(params.optString("openkey"));
            array.put(params.optString("openid"));
            array.put(params.optString("pf"));
            array.put(params.optString("pfkey"));
            // postAfterValidation receives the listener directly; no ApiTask is built for pay
            // orders.
            ApiClient.API.postAfterValidation("https://pay.gamesdk.example", listener, jsonArray, array);
        } else {
            ApiClient.API.postAfterValidation("https://pay.gamesdk.example", listener, jsonArray);
        }

    }

    /**
     * 第三方登录
     */
    public static void loginThirdParty(final JSONObject params, final Callback2<JSONObject> callback) {
        // The tag is followed by eight fields from params, in this order.
        JSONArray array = new JSONArray();
        array.put("af");
        array.put(params.optString("openid"));
        array.put(params.optString("source"));
        array.put(params.optString("unionid"));
        array.put(params.optString("access_token"));
        array.put(params.optString("nickname"));
        array.put(params.optString("sex"));
        array.put(params.optString("headimgurl"));
        array.put(params.optString("province"));
        ApiClient.API.enqueueEncryptedPost("https://login.gamesdk.example", new ApiTask(array) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleResult((JSONObject) result);
            }

            @Override
            public void onError(JSONArray data) {
                // On an error reply, index 1 of the server array is handed to the caller as the
                // message, with code -1.
                callback.onError(-1, data.optString(1));
            }

            @Override
            public void onFailure(String errorMsg) {
                callback.onError(-1, errorMsg);
            }

            @Override
            public void onFinish() {

            }

            // Positions 1 to 11 of the reply map to named keys. is_register uses optBoolean, so it
            // is false when index 4 is absent or cannot be read as a boolean.
            public JSONObject toResult(JSONArray data) {
                JSONObject result = new JSONObject();
                try {
                    result.put("user_id", data.optString(1));
                    result.put("verifysign", data.optString(2));
                    result.put("verifytime", data.optString(3));
                    result.put("is_register", data.optBoolean(4));
                    result.put("idcard_age", data.optString(5));
                    result.put("idcard_status", data.optString(6));
                    result.put("idcard_force_verify", data.optString(7));
                    result.put("source", data.optString(8));
                    result.put("game_url", data.optString(9));
                    result.put("unionid", data.optString(10));
                    result.put("phone_status", data.optString(11));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            // The caller's params object is changed in place. It gets unionid when toResult stored
            // one, the current time and the user_id. It is then saved as the account record, keyed
            // by user_id, before the callback runs.
            public void handleResult(JSONObject result) {
                try {
                    if (!result.isNull("unionid")) {
                        params.put("unionid", result.optString("unionid"));
                    }
                    params.put("time", AppUtils.currentTime());
                    params.put("user_id", result.optString("user_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PreferenceCache.CACHE.saveAccount(result.optString("user_id"), params.toString());
                callback.onSuccess(result);
            }

        }, array);
    }


    /**
     * 授权登录、密码登录
     */
    public static void loginAccount(final JSONObject params, final Callback2<JSONObject> callback) {
        // The tag is followed by five fields; the positions must match what the server expects for
        // both login kinds handled here.
        JSONArray array = new JSONArray();
        array.put("ae");
        array.put(params.optString("user_name"));
        array.put(params.optString("user_password"));
        array.put(params.optString("is_login"));
        array.put(params.optString("source"));
        array.put(params.optString("verify_code"));
        ApiClient.API.enqueueEncryptedPost("https://login.gamesdk.example", new ApiTask(array) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleResult((JSONObject) result);
            }

            @Override
            public void onError(JSONArray data) {
                // As in loginThirdParty, index 1 of an error reply becomes the message.
                callback.onError(-1, data.optString(1));
            }

            @Override
            public void onFailure(String errorMsg) {
                callback.onError(-1, errorMsg);
            }

            @Override
            public void onFinish() {
            }

            // Same mapping as loginThirdParty for positions 1 to 10, but phone_status is not read.
            public JSONObject toResult(JSONArray data) {
                JSONObject result = new JSONObject();
                try {
                    result.put("user_id", data.optString(1));
                    result.put("verifysign", data.optString(2));
                    result.put("verifytime", data.optString(3));
                    result.put("is_register", data.optBoolean(4));
                    result.put("idcard_age", data.optString(5));
                    result.put("idcard_status", data.optString(6));
                    //实名制强制验证
                    result.put("idcard_force_verify", data.optString(7));
                    result.put("source", data.optString(8));
                    //游戏地址
                    result.put("game_url", data.optString(9));
                    result.put("unionid", data.optString(10));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            // Unlike loginThirdParty, nothing is written to the account cache before the callback.
            public void handleResult(JSONObject result) {
                callback.onSuccess(result);
            }
        }, array);
    }


    /**
     * 上报在线时长并拉取公告
     */
    public static void fetchNotice(String userId, String onlineTime, final Callback2<JSONObject> callback) {
        // onlineTime is placed before userId, the reverse of the parameter order, and the server
        // reads these fields by position.
        JSONArray array = new JSONArray();
        array.put("bf");
        array.put(onlineTime);
        array.put(userId);
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask(array) {
            @Override
            public Object parse(JSONArray data) {
                return toResult(data);
            }

            @Override
            public void onSuccess(Object result) {
                handleResult((JSONObject) result);
            }

            @Override
            public void onError(JSONArray data) {
                // Only error replies whose index 0 is "-2" or "-5" reach the caller, both as code
                // -2 with a null message. Any other error reply gets no callback.
                if ("-2".equals(data.optString(0))) {
                    callback.onError(-2, null);
                }
                if ("-5".equals(data.optString(0))) {
                    callback.onError(-2, null);
                }
            }

            // Transport failures are dropped too, so the caller cannot count on any callback after
            // a failed request.
            @Override
            public void onFailure(String errorMsg) {

            }

            @Override
            public void onFinish() {
            }

            // Positions 1 to 3 of the reply become msg, title and type; index 0 is not copied.
            public JSONObject toResult(JSONArray data) {
                JSONObject result = new JSONObject();
                try {
                    result.put("msg", data.optString(1));
                    result.put("title", data.optString(2));
                    result.put("type", data.optString(3));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            public void handleResult(JSONObject result) {
                callback.onSuccess(result);
            }

        }, array);

    }


}
