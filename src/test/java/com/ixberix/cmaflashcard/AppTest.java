/*
 * Sets up the shared host for every Robolectric test in this package. Before each test it starts a
 * fresh StubBackend, marks external storage as mounted, and resets MyToast's remembered toast by
 * reflection; after each test it stops the backend. Subclasses drive the app through a small set
 * of helpers: sp reads the preference file, waitUntil and waitForToast poll the main looper, next
 * opens the activity that was last launched, type and click act on views by id, and saveLogin
 * writes a login straight into preferences.
 */
package com.ixberix.cmaflashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import backend.StubBackend;

import com.ixberix.cmaflashcard.view.MyToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The host's part for every test: the backend replacement, mounted storage, and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Holds a new backend for each test, created in startHost and stopped in stopHost, so
	 * subclasses can adjust it before building activities.
	 */
	protected StubBackend backend;

	@Before
	public void startHost() throws Exception {
		backend = StubBackend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creates the Android/data tree under the shadowed external storage root. mkdirs returns
		// false without throwing if the tree is already there.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		// Static fields outlive a single test, so MyToast's three remembered values are set back
		// to empty or zero before each one.
		for (String name : new String[] { "mTextLast", "mShowTimeLast", "mResIdLast" }) {
			Field f = MyToast.class.getDeclaredField(name);
			f.setAccessible(true);
			// The (Object) casts matter: without them, 0L : 0 would be promoted to one long value,
			// and setting a long on an int field makes Field.set throw IllegalArgumentException.
			f.set(null, name.equals("mTextLast") ? "" : f.getType() == long.class ? (Object) 0L : (Object) 0);
		}
	}

	@After
	public void stopHost() {
		backend.stop();
	}

	protected static SharedPreferences sp() {
		// The file name is spelled exactly as it stands here and must stay that way for the tests
		// to see the same preferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences("cmaflahcard",
				Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		// Each round idles the looper and then sleeps 10 ms, so a condition that never holds fails
		// after roughly ten seconds.
		for (int i = 0; i < 1000; i++) {
			// Idling first runs any callbacks that background threads have posted, such as
			// onPostExecute, before the condition is checked.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected static void waitForToast(String text) {
		// Until any toast has been shown the latest text is null, and text.equals(null) is false,
		// so the wait keeps polling.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Starts the activity that from started last, as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Taking the intent removes it from the shadow's queue, so a second call sees the next
		// launch, or null if there is none.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup takes the new activity through create, start and resume, using the captured intent
		// as its launch intent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	protected static void saveLogin(String userId, String sessionId) {
		// commit writes synchronously, so an activity built right after this call reads the login.
		sp().edit().putString("user_userid", userId).putString("user_sessionid", sessionId).commit();
	}
}
