package com.ixberix.cmaflashcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixberix.cmaflashcard.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the backend replacement runs, Robolectric creates the Application from the manifest,
 * the launcher's intent starts WelcomeActivity, the 1 s splash hands on to MainActivity, and what
 * the main screen shows is printed. Run it with the README's start command.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(pkg);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Splash: " + ((TextView) welcome.findViewById(R.id.tv_version)).getText());
		waitUntil(() -> sp().contains("hotline"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent toMain = shadowOf(welcome).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		View red = main.findViewById(R.id.iv_red);
		waitUntil(() -> red.getVisibility() == View.VISIBLE);
		System.out.println("Hotline stored: " + sp().getString("hotline", ""));
		System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.mTVSubjectName)).getText());
		GridView gv = (GridView) main.findViewById(R.id.gv_chapter);
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			View cell = gv.getAdapter().getView(i, null, gv);
			System.out.println("  chapter " + ((TextView) cell.findViewById(R.id.subjectName)).getText()
					+ ": " + ((TextView) cell.findViewById(R.id.questionNumber)).getText() + " cards");
		}
		System.out.println("New resources (red dot): "
				+ (red.getVisibility() == View.VISIBLE ? "shown" : "not shown"));
	}
}
