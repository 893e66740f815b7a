/*
 * WebView set up to run a game page with JavaScript, DOM storage, database, file access and media
 * autoplay enabled. It exposes a JsBridge under the name JSModel. Navigation to http or https
 * stays in this view, and any other scheme goes to the callback's handleScheme. Page-finished
 * events hide the loading screen, SSL errors cancel the load, and JavaScript alerts become native
 * dialogs. The callback is held weakly.
 */
package com.melrolor.game.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class GameWebView extends WebView {

    /**
     * A weak reference, so the view does not keep the hosting activity alive.
     */
    private WeakReference<WebCallback> callback;

    public GameWebView(Context context, WebCallback callback) {
        super(context);
        this.callback = new WeakReference<>(callback);
        // The client fields are already set here, because field initializers run right after
        // super() and before the rest of the constructor.
        setupSettings();
    }

    private void setupSettings() {
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets game audio and video start without a tap. The setter exists only from API 17.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (callback != null) {
            // Page scripts reach the bridge as window.JSModel, for example JSModel.pay(params).
            addJavascriptInterface(new JsBridge(callback.get()), "JSModel");
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setWebViewClient(webViewClient);
        setWebChromeClient(chromeClient);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("GWebView", "shouldOverrideUrlLoading=====" + url);
            if (callback != null && !url.startsWith("https://") && !url.startsWith("http://")) {
                callback.get().handleScheme(url);
            } else {
                view.loadUrl(url);
            }
            // Returning true stops the WebView's own handling, so only the explicit paths above
            // decide where the URL goes.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("GWebView", "onPageStarted=====" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (callback != null) {
                // This call dismisses the loading fragment in the hosting activity.
                callback.get().onPageFinished();
            }
            Log.d("GWebView", "onPageFinished=====" + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The error description is read only from Android M. The Lollipop branch logs just the
            // method and the URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("GWebView", "加载异常：" + request.getMethod() + "===" + request.getUrl().toString() + "***ERR***" + error.getDescription().toString());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("GWebView", "加载异常：" + request.getMethod() + "===" + request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes any page or resource with a certificate error fail to load.
            handler.cancel();
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            // The dialog cannot be dismissed by back or an outside tap. OK confirms the result,
            // which lets the blocked script continue, and returning true tells the WebView the
            // alert was handled.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    };

}
