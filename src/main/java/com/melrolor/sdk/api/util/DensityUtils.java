/*
 * Converts dp sizes to pixels and builds a readable device summary from Build and the display
 * metrics.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * 尺寸换算与屏幕信息
 */
public class DensityUtils {

    public static int dpToPx(Resources resources, float dp) {
        // At density 1.5, 10 dp gives 15.0 px and 1.5 dp gives 2.25, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * 机型、系统版本与屏幕参数，日志页显示用
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Each of the three lines ends in a newline.
        return "机型：" + Build.MANUFACTURER + " " + Build.MODEL
                + "\n系统：Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\n屏幕：" + dm.widthPixels + "x" + dm.heightPixels + " density=" + dm.density + "\n";
    }
}
