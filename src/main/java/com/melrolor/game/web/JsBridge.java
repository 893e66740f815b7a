/*
 * Receives calls from page JavaScript and forwards them to a WebCallback on the main thread. Each
 * JavascriptInterface method puts its string argument into a Message with a fixed code and sends
 * it to a handler bound to the main looper. The handler maps code 11 to pay, 12 to submitGameInfo,
 * 13 to upGameInfo, 14 to showToast and 15 to openUrl. The handoff is needed because the WebView
 * calls bridge methods on a background thread, not the UI thread.
 */
package com.melrolor.game.web;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class JsBridge {

    private JsHandler handler;

    public JsBridge (WebCallback callback) {
        this.handler = new JsHandler(callback);
    }

    @JavascriptInterface
    public void pay(String payParams) {
        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message message = Message.obtain();
        message.what = 11;
        message.obj = payParams;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void submitGameInfo(String gameInfo) {
        Message message = Message.obtain();
        message.what = 12;
        message.obj = gameInfo;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void upGameInfo(String gameInfo) {
        Message message = Message.obtain();
        message.what = 13;
        message.obj = gameInfo;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void toast(String message) {
        Message obtain = Message.obtain();
        obtain.what = 14;
        obtain.obj = message;
        handler.sendMessage(obtain);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        Message obtain = Message.obtain();
        obtain.what = 15;
        obtain.obj = url;
        handler.sendMessage(obtain);
    }

    /**
     * Static, so it holds no reference to the bridge, and the callback is held weakly so queued
     * messages do not keep the activity alive.
     */
    private static class JsHandler extends Handler {

        private WeakReference<WebCallback> callback;

        JsHandler(WebCallback callback) {
            // Bound to the main looper whatever thread the bridge was created on, so every
            // callback runs on the UI thread.
            super(Looper.getMainLooper());
            this.callback = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (callback == null) {
                return;
            }
            switch (msg.what) {
                case 11:
                    callback.get().pay((String) msg.obj);
                    break;
                case 12:
                    callback.get().submitGameInfo((String) msg.obj);
                    break;
                case 13:
                    callback.get().upGameInfo((String) msg.obj);
                    break;
                case 14:
                    callback.get().showToast((String) msg.obj);
                    break;
                case 15:
                    callback.get().openUrl((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}
