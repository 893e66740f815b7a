/*
 * Receives the outcome of an image load: a bitmap on success, or a bare failure signal.
 */
package com.melrolor.sdk.api.image;

import android.graphics.Bitmap;

/**
 * 图片加载结果
 */
public interface ImageCallback {

    void onSuccess(Bitmap bitmap);

    void onFailure();
}
