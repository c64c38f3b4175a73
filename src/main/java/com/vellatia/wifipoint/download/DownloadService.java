/*
 * Runs downloads requested by ACTION_START_DOWNLOAD intents through the shared DownloadManager and
 * may install the file when one finishes. onStartCommand chooses an action from the task's status
 * and records a silent flag per URL in silentFlags; DownloadListener receives the manager's
 * callbacks, reads that flag in onFinish, reports to analytics and posts install or toast work
 * through handler.
 */
package com.vellatia.wifipoint.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.util.ApkInstaller;
import com.buqie.wifipwdtools.R;
import com.downloader.core.DownloadCallback;
import com.downloader.core.DownloadManager;
import com.downloader.core.DownloadTask;

import java.io.File;
import java.util.HashMap;

public class DownloadService extends Service {
	
	public static final String ACTION_START_DOWNLOAD = "action_start_download";
	
	private static final int MSG_REFRESH = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_OPEN_FILE = 3;
	private static final int MSG_DOWNLOAD_FAILED = 4;
	private static final int MSG_SPARE = 5;
	
	private DownloadManager downloader;
	
	private HashMap<String, Boolean> silentFlags;
	private DownloadListener listener;
	/**
	 * Built while the service is constructed on the main thread, so installs and toasts run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN_FILE:
				String filePath = (String) msg.obj;
				ApkInstaller.installApk(DownloadService.this, filePath);
				break;
			case MSG_DOWNLOAD_FAILED:
				Toast.makeText(DownloadService.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Nullable @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		downloader = DownloadManager.getInstance();
		listener = new DownloadListener();
		silentFlags = new HashMap<String, Boolean>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, hence the null
		// check.
		if (intent != null && ACTION_START_DOWNLOAD.equals(intent.getAction())) {
			String url = intent.getStringExtra("url");
			if (!TextUtils.isEmpty(url)) {
				String packageName = intent.getStringExtra("pkg");
				String name = intent.getStringExtra("name");
				// A missing "slient" extra counts as silent.
				boolean silent = intent.getBooleanExtra("slient", true);
				DownloadTask downloadTask = DownloadTask.findByUrl(url);
				if (downloadTask == null) {
					downloadTask = new DownloadTask();
					downloadTask.setUrl(url);
				}
				// A finished task whose file still exists installs at once, a failed one is reset
				// and restarted, a running one is left alone, and any other status starts.
				if (downloadTask.getStatus() == DownloadTask.STATUS_DONE
						&& new File(downloadTask.getFilePath()).exists()) {
					ApkInstaller.installApk(DownloadService.this, downloadTask.getFilePath());
				} else if (downloadTask.getStatus() == DownloadTask.STATUS_FAILED) {
					DownloadManager.getInstance().resetTask(downloadTask);
					DownloadManager.getInstance().restartDownload(downloadTask, listener);
				} else if (downloadTask.getStatus() != DownloadTask.STATUS_RUNNING) {
					DownloadManager.getInstance().startDownload(downloadTask, listener);
				}
				// A false flag is never overwritten; a missing or true entry takes the new value.
				if (silentFlags.get(downloadTask.getUrl()) == null
						|| silentFlags.get(downloadTask.getUrl())) {
					silentFlags.put(url, silent);
				}
			}
		}
		return START_STICKY;
	}
	
	private class DownloadListener implements DownloadCallback {

		@Override
		public void onStart(DownloadTask task) {
			handler.sendEmptyMessage(MSG_REFRESH);
		}

		@Override
		public void onProgress(DownloadTask task, long totalBytesWritten, long totalBytesExpectedToWrite) {
			Message m = handler.obtainMessage();
			// 512 of 1024 bytes gives 0.5 * 100 = 50; with both sizes zero the NaN casts to 0.
			m.arg1 = (int) (((float) (task.getDownloadedSize() / (task.getTotalSize() * 1.0))) * 100);
			m.what = MSG_PROGRESS;
			handler.sendMessage(m);
		}
		
		@Override
		public void onPause(DownloadTask task) {
		}

		@Override
		public void onStop(DownloadTask task) {
			handler.sendEmptyMessage(MSG_REFRESH);
		}

		@Override
		public void onFinish(DownloadTask task) {
			// Auto-install runs only when the URL's flag exists and is false; a silent request,
			// the default, only downloads.
			boolean isAutoInstall = true;
			if (silentFlags.get(task.getUrl()) == null 
					|| silentFlags.get(task.getUrl())) {
				isAutoInstall = false;
			}
			if (isAutoInstall) {
				Message m = handler.obtainMessage();
				m.obj = task.getFilePath();
				m.what = MSG_OPEN_FILE;
				handler.sendMessage(m);
			}
			AnalyticsReporter.onEvent(DownloadService.this, "yuds");
		}

		@Override
		public void onDelete(DownloadTask task) {
		}

		@Override
		public void onError(DownloadTask task) {
			AnalyticsReporter.onEvent(DownloadService.this, "yudf");
			handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
		}

		@Override
		public void onRetry(DownloadTask task) {
		}

	}

}
