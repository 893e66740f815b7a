package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.melrolor.sdk.api.network.NetworkApi;

/**
 * 绑定手机页（tag 39，type为服务器给的phone_status或"1"）：服务器的绑定网页，
 * 网页经GZBind告知绑定、解绑完成或登录已过期
 */
public class BrowserFragment extends WebFragment {

    public static BrowserFragment newInstance(String type) {
        BrowserFragment f = new BrowserFragment();
        Bundle data = new Bundle();
        data.putString("type", type);
        f.setArguments(data);
        return f;
    }

    @Override
    protected String getUrl() {
        return NetworkApi.buildPageUrl("de", getArguments().getString("type"));
    }

    @Override
    protected View createView() {
        View view = super.createView();
        webView.addJavascriptInterface(new BindBridge(), "GZBind");
        return view;
    }

    @Override
    protected void bindData() {
        super.bindData();
        setTitle("绑定手机");
    }

    /**
     * 网页调用的方法（在网页线程调用，转到主线程）
     */
    public class BindBridge {

        @JavascriptInterface
        public void bindSuccess(final String content) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (actions != null) {
                        actions.onBindCompleted(content);
                    }
                }
            });
        }

        @JavascriptInterface
        public void unbindSuccess(final String content) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (actions != null) {
                        actions.onUnbindCompleted(content);
                    }
                }
            });
        }

        @JavascriptInterface
        public void sessionExpired(final String content) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (actions != null) {
                        actions.onSessionExpired(content);
                    }
                }
            });
        }
    }
}
