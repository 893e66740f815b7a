/*
 * Keeps debug counters as small text files in a tagent_monitor directory under files. init must
 * run first, because it sets dir. writeCount replaces a file's content with one number, and the
 * three readers parse that number back. appendLine adds a newline-terminated line to any named
 * file.
 */
package com.elsavia.tagent.monitor;

import android.content.Context;

import com.melrolor.group.util.DeviceIdProvider;

import java.io.File;

/**
 * 调试时的计数文件（files/tagent_monitor 下）：on_event.log、save_file.log、get_file.log 各存一个数，
 * 其余文件逐行追加。
 */
public final class MonitorStats {

    private static File dir;

    private MonitorStats() {
    }

    public static void init(Context context) {
        dir = new File(context.getFilesDir(), "tagent_monitor");
        // Creates the directory together with any missing parents.
        dir.mkdirs();
    }

    public static int eventCount() {
        return readCount("on_event.log");
    }

    public static int saveCount() {
        return readCount("save_file.log");
    }

    public static int getCount() {
        return readCount("get_file.log");
    }

    public static void writeCount(String name, int count) {
        // Append is false, so the file holds only the latest count.
        write(name, String.valueOf(count), false);
    }

    public static void appendLine(String name, String line) {
        write(name, line + "\n", true);
    }

    private static int readCount(String name) {
        try {
            // Any exception while reading, trimming or parsing, including non-numeric text, yields
            // 0.
            return Integer.parseInt(DeviceIdProvider.readFile(new File(dir, name)).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static void write(String name, String text, boolean append) {
        DeviceIdProvider.writeFile(text, new File(dir, name), append);
    }
}
