/*
 * Mutable settings bag read by TagentManager.init. GismSDK sets only the five identity strings, so
 * cacheLimit, uploadInterval, the file name and the server keep the defaults below.
 */
package com.elsavia.tagent;

/**
 * 统计组件的配置，由 TagentManager.init 读取。
 */
public class TagentConfig {

    public String appKey;
    public String appVersion;
    public String channel;
    public String sdkVersion;
    public String appId;
    /** 缓存中的事件数达到此值时立即写入文件 */
    public int cacheLimit = 20;
    /** 最后一个事件之后多久（毫秒）把缓存写入文件 */
    public long uploadInterval = 10 * 1000;
    /** 事件文件名（在应用的 files 目录下） */
    public String fileStoreOption = "tagent_events";
    /** 上传的服务器地址 */
    public String uploaderOption = "https://app.gamesdk.example";

    @Override
    public String toString() {
        // Lists every field, so the whole configuration can be logged in one line.
        return "TagentConfig{appKey=" + appKey + ", appVersion=" + appVersion + ", channel=" + channel
                + ", sdkVersion=" + sdkVersion + ", appId=" + appId + ", cacheLimit=" + cacheLimit
                + ", uploadInterval=" + uploadInterval + ", file=" + fileStoreOption
                + ", server=" + uploaderOption + "}";
    }
}
