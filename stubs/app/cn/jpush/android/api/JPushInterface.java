/*
 * Plain stand-in for the push SDK's JPushInterface, which no registry serves: the app calls only
 * onResume and onPause, which report the screen's state to the push service; there is no push
 * service here, so they do nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
