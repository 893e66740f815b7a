/*
 * Stand-in for the packer's channel reader (Walle), which no registry serves here. It reads the
 * APK signing block of the installed APK and returns the JSON entry with id 0x71777777 (the
 * packer's channel block) as extra info; without such a block it returns null.
 */
package com.meituan.android.walle;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    public static ChannelInfo getChannelInfo(Context context) {
        String path = context.getApplicationInfo().sourceDir;
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            String json = readChannelBlock(file);
            if (json == null) {
                return null;
            }
            JSONObject object = new JSONObject(json);
            Map<String, String> extra = new HashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                extra.put(key, object.optString(key));
            }
            return new ChannelInfo(extra);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readChannelBlock(RandomAccessFile file) throws Exception {
        // End of central directory record: the last one without a comment, 22 bytes.
        long length = file.length();
        if (length < 22) {
            return null;
        }
        ByteBuffer eocd = read(file, length - 22, 22);
        if (eocd.getInt(0) != 0x06054b50) {
            return null;
        }
        long centralDir = eocd.getInt(16) & 0xffffffffL;
        if (centralDir < 32) {
            return null;
        }
        ByteBuffer footer = read(file, centralDir - 24, 24);
        String magic = new String(footer.array(), 8, 16, StandardCharsets.US_ASCII);
        if (!"APK Sig Block 42".equals(magic)) {
            return null;
        }
        long blockSize = footer.getLong(0);
        long start = centralDir - blockSize - 8;
        ByteBuffer pairs = read(file, start + 8, (int) (blockSize - 24));
        while (pairs.remaining() >= 12) {
            long pairLength = pairs.getLong();
            int id = pairs.getInt();
            byte[] value = new byte[(int) pairLength - 4];
            pairs.get(value);
            if (id == CHANNEL_BLOCK_ID) {
                return new String(value, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
