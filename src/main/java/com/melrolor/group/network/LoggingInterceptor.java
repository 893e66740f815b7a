/*
 * Logs each HTTP exchange through Logger when the level is BODY. It logs the method, URL and body
 * before the call proceeds, then the status, URL and body of the reply. At NONE, requests pass
 * through untouched, and setLevel can switch the mode at any time.
 */
package com.melrolor.group.network;

import com.melrolor.group.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * 通过Logger输出请求与应答
 */
public class LoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BODY
    }

    /**
     * Starts at NONE, so nothing is logged until setLevel is called.
     */
    private Level level = Level.NONE;

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        StringBuilder builder = new StringBuilder("--> " + request.method() + " " + request.url());
        if (level == Level.BODY && request.body() != null) {
            Buffer buffer = new Buffer();
            // The request body is copied into a buffer and logged as UTF-8 text; the request
            // itself is sent unchanged.
            request.body().writeTo(buffer);
            builder.append("\n").append(buffer.readUtf8());
        }
        Logger.log(builder.toString());
        Response response = chain.proceed(request);
        // The URL comes from the request that produced this response, as reported by OkHttp.
        builder = new StringBuilder("<-- " + response.code() + " " + response.request().url());
        if (level == Level.BODY && response.body() != null) {
            MediaType type = response.body().contentType();
            // string() consumes the body stream, so the response is rebuilt below with a fresh
            // body of the same content type. Returning the original would hand callers a body that
            // has already been read.
            String body = response.body().string();
            builder.append("\n").append(body);
            response = response.newBuilder().body(ResponseBody.create(type, body)).build();
        }
        Logger.log(builder.toString());
        return response;
    }
}
