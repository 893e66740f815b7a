/*
 * Describes one chunk of a multi-part download. Every field is fixed at construction except the
 * downloaded count, which ChunkDownloadCallback advances while writing.
 */
package com.melrolor.sdk.api.network.download;

/**
 * 一个下载分段：写入的文件、地址、起止位置、分段号、已下载字节与总字节
 */
public class DownloadEntity {

    private final String filePath;
    private final String url;
    private final long start;
    /**
     * Inclusive last byte of the chunk: start 100 and end 199 cover 100 bytes.
     */
    private final long end;
    private final int threadId;
    /**
     * Bytes already written from start; start + downloadedBytes is the next file position to
     * write.
     */
    private long downloadedBytes;
    private final long totalBytes;

    public DownloadEntity(String filePath, String url, long start, long end, int threadId,
                          long downloadedBytes, long totalBytes) {
        this.filePath = filePath;
        this.url = url;
        this.start = start;
        this.end = end;
        this.threadId = threadId;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getThreadId() {
        return threadId;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
