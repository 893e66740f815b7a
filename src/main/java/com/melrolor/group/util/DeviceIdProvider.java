/*
 * Produces a device identifier that stays the same across calls by keeping an encrypted copy in
 * two hidden files under external storage. getDeviceId first asks loadStoredId, which reads and
 * decrypts the first file and then the second. If neither gives a value, createAndStoreId hashes a
 * random UUID, encrypts it, writes it to both files and reads it back through loadStoredId. If
 * storage still yields nothing, the ID is an MD5 of device parameters. A one-character prefix
 * records the source: "1" first file, "2" second file, "3" computed from parameters; Logger also
 * uses readFile and writeFile for its own plain-text files.
 */
package com.melrolor.group.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class DeviceIdProvider {

    /**
     * @param context 上下文
     * @return 返回deviceid
     */
    public static String getDeviceId(Context context) {
        // 获取存储设备ID
        String storeDeviceId = loadStoredId();
        // 已有，直接返回
        if (!TextUtils.isEmpty(storeDeviceId)) {
            // The value already carries the "1" or "2" prefix added by loadStoredId.
            return storeDeviceId;
        }
        // 创建设备ID，并存储到本地
        String createDeviceId = createAndStoreId();
        // createAndStoreId returns null when neither write can be read back, so control falls
        // through to the computed fallback.
        if (!TextUtils.isEmpty(createDeviceId)) {
            return createDeviceId;
        }
        // 以上处理失败，通过本地设备参数计算
        String deviceParams = DeviceInfo.getDeviceParams(context);
        // This fallback is never written to disk; it is recomputed on every call and always starts
        // with "3".
        return "3" + AppUtils.getStringMd5(deviceParams);
    }

    /**
     * 从本地读取设备ID
     *
     * @return 设备ID
     */
    private static String loadStoredId() {
        // 读取第一个存储文件
        String fid = readFile(getHiddenConfigFile());
        // The file holds ciphertext; an empty read or an empty decryption result moves on to the
        // second file.
        if (!TextUtils.isEmpty(fid)) {
            String did = CryptoUtil.decrypt(getAppKey(), fid);
            if (!TextUtils.isEmpty(did)) {
                return "1" + did;
            }
        }
        // 读取第二个存储文件
        String sid = readFile(getHiddenAndroidFile());
        if (!TextUtils.isEmpty(sid)) {
            String did = CryptoUtil.decrypt(getAppKey(), sid);
            if (!TextUtils.isEmpty(did)) {
                return "2" + did;
            }
        }
        // Null tells getDeviceId that nothing usable is stored and a new ID must be created.
        return null;
    }

    /**
     * 创建并存储设备ID
     *
     * @return 创建的设备ID
     */
    private static String createAndStoreId() {
        // uuid计算设备ID
        String uuid = UUID.randomUUID().toString();
        String did = AppUtils.getStringMd5(uuid);
        // 加密存储
        String fid = CryptoUtil.encrypt(getAppKey(), did);
        // 备份存储
        File configFile = getHiddenConfigFile();
        if (configFile != null) {
            // append is false so the file holds only this value; readFile joins all lines, and
            // extra appended text would reach decrypt as part of the input.
            writeFile(fid, configFile, false);
        }
        // 第二备份存储
        File androidFile = getHiddenAndroidFile();
        if (androidFile != null) {
            writeFile(fid, androidFile, false);
        }
        // 读取存储的设备ID返回
        return loadStoredId();
    }

    /**
     * 获取加解key
     */
    private static String getAppKey() {
        // The key is rebuilt the same way on every call, by decrypting the fixed string with nt
        // and hashing the result, so encrypt and decrypt always use the same key.
        String nt = "demo.sdk.20180824";
        String key = "D532D81F179B55F848B1B5D83A5E190686A940A5AD7EEBEB54A5C52CEC8AA217";
        key = CryptoUtil.decrypt(nt, key);
        key = AppUtils.getStringMd5(key);
        return key;
    }

    /**
     * 获取外部存储目录
     */
    public static File getExternalStorageDir() {
        // Both hidden files are placed relative to this one root.
        return Environment.getExternalStorageDirectory();
    }

    /**
     * 获取外部存储根目录下的设备ID存储文件
     */
    private static File getHiddenConfigFile() {
        File root = getExternalStorageDir();
        if (root != null) {
            // The name is a dot followed by the MD5 of a fixed string, so it is the same on every
            // call and every install.
            return new File(root, "." + AppUtils.getStringMd5("D532D81F179B55F848B1B5D83A5E190686A9" +
                    "40A5AD7EEBEB54A5C52CEC8AA217"));
        }

        return null;
    }

    /**
     * 获取Android目录下的设备ID存储文件
     */
    private static File getHiddenAndroidFile() {
        File root = getExternalStorageDir();
        if (root != null) {
            File android = new File(root, "Android");
            if (!android.exists()) {
                // The result of mkdirs is ignored; if the folder cannot be made, the later write
                // fails and the first file may still hold the ID.
                android.mkdirs();
            }
            // The hashed string differs from the first file's by the "Android" prefix, so the two
            // files get different names.
            return new File(android, "." + AppUtils.getStringMd5("AndroidD532D81F179B55F848B1B5D83A5E190686A9" +
                    "40A5AD7EEBEB54A5C52CEC8AA217"));
        }

        return null;
    }

    /**
     * 读取文件数据
     */
    public static String readFile(File file) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        // Both file getters return null when there is no storage root, and that reaches here.
        if (file == null) {
            return null;
        }
        try {
            if (file.exists()) {
                // 读取文件信息
                StringBuilder sb = new StringBuilder();
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));

                String line;
                // readLine drops line ends, so multi-line content is joined with no separator.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                // The finally block still runs and closes both streams before this value is
                // returned.
                return sb.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the file does not exist or reading threw; both cases look the same to
        // callers.
        return null;
    }

    /**
     * 写数据到文件
     *
     * @param data   写入的数据
     * @param file   写入的文件
     * @param append 是否是追加写
     * @return true：写入成功
     */
    public static boolean writeFile(String data, File file, boolean append) {
        // A null file gives false without creating anything.
        if (file == null) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bw = null;
        try {
            // 打开文件
            fileOutputStream = new FileOutputStream(file, append);
            // 字符转换成字节数组
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            // 带缓存功能的字符流对象传入构造方法中
            bw = new BufferedWriter(outputStreamWriter);
            // 使用流对象中写出数据的方法
            bw.write(data);
            // 刷新一下流对象
            bw.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException during open or write.
        return false;
    }
}
