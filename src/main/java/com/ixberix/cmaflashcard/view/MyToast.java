/*
 * Shows custom toasts inflated from R.layout.toast, either from a string resource or from text,
 * and suppresses repeats of the same message within 2000 ms. The last id, text, toast and show
 * time are static, so every instance shares one throttle. The two runnables read those fields when
 * they run on the main looper, not when show is called.
 */
package com.ixberix.cmaflashcard.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberix.cmaflashcard.R;

public class MyToast {

	private Context mContext;
	private final Handler mHandler;
	private static long mShowTimeLast;
	private static int mResIdLast;
	private static Toast mToastLast;
	private static String mTextLast = "";

	public MyToast(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}
	public void show(int nResId) {
		 // Example: show(id) at 0 ms displays, the same id at 1500 ms is skipped, and at 2100 ms
		 // it displays again, while a different id displays at once. The show time is shared, so a
		 // text toast also restarts this timer.
		 if (nResId != mResIdLast
				 || System.currentTimeMillis() - mShowTimeLast >= 2000) {
			 if (mToastLast != null) {
				mToastLast.cancel();
			}

			 mResIdLast = nResId;
			 mHandler.removeCallbacks(mRunnable);
			 mHandler.post(mRunnable);
		 }
	}

    public void show(String strText) {
        if (!TextUtils.isEmpty(strText)
                && (!strText.equals(mTextLast) || System.currentTimeMillis() - mShowTimeLast >= 2000)) {
            mTextLast = strText;
            // Removing a still-pending post before posting again means a burst of calls yields one
            // toast with the newest text. Unlike the id path, this path does not cancel the
            // visible toast first.
            mHandler.removeCallbacks(mRunnableText);
            mHandler.post(mRunnableText);
        }
    }
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			mToastLast = Toast.makeText(mContext, mResIdLast, Toast.LENGTH_SHORT);

			View view = LayoutInflater.from(mContext).inflate(R.layout.toast, null);

            TextView toast_text = (TextView) view.findViewById(R.id.toast_text);
			toast_text.setText(mResIdLast);
            toast_text.setTextColor(Color.WHITE);

			mToastLast.setView(view);
			mToastLast.show();

			mShowTimeLast = System.currentTimeMillis();
		}
	};

    private Runnable mRunnableText = new Runnable() {

        @Override
        public void run() {
            mToastLast = Toast.makeText(mContext, mTextLast, Toast.LENGTH_SHORT);
            mToastLast.setGravity(Gravity.CENTER, 0, 0);

            View view = LayoutInflater.from(mContext).inflate(R.layout.toast, null);

            TextView toast_text = (TextView) view.findViewById(R.id.toast_text);
            toast_text.setText(mTextLast);
            toast_text.setTextColor(Color.WHITE);

            mToastLast.setView(view);
            mToastLast.show();

            mShowTimeLast = System.currentTimeMillis();
        }
    };
}
