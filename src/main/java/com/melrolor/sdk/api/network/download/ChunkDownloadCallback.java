/*
 * Writes one byte range of a download into its place in a shared file, as the callback of an
 * OkHttp request for that range. Each read advances the entity's downloaded count, saves its state
 * through CacheDirs and posts the read size to onProgress. The result is reported once through
 * onChunkComplete: the path on success, or "" otherwise.
 */
package com.melrolor.sdk.api.network.download;

import android.os.Handler;
import android.os.Looper;

import com.melrolor.sdk.api.util.CacheDirs;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 一个分段的下载回调：把应答写入文件中分段的位置，边写边更新分段记录（用于断点续传）。
 * onProgress与onChunkComplete在主线程回调，出错时onChunkComplete的路径为空。
 */
public abstract class ChunkDownloadCallback implements Callback {

    /**
     * Both callbacks are posted here, so they run on the main thread even though OkHttp calls
     * onResponse on a worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final DownloadEntity entity;

    public ChunkDownloadCallback(DownloadEntity entity) {
        this.entity = entity;
    }

    /**
     * 本次新下载的字节数与文件总字节
     */
    protected abstract void onProgress(long bytes, long total);

    /**
     * 分段完成，path为文件路径；出错时为空
     */
    protected abstract void onChunkComplete(String path);

    @Override
    public void onFailure(Call call, IOException e) {
        complete("");
    }

    @Override
    public void onResponse(Call call, Response response) {
        long position = entity.getStart() + entity.getDownloadedBytes();
        // 已完成的分段（续传时）无需再写
        if (position > entity.getEnd()) {
            response.close();
            complete(entity.getFilePath());
            return;
        }
        // Only a 206 partial reply is accepted; a full 200 reply would write the whole file at
        // this chunk's offset.
        if (response.code() != 206 || response.body() == null) {
            response.close();
            complete("");
            return;
        }
        try (InputStream in = response.body().byteStream();
             RandomAccessFile file = new RandomAccessFile(entity.getFilePath(), "rw")) {
            // Seeking to start plus the bytes already done lets a resumed chunk continue where it
            // stopped.
            file.seek(position);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                file.write(buffer, 0, length);
                entity.setDownloadedBytes(entity.getDownloadedBytes() + length);
                CacheDirs.createChunkFile(entity);
                // The value posted is the size of this read only, not a running total.
                progress(length);
            }
        } catch (IOException e) {
            // A read or write error reports "" and returns, while finally still closes the
            // response.
            complete("");
            return;
        } finally {
            response.close();
        }
        // Success requires the count to pass end; a stream that ends early reports "".
        complete(entity.getStart() + entity.getDownloadedBytes() > entity.getEnd()
                ? entity.getFilePath() : "");
    }

    private void progress(final long bytes) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onProgress(bytes, entity.getTotalBytes());
            }
        });
    }

    private void complete(final String path) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onChunkComplete(path);
            }
        });
    }
}
