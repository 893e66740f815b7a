/*
 * Opens a file from the app's assets, decodes it with BitmapFactory and wraps the bitmap in a
 * BitmapDrawable using the context's resources; a missing file and undecodable data both give
 * null.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从assets读取图片
 */
public class AssetImageLoader {

    /**
     * @return 图片，文件不存在或无法解码时返回null
     */
    public static Drawable loadDrawable(Context context, String path) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            // decodeStream returns null instead of throwing for data it cannot decode, and the
            // check below turns that into a null result.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        } finally {
            // Closing happens in finally, so the stream is released on every path; is is still
            // null when open itself threw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
