/*
 * Checks for a newer build of this app, or fetches the details of another app, then downloads and
 * installs an APK. Both entry points parse a version XML in the background into the fields
 * versionCode, versionName, size and downloadURL, which showNoticeDialog and downloadApk read
 * later, so a parse must come before the dialogs. Confirming the notice opens a progress dialog
 * whose cancel button sets interceptFlag, and the download loop checks that flag between reads. A
 * finished download is handed to the package installer.
 */
package com.ixberix.cmaflashcard.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.constant.Constant;
import com.ixberix.cmaflashcard.view.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 版本升级与推荐应用下载
 */
public class UpdateManager {

	private Context mContext;
	private MyToast mToastManager;
	private int versionCode = 0;
	private String versionName = "";
	private String size = "";
	/**
	 * Reset to null at the start of each parse; whether it is present decides if the parse counts
	 * as successful.
	 */
	private String downloadURL;
	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	/** 取消下载 */
	private boolean interceptFlag = false;

	public UpdateManager(Context context) {
		this.mContext = context;
		mToastManager = new MyToast(context);
	}

	/** 检查本应用的新版本 */
	public void checkUpdateVersion() {
		// Result codes: -1 when the XML could not be read or held no downloadURL, 1 when the
		// server versionCode is higher than the installed one, 0 otherwise. Example: server 12
		// against installed 11 gives 1 and the notice dialog; equal codes give 0 and the
		// up-to-date toast.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				if (!getVersionInfo(Constant.UPDATE_URL)) {
					return -1;
				}
				return versionCode > getVersionCode() ? 1 : 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 1) {
					showNoticeDialog();
				} else if (result == 0) {
					mToastManager.show(mContext.getString(R.string.latest_version));
				} else {
					mToastManager.show(mContext.getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	/** 下载推荐应用，url 为其版本信息地址 */
	public void DownloadApkDialog(final String url) {
		// No version comparison here: whenever the XML at url names a downloadURL, the notice
		// dialog opens.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return getVersionInfo(url);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					showNoticeDialog();
				} else {
					mToastManager.show(mContext.getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	private int getVersionCode() {
		try {
			// A missing package gives 0, so any positive server code then counts as newer.
			return mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** 读取版本信息 xml */
	private boolean getVersionInfo(String url) {
		// Cleared first, so a document without a downloadURL tag returns false instead of reusing
		// an earlier address.
		downloadURL = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(conn.getInputStream(), "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("versionCode".equals(parser.getName())) {
						// nextText reads the element's text and moves to its end tag. A
						// non-numeric value throws, is caught below, and makes the call return
						// false.
						versionCode = Integer.parseInt(parser.nextText().trim());
					} else if ("versionName".equals(parser.getName())) {
						versionName = parser.nextText();
					} else if ("size".equals(parser.getName())) {
						size = parser.nextText();
					} else if ("downloadURL".equals(parser.getName())) {
						downloadURL = parser.nextText().trim();
					}
				}
				eventType = parser.next();
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.d("getVersionInfo", e.toString());
			return false;
		}
		// Only downloadURL is required; if other tags are missing, their fields keep whatever they
		// held before.
		return downloadURL != null;
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.check_update);
		// versionName and size are joined by two spaces.
		builder.setMessage(versionName + "  " + size);
		builder.setPositiveButton(R.string.download_apk,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(R.string.later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void showDownloadDialog() {
		// The APK is saved to external storage, so the download is not started unless that storage
		// is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mToastManager.show(mContext.getString(R.string.error_no_sd));
			return;
		}
		View v = LayoutInflater.from(mContext).inflate(R.layout.update_prgress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.pb_update_progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.downloading);
		builder.setView(v);
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						interceptFlag = true;
					}
				});
		// The back key cannot close this dialog, so the only way out is the cancel button, which
		// also sets interceptFlag.
		builder.setCancelable(false);
		downloadDialog = builder.show();
		// Cleared just before the download starts, so a cancel from an earlier download does not
		// stop this one.
		interceptFlag = false;
		downloadApk();
	}

	/** 下载 apk 到 SD 卡的 Constant.DOWNLOAD_PATH */
	private void downloadApk() {
		// Copied into a final local, so the task keeps this address even if a later parse changes
		// the field.
		final String url = downloadURL;
		new AsyncTask<Void, Integer, File>() {
			@Override
			protected File doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File dir = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + Constant.DOWNLOAD_PATH);
					dir.mkdirs();
					// The file is named after the text that follows the URL's last slash.
					File apkFile = new File(dir, url.substring(url.lastIndexOf('/') + 1));
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					int numRead;
					// The flag is checked before each read, so a cancel takes effect before the
					// next 1 KB buffer is read.
					while (!interceptFlag && (numRead = is.read(buf)) > 0) {
						fos.write(buf, 0, numRead);
						count += numRead;
						// Percent of getContentLength; for example, 512 KB read out of 2048 KB
						// gives 25.
						publishProgress((int) (((float) count / length) * 100));
					}
					fos.close();
					is.close();
					conn.disconnect();
					// A cancelled download returns null, just like a failure; onPostExecute tells
					// the two apart by the flag.
					return interceptFlag ? null : apkFile;
				} catch (Exception e) {
					Log.d("downloadApk", e.toString());
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				mProgress.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(File apkFile) {
				// The dialog closes on every outcome; the error toast shows only when the user did
				// not cancel.
				downloadDialog.dismiss();
				if (apkFile != null) {
					installApk(apkFile);
				} else if (!interceptFlag) {
					mToastManager.show(mContext.getString(R.string.error_ioexception));
				}
			}
		}.execute((Void) null);
	}

	/** 安装 apk */
	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// NEW_TASK is needed because mContext does not have to be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
