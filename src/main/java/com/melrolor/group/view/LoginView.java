/*
 * Shows a web page with JavaScript enabled in a full-size dialog. The WebView and dialog are built
 * once and reused by every show call.
 */
package com.melrolor.group.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示支付页面的对话框
 */
public class LoginView {

    private final Dialog dialog;
    private final WebView webView;

    public LoginView(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        dialog = new Dialog(activity);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show(String url) {
        // The page starts loading before the dialog appears.
        webView.loadUrl(url);
        dialog.show();
    }
}
