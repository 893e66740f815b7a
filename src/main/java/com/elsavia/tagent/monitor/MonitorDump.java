/*
 * Debug logging helpers. logSavedEvents prints one line per event key with its count.
 * logUploadList prints only the number of lines, not their contents. Both write through Log.d
 * directly, without the TagentDebug check that LogUtil applies.
 */
package com.elsavia.tagent.monitor;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * 调试时把写入和上传的内容输出到日志。
 */
public final class MonitorDump {

    private MonitorDump() {
    }

    public static void logSavedEvents(Map<String, Integer> events) {
        for (Map.Entry<String, Integer> entry : events.entrySet()) {
            Log.d("MonitorDump", "saved " + entry.getKey() + " x" + entry.getValue());
        }
    }

    public static void logUploadList(List<String> list) {
        Log.d("MonitorDump", "upload " + list.size() + " lines");
    }
}
