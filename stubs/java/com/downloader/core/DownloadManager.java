/*
 * Stand-in for the download library the app was built with: downloads each task's URL over HTTP
 * on a thread of its own into a folder under java.io.tmpdir, reporting to the callback from that
 * thread.
 */
package com.downloader.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
    private static DownloadManager instance;
    private final File directory = new File(System.getProperty("java.io.tmpdir"), "downloads");

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public DownloadTask findTaskByUrl(String url) {
        return DownloadTask.findByUrl(url);
    }

    public void startDownload(final DownloadTask task, final DownloadCallback callback) {
        DownloadTask.TASKS.put(task.getUrl(), task);
        task.setStatus(DownloadTask.STATUS_RUNNING);
        new Thread("download " + task.getUrl()) {
            @Override
            public void run() {
                download(task, callback);
            }
        }.start();
    }

    public void restartDownload(DownloadTask task, DownloadCallback callback) {
        if (callback != null) {
            callback.onRetry(task);
        }
        startDownload(task, callback);
    }

    /** Forgets what a failed or finished run left: its size counts and partial file. */
    public void resetTask(DownloadTask task) {
        if (task.getFilePath() != null) {
            new File(task.getFilePath()).delete();
        }
        task.setDownloadedSize(0);
        task.setTotalSize(0);
        task.setStatus(DownloadTask.STATUS_NEW);
    }

    private void download(DownloadTask task, DownloadCallback callback) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(task.getUrl());
            String name = new File(url.getPath()).getName();
            directory.mkdirs();
            File file = new File(directory, name.isEmpty() ? "download" + Math.abs(task.getUrl().hashCode()) : name);
            task.setFilePath(file.getAbsolutePath());
            if (callback != null) {
                callback.onStart(task);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            task.setTotalSize(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    written += n;
                    task.setDownloadedSize(written);
                    if (callback != null) {
                        callback.onProgress(task, written, task.getTotalSize());
                    }
                }
            }
            task.setStatus(DownloadTask.STATUS_DONE);
            if (callback != null) {
                callback.onFinish(task);
            }
        } catch (Exception e) {
            task.setStatus(DownloadTask.STATUS_FAILED);
            if (callback != null) {
                callback.onError(task);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
