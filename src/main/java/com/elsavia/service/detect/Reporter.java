/*
 * Sends one launch report for the host package through ApiClient's encrypted POST and turns the
 * decoded answer into three values for a Callback. The same JSONArray is passed as the ApiTask's
 * logged params and as the request body. Only a success answer reaches the callback. Error
 * answers, network failures and the finish hook do nothing, so the callback may not be called at
 * all.
 */
package com.elsavia.service.detect;

import android.content.Context;

import com.melrolor.group.network.ApiClient;
import com.melrolor.group.network.ApiTask;

import org.json.JSONArray;

/**
 * 启动上报（请求码 td）：[td, 启动时间, 包名]。
 * 应答 ["0", amount, nextCreatedEmpty, lastResumedEmpty]，后两项 "1" 为真，缺少的项为0/假。
 */
public final class Reporter {

    public interface Callback {
        void onReportResult(long amount, boolean nextCreatedEmpty, boolean lastResumedEmpty);
    }

    private final Context context;

    public Reporter(Context context) {
        this.context = context;
    }

    public void report(long startTime, final Callback callback) {
        JSONArray params = new JSONArray().put("td").put(String.valueOf(startTime)).put(context.getPackageName());
        ApiClient.API.enqueueEncryptedPost("https://app.gamesdk.example", new ApiTask<JSONArray>(params) {
            @Override
            public JSONArray parse(JSONArray data) {
                return data;
            }

            @Override
            public void onSuccess(JSONArray result) {
                // optLong and optString return 0 and "" for absent positions. At positions 2 and
                // 3, any text other than exactly "1" counts as false.
                callback.onReportResult(result.optLong(1), "1".equals(result.optString(2)),
                        "1".equals(result.optString(3)));
            }

            @Override
            public void onError(JSONArray data) {
            }

            @Override
            public void onFailure(String errorMsg) {
            }

            @Override
            public void onFinish() {
            }
        }, params);
    }
}
