/*
 * Returns named folders inside the app's cache directory, creating them when needed, for logs and
 * download records. A chunked download is stored as one JSON list per URL, named
 * CacheKeys.toKey(url) plus ".json", and one JSON record per chunk, named key plus "_" plus the
 * thread ID. createChunkFile writes a record and saveChunkInfo writes the list that points to
 * those records. loadEntities reads both back, and deleteEntities removes every file in the folder
 * whose name starts with the key.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;

import com.melrolor.group.core.AppHolder;
import com.melrolor.group.util.DeviceIdProvider;
import com.melrolor.sdk.api.network.download.DownloadEntity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK的缓存目录，以及分段下载的记录：每个地址一份分段列表，每个分段一个记录文件
 */
public class CacheDirs {

    public static File getDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // The result of mkdirs is ignored; it is false when the folder already exists, and the
        // File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static File getLogDir() {
        return getDir(AppHolder.getInstance.getContext(), "gzyx_log");
    }

    public static File getCrashLogFile(Context context) {
        // Shares the gzyx_log folder with getLogDir, but uses the context passed in instead of the
        // one from AppHolder.
        return new File(getDir(context, "gzyx_log"), "crash.log");
    }

    private static File getChunkDir() {
        return getDir(AppHolder.getInstance.getContext(), "download");
    }

    private static File getChunkInfoFile(String url) {
        return new File(getChunkDir(), CacheKeys.toKey(url) + ".json");
    }

    /**
     * 写入分段记录文件并返回它
     */
    public static File createChunkFile(DownloadEntity entity) {
        // For example, the record for thread 2 is named key_2 and the list for the same URL is
        // key.json; both start with the key, which is what deleteEntities matches on.
        File file = new File(getChunkDir(), CacheKeys.toKey(entity.getUrl()) + "_" + entity.getThreadId());
        try {
            JSONObject json = new JSONObject();
            json.put("filePath", entity.getFilePath());
            json.put("url", entity.getUrl());
            json.put("start", entity.getStart());
            json.put("end", entity.getEnd());
            json.put("threadId", entity.getThreadId());
            json.put("downloadedBytes", entity.getDownloadedBytes());
            json.put("totalBytes", entity.getTotalBytes());
            // Returns null when writing fails or the JSON cannot be built, so the caller has no
            // record file to list in that case.
            return DeviceIdProvider.writeFile(json.toString(), file, false) ? file : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存地址的分段列表：[{threadId, file}]
     */
    public static void saveChunkInfo(String url, JSONArray threadsInfo) {
        // Items are expected to carry "file" as a path; loadEntities reads only that key from each
        // item.
        DeviceIdProvider.writeFile(threadsInfo.toString(), getChunkInfoFile(url), false);
    }

    /**
     * 读取地址的全部分段，没有记录时返回null
     */
    public static ArrayList<DownloadEntity> loadEntities(String url) {
        String info = DeviceIdProvider.readFile(getChunkInfoFile(url));
        // A null result from readFile means no list was saved for this URL.
        if (info == null) {
            return null;
        }
        try {
            JSONArray threads = new JSONArray(info);
            ArrayList<DownloadEntity> entities = new ArrayList<>();
            for (int i = 0; i < threads.length(); i++) {
                // Each listed record is read in full. A missing file, a missing key or bad JSON
                // throws, and the catch then makes the whole load return null rather than a
                // partial list.
                JSONObject json = new JSONObject(DeviceIdProvider.readFile(
                        new File(threads.getJSONObject(i).getString("file"))));
                // The keys read here must match the ones createChunkFile writes, so renaming a key
                // on one side requires the same change on the other.
                entities.add(new DownloadEntity(json.getString("filePath"), json.getString("url"),
                        json.getLong("start"), json.getLong("end"), json.getInt("threadId"),
                        json.getLong("downloadedBytes"), json.getLong("totalBytes")));
            }
            return entities;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 删除地址的分段列表和分段记录
     */
    public static void deleteEntities(String url) {
        String prefix = CacheKeys.toKey(url);
        File[] files = getChunkDir().listFiles();
        // listFiles gives null when the folder cannot be listed, and nothing is deleted then; the
        // result of each delete is ignored.
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }
}
