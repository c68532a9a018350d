/*
 * Shows the user agreement, read whole from the raw resource agreement and decoded as UTF-8 into a
 * single TextView. The back arrow and the back key both finish the screen with a slide animation.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用户协议
 */
public class UserAgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.useragreement);
		CMAFlashCardApplication.getInstance().addActivity(this);
		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv = (TextView) findViewById(R.id.tv);
		try {
			// All bytes are collected before decoding, so no multi-byte UTF-8 character is split
			// across the 1024-byte reads. If reading fails, the error is only logged and the view
			// keeps its layout text.
			InputStream is = getResources().openRawResource(R.raw.agreement);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			// Decoding assumes the resource is stored as UTF-8.
			tv.setText(new String(bos.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			Log.d("agreement", e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
}
