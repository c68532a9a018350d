/*
 * Starts a password reset by phone number. The number is checked locally, then two chained
 * background requests run. checkTel asks the server about the number, and a ret of "101" leads on
 * to sendAuthCode, which requests a code. When that call returns "100", the screen opens
 * MsgVerificationActivity with the function "reset", the phone number and the returned key, then
 * closes itself. One progress dialog is shown before each request and dismissed in each
 * onPostExecute, and it is shown again between the two. The clear icon's visibility follows the
 * field's text and focus.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.util.SystemUtil;
import com.ixberix.cmaflashcard.util.TextUtil;
import com.ixberix.cmaflashcard.view.MyToast;
import com.ixberix.cmaflashcard.view.MyWatingDialog;
import com.ixberix.cmaflashcard.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码回收
 */
public class ForgetPwdActivity extends Activity {
	private EditText mForgerPhoneNumberEidtText;
	private Button mNextBtn;
	private TextView mText;
	private MyWatingDialog mProgressDialog;
	private MyToast mToastManager;
	private ImageView btn_back;// 返回按钮
	private InputMethodManager imm;
	private LinearLayout ll;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpwd);
		CMAFlashCardApplication.getInstance().addActivity(this);
		initViews();
	}

	// onPause和onResume是友盟统计时长的
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);// 统计时长
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);// 统计时长
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	private void initViews() {
		mToastManager = new MyToast(this);// 实例化自定义吐司框
		mProgressDialog = new MyWatingDialog(ForgetPwdActivity.this);
		mProgressDialog.setIndeterminate(false);
		// Outside taps cannot close the dialog, so it stays until a request's onPostExecute
		// dismisses it.
		mProgressDialog.setCanceledOnTouchOutside(false);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ForgetPwdActivity.this.finish();
				ForgetPwdActivity.this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
		});
		mForgerPhoneNumberEidtText = (EditText) findViewById(R.id.forgerPhoneNumberEidtText);
		mText = (TextView) findViewById(R.id.text);
		mNextBtn = (Button) findViewById(R.id.nextBtn);
		mNextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = mForgerPhoneNumberEidtText.getEditableText()
						.toString().trim();
				// The input is trimmed first, so spaces alone count as unfilled.
				if (phone.length() == 0) {
					mToastManager.show(getString(R.string.prompt_info_unfilled));
				} else {
					if (!TextUtil.isCellphone(phone)) {
						mToastManager
						.show(getString(R.string.prompt_phone_error));
					} else {
						// 收起软键盘
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
						}
						// The dialog is shown before the request starts and is dismissed in
						// checkTel's onPostExecute.
						mProgressDialog.show();
						checkTel(phone);// 检测电话号码是否注册
					}
				}
			}
		});
		mForgerPhoneNumberEidtText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The clear icon is shown only while the field holds text.
				if (TextUtils.isEmpty(s)) {
					findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);
				} else {
					findViewById(R.id.image_clear).setVisibility(View.VISIBLE);
				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		mForgerPhoneNumberEidtText
		.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the icon; regaining focus shows it again only when the field
				// is non-empty.
				if (!hasFocus) {

					findViewById(R.id.image_clear).setVisibility(
							View.INVISIBLE);

				} else {
					String userName = ((EditText) v).getText().toString();
					if (userName.length() > 0) {
						findViewById(R.id.image_clear).setVisibility(
								View.VISIBLE);
					}

				}

			}

		});
		findViewById(R.id.image_clear).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which hides the icon again.
				mForgerPhoneNumberEidtText.setText("");
			}
		});
		// The first character is colored red and the range from 1 up to 35 gray; setSpan throws if
		// hint_find is shorter than 35 characters.
		SpannableString s = new SpannableString(getString(R.string.hint_find));
		s.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(Color.GRAY), 1, 35, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mText.setText(s);
	}

	private void checkTel(final String tel) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				// Runs on a background thread; a null result is treated as a network failure in
				// onPostExecute.
				String result = Webservice.CheckPhone(tel);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);// 关闭圆圈
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						String ret = json.getString("ret");
						if (ret.equals("101")) {// 101表示手机号已注册
							// The dialog was just dismissed above, so it is shown again for the
							// second request.
							mProgressDialog.show();
							sendAuthCode(tel);// 发送验证码
						} else if (ret.equals("100")) {
							mToastManager.show(getString(R.string.already_unregistered));
						}
					} catch (JSONException ex) {
						Log.d("checkTel", ex.toString());
					}
				} else {// 请求结果为空
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	// 发验证码
	private void sendAuthCode(final String phone) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				String result = Webservice.SendMsg(phone);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);// 关闭圆圈
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						String ret = json.getString("ret");
						// Only this ret moves on; the server's "key" travels with the phone number
						// to the verification screen.
						if (ret.equals("100")) {
							String authkey = json.getString("key");
							Intent intent = new Intent(ForgetPwdActivity.this,
									MsgVerificationActivity.class);
							intent.putExtra("function", "reset");
							intent.putExtra("tel", phone);
							intent.putExtra("authkey", authkey);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							// Finishing here means going back from the verification screen does
							// not return to this one.
							ForgetPwdActivity.this.finish();
						} else if (ret.equals("1011")) {
							mToastManager.show(getString(R.string.tel_uncorrect));
						} else if (ret.equals("101")) {
							mToastManager
							.show(getString(R.string.error_msg_tomuch));
						}
					} catch (JSONException ex) {
						Log.d("sendAuthCode", ex.toString());
					}
				} else {// 请求结果为空
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}
}
