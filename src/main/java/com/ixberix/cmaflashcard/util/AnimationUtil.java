/*
 * Slides a view out of or into place along one axis by its own width or height over 200 ms, then
 * makes the move permanent. A TranslateAnimation only shifts where the view is drawn, so each
 * public method also hands the animation to setLayoutParams or setVerticalLayoutParams. The end
 * listener those methods attach clears the animation and calls layout with the shifted bounds. The
 * hide and show methods are mirror images: with width 300 and left 0, LeftHorizontalHiddent leaves
 * left at -300, and LeftHorizontalShow then brings it back to 0.
 */
package com.ixberix.cmaflashcard.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 动画工具类
 */
public class AnimationUtil {

	/**
	 * 左右隐藏
	 */
	public static void LeftHorizontalHiddent(final View v) {
		// The width is read at call time. Before the view has been laid out it is 0, and the view
		// does not move.
		int width = v.getWidth();

		TranslateAnimation transLateAnimation = new TranslateAnimation(0, -width, 0, 0);
		transLateAnimation.setDuration(200);
		transLateAnimation.setFillAfter(true); // 当动画完毕后，停在结束的位置上
		v.startAnimation(transLateAnimation);
		setLayoutParams(transLateAnimation, 0, -width, v);
	}

	/**
	 * 左右显示
	 */
	public static void LeftHorizontalShow(final View v) {
		int width = v.getWidth();

		TranslateAnimation transLateAnimation = new TranslateAnimation(0, width,
				0, 0);
		transLateAnimation.setDuration(200);
		transLateAnimation.setFillAfter(true);
		v.startAnimation(transLateAnimation);
		setLayoutParams(transLateAnimation, 0, width, v);
	}

	/**
	 * 上下隐藏
	 */
	public static void TopVerticalHiddent(final View v) {
		int height = v.getHeight();

		TranslateAnimation transLateAnimation = new TranslateAnimation(0, 0, 0,
				-height);
		transLateAnimation.setDuration(200);
		transLateAnimation.setFillAfter(true); // 当动画完毕后，停在结束的位置上
		v.startAnimation(transLateAnimation);
		setVerticalLayoutParams(transLateAnimation, 0, -height, v);
	}

	/**
	 * 上下显示
	 */
	public static void TopVerticalShow(final View v) {
		int height = v.getHeight();

		TranslateAnimation transLateAnimation = new TranslateAnimation(0, 0, 0,
				height);
		transLateAnimation.setDuration(200);
		transLateAnimation.setFillAfter(true); // 当动画完毕后，停在结束的位置上
		v.startAnimation(transLateAnimation);
		setVerticalLayoutParams(transLateAnimation, 0, height, v);
	}

	/**
	 * Only the difference end - start is added to left, so start acts only as an offset, and
	 * callers pass 0. The current left is read when the animation ends, so the shift adds to
	 * wherever layout last placed the view.
	 */
	public static void setLayoutParams(Animation translteAnimation,
			final int start, final int end, final View v) {
		translteAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.clearAnimation();
				int left = v.getLeft() + (end - start); // 移动后的left
				int top = v.getTop();// 视图默认的top
				int width = v.getWidth();
				int height = v.getHeight();
				v.clearAnimation();
				v.layout(left, top, left + width, top + height);
			}
		});
	}

	public static void setVerticalLayoutParams(Animation translteAnimation,
			final int start, final int end, final View v) {
		translteAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.clearAnimation();
				int left = v.getLeft(); // 视图默认的left
				// Unlike the horizontal version, start is ignored here, and end alone is added to
				// top.
				int top = v.getTop() + end; // 移动后的top
				int width = v.getWidth();
				int height = v.getHeight();
				v.clearAnimation();
				v.layout(left, top, left + width, top + height);
			}
		});
	}

}
