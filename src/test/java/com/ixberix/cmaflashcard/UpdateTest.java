package com.ixberix.cmaflashcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixberix.cmaflashcard.activity.FeedbackActivity;
import com.ixberix.cmaflashcard.activity.MainActivity;
import com.ixberix.cmaflashcard.activity.SettingActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 14, 16, 17 and 18: feedback, resource update, app update, recommended apps. */
public class UpdateTest extends AppTest {

	private static File dir(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixberix.cmaflashcard/" + name);
	}

	/** Main screen, then its settings icon, as a user gets there. */
	private static SettingActivity settings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.setImg);
		return next(main, SettingActivity.class);
	}

	/** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, -1 for no network. */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static SettingActivity settingsWithNewerPack() {
		SettingActivity s = settings();
		waitUntil(() -> s.findViewById(R.id.iv_red).getVisibility() == View.VISIBLE
				&& s.findViewById(R.id.iv_download).getVisibility() == View.VISIBLE);
		return s;
	}

	private static int icon(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.iv_download)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AlertDialog waitForDialog(AlertDialog previous) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Accepts the notice dialog, lets the APK download and returns the install intent. */
	private static Intent downloadApk(Activity a, String file) throws Exception {
		AlertDialog notice = waitForDialog(null);
		assertTrue(notice.isShowing());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog progress = waitForDialog(notice);
		ProgressBar bar = progress.findViewById(R.id.pb_update_progress);
		Intent[] install = new Intent[1];
		waitUntil(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(100, bar.getProgress());
		assertFalse(progress.isShowing());
		File apk = dir(file);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(Uri.fromFile(apk), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue(apk.length() > 0);
		return install[0];
	}

	@Test
	public void resourceUpdateOnWifiPausesResumesAndUnzips() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		backend.setAppVersion(1);
		SettingActivity s = settingsWithNewerPack();
		ProgressBar bar = (ProgressBar) s.findViewById(R.id.pb_download);
		synchronized (backend) { // the backend's replies wait until the pause is clicked
			click(s, R.id.downloadView);
			assertEquals(View.INVISIBLE, s.findViewById(R.id.iv_red).getVisibility());
			assertEquals(R.drawable.icon_pause, icon(s));
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertTrue(text(s, R.id.tv_download).matches("0M/\\d+\\.\\d\\dM"));
			click(s, R.id.downloadView);
			assertEquals(R.drawable.icon_download, icon(s));
		}
		waitUntil(() -> bar.getProgress() > 0);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertTrue(bar.getProgress() < 100);
		assertTrue(text(s, R.id.tv_download).matches("\\d+\\.\\d\\dM/\\d+\\.\\d\\dM"));
		assertEquals("1", sp().getString("resource_code", ""));
		assertTrue(dir("cmaresource.zip").exists());
		click(s, R.id.updateVersionView); // the paused download holds up no other task
		waitForToast(string(R.string.latest_version));

		click(s, R.id.downloadView);
		assertEquals(R.drawable.icon_pause, icon(s));
		waitForToast(string(R.string.update_success));
		assertEquals("2", sp().getString("resource_code", ""));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/cmaresource/config.txt").toPath()),
				Files.readAllBytes(dir("cmaresource/config.txt").toPath()));
		assertTrue(dir("cmaresource/1/2").isDirectory());
		assertFalse(dir("cmaresource.zip").exists());
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(R.drawable.icon_download, icon(s));
	}

	@Test
	public void resourceRowWithoutNetworkOnMobileAndWhenUpToDate() throws Exception {
		network(-1);
		SettingActivity s = settingsWithNewerPack();
		click(s, R.id.downloadView);
		waitForToast(string(R.string.no_net));
		assertEquals(View.INVISIBLE, s.findViewById(R.id.pb_download).getVisibility());

		network(ConnectivityManager.TYPE_MOBILE);
		click(s, R.id.downloadView);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		String cost = ((TextView) pop.getContentView().findViewById(R.id.tv_cost)).getText().toString();
		assertTrue(cost, cost.matches(string(R.string.cost).replace("0M", "\\d+\\.\\d\\dM")));
		pop.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(pop.isShowing());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.pb_download).getVisibility());

		click(s, R.id.downloadView);
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.btn_download).performClick();
		assertFalse(pop.isShowing());
		assertEquals(View.VISIBLE, s.findViewById(R.id.pb_download).getVisibility());
		waitForToast(string(R.string.update_success));
		assertEquals("2", sp().getString("resource_code", ""));

		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, again.findViewById(R.id.iv_red).getVisibility());
		click(again, R.id.downloadView);
		waitForToast(string(R.string.lastest_resource));
	}

	@Test
	public void appUpdateDownloadsNewerApkAndInstallsIt() throws Exception {
		SettingActivity s = settings();
		click(s, R.id.updateVersionView);
		downloadApk(s, "cmaflashcard.apk");
	}

	@Test
	public void appUpdateNotNewerOrFailing() {
		backend.setAppVersion(1);
		SettingActivity s = settings();
		click(s, R.id.updateVersionView);
		waitForToast(string(R.string.latest_version));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		backend.setAppVersion(2);
		click(s, R.id.updateVersionView);
		AlertDialog notice = waitForDialog(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(string(R.string.error_no_sd));
		assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(s, R.id.updateVersionView);
		notice = waitForDialog(notice);
		System.setProperty("http.proxyPort", "1"); // the server is out of reach from here on
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog progress = waitForDialog(notice);
		waitForToast(string(R.string.error_ioexception));
		assertFalse(progress.isShowing());
		assertEquals(null, shadowOf(s).getNextStartedActivity());
		click(s, R.id.updateVersionView);
		waitForToast(string(R.string.no_net_exception));
	}

	@Test
	public void recommendedAppsDownloadOrOpen() throws Exception {
		SettingActivity s = settings();
		click(s, R.id.btn_gdwx);
		downloadApk(s, "gdwx.apk");

		ResolveInfo cfa = new ResolveInfo();
		cfa.activityInfo = new ActivityInfo();
		cfa.activityInfo.packageName = "com.ixberix.tiku.cfa";
		cfa.activityInfo.name = "com.ixberix.tiku.cfa.MainActivity";
		shadowOf(s.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.MAIN")
				.addCategory("android.intent.category.LAUNCHER"), cfa);
		click(s, R.id.btn_cfa);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(R.string.jump_to_recommend),
				((TextView) dialog.findViewById(R.id.mTvTitleDia)).getText().toString());
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("com.ixberix.tiku.cfa/com.ixberix.tiku.cfa.MainActivity",
				shadowOf(s).getNextStartedActivity().getComponent().flattenToString());
	}

	@Test
	public void feedbackGoesToBackendWithNicknameAndPhone() {
		sp().edit().putString("user_nickname", "demo").putString("user_mobile", "13800138000").commit();
		SettingActivity s = settings();
		click(s, R.id.ReportProblemView);
		FeedbackActivity f = next(s, FeedbackActivity.class);
		type(f, R.id.feedEditText, "图片太小");
		click(f, R.id.mBtnFeedBackCommit);
		waitForToast(string(R.string.feedback_success));
		assertTrue(f.isFinishing());
		waitUntil(() -> backend.feedback().equals(Arrays.asList("demo/13800138000: 图片太小")));
	}

	@Test
	public void emptyFeedbackIsRefusedAndMailStandsInForMissingPhone() {
		sp().edit().putString("user_nickname", "demo").putString("user_mail", "demo@example.com").commit();
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		click(f, R.id.mBtnFeedBackCommit);
		waitForToast(string(R.string.content_unfilled));
		assertFalse(f.isFinishing());
		type(f, R.id.feedEditText, "ok");
		click(f, R.id.mBtnFeedBackCommit);
		waitUntil(() -> backend.feedback().equals(Arrays.asList("demo/demo@example.com: ok")));
	}
}
