/*
 * Generic callback: a typed result on success, or an error code with a message.
 */
package com.melrolor.group.callback;

/**
 * 通用结果回调
 */
public interface Callback2<T> {

    void onSuccess(T result);

    void onError(int code, String message);
}
