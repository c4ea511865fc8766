/*
 * Checks the server for a newer version, offers it in a dialog, downloads the package on a
 * background thread behind a progress dialog, and starts the system installer. Control runs from
 * checkUpdateInfo to the response callback, then to showNoticeDialog and showDownloadDialog, which
 * starts a thread running downloadApk. That thread posts progress and its final result to the main
 * looper through mHandler. interceptFlag is the only state shared across threads: the cancel
 * button sets it and the download loop checks it before every read.
 */
package com.fenvarex.tingshu.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.AppUpgrade;
import com.fenvarex.tingshu.model.MOWLoading;

/** Asks the server for the newest version and, if it is newer, offers to download and install it. */
public class UpdateManager {
	private Context mContext;
	/**
	 * Bound to the main looper so the download thread can update views through it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressBar mProgress;
	private AlertDialog downloadDialog;
	/**
	 * volatile so the download thread sees a cancel made on the main thread.
	 */
	private volatile boolean interceptFlag;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdateInfo() {
		AppData appData = AppData.getInstance();
		final String version = Utils.getAppVersionName(mContext);
		// The user id is left empty when there is no session.
		String params = "userId=" + (appData.session != null ? String.valueOf(appData.session.getUserId()) : "")
				+ "&appVersion=" + version + "&" + Utils.getParamBaseString(mContext);
		RequestManager.getInstance().get("http://www.audiobook-service.example/MOWLoadingV11?" + params,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String response, String url, int actionId) {
						// The response is parsed as MOWLoading and only its upgrade part is used.
						AppUpgrade upgrade = JsonUtils.fromJson(response, new TypeToken<MOWLoading>() {
						}).getAppUpgrade();
						// The local version name is parsed as a float and compared numerically; a
						// local 1.5 loses to a server value of 1.6.
						if (upgrade != null && upgrade.getAppVersion() > Float.parseFloat(version)) {
							showNoticeDialog(upgrade);
						} else {
							Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(String errorMsg, String url, int actionId) {
						Toast.makeText(mContext, R.string.networkerror, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequest() {
					}
				}, 1);
	}

	private void showNoticeDialog(final AppUpgrade upgrade) {
		String desc = upgrade.getAppDesc();
		new AlertDialog.Builder(mContext).setTitle("软件版本更新")
				.setMessage(ConstantMethod.isNotEmptyString(desc) ? desc : "有新版本，是否下载更新？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog(upgrade.getAppUrl());
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog(final String apkUrl) {
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		mProgress.setPadding(30, 30, 30, 30);
		// Not cancelable, so only the cancel button stops the download; pressing it closes the
		// dialog and sets the flag.
		downloadDialog = new AlertDialog.Builder(mContext).setTitle("正在下载新版本").setView(mProgress).setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						interceptFlag = true;
					}
				}).show();
		// The transfer blocks, so it runs on its own thread.
		new Thread() {
			@Override
			public void run() {
				downloadApk(apkUrl);
			}
		}.start();
	}

	private void downloadApk(String apkUrl) {
		// Falls back to the internal cache when external storage is unavailable.
		File dir = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir() : mContext.getCacheDir();
		final File apk = new File(dir, "update.apk");
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			// -1 when the server sends no length, and then no progress is posted.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int count = 0, r;
			// The flag is checked before each read, so a cancel takes effect within one buffer.
			while (!interceptFlag && (r = in.read(buf)) > 0) {
				out.write(buf, 0, r);
				count += r;
				if (length > 0) {
					// Long arithmetic keeps count*100 from overflowing past about 21 MB; 4,000,000
					// of 8,000,000 bytes gives 50.
					final int percent = (int) (count * 100L / length);
					// Each chunk posts its update to the main thread, the only thread allowed to
					// touch views.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgress.setProgress(percent);
						}
					});
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			// A cancelled transfer leaves done false, so the part-written file is not installed.
			done = !interceptFlag;
		} catch (Exception e) {
			// Any failure deletes the partial file and leaves done false.
			apk.delete();
		}
		final boolean ok = done;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				downloadDialog.dismiss();
				if (ok) {
					installApk(apk);
				} else if (!interceptFlag) {
					Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void installApk(File apk) {
		// a file: URI may leave the app only with the VM policy's file URI check off
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because mContext may not be an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
