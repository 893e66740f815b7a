/*
 * Builds and sends the SDK's HTTP requests through one OkHttp client owned by the single enum
 * constant. Most request methods put the common parameter array from getCommonParams ahead of the
 * caller's arrays, then send either Base64 of that JSON or Base64 of a three-element envelope
 * whose last element is the Crypto-encrypted JSON. joinPath forms the endpoint from a base URL
 * plus the first element of the first caller array, and serverUrl can swap the scheme and host
 * through a system property. Cached settings come from PreferenceCache, and uploadFile and
 * postAfterValidation call ServerApi.syncClientNum.
 */
package com.melrolor.group.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.AccountListener;
import com.melrolor.group.cache.PreferenceCache;
import com.melrolor.group.core.AppHolder;
import com.melrolor.group.network.crypto.Base64Codec;
import com.melrolor.group.network.crypto.Crypto;
import com.melrolor.group.util.AppUtils;
import com.melrolor.group.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求处理类
 */
public enum ApiClient {

    /**
     * The only instance, so the client below is built once and shared by every call.
     */
    API;

    /**
     * Built once in the constructor and never replaced, so all requests share its timeouts and
     * interceptors.
     */
    private final OkHttpClient httpClient;

    /**
     * All three are in milliseconds, so each timeout is 30 seconds.
     */
    public final long readTimeout = 30 * 1000, writeTimeout = 30 * 1000, connectTimeout = 30 * 1000;

    ApiClient() {
        OkHttpClient.Builder builder = createClientBuilder();
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        // The interceptor is added only when Logger is enabled. At BODY level it logs full request
        // and response bodies.
        if (Logger.isEnabled()) {
            LoggingInterceptor interceptor = new LoggingInterceptor();
            interceptor.setLevel(LoggingInterceptor.Level.BODY);
            builder.addInterceptor(interceptor);
        }
        this.httpClient = builder.build();
    }

    // Uses the platform's default certificate and hostname verification
    private OkHttpClient.Builder createClientBuilder() {
        return new OkHttpClient.Builder();
    }

    /**
     * 代理网络请求参数构造url
     *
     * @param baseUrl 请求地址
     * @param params  请求参数
     */
    public String buildQueryUrl(String baseUrl, JSONObject params) {
        // Only keys are appended raw; values are URL-encoded as UTF-8. For example, a key a with
        // value "1 2" gives base?a=1+2. A key whose value fails getString is skipped.
        StringBuffer buffer = new StringBuffer();
        buffer.append(baseUrl).append("?");
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                buffer.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8")).append("&");
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Drops the last character, which is the trailing "&". With no keys it drops the "?", so
        // the result is baseUrl alone.
        return buffer.toString().substring(0, buffer.toString().length() - 1);
    }

    private Map<String, String> toSortedMap(JSONObject params) {
        // TreeMap orders keys by String comparison, so the signing string does not depend on the
        // JSONObject's key order.
        Map<String, String> map = new TreeMap<>();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            try {
                String key = it.next();
                map.put(key, params.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * 代理网络请求参数签名
     *
     * @param params 请求参数
     * @param key    签名密钥
     */
    public String signRequest(JSONObject params, String key) {
        try {
            StringBuilder builder = new StringBuilder();
            Map<String, String> sorted = toSortedMap(params);
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                // Empty values are left out of the signing string. For example, {b:"2", a:"1",
                // c:""} with key K gives a=1&b=2&secret=K before digesting.
                if (!TextUtils.isEmpty(entry.getValue())) {
                    builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                }
            }
            builder.append("secret=");
            // Logged before the key is appended, so the logged text ends at "secret=".
            Logger.log("签名原串：" + builder.toString());
            builder.append(key);
            return AppUtils.digest(builder.toString());
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * With the system property "gamesdk.server" set (for example http://127.0.0.1:8080), every
     * request goes to that server instead of the named host; the path stays.
     */
    private String serverUrl(String url) {
        String server = System.getProperty("gamesdk.server");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        return server + url.replaceFirst("^https?://[^/]*", "");
    }

    private String joinPath(String baseUrl, String path) {
        StringBuilder builder = new StringBuilder();
        // The path is appended directly after "/x". For example, the path "at" used by uploadFile
        // gives base/xat.
        builder.append(serverUrl(baseUrl)).append("/x").append(path);
        return builder.toString();
    }

    /**
     * 普通请求参数
     */
    public JSONArray getCommonParams() {
        String value = PreferenceCache.CACHE.getMemoryValue("url_parameter");
        JSONArray array = null;
        try {
            if (TextUtils.isEmpty(value)) {
                // Built from the context when the memory cache has no url_parameter value;
                // otherwise the cached JSON text is parsed.
                array = PreferenceCache.CACHE.buildUrlParameters(AppHolder.getInstance.getContext());
            } else {
                array = new JSONArray(value);
            }
            // Index 11 is overwritten with a fresh timestamp on every call, padding with nulls if
            // the array is shorter. Returns null if the cached text is not valid JSON.
            array.put(11, AppUtils.timestamp());
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getGameId() {
        return PreferenceCache.CACHE.getValue("game_id");
    }

    public String getChannelId() {
        return PreferenceCache.CACHE.getValue("channel_id");
    }

    public String getGameSecret() {
        return PreferenceCache.CACHE.getValue("game_secret");
    }

    /**
     * 加密提交网络请求
     */
    public void enqueueEncryptedPost(final String baseUrl, final ApiTask callback, JSONArray... param) {
        // Needs at least one param array, because param[0]'s first element is the endpoint path.
        // The envelope takes common elements 13 and 3 in that order.
        JSONArray common = getCommonParams();
        JSONArray array = new JSONArray();
        array.put(common);
        for (JSONArray a : param) {
            array.put(a);
        }
        Logger.log(joinPath(baseUrl, param[0].optString(0)) + array.toString());

        JSONArray payload = new JSONArray();
        payload.put(common.optString(13));
        payload.put(common.optString(3));
        payload.put(Crypto.encrypt(array.toString()));

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The envelope JSON is encoded to UTF-8 bytes and then Base64-encoded. The result is the
        // POST body, and the callback gets it on OkHttp's threads.
        RequestBody body = RequestBody.create(mediaType, Base64Codec.encode(payload.toString().getBytes(Charset.forName("UTF-8"))));
        Request request = new Request.Builder().url(joinPath(baseUrl, param[0].optString(0))).post(body).build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * 不加密提交
     */
    public void enqueueRawPost(final String url, final Callback callback, JSONArray... param) {
        // Same body as enqueueEncryptedPost but without the envelope or encryption: Base64 of the
        // combined array.
        JSONArray common = getCommonParams();
        JSONArray array = new JSONArray();
        array.put(common);
        for (JSONArray a : param) {
            array.put(a);
        }
        Logger.log(joinPath(url, param[0].optString(0)) + array.toString());
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, Base64Codec.encode(array.toString()));
        Request request = new Request.Builder().url(joinPath(url, param[0].optString(0))).post(body).build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * 异步处理提交java回调
     */
    public void enqueueRawPostCallback(final String url, final Callback callback, JSONArray... param) {
        // Builds the same request as enqueueRawPost, step for step.
        JSONArray common = getCommonParams();
        JSONArray array = new JSONArray();
        array.put(common);
        for (JSONArray a : param) {
            array.put(a);
        }
        Logger.log(joinPath(url, param[0].optString(0)) + array.toString());
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, Base64Codec.encode(array.toString()));
        Request request = new Request.Builder().url(joinPath(url, param[0].optString(0))).post(body).build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * 同步提交加密请求
     *
     * @throws IOException
     */
    public Response postEncryptedSync(final String baseUrl, JSONArray... param) throws IOException {
        JSONArray common = getCommonParams();
        JSONArray array = new JSONArray();
        array.put(common);
        for (JSONArray a : param) {
            array.put(a);
        }
        // Unlike the async encrypted post, the url is not joined with a path, so param may be
        // empty. The log shows baseUrl before the server override.
        Logger.log(baseUrl + array.toString());
        JSONArray payload = new JSONArray();
        payload.put(common.optString(13));
        payload.put(common.optString(3));
        payload.put(Crypto.encrypt(array.toString()));

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, Base64Codec.encode(payload.toString().getBytes(Charset.forName("UTF-8"))));
        Request request = new Request.Builder().url(serverUrl(baseUrl)).post(body).build();
        // Blocks the calling thread until the response arrives. The caller owns the returned
        // Response.
        return httpClient.newCall(request).execute();
    }

    public Response postRawSync(final String baseUrl, JSONArray param) throws IOException {
        // Sends param alone, with no common parameters, Base64-encoded. Like postEncryptedSync, it
        // blocks.
        Logger.log(baseUrl + param.toString());

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, Base64Codec.encode(param.toString()));
        Request request = new Request.Builder().url(serverUrl(baseUrl)).post(body).build();
        return httpClient.newCall(request).execute();
    }

    public String uploadFile(final String baseUrl, File file) {
        String userId = TYSDK.API.getUserID();
        // Without a user ID nothing is sent and null is returned.
        if (userId == null) {
            return null;
        }

        // The array ["at", userId] is both the path segment and the second element of the
        // encrypted body.
        JSONArray extra = new JSONArray();
        extra.put("at");
        extra.put(userId);
        JSONArray common = getCommonParams();
        JSONArray array = new JSONArray();
        array.put(common);
        array.put(extra);
        Logger.log(joinPath(baseUrl, extra.optString(0)) + array.toString());

        JSONArray payload = new JSONArray();
        payload.put(common.optString(13));
        payload.put(common.optString(3));
        payload.put(Crypto.encrypt(array.toString()));
        // Adds ".jpg" to the part's filename. The file goes in the "file" part and the encrypted
        // envelope in the "data" part.
        final String fileName = file.getName() + ".jpg";
        RequestBody requestBody =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("data", Base64Codec.encode(payload.toString().getBytes(Charset.forName("UTF-8"))))
                        .addFormDataPart("file", fileName,
                                RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), file))
                        .build();
        Request request = new Request.Builder().url(joinPath(baseUrl, extra.optString(0))).post(requestBody).build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response != null && response.body() != null) {
                String body = response.body().string();
                String url = response.request().url().url().toString();
                if (!TextUtils.isEmpty(body)) {
                    try {
                        // The body is decrypted and parsed as a JSON array. If element 0 is "0",
                        // element 1 is returned. Any other code, a parse error or an IOException
                        // gives null.
                        array = new JSONArray(Crypto.decrypt(body));
                        Logger.log(url + "请求结果==" + array);
                        if (array.getString(0).equals("0")) {
                            return array.getString(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty body triggers syncClientNum, and the method still returns null.
                    ServerApi.syncClientNum();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String buildGetUrl(final String url, JSONArray... param) {
        // Only an explicit null array returns url unchanged. An empty varargs array fails at
        // param[0].
        if (param == null) {
            return url;
        }
        JSONArray common = getCommonParams();

        JSONArray array = new JSONArray();
        array.put(common);
        for (JSONArray a : param) {
            array.put(a);
        }
        String requestUrl = joinPath(url, param[0].optString(0));
        Logger.log(requestUrl + array.toString());
        String data = Base64Codec.encode(array.toString());
        try {
            // Base64 output can contain '+', '/' and '=', so it is URL-encoded before going into
            // the query string.
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return requestUrl + "?data=" + data;
    }

    public String buildEncryptedGetUrl(final String url, JSONArray... param) {

        if (param == null) {
            return url;
        }

        //参数设置
        JSONArray common = getCommonParams();
        JSONArray array = new JSONArray();
        array.put(common);
        for (JSONArray a : param) {
            array.put(a);
        }

        String requestUrl = joinPath(url, param[0].optString(0));
        Logger.log(requestUrl + array.toString());
        JSONArray payload = new JSONArray();
        payload.put(common.optString(13));
        payload.put(common.optString(3));
        payload.put(Crypto.encrypt(array.toString()));
        // Same envelope as the encrypted posts, sent in the data query parameter instead of a
        // body.
        String data = Base64Codec.encode(payload.toString().getBytes(Charset.forName("UTF-8")));
        try {
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return requestUrl + "?data=" + data;
    }


    public void postAfterValidation(final String url, final AccountListener listener, JSONArray... param) {
        // When the stored time has expired, the URL is built only after a background syncClientNum
        // succeeds. Otherwise onSuccess runs at once on the caller's thread.
        if (PreferenceCache.CACHE.isDevTimeExpired()) {
            listener.onStart();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return ServerApi.syncClientNum();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // onPostExecute runs on the main thread. onFinish always comes before
                    // onSuccess or onFailure, and a failed sync reports code 1.
                    listener.onFinish();
                    if (result) {
                        listener.onSuccess(buildEncryptedGetUrl(url, param));
                    } else {
                        listener.onFailure(1, "数据过期，请重试");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            listener.onSuccess(buildEncryptedGetUrl(url, param));
        }
    }

    /**
     * 异步get获取网络数据信息
     */
    public void getAsync(final String url, final Callback callback) {
        // The server override applies, but no common parameters or path joining are added.
        Request request = new Request.Builder().url(serverUrl(url)).build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * 同步提交get请求
     *
     * @throws IOException
     */
    public Response getSync(final String url) throws IOException {
        // Blocks like the other sync calls. The caller owns the returned Response.
        Request request = new Request.Builder().url(serverUrl(url)).build();
        return httpClient.newCall(request).execute();
    }

}
