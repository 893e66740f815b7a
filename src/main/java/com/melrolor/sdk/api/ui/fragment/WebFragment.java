/*
 * Base class for the web pages. createView builds a WebView with JavaScript and DOM storage
 * enabled and sends every link to overrideUrl, which subclasses replace. bindData loads getUrl()
 * and registers a receiver for the broadcast named after this class. onDestroyView unregisters
 * that receiver and destroys the WebView, so these two steps must stay paired.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示网页的页面：不是http的链接（打开应用的协议）交给openExternalApp；
 * BaseActivity转来的广播（action为本类名，WEB_LOAD_URL为地址）让打开着的网页加载该地址
 */
public abstract class WebFragment extends BaseFragment {

    /**
     * Set in createView; subclasses use it right after super.createView to add their JavaScript
     * bridges.
     */
    protected WebView webView;

    /**
     * Each instance registers its own receiver, so every open web page loads the broadcast address
     * when it arrives.
     */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl(intent.getStringExtra("WEB_LOAD_URL"));
        }
    };

    /**
     * 页面地址，默认为参数"url"
     */
    protected String getUrl() {
        return getArguments().getString("url");
    }

    @Override
    protected View createView() {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Whatever overrideUrl returns decides the load: true stops the WebView from
                // loading the link, and false lets it load.
                return overrideUrl(url);
            }
        });
        return webView;
    }

    /**
     * 网页内跳转：返回true表示已处理，网页不再加载
     */
    protected boolean overrideUrl(String url) {
        if (url.startsWith("http")) {
            return false;
        }
        if (actions != null) {
            actions.openExternalApp(url, false);
        }
        return true;
    }

    @Override
    protected void bindData() {
        setBackButtonVisible(true);
        webView.loadUrl(getUrl());
        IntentFilter filter = new IntentFilter(WebFragment.class.getName());
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(loadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(loadReceiver, filter);
        }
    }

    @Override
    public void onDestroyView() {
        // Assumes bindData registered the receiver. It is removed before the WebView it calls is
        // destroyed, so no late broadcast reaches a destroyed view.
        requireContext().unregisterReceiver(loadReceiver);
        webView.destroy();
        super.onDestroyView();
    }
}
