/*
 * Loads images by URL through one disk cache held by the enum constant DISK, with no memory cache.
 * initCache must run first; until then every lookup misses and downloads are decoded straight from
 * the network stream without being saved. displayWithCircle and loadBitmap both try loadFromDisk
 * on the calling thread, and on a miss start an AsyncTask on the thread pool that downloads with
 * ApiClient.API.getSync, writes the bytes into the cache and decodes the cached copy. The result
 * then reaches an ImageView or an ImageCallback on the main thread, and close deletes the cached
 * files.
 */
package com.melrolor.sdk.api.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melrolor.group.network.ApiClient;
import com.melrolor.sdk.api.image.AppVersions;
import com.melrolor.sdk.api.image.ImageCallback;
import com.melrolor.sdk.api.util.CacheDirs;
import com.melrolor.sdk.api.util.CacheKeys;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * Image loader with disk cache only.
 */
public enum ImageLoader {
    /**
     * Instance
     */
    DISK;

    /**
     * Null before initCache, after close, or when opening failed. Opened with one value per entry
     * and a 50 MB limit (1024 * 1024 * 50 = 52,428,800 bytes).
     */
    private DiskLruCache diskCache;

    /**
     * Does nothing when a cache is already open, so later calls keep the first directory; an
     * IOException leaves diskCache null and every later lookup misses until a successful call.
     */
    public void initCache(Context context) {
        try {
            if (diskCache == null) {
                // 获取硬盘缓存
                File cacheDir = CacheDirs.getDir(context, "image");
                // DiskLruCache discards an existing cache whose stored version differs, so entries
                // written by another app version are not reused.
                int appVersion = AppVersions.getVersion(context);

                diskCache = DiskLruCache.open(cacheDir, appVersion, 1, 1024 * 1024 * 50);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as displayWithCircle with no circular crop.
     */
    public void display(ImageView imageView, String url, int imageResId) {
        displayWithCircle(imageView, url, imageResId, false);
    }

    /**
     * Shows the image for url in imageView: an empty url shows imageResId, a cache hit is set at
     * once, and a miss is downloaded in the background. Exceptions on the calling thread are
     * printed and swallowed, leaving the view as it was.
     */
    public void displayWithCircle(final ImageView imageView, final String url, final int imageResId, final boolean circle) {
        if (imageView == null) {
            return;
        }
        // The tag records the last URL requested for this view, including an empty one or a cache
        // hit. applyResult compares it so that a late result for an earlier URL does not
        // overwrite a view that has since been given another URL.
        imageView.setTag(url);
        try {
            // check url
            if (TextUtils.isEmpty(url)) {
                // A resource id of 0 means no placeholder, so the view keeps whatever image it
                // already had.
                if (imageResId == 0) {
                    return;
                }
                imageView.setImageResource(imageResId);
                return;
            }

            // use disk
            Bitmap bitmap = loadFromDisk(url);

            // The cache read and decode above ran on the calling thread; only a miss or a failed
            // read falls through to the background task.
            if (bitmap != null) {
                if (circle) {
                    imageView.setImageBitmap(toCircle(bitmap));
                } else {
                    imageView.setImageBitmap(bitmap);
                }
                return;
            }

            // async display
            new AsyncTask<String, Void, Bitmap>() {

                // Runs on a pool thread with the url passed as params[0] by executeOnExecutor
                // below.
                @Override
                protected Bitmap doInBackground(String... params) {
                    return decodeInBackground(params);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    applyResult(bitmap);
                }

                // Downloads params[0] synchronously; with an open cache the body is copied into
                // value 0 of the url's key in 10240-byte chunks until read returns -1, committed,
                // and decoded back from disk. Any IOException ends with null, which applyResult
                // turns into the placeholder.
                protected Bitmap decodeInBackground(String... params) {
                    InputStream is;
                    DiskLruCache.Editor outFile = null;
                    BufferedInputStream bis = null;
                    BufferedOutputStream bos = null;
                    try {
                        // A missing body also yields null rather than an exception.
                        ResponseBody responseBody = ApiClient.API.getSync(params[0]).body();
                        if (responseBody == null) {
                            return null;
                        }
                        is = responseBody.byteStream();
                        // A local copy, so close setting diskCache to null on another thread
                        // cannot cause a null dereference between the check and the edit.
                        DiskLruCache cache = diskCache;
                        try {
                            if (cache != null && !cache.isClosed()) {
                                // edit returns null while another edit of the same key is open,
                                // for example two views asking for one url at once; this task then
                                // decodes its own stream directly.
                                outFile = cache.edit(CacheKeys.toKey(params[0]));
                                if (outFile != null) {
                                    bis = new BufferedInputStream(is);
                                    bos = new BufferedOutputStream(outFile.newOutputStream(0));
                                    byte[] buf = new byte[10240];
                                    int i;
                                    while ((i = bis.read(buf)) != -1) {
                                        bos.write(buf, 0, i);
                                    }
                                    bos.flush();
                                    // loadFromDisk reads through get, which sees the new value
                                    // only after commit, so commit must come before the read-back.
                                    outFile.commit();
                                    // the response stream is used up, read the cached copy instead
                                    return loadFromDisk(params[0]);
                                }
                            }
                            // Reached without a usable cache or when the edit was busy: the
                            // untouched response stream is decoded and nothing is stored.
                            return BitmapFactory.decodeStream(is, null, decodeOptions());
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Abort discards the partial value and releases the key, so a later
                            // request can write it again.
                            if (outFile != null) {
                                try {
                                    outFile.abort();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            return null;
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // Runs on the main thread via onPostExecute. The view is touched only when its tag
                // still equals this task's url; a null bitmap then shows imageResId unless it is
                // 0, otherwise the bitmap is shown, cropped to a circle when requested.
                protected void applyResult(Bitmap bitmap) {
                    super.onPostExecute(bitmap);

                    String tag = (String) imageView.getTag();

                    if (url.equals(tag)) {
                        if (bitmap == null) {
                            if (imageResId == 0) {
                                return;
                            }
                            imageView.setImageResource(imageResId);
                            return;
                        }

                        if (circle) {
                            imageView.setImageBitmap(toCircle(bitmap));
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the bitmap for url to callback instead of a view: an empty url fails at once, a
     * cache hit calls onSuccess on the calling thread, and a miss is downloaded as in
     * displayWithCircle with the result delivered on the main thread. callback must be non-null,
     * since the catch block also calls it.
     */
    public void loadBitmap(final String url, final ImageCallback callback) {
        try {
            // check url
            if (TextUtils.isEmpty(url)) {
                callback.onFailure();
                return;
            }

            // use disk
            Bitmap bitmap = loadFromDisk(url);

            if (bitmap != null) {
                callback.onSuccess(bitmap);
                return;
            }

            // async decode
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... params) {
                    return decodeInBackground(params);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    applyResult(bitmap);
                }

                // Same download, cache write and read-back as the task in displayWithCircle,
                // returning null on any IOException.
                protected Bitmap decodeInBackground(String... params) {
                    InputStream is;
                    DiskLruCache.Editor outFile = null;
                    BufferedInputStream bis = null;
                    BufferedOutputStream bos = null;
                    try {
                        ResponseBody responseBody = ApiClient.API.getSync(params[0]).body();
                        if (responseBody == null) {
                            return null;
                        }
                        is = responseBody.byteStream();
                        DiskLruCache cache = diskCache;
                        try {
                            if (cache != null && !cache.isClosed()) {
                                outFile = cache.edit(CacheKeys.toKey(params[0]));
                                if (outFile != null) {
                                    bis = new BufferedInputStream(is);
                                    bos = new BufferedOutputStream(outFile.newOutputStream(0));
                                    byte[] buf = new byte[10240];
                                    int i;
                                    while ((i = bis.read(buf)) != -1) {
                                        bos.write(buf, 0, i);
                                    }
                                    bos.flush();
                                    outFile.commit();
                                    // the response stream is used up, read the cached copy instead
                                    return loadFromDisk(params[0]);
                                }
                            }
                            // Without a usable cache the response stream is decoded directly and
                            // nothing is cached.
                            return BitmapFactory.decodeStream(is, null, decodeOptions());
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (outFile != null) {
                                try {
                                    outFile.abort();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            return null;
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // Each finished task makes exactly one callback call: onFailure for a null bitmap,
                // onSuccess otherwise.
                protected void applyResult(Bitmap bitmap) {
                    super.onPostExecute(bitmap);

                    if (bitmap == null) {
                        callback.onFailure();
                    } else {
                        callback.onSuccess(bitmap);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            // Only failures before the task starts arrive here; errors inside the task reach the
            // callback as a null bitmap.
            e.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Crops the centred square whose side is the shorter dimension, then paints it through a
     * clamped shader as a filled circle on a new ARGB_8888 bitmap of that size, so the corners
     * stay transparent. Example: 200x100 gives side 100, crop offsets x = (200 - 100) / 2 = 50 and
     * y = 0, and a circle of radius 50 centred at (50, 50).
     */
    private Bitmap toCircle(Bitmap bitmap) {
        int radius = Math.min(bitmap.getWidth(), bitmap.getHeight());
        bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - radius) / 2,
                (bitmap.getHeight() - radius) / 2, radius, radius);
        Bitmap sclare = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(sclare);
        Paint paint = new Paint();
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP
                , Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
        paint.setAntiAlias(true);

        float r = radius / 2f;
        canvas.drawCircle(r, r, r, paint);
        return sclare;
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, so a 100x100 image takes
     * 20,000 bytes instead of 40,000; inScaled false turns off density scaling, so the bitmap
     * keeps its stored pixel size.
     */
    private BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inScaled = false;
        return opts;
    }

    /**
     * Returns the decoded bitmap for url's cache key, or null when the cache is not open, the key
     * has no entry, or reading or decoding fails; every exception is printed, not thrown. Decoding
     * through the entry stream's file descriptor reads straight from the cache file.
     */
    private Bitmap loadFromDisk(String url) {
        if (diskCache == null || diskCache.isClosed()) {
            return null;
        }
        DiskLruCache.Snapshot ss = null;
        FileInputStream fis = null;
        try {
            ss = diskCache.get(CacheKeys.toKey(url));
            if (ss != null) {
                fis = (FileInputStream) ss.getInputStream(0);
                FileDescriptor fd = fis.getFD();
                if (fd != null) {
                    return BitmapFactory.decodeFileDescriptor(fd, null, decodeOptions());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Snapshot and stream are released on every path, including after the return inside
            // the try.
            try {
                if (ss != null) {
                    ss.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes the cache's stored files and closes it, then clears the field so a later initCache
     * opens a fresh cache; an IOException in one step is printed and the next step still runs.
     * Downloads still running afterwards see a null or closed cache and decode without saving.
     */
    public void close() {
        if (diskCache != null && !diskCache.isClosed()) {
            try {
                diskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                diskCache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        diskCache = null;
    }
}
