/*
 * Login screen. The account field must hold a phone number or an email, and the password must be 6
 * to 20 characters; then Webservice.Login runs on an AsyncTask while the waiting dialog shows. A
 * reply whose ret is "100" goes to saveLogin, which writes the user fields to the "cmaflahcard"
 * preferences and finishes the screen; "201" shows a login error. The sina and qq buttons first
 * authorize through ThirdPartySignIn, then call Webservice.OtherLogin with the returned openId; an
 * unbound openId opens BindAccountActivity instead. Both network paths dismiss the dialog first
 * thing in onPostExecute.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import org.json.JSONObject;

import signin.ThirdPartySignIn;

/**
 * 登录
 */
public class LoginActivity extends Activity {

	private ImageView btn_back;
	private LinearLayout ll;
	private EditText mAccountText;
	private EditText mPwdText;
	private Button btn_login;
	private TextView mRegisterView;
	private TextView mForgetPwdView;
	private Button sinaBtn;
	private Button qqBtn;

	/**
	 * Holds the user fields that saveLogin writes; opened in onCreate before initViews, so every
	 * later callback can assume it is set.
	 */
	private SharedPreferences sp;
	private InputMethodManager imm;
	private MyToast mToastManager;
	/**
	 * Shown before each server request and dismissed through SystemUtil.dismissProgressDialog when
	 * the reply arrives; a touch outside it does not close it.
	 */
	private MyWatingDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// Adds this screen to the application-wide activity list.
		CMAFlashCardApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("cmaflahcard", Context.MODE_PRIVATE);
		initViews();
	}

	@Override
	protected void onPause() {
		// MobclickAgent.onPause and onResume are called as a pair in the matching lifecycle
		// callbacks, marking when this screen is shown for analytics.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Closes with a slide animation; the back arrow calls this method, so both ways out
		// animate the same way.
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	private void initViews() {
		mToastManager = new MyToast(this);
		mProgressDialog = new MyWatingDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the background layout hides the soft keyboard.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mAccountText = (EditText) findViewById(R.id.usercounts);
		mPwdText = (EditText) findViewById(R.id.userPassword);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed, so surrounding spaces are not counted in the 6 to 20
				// length check and are not sent.
				String account = mAccountText.getEditableText().toString().trim();
				String password = mPwdText.getEditableText().toString().trim();
				// 与绑定账号相同的检查：都已填写、密码 6 到 20 位、账号为手机号或邮箱
				if (account.length() == 0 || password.length() == 0) {
					mToastManager.show(getString(R.string.prompt_info_unfilled));
					return;
				}
				// Example: "12345" has 5 characters and stops here with the length prompt, before
				// the format check runs.
				if (password.length() > 20 || password.length() < 6) {
					mToastManager.show(getString(R.string.prompt_user_passwordlong));
					return;
				}
				// Example: "demo" with "demo123" passes the length check but matches neither
				// pattern, so the email-error prompt shows.
				if (!TextUtil.isCellphone(account) && !TextUtil.isEmail(account)) {
					mToastManager.show(getString(R.string.prompt_email_error));
					return;
				}
				// The keyboard is hidden through the background layout's window token, and only
				// when it is active.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
				}
				// The dialog goes up before the background task starts; login's onPostExecute
				// takes it down.
				mProgressDialog.show();
				login(account, password);
			}
		});

		mRegisterView = (TextView) findViewById(R.id.btn_register_new_account_textView);
		mRegisterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		mForgetPwdView = (TextView) findViewById(R.id.forgetPwd);
		mForgetPwdView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgetPwdActivity.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		sinaBtn = (Button) findViewById(R.id.sinaBtn);
		sinaBtn.setOnClickListener(new OtherLoginClickListener("sina"));
		qqBtn = (Button) findViewById(R.id.qqBtn);
		qqBtn.setOnClickListener(new OtherLoginClickListener("qq"));
	}

	/** 第三方平台授权后以 openId 登录 */
	private class OtherLoginClickListener implements OnClickListener {
		private String platform;

		public OtherLoginClickListener(String platform) {
			this.platform = platform;
		}

		@Override
		public void onClick(View v) {
			ThirdPartySignIn.authorize(LoginActivity.this, platform,
					new ThirdPartySignIn.Listener() {
						@Override
						public void onComplete(String openId) {
							// The dialog is shown only after authorization returns an openId,
							// because the server call starts only then.
							mProgressDialog.show();
							otherLogin(openId, platform);
						}
					});
		}
	}

	/**
	 * Webservice.Login runs off the main thread; onPostExecute runs back on the main thread, where
	 * views, toasts and saveLogin may be touched. A null result is treated as no network. JSON
	 * errors, and any exception from saveLogin such as a missing field, are only logged.
	 */
	private void login(final String account, final String password) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Webservice.Login(account, password);
			}

			@Override
			protected void onPostExecute(String result) {
				// Dismissed before the result is examined, so the dialog closes on every outcome,
				// parse failures included.
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {
							// The typed password is passed on only so that its strength can be
							// stored.
							saveLogin(jsonObject, password);
						} else if (ret.equals("201")) {
							mToastManager.show(getString(R.string.error_login));
						}
					} catch (Exception e) {
						Log.d("login", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	/** 第三方登录：未绑定账号时进入绑定界面 */
	private void otherLogin(final String openId, final String platform) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Webservice.OtherLogin runs off the main thread with the openId and platform
				// name.
				return Webservice.OtherLogin(openId, platform);
			}

			@Override
			protected void onPostExecute(String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("ret").equals("100")) {
							// An empty password makes saveLogin store an empty strength, because
							// no password was typed.
							saveLogin(jsonObject, "");
						} else {
							// Any ret other than "100" is treated as an openId with no bound
							// account. The bind screen gets openId and platform as extras, and
							// this screen finishes, so going back from binding does not return
							// here.
							Intent intent = new Intent(LoginActivity.this,
									BindAccountActivity.class);
							intent.putExtra("openId", openId);
							intent.putExtra("platform", platform);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							finish();
						}
					} catch (Exception e) {
						Log.d("otherLogin", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	/** 保存用户数据并关闭登录界面 */
	private void saveLogin(JSONObject jsonObject, String password) throws Exception {
		// The user object arrives as a JSON string nested under "user", so it is parsed a second
		// time. getString throws if any listed key is missing; nothing is committed then, and the
		// screen stays open.
		JSONObject user = new JSONObject(jsonObject.getString("user"));
		String collection = jsonObject.getString("collection");
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("user_userid", user.getString("userid"));
		edit.putString("user_nickname", user.getString("username"));
		// The login time is stored as epoch milliseconds.
		edit.putLong("user_lastlogin", System.currentTimeMillis());
		edit.putString("user_mobile", user.getString("userphone"));
		edit.putString("user_mail", user.getString("useremail"));
		edit.putString("user_sessionid", user.getString("sessionid"));
		edit.putString("user_sesstr", user.getString("sesstr"));
		edit.putString("user_uid", user.getString("uid"));
		// A collection that reads as the text "null" is stored as an empty string.
		if (collection.equals("null")) {
			edit.putString("user_collection", "");
		} else {
			edit.putString("user_collection", collection);
		}
		if (password.length() == 0) {
			edit.putString("user_pwd_strength", "");
		} else {
			// Example: "demo123" contains digits and letters, so checkPassword returns "中".
			edit.putString("user_pwd_strength", TextUtil.checkPassword(password));
		}
		// commit writes synchronously, so the values are saved before the toast shows and the
		// screen finishes.
		edit.commit();
		mToastManager.show(getString(R.string.login_success));
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
}
