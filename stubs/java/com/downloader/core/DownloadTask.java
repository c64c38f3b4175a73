/*
 * Stand-in for the download library the app was built with: one file download by URL.
 * Status: 2 running, 4 failed, 16 done (0 before it starts).
 */
package com.downloader.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTask {
    public static final int STATUS_NEW = 0;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_DONE = 16;

    static final Map<String, DownloadTask> TASKS = new ConcurrentHashMap<>();

    private String url;
    private String filePath;
    private volatile int status = STATUS_NEW;
    private volatile long downloadedSize;
    private volatile long totalSize;

    /** The task once started for this URL, or null. */
    public static DownloadTask findByUrl(String url) {
        return url == null ? null : TASKS.get(url);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
