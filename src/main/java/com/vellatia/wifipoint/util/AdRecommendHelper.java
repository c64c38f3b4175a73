/*
 * Builds the install-recommendation dialogs for several app categories and handles background
 * download of the root recommendation. Each show method follows the same path: check the online
 * recommend switch, pick an ad with loadAd, look up any finished download for its URL, then set up
 * a CommonDialog whose OK button either installs the downloaded APK or starts a download through
 * startDownload. loadAd reads a JSON array from online config, falling back to locally stored
 * data, and returns the first entry that has a package and is not yet installed. The static
 * firstShowTime is shared state: autoDownloadRootAd sets it, and showRootRecommend clears it after
 * showing its dialog.
 */
package com.vellatia.wifipoint.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.tallavo.bmconfig.OnlineConfig;

import com.vellatia.wifipoint.common.AdClickRecorder;
import com.vellatia.wifipoint.common.CommonDialog;
import com.vellatia.wifipoint.common.stats.StatEvents;
import com.vellatia.wifipoint.download.DownloadService;
import com.buqie.wifipwdtools.R;
import com.downloader.core.DownloadManager;
import com.downloader.core.DownloadTask;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRecommendHelper {

	/**
	 * One recommended app parsed from a JSON entry; localPath is filled in only when a completed
	 * download file has been found for downloadUrl.
	 */
	public static class AppAd {
		public String name;
		public String pkg;
		public String downloadUrl;
		public String message;
		// only for slient install
		public String localPath;

		public String buttonText;
	}

	/**
	 * time the root ad auto download was started, 0 when not set
	 */
	public static long firstShowTime = 0;

	/**
	 * Shows the root recommendation, or a toast when no ad qualifies; the do/while(false) lets the
	 * disabled check break out to the end.
	 */
	public static void showRootRecommend(final Activity activity) {
		do {
			if (!OnlineConfig.isRecommendEnabled())
				break;

			final CommonDialog dialog = new CommonDialog(activity);
			StatEvents.onEvent(activity, "showrootrec");

			dialog.setTitle("提示");
			dialog.showMessage(R.string.root_recommend);

			// Null here means the config is missing, is not a JSON array, or every entry lacks a
			// package or is already installed.
			final AppAd ad = loadAd(activity, "rootad");
			// A one-element final array, so the click listener can read the flag computed below.
			final boolean[] slientInstall = new boolean[] { false };
			if (ad != null) {
				if (ad.message != null)
					dialog.showMessage(ad.message);

				// look up an existing download task for the ad
				DownloadTask task = DownloadManager.getInstance()
						.findTaskByUrl(ad.downloadUrl);
				// A task counts only if its status is done and its file is still on disk; a
				// deleted file falls back to downloading again.
				if (task != null) {
					// slient installable when the task is done and the local
					// file exists
					slientInstall[0] = task.getStatus() == DownloadTask.STATUS_DONE && new File(task.getFilePath()).exists();
					if (slientInstall[0])
						ad.localPath = task.getFilePath();
				}

				// The label is picked once when the dialog is built, so a download that finishes
				// while the dialog is open does not switch it to install.
				dialog.setOkButton(
						slientInstall[0] ? R.string.slient_install
								: R.string.root_ok_btn,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ad != null && !TextUtils.isEmpty(ad.pkg)) {
									if (slientInstall[0]) {
										ApkInstaller.installApk(activity,
												ad.localPath);
									} else {
										AdRecommendHelper.startDownload(
												activity, ad, false);
										Toast.makeText(
												activity,
												"正在下载" + ad.name + "...",
												Toast.LENGTH_SHORT).show();
									}

									AdClickRecorder.onRootAdClick(activity, ad.pkg);
								}

								StatEvents.onEvent(activity,
										"rootpkgclick");
							}
						}, true);

				// An absent btntxt parses to an empty string, so the resource label set above is
				// kept.
				if (!TextUtils.isEmpty(ad.buttonText))
					dialog.getOkButton().setText(ad.buttonText);

				// show dialog
				if (!activity.isFinishing()) {
					// Dialog.show on a finishing activity can throw, so showing is skipped there,
					// and then firstShowTime is left unchanged.
					dialog.show();

					// the root ad download's start time is cleared once the dialog shows
					firstShowTime = 0;
				}

			} else {
				// This branch shows the toast only while recommendations are enabled, because a
				// disabled switch breaks out before it.
				Toast.makeText(activity, "可以去应用市场下载相关软件进行root",
						Toast.LENGTH_SHORT).show();
			}

		} while (false);
	}

	/**
	 * Whenever nothing is shown, cancelClickListener is invoked with a null view, so the caller's
	 * flow goes on as if the user had cancelled.
	 */
	public static void showBrowserRecommend(final Activity activity,
			View.OnClickListener cancelClickListener) {
		if (!OnlineConfig.isRecommendEnabled()) {
			if (cancelClickListener != null)
				cancelClickListener.onClick(null);
			return;
		}

		// Parsing or selection failures come back as null and are handled like having no ad.
		final AppAd ad = loadAd(activity, "browserad");

		if (ad == null) {
			// no ad to recommend
			if (cancelClickListener != null)
				cancelClickListener.onClick(null);

			return;
		}

		// The dialog is built only after an ad is known to exist, so no event is logged for an
		// empty config.
		final CommonDialog dialog = new CommonDialog(activity);
		StatEvents.onEvent(activity, "showbrowserrec");

		dialog.setTitle("提示");
		dialog.showMessage(R.string.browser_recommend_msg);

		final boolean[] slientInstall = new boolean[] { false };

		if (ad.message != null)
			dialog.showMessage(ad.message);

		// look up an existing download task for the ad
		DownloadTask task = DownloadManager.getInstance().findTaskByUrl(
				ad.downloadUrl);
		// Same completion test as the root dialog: done status plus an existing file.
		if (task != null) {
			// slient installable when the task is done and the local file
			// exists
			slientInstall[0] = task.getStatus() == DownloadTask.STATUS_DONE && new File(task.getFilePath()).exists();
			if (slientInstall[0])
				ad.localPath = task.getFilePath();
		}

		// Ready downloads install on click; otherwise a visible, non-silent download starts and a
		// toast is shown.
		dialog.setOkButton(slientInstall[0] ? R.string.slient_install
				: R.string.use_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ad != null && !TextUtils.isEmpty(ad.pkg)) {
					if (slientInstall[0]) {
						ApkInstaller.installApk(activity,
								ad.localPath);
					} else {
						AdRecommendHelper.startDownload(activity,
								ad, false);
						Toast.makeText(
								activity,
								"正在下载" + ad.name + "..., 安装成功会直接打开^_^",
								Toast.LENGTH_SHORT).show();
					}

					AdClickRecorder.onBrowserAdClick(activity, ad.pkg);
				}

				StatEvents.onEvent(activity,
						"browserpkgclick");
			}
		}, true);

		if (!TextUtils.isEmpty(ad.buttonText))
			dialog.getOkButton().setText(ad.buttonText);

		// With a finished file the dialog offers no cancel button, so OK is its only button;
		// otherwise cancel forwards to the caller's listener.
		if (!slientInstall[0]) {
			dialog.setCancelButton(R.string.common_cancel, cancelClickListener);
		}

		// show dialog
		if (!activity.isFinishing())
			dialog.show();
	}

	/**
	 * Same flow as the browser dialog but keyed on speedad; with no ad it returns without
	 * feedback.
	 */
	public static void showSpeedRecommend(final Activity activity) {
		if (!OnlineConfig.isRecommendEnabled())
			return;

		final AppAd ad = loadAd(activity, "speedad");

		if (ad == null) {
			return;
		}

		final CommonDialog dialog = new CommonDialog(activity);
		StatEvents.onEvent(activity, "showspeedrec");

		dialog.setTitle("提示");
		dialog.showMessage(R.string.browser_recommend_msg);

		final boolean[] slientInstall = new boolean[] { false };

		if (ad.message != null)
			dialog.showMessage(ad.message);

		// look up an existing download task for the ad
		DownloadTask task = DownloadManager.getInstance().findTaskByUrl(
				ad.downloadUrl);
		if (task != null) {
			// slient installable when the task is done and the local file
			// exists
			slientInstall[0] = task.getStatus() == DownloadTask.STATUS_DONE && new File(task.getFilePath()).exists();
			if (slientInstall[0])
				ad.localPath = task.getFilePath();
		}

		dialog.setOkButton(slientInstall[0] ? R.string.slient_install
				: R.string.use_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ad != null && !TextUtils.isEmpty(ad.pkg)) {
					if (slientInstall[0]) {
						ApkInstaller.installApk(activity,
								ad.localPath);
					} else {
						AdRecommendHelper.startDownload(activity,
								ad, false);
						Toast.makeText(activity, "正在下载" + ad.name + "...",
								Toast.LENGTH_SHORT).show();
					}

					AdClickRecorder.onSpeedAdClick(activity, ad.pkg);
				}

				StatEvents.onEvent(activity,
						"speedpkgclick");
			}
		}, true);

		if (!TextUtils.isEmpty(ad.buttonText))
			dialog.getOkButton().setText(ad.buttonText);

		if (!slientInstall[0]) {
			// A null listener here leaves cancel handling to CommonDialog.
			dialog.setCancelButton(R.string.common_cancel, null);
		}

		// show dialog
		if (!activity.isFinishing())
			dialog.show();
	}

	/**
	 * Same flow again, keyed on secad, with its own message resource and click recorder.
	 */
	public static void showLockRecommend(final Activity activity) {
		if (!OnlineConfig.isRecommendEnabled())
			return;

		final AppAd ad = loadAd(activity, "secad");

		if (ad == null) {
			return;
		}

		final CommonDialog dialog = new CommonDialog(activity);
		StatEvents.onEvent(activity, "showlockrec");

		dialog.setTitle("提示");
		dialog.showMessage(R.string.applock_recommend_msg);

		final boolean[] slientInstall = new boolean[] { false };

		if (ad.message != null)
			dialog.showMessage(ad.message);

		// look up an existing download task for the ad
		DownloadTask task = DownloadManager.getInstance().findTaskByUrl(
				ad.downloadUrl);
		if (task != null) {
			// slient installable when the task is done and the local file
			// exists
			slientInstall[0] = task.getStatus() == DownloadTask.STATUS_DONE && new File(task.getFilePath()).exists();
			if (slientInstall[0])
				ad.localPath = task.getFilePath();
		}

		dialog.setOkButton(slientInstall[0] ? R.string.slient_install
				: R.string.use_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ad != null && !TextUtils.isEmpty(ad.pkg)) {
					if (slientInstall[0]) {
						ApkInstaller.installApk(activity,
								ad.localPath);
					} else {
						AdRecommendHelper.startDownload(activity,
								ad, false);
						Toast.makeText(activity, "正在下载" + ad.name + "...",
								Toast.LENGTH_SHORT).show();
					}

					AdClickRecorder.onLockAdClick(activity, ad.pkg);
				}

				StatEvents.onEvent(activity,
						"lockpkgclick");
			}
		}, true);

		if (!TextUtils.isEmpty(ad.buttonText))
			dialog.getOkButton().setText(ad.buttonText);

		if (!slientInstall[0]) {
			dialog.setCancelButton(R.string.common_cancel, null);
		}

		// show dialog
		if (!activity.isFinishing())
			dialog.show();
	}

	/**
	 * Same flow keyed on pwdad; unlike the speed and lock dialogs it tells the user through a
	 * toast when no ad qualifies.
	 */
	public static void showPwdRecommend(final Activity activity) {
		if (!OnlineConfig.isRecommendEnabled())
			return;

		final AppAd ad = loadAd(activity, "pwdad");

		if (ad == null) {
			// no ad to recommend
			Toast.makeText(activity, "敬请期待：）", Toast.LENGTH_SHORT).show();
			return;
		}

		final CommonDialog dialog = new CommonDialog(activity);
		StatEvents.onEvent(activity, "showpwdrec");

		dialog.setTitle("提示");
		dialog.showMessage(R.string.browser_recommend_msg);

		final boolean[] slientInstall = new boolean[] { false };

		if (ad.message != null)
			dialog.showMessage(ad.message);

		// look up an existing download task for the ad
		DownloadTask task = DownloadManager.getInstance().findTaskByUrl(
				ad.downloadUrl);
		if (task != null) {
			// slient installable when the task is done and the local file
			// exists
			slientInstall[0] = task.getStatus() == DownloadTask.STATUS_DONE && new File(task.getFilePath()).exists();
			if (slientInstall[0])
				ad.localPath = task.getFilePath();
		}

		dialog.setOkButton(slientInstall[0] ? R.string.slient_install
				: R.string.use_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ad != null && !TextUtils.isEmpty(ad.pkg)) {
					if (slientInstall[0]) {
						ApkInstaller.installApk(activity,
								ad.localPath);
					} else {
						AdRecommendHelper.startDownload(activity,
								ad, false);
						Toast.makeText(activity, "正在下载" + ad.name + "...",
								Toast.LENGTH_SHORT).show();
					}

					AdClickRecorder.onPwdAdClick(activity, ad.pkg);
				}

				StatEvents.onEvent(activity,
						"pwdpkgclick");
			}
		}, true);

		if (!TextUtils.isEmpty(ad.buttonText))
			dialog.getOkButton().setText(ad.buttonText);

		if (!slientInstall[0]) {
			dialog.setCancelButton(R.string.common_cancel, null);
		}

		// show dialog
		if (!activity.isFinishing())
			dialog.show();
	}

	/**
	 * The online value under key wins; the stored localdata string is only the default passed to
	 * OnlineConfig.getValue.
	 */
	public static AppAd loadAd(Context context, String key) {
		// locally stored data is the default
		String localData = OnlineConfig.getValue(key,
				ClipboardHelper.getString(context, "localdata"));

		try {
			// Input that is not a JSON array throws JSONException, which is swallowed so the
			// method returns null.
			JSONArray array = new JSONArray(localData);

			for (int index = 0; index < array.length(); index++) {
				JSONObject object = array.getJSONObject(index);
				AppAd ad = new AppAd();
				ad.pkg = object.optString("pkg");
				ad.name = object.optString("name");
				ad.downloadUrl = object.optString("download");
				ad.buttonText = object.optString("btntxt");
				// Passing null as the fallback keeps message null when msg is absent, which the
				// callers test before replacing the dialog text.
				ad.message = object.optString("msg", null);

				// Entries are taken in array order; for example, if the first has no pkg and the
				// second is already installed, the third is returned.
				if (TextUtils.isEmpty(ad.pkg))
					continue;

				if (ApkInstaller.isInstalled(context, ad.pkg))
					continue;

				return ad;
			}
		} catch (JSONException e) {
		}

		// Also reached for an empty array, giving no ad.
		return null;
	}

	/**
	 * Sends the ad's name, package and URL, plus the silent flag, to DownloadService as intent
	 * extras; the dialogs pass false, and autoDownloadRootAd passes true.
	 */
	public static void startDownload(Context context, AppAd ad, boolean slient) {
		Intent downloadIntent = new Intent("action_down");
		downloadIntent.setClass(context, DownloadService.class);
		// This replaces the action given to the constructor, so the service receives
		// ACTION_START_DOWNLOAD.
		downloadIntent.setAction(DownloadService.ACTION_START_DOWNLOAD);
		downloadIntent.putExtra("name", ad.name);
		downloadIntent.putExtra("pkg", ad.pkg);
		downloadIntent.putExtra("url", ad.downloadUrl); // for download
		downloadIntent.putExtra("slient", slient);
		context.startService(downloadIntent);
	}

	/**
	 * Starts a silent background download of the root ad when ClipboardHelper allows auto download
	 * and no finished file already exists.
	 */
	public static void autoDownloadRootAd(Context context) {
		if (!ClipboardHelper.isAutoDownloadAllowed(context))
			return;

		AppAd ad = loadAd(context, "rootad");
		if (ad == null)
			return;

		DownloadTask task = DownloadManager.getInstance().findTaskByUrl(
				ad.downloadUrl);
		// Requires a task, done status and an existing file, the same rule the dialogs use for
		// offering install.
		boolean slientInstall = task != null
				&& task.getStatus() == DownloadTask.STATUS_DONE
				&& new File(task.getFilePath()).exists();

		// firstShowTime is set only while zero, so repeated calls keep the earliest time; a call
		// at 1000 ms followed by one at 5000 ms leaves it at 1000 until showRootRecommend resets
		// it.
		if (!slientInstall) {
			// start download root
			firstShowTime = firstShowTime == 0 ? System.currentTimeMillis()
					: firstShowTime;
			startDownload(context, ad, true);
		}
	}

}
