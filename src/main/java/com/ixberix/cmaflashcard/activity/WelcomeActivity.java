/*
 * A splash screen that shows the app version, fetches a hotline number in the background and saves
 * it to preferences. When the "resource_exist" flag is false or absent, it also stores the screen
 * size. After one second it opens MainActivity and finishes itself.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

public class WelcomeActivity extends Activity {

	private SharedPreferences sp;
	private TextView tv_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		CMAFlashCardApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("cmaflahcard", MODE_PRIVATE);
		tv_version = (TextView) findViewById(R.id.tv_version);
		getVersion();
		getHotLine();
		boolean flag = sp.getBoolean("resource_exist", false);
		if (!flag) {
			getScreenDisplay();
		}
		// The Handler is bound to the main thread's looper, so the runnable runs on the UI thread
		// after 1000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Back during the splash has finished this screen: the app stays closed.
				if (isFinishing()) {
					return;
				}
				Intent intent = new Intent(WelcomeActivity.this,
						MainActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from MainActivity does
				// not return to it.
				finish();
			}
		}, 1000);

	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
		super.onResume();
	}

	private void getVersion() {
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			// If the package lookup throws, the version text is left as set in the layout.
			String code = pi.versionName;
			tv_version.setText("Version " + code);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void getHotLine() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = Webservice.GetPhone();
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				if (result != null) {
					// All double quotes are stripped; for example, a response of "12345" including
					// its quotes is stored as 12345. A null result leaves any previously stored
					// hotline unchanged.
					String phone = result.replace("\"", "");
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("hotline", phone);
					editor.commit();
				}

			}

		}.execute((Void) null);

	}

	/**
	 * 获取屏幕宽和高
	 */
	private void getScreenDisplay() {
		WindowManager wm = this.getWindowManager();
		Display d = wm.getDefaultDisplay();
		// The sizes are in pixels for the default display in its current orientation.
		int screenHeight = d.getHeight();
		int screenWidth = d.getWidth();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("width", screenWidth);
		editor.putInt("height", screenHeight);
		editor.commit();
	}

}
