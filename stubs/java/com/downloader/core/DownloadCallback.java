/*
 * Stand-in for the download library the app was built with (not served by any registry).
 */
package com.downloader.core;

public interface DownloadCallback {
    void onStart(DownloadTask task);

    void onProgress(DownloadTask task, long totalBytesWritten, long totalBytesExpectedToWrite);

    void onPause(DownloadTask task);

    void onStop(DownloadTask task);

    void onFinish(DownloadTask task);

    void onDelete(DownloadTask task);

    void onError(DownloadTask task);

    void onRetry(DownloadTask task);
}
