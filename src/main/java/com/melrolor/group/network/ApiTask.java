/*
 * Base OkHttp callback for the encrypted API. It reads and decrypts the body on the calling
 * thread, then posts a single result to the main thread. There, exactly one of onFailure,
 * onSuccess or onError runs, followed by onFinish. The constructor's varargs are kept only for the
 * log line.
 */
package com.melrolor.group.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrolor.group.network.crypto.Crypto;
import com.melrolor.group.util.Logger;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * 加密接口的回调：应答解密后为数组，位置0为"0"时成功，其余为错误应答。
 * 结果都在主线程交回，最后调用onFinish。
 */
public abstract class ApiTask<T> implements Callback {

    /**
     * Static, so every task shares one handler on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final JSONArray[] requestParams;

    public ApiTask(JSONArray... params) {
        this.requestParams = params;
    }

    /**
     * 解析成功应答
     */
    public abstract T parse(JSONArray data);

    public abstract void onSuccess(T result);

    /**
     * 服务器返回的错误应答
     */
    public abstract void onError(JSONArray data);

    /**
     * 网络或解密失败
     */
    public abstract void onFailure(String errorMsg);

    public abstract void onFinish();

    @Override
    public void onFailure(Call call, final IOException e) {
        // No response at all: null data sends this message to onFailure.
        deliver(null, "网络连接异常：" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        String body = null;
        try {
            // A non-2xx status leaves body null, which later reaches onFailure with the status
            // code in the message.
            if (response.isSuccessful() && response.body() != null) {
                body = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the response is released even when reading throws. request()
            // and code() stay usable afterwards for the log and the message.
            response.close();
        }
        JSONArray data = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                // A decrypt or parse failure leaves data null, so a garbled answer is reported
                // like an empty one.
                data = new JSONArray(Crypto.decrypt(body));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.log(response.request().url() + Arrays.toString(requestParams) + "请求结果==" + data);
        deliver(data, "服务器应答异常：" + response.code());
    }

    private void deliver(final JSONArray data, final String errorMsg) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data == null) {
                        onFailure(errorMsg);
                    } else if ("0".equals(data.optString(0))) {
                        onSuccess(parse(data));
                    } else {
                        onError(data);
                    }
                } finally {
                    // In finally, so onFinish still runs when parse or a callback throws.
                    onFinish();
                }
            }
        });
    }
}
