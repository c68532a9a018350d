/*
 * Tests reading a chapter's cards and opening a card's picture. Most tests go through openChapter,
 * which clicks a cell in MainActivity's chapter grid and builds the CardActivity that the click
 * launched. page finds the list of the card on show inside the ViewPager. row and text build a row
 * from that list's adapter and read it. The tests cover paging, jumping from the side list,
 * switching language and text size (both kept in preferences), swipe gestures on the control bar,
 * the one-time guide, cards split around an image, and progress saved on pause.
 */
package com.ixberix.cmaflashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberix.cmaflashcard.activity.CardActivity;
import com.ixberix.cmaflashcard.activity.MainActivity;
import com.ixberix.cmaflashcard.activity.PictureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3 and 4: reading a chapter's cards, and a card's picture. */
public class CardTest extends AppTest {

	private static CardActivity openChapter(int position) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((GridView) main.findViewById(R.id.gv_chapter)).performItemClick(null, position, position);
		return next(main, CardActivity.class);
	}

	/**
	 * The ViewPager keeps neighbouring pages as children as well. This returns the first child
	 * whose ListView has an adapter, and the assertions depend on that being the card on show.
	 */
	private static ListView page(CardActivity card) {
		ViewPager vp = (ViewPager) card.findViewById(R.id.vp);
		for (int i = 0; i < vp.getChildCount(); i++) {
			ListView lv = (ListView) vp.getChildAt(i).findViewById(R.id.lv);
			if (lv.getAdapter() != null) {
				return lv;
			}
		}
		throw new AssertionError("no page shows the card");
	}

	private static TextView row(CardActivity card, int position) {
		ListView lv = page(card);
		// Passing a null convertView inflates a fresh row, so its text and size reflect the
		// current language and size settings.
		return (TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.tv);
	}

	private static String text(CardActivity card, int position) {
		return row(card, position).getText().toString();
	}

	/**
	 * A swipe is only a DOWN and an UP event at x 100, 100 ms apart; only the y coordinate differs
	 * and no MOVE events are sent.
	 */
	private static void swipe(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void readsPagesJumpsSwitchesLanguageAndTextSize() {
		CardActivity card = openChapter(0);
		assertEquals("成本概念", ((TextView) card.findViewById(R.id.bg_title)).getText().toString());
		TextView progress = (TextView) card.findViewById(R.id.tv_progress);
		// Progress is the 1-based page over the card count: the first of three cards reads 1/3.
		assertEquals("1/3", progress.getText().toString());
		assertTrue(text(card, 0).startsWith("固定成本："));

		((ViewPager) card.findViewById(R.id.vp)).setCurrentItem(2);
		assertEquals("3/3", progress.getText().toString());
		assertTrue(text(card, 0).startsWith("混合成本"));

		// Tapping the title opens the side list, which has one row per card.
		card.findViewById(R.id.bg_title).performClick();
		View side = card.findViewById(R.id.ll);
		assertEquals(View.VISIBLE, side.getVisibility());
		ListView list = (ListView) card.findViewById(R.id.lv_progress);
		assertEquals(3, list.getAdapter().getCount());
		// Choosing row 0 jumps back to the first card and hides the side list again.
		list.performItemClick(null, 0, 0);
		assertEquals("1/3", progress.getText().toString());
		assertEquals(View.GONE, side.getVisibility());

		card.findViewById(R.id.btn_switch).performClick();
		// One tap moves the stored language from 0 to 1, and the card text becomes English.
		assertEquals(1, sp().getInt("language", 0));
		assertTrue(text(card, 0).startsWith("Fixed cost:"));

		card.findViewById(R.id.btn_big).performClick();
		assertEquals("big", sp().getString("textsize", ""));
		// The big size is 18sp converted to pixels with the activity's display metrics, and it is
		// compared within 0.01 px.
		float big = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				card.getResources().getDisplayMetrics());
		assertEquals(big, row(card, 0).getTextSize(), 0.01);
		card.findViewById(R.id.btn_small).performClick();
		assertEquals("small", sp().getString("textsize", ""));

		// a reopened card keeps the language and the text size
		CardActivity again = openChapter(1);
		// The second chapter opens in English straight away, which shows the language was read
		// back from preferences.
		assertTrue(text(again, 0).startsWith("The master budget"));
		// The size is only checked as smaller than big, because small was the last size chosen.
		assertTrue(row(again, 0).getTextSize() < big);
	}

	@Test
	public void verticalSwipeHidesAndShowsTheControlBar() {
		CardActivity card = openChapter(0);
		View bar = card.findViewById(R.id.rl_control);
		// Dragging upward by 300 px hides the bar.
		swipe(page(card), 400, 100);
		assertEquals(View.GONE, bar.getVisibility());
		// A 20 px drag leaves the bar hidden, so short movements do not toggle it.
		swipe(page(card), 400, 380);
		assertEquals(View.GONE, bar.getVisibility());
		// Dragging downward by 300 px shows the bar again.
		swipe(page(card), 100, 400);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void guideShowsOnlyOnFirstUse() {
		// The first open shows the guide and records guide_exist, so the second open in the same
		// test finds it set and keeps the guide hidden.
		assertEquals(View.VISIBLE, openChapter(0).findViewById(R.id.rl_guide).getVisibility());
		assertTrue(sp().getBoolean("guide_exist", false));
		assertEquals(View.GONE, openChapter(0).findViewById(R.id.rl_guide).getVisibility());
	}

	@Test
	public void cardTextIsSplitAtItsImageAndTheImageOpensOnItsOwnScreen() {
		CardActivity card = openChapter(0);
		((ViewPager) card.findViewById(R.id.vp)).setCurrentItem(1);
		ListAdapter adapter = page(card).getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("变动成本：总额随业务量成正比例变动的成本。", text(card, 0));
		assertTrue(text(card, 1).startsWith("产量增加一倍"));
		View row = adapter.getView(0, null, page(card));
		ImageView iv = (ImageView) row.findViewById(R.id.iv);
		assertNotNull(iv.getDrawable());
		assertEquals(null, ((ImageView) adapter.getView(1, null, page(card)).findViewById(R.id.iv)).getDrawable());
		iv.performClick();
		PictureActivity picture = next(card, PictureActivity.class);
		// The picture screen receives the image path as a string extra.
		assertEquals("cmaresource/1/1/shape1.png", picture.getIntent().getStringExtra("path"));
		ImageView shown = (ImageView) picture.findViewById(R.id.iv);
		// The width checks that PictureActivity actually decoded the image and did not leave a
		// placeholder.
		assertEquals(120, shown.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void progressSavedOnPauseReopensFromTheContinueBar() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((GridView) main.findViewById(R.id.gv_chapter)).performItemClick(null, 1, 1);
		// A controller is kept instead of a plain activity so that the test can pause it and fire
		// the save.
		ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		((ViewPager) controller.get().findViewById(R.id.vp)).setCurrentItem(1);
		controller.pause();
		// Pausing on the second page stores the chapter id as a string and the page index, 1, as
		// an int, under keys prefixed "1_".
		assertEquals("2", sp().getString("1_chapterId", ""));
		assertEquals(1, sp().getInt("1_temp", 0));

		// A fresh MainActivity reads those keys. Its continue bar reopens the chapter on page 2/2
		// with that page's text.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.continueExam).performClick();
		CardActivity card = next(main, CardActivity.class);
		assertEquals("预算编制", ((TextView) card.findViewById(R.id.bg_title)).getText().toString());
		assertEquals("2/2", ((TextView) card.findViewById(R.id.tv_progress)).getText().toString());
		assertTrue(text(card, 0).startsWith("弹性预算"));
	}
}
