/*
 * Sends the event file. pack decrypts each stored line into a plain JSON array that starts with
 * the request code. upload posts that array synchronously to uploadOption plus "/x" plus that
 * code, together with CommonParams.toArray. Listeners learn of success with the record count. The
 * callback runs after every attempt, so uploadOption and callback must be set before upload.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.text.TextUtils;

import com.melrolor.group.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;

/**
 * 把事件文件的内容通过SDK的网络请求上传（请求码 ta），应答位置0为"0"时成功。
 */
final class Uploader {

    interface Listener {
        void onUploadSuccess(int size);
    }

    interface Callback {
        void onFinish();
    }

    private final Encryptor encryptor;
    private final List<Listener> listeners = new ArrayList<>();
    Context context;
    /** 服务器地址 */
    String uploadOption;
    boolean uploading;
    Callback callback;

    Uploader(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * ["ta", 每次写入的明文...]
     */
    JSONArray pack(List<String> lines) {
        JSONArray array = new JSONArray().put("ta");
        for (String line : lines) {
            // Each stored line is decrypted before it is added, so the array holds plain text in
            // file order.
            array.put(encryptor.decrypt(line));
        }
        return array;
    }

    void upload(JSONArray data) throws Exception {
        // For an array built by pack, position 0 is "ta", so the path becomes uploadOption +
        // "/xta".
        try (Response response = ApiClient.API.postEncryptedSync(uploadOption + "/x" + data.optString(0),
                data, CommonParams.toArray())) {
            String body = response.isSuccessful() ? response.body().string() : null;
            // Success needs an HTTP success status, a non-empty body, and a decrypted array whose
            // first item is "0". Any other answer leaves listeners untouched. A body that fails to
            // decrypt or parse throws to the caller, but the finally block still calls onFinish.
            if (!TextUtils.isEmpty(body) && "0".equals(new JSONArray(encryptor.decrypt(body)).optString(0))) {
                for (Listener listener : listeners) {
                    // The length minus one leaves out the request code, so three records report 3.
                    listener.onUploadSuccess(data.length() - 1);
                }
            }
        } finally {
            callback.onFinish();
        }
    }
}
