/*
 * Reports a download's progress, its finished file, or an error message.
 */
package com.melrolor.sdk.api.network.download;

import java.io.File;

/**
 * 下载监听，都在主线程回调
 */
public interface DownloadListener {

    /**
     * 已下载字节与总字节
     */
    void onProgress(long downloadedBytes, long totalBytes);

    void onComplete(File file);

    void onError(String message);
}
