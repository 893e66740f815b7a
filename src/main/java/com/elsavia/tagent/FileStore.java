/*
 * Append-only event file in the app's files directory, named by storeOption. write appends one
 * record plus a newline per call, and readAll returns the non-empty lines. onUploadSuccess deletes
 * the whole file once Uploader reports success, then notifies the listener. storeOption must be
 * set before any call, because file() builds the path from it.
 */
package com.elsavia.tagent;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 事件文件：每次写入一行加密文本，上传成功后清空。
 */
final class FileStore implements Uploader.Listener {

    /**
     * 上传成功、文件已清空
     */
    interface Listener {
        void onFinish();
    }

    private final Context context;
    final Encryptor encryptor;
    /** 文件名 */
    String storeOption;
    Listener listener;

    FileStore(Context context, Encryptor encryptor) {
        this.context = context;
        this.encryptor = encryptor;
    }

    private File file() {
        return new File(context.getFilesDir(), storeOption);
    }

    boolean write(byte[] data) {
        // Append mode keeps earlier records until a successful upload deletes the file. I/O errors
        // are printed and returned as false.
        try (FileOutputStream out = new FileOutputStream(file(), true)) {
            out.write(data);
            out.write('\n');
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    List<String> readAll() {
        List<String> lines = new ArrayList<>();
        // A missing file, such as after a successful upload, yields an empty list.
        if (!file().isFile()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // On a read error, the lines already read are still returned.
            e.printStackTrace();
        }
        return lines;
    }

    @Override
    public void onUploadSuccess(int size) {
        // Removes the whole file, whatever size is reported.
        file().delete();
        if (listener != null) {
            listener.onFinish();
        }
    }
}
