/*
 * Process-wide singleton that keeps a list of opened activities; each screen adds itself in
 * onCreate.
 */
package com.ixberix.cmaflashcard.application;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序，记录打开过的界面
 */
public class CMAFlashCardApplication extends Application {

	private static CMAFlashCardApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, so getInstance returns null until the application's onCreate has run.
		instance = this;
	}

	public static CMAFlashCardApplication getInstance() {
		return instance;
	}

	/** 添加界面 */
	public void addActivity(Activity activity) {
		// Activities are appended in opening order; the same activity added twice appears twice.
		activityList.add(activity);
	}
}
