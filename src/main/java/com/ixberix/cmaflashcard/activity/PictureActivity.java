/*
 * Shows one image loaded from assets through a BitmapUtil, using the "path" extra; tapping the
 * image closes the screen. The BitmapUtil lives as long as the activity, and onDestroy recycles
 * its bitmaps.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.util.BitmapUtil;

/**
 * 查看卡片图片，extra "path" 为 assets 中的图片路径
 */
public class PictureActivity extends Activity {

	private BitmapUtil bu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picture);
		CMAFlashCardApplication.getInstance().addActivity(this);
		bu = new BitmapUtil(this);
		ImageView iv = (ImageView) findViewById(R.id.iv);
		// If the asset cannot be read, getBitmap returns null and the ImageView stays blank.
		iv.setImageBitmap(bu.getBitmap(getIntent().getStringExtra("path")));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The bitmaps are recycled before super.onDestroy; after this point the bitmaps shown must
		// not be drawn again.
		bu.destoryAll();
		super.onDestroy();
	}
}
