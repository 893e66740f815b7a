/*
 * Generic web page built on WebFragment that adds a GZShare bridge. Through the bridge the page
 * can choose a share channel: its data string is parsed into a JSON array and passed with the
 * channel number to onShareChannelSelected. The page can also ask to be closed through
 * dismissShareFragment. Both calls are posted to the WebView so they run on the main thread. The
 * subtag argument becomes the title.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 网页页（tag 36/40、菜单“礼包”、会员特权、分享游戏）：网页经GZShare选择分享渠道、打开支付页或关闭本页。
 * hasRed（红包页）不显示返回按钮，popRed（弹出的红包页）点页面空白处关闭
 */
public class ShareFragment extends WebFragment {

    public static ShareFragment newInstance(String subtag, String url, boolean hasRed, boolean popRed) {
        ShareFragment f = new ShareFragment();
        Bundle data = new Bundle();
        data.putString("subtag", subtag);
        data.putString("url", url);
        data.putBoolean("hasRed", hasRed);
        data.putBoolean("popRed", popRed);
        f.setArguments(data);
        return f;
    }

    @Override
    protected View createView() {
        View view = super.createView();
        webView.addJavascriptInterface(new ShareBridge(), "GZShare");
        return view;
    }

    @Override
    protected void bindData() {
        super.bindData();
        // This runs after super.bindData, so it replaces the back-button state that WebFragment
        // always sets to visible.
        setTitle(getArguments().getString("subtag"));
        setBackButtonVisible(!getArguments().getBoolean("hasRed"));
    }

    @Override
    protected boolean isCancelable() {
        // A missing popRed reads as false, so by default the page cannot be cancelled this way.
        return getArguments().getBoolean("popRed");
    }

    /**
     * 网页调用的方法（在网页线程调用，转到主线程）
     */
    public class ShareBridge {

        /**
         * 分享：渠道0微信、1 QQ、2复制下载地址、其他为系统分享；数据位置3为文字，4为下载地址
         */
        @JavascriptInterface
        public void share(final int channel, final String data) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // When data is not valid JSON, the array stays null and is still passed on, so
                    // onShareChannelSelected receives null in that case.
                    JSONArray array = null;
                    try {
                        array = new JSONArray(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The Runnable runs later on the main thread, so actions is checked there and
                    // not when the page makes the call.
                    if (actions != null) {
                        actions.onShareChannelSelected(array, channel);
                    }
                }
            });
        }

        @JavascriptInterface
        public void close() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (actions != null) {
                        actions.dismissShareFragment();
                    }
                }
            });
        }
    }
}
