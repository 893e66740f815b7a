/*
 * Opens one WebSocket when the service is created, identified by the current user id from TYSDK,
 * and closes it when the service is destroyed. Incoming messages are posted to the main thread and
 * passed to the listener a bound client last set through LocalBinder. Failures are only logged;
 * this class does not reconnect.
 */
package com.melrolor.sdk.api.network.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.util.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 登录后与服务器的长连接（OkHttp WebSocket）。服务器推来的每条文本消息在主线程交给
 * 绑定方通过LocalBinder设置的监听。服务器地址与ApiClient一样取系统属性"gamesdk.server"。
 */
public class WebSocketService extends Service {

    private static final String SERVER = "https://app.gamesdk.example";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    private OkHttpClient client;
    private WebSocket webSocket;
    private SocketMessageListener listener;

    /**
     * As an inner class, LocalBinder writes the service's own listener field; passing null stops
     * delivery.
     */
    public class LocalBinder extends Binder {
        public void setMessageListener(SocketMessageListener messageListener) {
            listener = messageListener;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String server = System.getProperty("gamesdk.server");
        if (TextUtils.isEmpty(server)) {
            server = SERVER;
        }
        String userId = TYSDK.API.getUserID();
        // A null user id becomes empty, so the query ends "user_id=" with no value; an id of 42
        // gives "/socket?user_id=42" after the server address.
        String url = server + "/socket?user_id=" + (userId == null ? "" : userId);
        client = new OkHttpClient();
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, final String text) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at delivery time on the main thread, so messages arriving before
                        // a listener is set, or after onDestroy clears it, are dropped.
                        if (listener != null) {
                            listener.onSocketMessage(text);
                        }
                    }
                });
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Logger.log("长连接失败：" + t);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        listener = null;
        if (webSocket != null) {
            // Code 1000 is the normal-closure status of the WebSocket protocol.
            webSocket.close(1000, null);
        }
        if (client != null) {
            // Shutting down the dispatcher's executor lets OkHttp's worker threads end once they
            // are idle.
            client.dispatcher().executorService().shutdown();
        }
        super.onDestroy();
    }
}
