/*
 * Results arrive as raw text on success, or as a code and message on failure.
 */
package com.melrolor.group.callback;

/**
 * 需要先校验设备再提交的请求回调，onStart与onFinish包住校验过程
 */
public interface AccountListener {

    void onStart();

    void onFinish();

    void onSuccess(String data);

    void onFailure(int code, String message);
}
