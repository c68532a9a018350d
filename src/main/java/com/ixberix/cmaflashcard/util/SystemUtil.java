/*
 * Static helpers that report the current network type and close a dialog only when it is showing.
 */
package com.ixberix.cmaflashcard.util;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 系统工具类
 */
public class SystemUtil {

	/**
	 * 网络类型: -1 无网络, 1 WiFi, 2 移动网络
	 */
	public static int getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, or one that is not connected, gives -1; any connected type other than
		// WiFi, not only mobile, gives 2.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return 2;
	}

	/** 关闭等待对话框 */
	public static void dismissProgressDialog(Dialog dialog) {
		// The checks let callers dismiss without testing first, even when the dialog is already
		// closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
