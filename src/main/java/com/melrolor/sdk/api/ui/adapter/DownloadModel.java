package com.melrolor.sdk.api.ui.adapter;

/**
 * 下载模型：下载地址与保存的文件路径
 */
public class DownloadModel {

    private final String url;
    private final String filePath;

    public DownloadModel(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }
}
