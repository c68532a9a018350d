/*
 * Tests collecting cards with the star on CardActivity, viewing My collection, and the Settings
 * screen. logIn types a fixed account into LoginActivity and waits for it to finish. collect taps
 * the star and waits for the stored user_collection string to change. assertStar checks which
 * drawable resource the star's background was created from. Where a login happens in the middle of
 * a flow, the test keeps an ActivityController so it can pause and resume the activity around the
 * login, as a real return from LoginActivity would.
 */
package com.ixberix.cmaflashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.ixberix.cmaflashcard.activity.CardActivity;
import com.ixberix.cmaflashcard.activity.CollectionActivity;
import com.ixberix.cmaflashcard.activity.LoginActivity;
import com.ixberix.cmaflashcard.activity.MainActivity;
import com.ixberix.cmaflashcard.activity.SettingActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 5, 6 and 15: collecting cards, My collection and Settings. */
public class CollectionTest extends AppTest {

	/**
	 * The JSON entry that the second chapter's first card takes inside the stored user_collection
	 * string.
	 */
	private static final String CH2_CARD1 = "{\"chapterId\":\"2\",\"cardId\":\"1\"}";

	@Test
	public void starAsksForLoginThenCollectsCard() {
		// Grid position 1 opens the chapter whose id is "2".
		ActivityController<CardActivity> cc = openChapter(1);
		CardActivity card = cc.get();
		click(card, R.id.iv_collect);
		// The login prompt is a PopupWindow, found through the application shadow rather than
		// through the activity.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(string(R.string.login_before_collect), ((TextView) pop.getContentView().findViewById(R.id.tv_title)).getText().toString());
		pop.getContentView().findViewById(R.id.btn_login).performClick();
		// Pausing before the login and resuming after it replays the lifecycle of leaving for
		// LoginActivity and coming back.
		cc.pause();
		logIn(next(card, LoginActivity.class));
		cc.resume();
		click(card, R.id.iv_collect);
		waitForToast(string(R.string.collect_success));
		assertStar(card, R.drawable.title_star_selected);
		// The stored collection is a list of level entries, each with a content list of chapter
		// and card ids.
		assertEquals("[{\"levelId\":\"1\",\"content\":[" + CH2_CARD1 + "]}]", sp().getString("user_collection", ""));
	}

	@Test
	public void secondTapUncollectsAndNothingCollectedShowsToast() {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
		CardActivity card = openChapter(1).get();
		click(card, R.id.iv_collect);
		waitForToast(string(R.string.collect_success));
		click(card, R.id.iv_collect);
		waitForToast(string(R.string.uncollect_success));
		assertStar(card, R.drawable.title_star);
		// Uncollecting removes the card from the stored string as well as resetting the star.
		assertFalse(sp().getString("user_collection", "").contains(CH2_CARD1));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, R.id.collectionView);
		waitForToast(string(R.string.no_collection));
		// With nothing collected, Settings shows a toast and launches no activity, so the queue of
		// started activities is empty.
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
		// the backend forgot it too: a new login brings no collection
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
		// The default "x" tells a missing key apart from a stored empty string. After the new
		// login, the key is present but empty.
		assertEquals("", sp().getString("user_collection", "x"));
	}

	@Test
	public void expiredSessionSendsToLogin() {
		// The test expects the backend to reject the session id "expired" and answer with the
		// login_exceed message.
		saveLogin("1", "expired");
		CardActivity card = openChapter(1).get();
		click(card, R.id.iv_collect);
		waitForToast(string(R.string.login_exceed));
		next(card, LoginActivity.class);
		// The failed request leaves the star unselected.
		assertStar(card, R.drawable.title_star);
	}

	@Test
	public void myCollectionListsChaptersWithCountsAndOpensOnlyThoseCards() {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
		CardActivity card = openChapter(0).get();
		ViewPager vp = (ViewPager) card.findViewById(R.id.vp);
		// Two cards are collected from the first chapter, on pages 3 and 2, and one from the
		// second chapter, so the expected counts are 2 and 1.
		vp.setCurrentItem(2);
		collect(card);
		vp.setCurrentItem(1);
		collect(card);
		collect(openChapter(1).get());
		// log out and in again: the list comes from the backend
		ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class).setup();
		click(sc.get(), R.id.btn_LogOut);
		// Logging out clears the cached collection to an empty string. The list checked below
		// therefore comes back through the new login.
		assertEquals("", sp().getString("user_collection", "x"));
		sc.pause();
		logIn(next(sc.get(), LoginActivity.class));
		sc.resume();
		assertEquals(View.VISIBLE, sc.get().findViewById(R.id.collectionView).getVisibility());
		click(sc.get(), R.id.collectionView);
		CollectionActivity coll = next(sc.get(), CollectionActivity.class);
		ListView lv = (ListView) coll.findViewById(R.id.lv);
		// There is one row per chapter that has collected cards, in chapter order, each with its
		// count.
		assertEquals(2, lv.getAdapter().getCount());
		assertRow(lv, 0, "成本概念", "2");
		assertRow(lv, 1, "预算编制", "1");
		lv.performItemClick(null, 0, 0);
		card = next(coll, CardActivity.class);
		// The card screen opened from a collection row gets "collection" as its function and pages
		// through only the two collected cards.
		assertEquals("collection", card.getIntent().getStringExtra("function"));
		assertEquals(2, ((ViewPager) card.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals("1/2", ((TextView) card.findViewById(R.id.tv_progress)).getText().toString());
		// The card from page 2 comes first even though it was collected after the one from page 3,
		// so cards follow their order in the chapter.
		assertTrue(cardText(card).contains("变动成本"));
		assertStar(card, R.drawable.title_star_selected);
		((ViewPager) card.findViewById(R.id.vp)).setCurrentItem(1);
		assertTrue(cardText(card).contains("混合成本"));
	}

	@Test
	public void settingsShowsLoginStateLogsOutAndDialsHotline() {
		// Presets the hotline so the dial intent can be checked without running the splash.
		sp().edit().putString("hotline", "4009876543").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// While logged out, only the account entry is visible; the nickname row and the logout
		// button are hidden.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.accountsManagerView).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.nickNameView).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.btn_LogOut).getVisibility());
		click(settings, R.id.accountsManagerView);
		logIn(next(settings, LoginActivity.class));

		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.GONE, settings.findViewById(R.id.accountsManagerView).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.nickNameView).getVisibility());
		// After the login, a rebuilt Settings shows the nickname row with the value "demo".
		assertEquals("demo", ((TextView) settings.findViewById(R.id.userAccounts)).getText().toString());

		click(settings, R.id.hotLine);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog delivers button clicks as handler messages, so the looper is idled before the
		// started intent is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent dial = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		// The number is trimmed before comparison, so surrounding whitespace in the tel URI does
		// not fail the check.
		assertEquals("4009876543", dial.getData().getSchemeSpecificPart().trim());

		click(settings, R.id.btn_LogOut);
		// Logging out stores empty strings rather than removing the keys, which the "x" defaults
		// would reveal.
		assertEquals("", sp().getString("user_userid", "x"));
		assertEquals("", sp().getString("user_sessionid", "x"));
		assertEquals("", sp().getString("user_nickname", "x"));
		next(settings, LoginActivity.class);
	}

	/** Opens the chapter at the given grid position from the chapter list. */
	private static ActivityController<CardActivity> openChapter(int position) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView gv = (GridView) main.findViewById(R.id.gv_chapter);
		// The grid itself is passed as the parent of the click.
		gv.performItemClick(gv, position, position);
		Intent read = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CardActivity.class, read).setup();
	}

	private static void logIn(LoginActivity login) {
		type(login, R.id.usercounts, "13800138000");
		type(login, R.id.userPassword, "demo123");
		click(login, R.id.btn_login);
		// The login completes asynchronously, and the activity finishing marks its end.
		waitUntil(login::isFinishing);
	}

	private static void collect(CardActivity card) {
		String before = sp().getString("user_collection", "");
		click(card, R.id.iv_collect);
		// If the tap never changes the stored string, for example when a request fails, this wait
		// fails after about ten seconds.
		waitUntil(() -> !before.equals(sp().getString("user_collection", "")));
	}

	private static void assertStar(Activity card, int res) {
		// The star's state is read from the resource id its background drawable was created from.
		assertEquals(res, shadowOf(card.findViewById(R.id.iv_collect).getBackground()).getCreatedFromResId());
	}

	private static void assertRow(AdapterView<?> lv, int i, String name, String count) {
		View row = lv.getAdapter().getView(i, null, lv);
		assertEquals(name, ((TextView) row.findViewById(R.id.tv_chapter)).getText().toString());
		assertEquals(count, ((TextView) row.findViewById(R.id.tv_number)).getText().toString());
	}

	private static String cardText(CardActivity card) {
		// Each adapter item is a Map, and its "text" entry holds the card's text for the first
		// row.
		return ((Map<?, ?>) ((ListView) card.findViewById(R.id.lv)).getAdapter().getItem(0)).get("text").toString();
	}
}
