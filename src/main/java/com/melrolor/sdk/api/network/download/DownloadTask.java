/*
 * Downloads one file described by a DownloadModel as three byte ranges fetched in parallel through
 * OkHttpDownloader, and reports progress, completion or error to a DownloadListener. start first
 * requests the whole file on a background thread only to learn its length. Then, on the main
 * thread, it calls startDownloadThreads, which either resumes from chunk records saved by
 * CacheDirs or splits the length into three ranges and saves a new record. Progress from all parts
 * adds into one shared byte count. Setting listener to null after an error keeps later callbacks
 * silent, and cancel clears downloading and cancels each queued call.
 */
package com.melrolor.sdk.api.network.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.CacheDirs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载任务
 * <p>
 * 执行具体的下载逻辑
 *
 */

public class DownloadTask {

    // 下载监听
    private DownloadListener listener;

    // 下载模型，包装下载需要的信息
    private DownloadModel downloadModel;

    // 已完成的分段数
    private int completedChunks;

    // 总下载字节
    private long totalBytes;

    // 已下载字节
    private long downloadedBytes;

    // 是否下载中
    private boolean downloading;

    // 当前活动的任务
    private ArrayList<Call> activeCalls = new ArrayList<>(3);

    public DownloadTask(DownloadModel downloadModel, DownloadListener listener) {
        this.downloadModel = downloadModel;
        this.listener = listener;
    }

    public DownloadModel getDownloadModel() {
        return downloadModel;
    }

    /**
     * 开始下载
     */
    public void start() {
        if (listener == null) {
            return;
        }

        if(downloadModel == null){
            listener.onError(null);
            listener = null;
            return;
        }

        // Set before the length request, so a cancel that arrives while that request runs stops
        // onPostExecute from starting the parts.
        downloading = true;

        /**
         *  首先获取总下载字节
         */
        new AsyncTask<String, Integer, Long>() {
            @Override
            protected Long doInBackground(String... strings) {
                try {
                    // This request is made only for its length: the body is never read, and the
                    // response is closed once contentLength is known.
                    Response response = OkHttpDownloader.OKHTTP.executeRequest(strings[0]);
                    ResponseBody body = response.body();
                    if (body == null) {
                        return null;
                    }
                    long length = body.contentLength();
                    response.close();
                    // contentLength is -1 when the server sends no length, and the ranges cannot
                    // be split without it, so null is returned to report an error.
                    if (length <= -1) {
                        return null;
                    }
                    return length;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Long length) {
                super.onPostExecute(length);

                if (listener == null) {
                    return;
                }

                if (length == null) {
                    // 不继续执行了，报告错误
                    listener.onError(null);
                    listener = null;
                    return;
                }

                // totalBytes must be set before startDownloadThreads divides it into ranges.
                totalBytes = length;
                if (downloading) {
                    startDownloadThreads();
                }
            }
        }.execute(downloadModel.getUrl());
    }

    /**
     * 取消下载
     */
    public void cancel() {
        downloading = false;
        if (activeCalls == null) {
            return;
        }
        for (Call call : activeCalls) {
            if (call != null) {
                call.cancel();
            }
        }
        activeCalls.clear();
        Log.d("", "调用了停止下载---");
    }

    public void startDownloadThreads() {
        // Reset because completion fires only when this count reaches 3.
        completedChunks = 0;

        /**
         * 1. 判断是否已存在配置文件
         */
        ArrayList<DownloadEntity> entities = CacheDirs.loadEntities(downloadModel.getUrl());
        if (entities != null) {
            /**
             * 若存在配置文件，则判断apk文件是否存在
             */
            File apkFile = new File(downloadModel.getFilePath());
            if (apkFile.exists()) {
                /**
                 * 若apk存在，（计算已下载字节）继续下载
                 */
                for (int i = 0; i < entities.size(); i++) {
                    // When resuming, each part's saved bytes are added to the total, and its
                    // request then starts at its start plus those bytes.
                    downloadedBytes += entities.get(i).getDownloadedBytes();
                    downloadChunk(entities.get(i));
                }
                return;
            } else {
                /**
                 * 否，则删除所有文件，重新进行下载
                 */
                CacheDirs.deleteEntities(downloadModel.getUrl());
            }
        }

        /**
         * 2. 计算每个下载段的具体信息 （起始位置，结束位置）
         */
        JSONArray threadsInfo = new JSONArray();
        final int threadCount = 3;
        for (int i = 0; i < threadCount; i++) {
            // Example with totalBytes 10: range is 3, so the parts cover 0-2, 3-5 and 6-9, and the
            // last part absorbs the remainder by ending at totalBytes - 1.
            long range = totalBytes / threadCount;
            long start = i * range;
            long end = 0;
            if (i == threadCount - 1) {
                end = totalBytes - 1;
            } else {
                end = start + range - 1;
            }

            DownloadEntity entity = new DownloadEntity(downloadModel.getFilePath(),
                    downloadModel.getUrl(), start, end, i, 0, totalBytes);
            try {
                // A part enters the saved record only when CacheDirs returns a chunk file for it;
                // the record pairs the part index with that file's path.
                File chunkFile = CacheDirs.createChunkFile(entity);
                if (chunkFile != null) {
                    JSONObject json = new JSONObject();
                    json.put("threadId", i);
                    json.put("file", chunkFile.getPath());
                    threadsInfo.put(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            downloadChunk(entity);
        }

        /**
         * 2.1 存储配置文件， 只存储分段信息
         */
        CacheDirs.saveChunkInfo(downloadModel.getUrl(), threadsInfo);
    }

    /**
     * 下载单个分段
     */
    private void downloadChunk(final DownloadEntity entity) {
        if (listener == null) {
            return;
        }

        try {
            // Reports the running total before the request, so a resumed download shows its saved
            // progress at once.
            listener.onProgress(downloadedBytes, totalBytes);

            /**
             * 3. 进行下载，下载过程中更新进度
             */
            Call call = OkHttpDownloader.OKHTTP.enqueueRangeRequest(entity.getUrl(),
                    entity.getStart() + entity.getDownloadedBytes(),
                    entity.getEnd(), new ChunkDownloadCallback(entity) {
                        // Nothing is counted once downloading is false or the listener is gone.
                        @Override
                        protected void onProgress(long bytes, long total) {
                            if (listener == null) {
                                return;
                            }
                            if (!downloading) {
                                return;
                            }
                            downloadedBytes += bytes;
                            listener.onProgress(downloadedBytes, total);
                        }

                        @Override
                        protected void onChunkComplete(String path) {
                            if (listener == null) {
                                return;
                            }

                            if(!downloading){
                                return;
                            }

                            if (TextUtils.isEmpty(path)) {
                                // 这是一个错误的回调，取消其它线程的任务，然后继续上报错误
                                DownloadTask.this.cancel();

                                // 上报错误
                                listener.onError(null);
                                listener = null;
                                return;
                            }

                            /**
                             * 已完成分段数+1，全部分段完成后检查文件
                             */
                            completedChunks++; // 注意并发

                            // Completion fires only when the third part reports a path, and the
                            // file checked is at that last part's path.
                            if (completedChunks != 3) {
                                return;
                            }


                            File apk = new File(path);
                            if (apk.exists()) {
                                listener.onComplete(apk);
                            } else {
                                // 找不到apk文件
                                listener.onError(null);
                                listener = null;
                            }
                        }
                    });
            // A null call means OkHttpDownloader could not build or queue the request, so the
            // other parts are cancelled and one error is reported.
            if (call != null) {
                activeCalls.add(call);
            } else {
                // 这是一个错误的回调，取消其它线程的任务，然后继续上报错误
                cancel();

                // 上报错误
                listener.onError(null);
                listener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // 这是一个错误的回调，取消其它线程的任务，然后继续上报错误
            cancel();

            // 上报错误
            listener.onError(null);
            listener = null;
            return;
        }
    }
}
