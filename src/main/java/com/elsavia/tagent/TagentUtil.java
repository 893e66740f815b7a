/*
 * Static helpers for the statistics component that delegate to the host SDK's AppUtils and
 * DeviceInfo.
 */
package com.elsavia.tagent;

import android.content.Context;

import com.elsavia.tool.LogUtil;
import com.melrolor.group.util.AppUtils;
import com.melrolor.group.util.DeviceInfo;

/**
 * 统计组件的工具方法。
 */
public final class TagentUtil {

    private TagentUtil() {
    }

    /**
     * 当前时间，单位秒
     */
    public static String timestamp() {
        return AppUtils.timestamp();
    }

    /**
     * 上传前检查网络，结果只写入日志，上传照常进行
     */
    public static boolean prepareUpload(Context context) {
        // The availability is returned to the caller. The log line appears only while
        // TagentDebug.enabled is true.
        boolean available = DeviceInfo.isNetworkAvailable(context);
        LogUtil.d("TagentUtil", "prepare upload, network available: " + available);
        return available;
    }
}
