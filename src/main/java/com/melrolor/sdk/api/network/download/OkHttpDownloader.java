/*
 * Holds one OkHttpClient, shared through the single enum constant, with 60-second connect, read
 * and write timeouts and HTTP/1.1 only. executeRequest makes a blocking GET and leaves closing the
 * response to the caller. enqueueRangeRequest queues an asynchronous GET for a byte range and
 * returns the Call so it can be cancelled.
 */
package com.melrolor.sdk.api.network.download;

import com.melrolor.group.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OKhttp提供网络请求的类
 *
 */

public enum OkHttpDownloader {
    OKHTTP;

    private OkHttpClient client;

    OkHttpDownloader() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        client = builder.build();
    }


    public Response executeRequest(String url) throws IOException {
        Logger.log("" + url);
        Request request = new Request.Builder()
                .url(url)
                .build();
        return client.newCall(request).execute();
    }

    public Call enqueueRangeRequest(String url, long start, long end, Callback callback) {
        Call call = null;
        try {
            // The Range header is inclusive at both ends, so start 0 and end 2 asks for three
            // bytes.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Range", "bytes=" + start + "-" + end)
                    .build();
            call = client.newCall(request);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to build or queue the request reaches the callback as an IOException, and
            // null is returned if newCall never succeeded.
            callback.onFailure(call, new IOException(e));
        }
        return call;
    }
}
