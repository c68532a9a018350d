/*
 * Tests the splash screen and the chapter list. WelcomeActivity is expected to show the version,
 * store the hotline and screen size, and open MainActivity after a one-second delay. MainActivity
 * builds its grid from the chapters configured for the stored level. It shows a red dot when the
 * backend reports a newer resource version than the stored resource_code. It lets the first
 * chapters open without a login and asks for one on later chapters. The continue bar reopens
 * progress that was saved under "1_" keys.
 */
package com.ixberix.cmaflashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixberix.cmaflashcard.activity.CardActivity;
import com.ixberix.cmaflashcard.activity.CollectionActivity;
import com.ixberix.cmaflashcard.activity.LoginActivity;
import com.ixberix.cmaflashcard.activity.MainActivity;
import com.ixberix.cmaflashcard.activity.SettingActivity;
import com.ixberix.cmaflashcard.activity.WelcomeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the splash and the chapter list. */
public class MainTest extends AppTest {

	@Test
	public void splashShowsVersionStoresHotlineAndOpensMain() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) welcome.findViewById(R.id.tv_version)).getText().toString());
		// The hotline arrives from the backend asynchronously, so the test polls until the key
		// exists.
		waitUntil(() -> sp().contains("hotline"));
		assertEquals("4001234567", sp().getString("hotline", ""));
		// Screen width and height are stored as positive ints.
		assertTrue(sp().getInt("width", 0) > 0 && sp().getInt("height", 0) > 0);
		// Before the delay has passed, no activity has been started.
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		// Advancing the main looper by one second runs the delayed launch, after which the splash
		// finishes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void chapterListShowsConfigAndRedDotForNewerResources() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("管理会计基础", ((TextView) main.findViewById(R.id.mTVSubjectName)).getText().toString());
		GridView gv = (GridView) main.findViewById(R.id.gv_chapter);
		assertEquals(3, gv.getAdapter().getCount());
		View cell = gv.getAdapter().getView(1, null, gv);
		assertEquals("预算编制", ((TextView) cell.findViewById(R.id.subjectName)).getText().toString());
		assertEquals("2", ((TextView) cell.findViewById(R.id.questionNumber)).getText().toString());
		// The local resource version is stored as the string "1".
		assertEquals("1", sp().getString("resource_code", ""));
		// The red dot appears only after the backend check completes, so the test waits for it.
		// The backend's default version must be newer than 1 for this to pass.
		waitUntil(() -> main.findViewById(R.id.iv_red).getVisibility() == View.VISIBLE);
	}

	@Test
	public void levelMissingFromConfigShowsNoChapters() {
		// Level "2" has no chapters in the configuration, so the grid is empty and
		// CollectionActivity shows the error_no_sd2 toast.
		sp().edit().putString("levelId", "2").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, ((GridView) main.findViewById(R.id.gv_chapter)).getAdapter().getCount());
		Robolectric.buildActivity(CollectionActivity.class).setup();
		waitForToast(string(R.string.error_no_sd2));
	}

	@Test
	public void noRedDotWhenServerVersionIsNotNewer() {
		// The server version equals the local "1", so checkResource returns false and the dot
		// stays hidden.
		backend.setResourceVersion(1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.checkResource());
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, main.findViewById(R.id.iv_red).getVisibility());
	}

	@Test
	public void firstChaptersOpenWithoutLoginOthersAskForIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView gv = (GridView) main.findViewById(R.id.gv_chapter);
		// Position 1 opens directly, with chapter id "2" and function "read".
		gv.performItemClick(null, 1, 1);
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(CardActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("2", read.getStringExtra("chapterId"));
		assertEquals("read", read.getStringExtra("function"));

		// Without a login, position 2 shows a popup and launches nothing.
		gv.performItemClick(gv, 2, 2);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// The popup's login button starts LoginActivity and dismisses the popup.
		pop.getContentView().findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(pop.isShowing());

		// With a saved login, a rebuilt MainActivity opens position 2 directly with chapter id
		// "3".
		saveLogin("1", "s");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		gv = (GridView) main.findViewById(R.id.gv_chapter);
		gv.performItemClick(gv, 2, 2);
		assertEquals("3", shadowOf(main).getNextStartedActivity().getStringExtra("chapterId"));
	}

	@Test
	public void continueBarReopensSavedChapterAndSettingsIconOpensSettings() {
		// Presets the progress that CardActivity saves on pause: the chapter name and id, the page
		// index 1, and the card count.
		sp().edit().putString("1_chapterName", "预算编制").putString("1_chapterId", "2")
				.putInt("1_temp", 1).putString("1_cardNumber", "2").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View bar = main.findViewById(R.id.continueExam);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar text is the your_progress string followed directly by the chapter name.
		assertEquals(string(R.string.your_progress) + "预算编制",
				((TextView) main.findViewById(R.id.continueTextView)).getText().toString());
		bar.performClick();
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals("2", read.getStringExtra("chapterId"));
		// The saved page index goes to CardActivity as the int extra "temp".
		assertEquals(1, read.getIntExtra("temp", 0));
		main.findViewById(R.id.setImg).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
