/*
 * Shows a payment web page and gives it a GZPay JavaScript bridge. Through the bridge the page
 * stores an order ID and starts Alipay or WeChat payment through SdkPluginBridge. payCallback
 * closes the page on success and shows a toast on error. overrideUrl sends each link one of three
 * ways: non-http links go to openExternalApp, links on the same host as the page's own address
 * load in place, and links to any other host are handed to returnResult.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.melrolor.group.callback.Callback2;
import com.melrolor.sdk.api.network.NetworkCache;
import com.melrolor.sdk.ui.SdkPluginBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页（tag 32）：显示订单的支付网页。网页经GZPay交来订单号（保存后SdkUiManager回到游戏时据此查单），
 * 支付宝、微信支付交给对应插件；打开应用的协议交给openExternalApp（回来时关闭本页），
 * 其他站点的链接交给returnResult，由游戏用浏览器打开
 */
public class PaymentFragment extends WebFragment {

    /**
     * name becomes the title, and url is the address that WebFragment.bindData loads through
     * getUrl.
     */
    public static PaymentFragment newInstance(String name, String url) {
        PaymentFragment f = new PaymentFragment();
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("url", url);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        View view = super.createView();
        // The bridge is attached as soon as the WebView exists, before bindData loads the page, so
        // the script can reach GZPay from its first load.
        webView.addJavascriptInterface(new PayBridge(), "GZPay");
        return view;
    }

    @Override
    protected void bindData() {
        super.bindData();
        setTitle(getArguments().getString("name"));
    }

    @Override
    protected boolean overrideUrl(String url) {
        // With no actions there is nothing to hand the link to, so the link is swallowed instead
        // of loaded.
        if (actions == null) {
            return true;
        }
        if (!url.startsWith("http")) {
            // Passes true, where the WebFragment default passes false for the same case.
            actions.openExternalApp(url, true);
            return true;
        }
        // The host of the link is compared with the host of getUrl(). TextUtils.equals treats two
        // null hosts as equal, so such a link also stays in the WebView.
        if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getUrl()).getHost())) {
            return false;
        }
        actions.returnResult(url);
        return true;
    }

    /**
     * Shared by both payment methods, so a completed Alipay or WeChat payment closes this page the
     * same way.
     */
    private final Callback2<String> payCallback = new Callback2<String>() {
        @Override
        public void onSuccess(String result) {
            if (actions != null) {
                actions.onFragmentClosed(PaymentFragment.this);
            }
        }

        @Override
        public void onError(int code, String message) {
            if (actions != null) {
                actions.showToast(message);
            }
        }
    };

    /**
     * 支付网页调用的方法（在网页线程调用，界面操作转到主线程）
     */
    public class PayBridge {

        @JavascriptInterface
        public void saveOrder(String orderId) {
            NetworkCache.saveOrderId(orderId);
        }

        @JavascriptInterface
        public void alipay(final String orderInfo) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // getActivity() is read when the Runnable runs, not when the page made the
                    // call.
                    SdkPluginBridge.payAlipay(getActivity(), orderInfo, payCallback);
                }
            });
        }

        @JavascriptInterface
        public void wxpay(final String data) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A data string that is not valid JSON is reported through
                        // payCallback.onError with code -1, which shows a toast and leaves the
                        // page open.
                        SdkPluginBridge.payWeixin(getActivity(), new JSONObject(data), payCallback);
                    } catch (JSONException e) {
                        payCallback.onError(-1, "支付参数有误");
                    }
                }
            });
        }
    }
}
