/*
 * Links a third-party login, identified by the openId and platform intent extras, to an existing
 * account, or sends the user to registration. The screen toggles between a choice panel and a
 * login form, and the back key steps from the form back to the choice panel before it closes the
 * activity. Confirming the form validates the input, shows a progress dialog and runs two
 * background calls in sequence: bindAccount, then on success otherLogin, whose user data
 * saveUserData writes to the shared preferences before SettingActivity opens.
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

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.util.SystemUtil;
import com.ixberix.cmaflashcard.util.TextUtil;
import com.ixberix.cmaflashcard.view.MyToast;
import com.ixberix.cmaflashcard.view.MyWatingDialog;
import com.ixberix.cmaflashcard.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 绑定账号
 * 
 */
public class BindAccountActivity extends Activity {

	private ImageView btn_back;
	private LinearLayout ll;

	private EditText rBindAccountsTextView;
	private EditText rBindPwdTextView;

	private View bindOrRegLayoutView, bindLayoutView;

	private Button registed_bind, bindConfimBtn, unregister_bind;

	/**
	 * Read once in onCreate and passed unchanged to both web calls; a missing extra leaves the
	 * value null.
	 */
	private String openId, platform;

	/**
	 * Same preferences file that AccountSecurityActivity reads the user_* keys from.
	 */
	private SharedPreferences sp;

	private InputMethodManager imm;

	private MyToast mToastManager;
	private MyWatingDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bindaccount);

		CMAFlashCardApplication.getInstance().addActivity(this);

		sp = getSharedPreferences("cmaflahcard", Context.MODE_PRIVATE);

		openId = getIntent().getStringExtra("openId");
		platform = getIntent().getStringExtra("platform");

		initViews();
	}
	
	@Override
	protected void onPause() {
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
		// bindLayoutView stays GONE until the registered-user button swaps the panels, so GONE
		// means the choice panel is showing and back leaves the screen.
		if (bindLayoutView.getVisibility() == View.GONE) {
			finish();
			overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
		} else {
			bindOrRegLayoutView.setVisibility(View.VISIBLE);
			bindLayoutView.setVisibility(View.GONE);
		}
	}

	private void initViews() { // 初始化
		mToastManager = new MyToast(this);
		mProgressDialog = new MyWatingDialog(this);

		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

		ll = (LinearLayout) findViewById(R.id.ll);
		// Tapping the background layout hides the soft keyboard.
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		// 返回键
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
		});

		rBindAccountsTextView = (EditText) findViewById(R.id.bindAccountsText);
		rBindPwdTextView = (EditText) findViewById(R.id.bindPwdText);

		bindOrRegLayoutView = findViewById(R.id.bindOrRegLayoutView);
		bindLayoutView = findViewById(R.id.bindLayoutView);

		registed_bind = (Button) findViewById(R.id.registed_bind);
		registed_bind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
				}
				bindOrRegLayoutView.setVisibility(View.GONE);
				bindLayoutView.setVisibility(View.VISIBLE);
			}
		});

		bindConfimBtn = (Button) findViewById(R.id.bindConfimBtn);
		bindConfimBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String accounts = rBindAccountsTextView.getEditableText()
						.toString().trim();
				String password = rBindPwdTextView.getEditableText()
						.toString().trim();

				// Checks run in order and each stops at the first failure with its own toast: an
				// empty field, then a password length outside 6 to 20 (5 characters fails, 6 and
				// 20 pass), then an account that TextUtil accepts as neither a phone number nor an
				// email.
				if (accounts.length() == 0 || password.length() == 0) {
					mToastManager
							.show(getString(R.string.prompt_info_unfilled));
					return;
				}
				if (password.length() > 20 || password.length() < 6) {
					mToastManager
							.show(getString(R.string.prompt_user_passwordlong));
					return;
				}
				if (!TextUtil.isCellphone(accounts)
						&& !TextUtil.isEmail(accounts)) {
					mToastManager
							.show(getString(R.string.prompt_email_error));
					return;
				}

				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
				}

				// Dismissed in bindAccount's onPostExecute whatever the reply.
				mProgressDialog.show();

				bindAccount(accounts, password, openId, platform);
			}
		});

		unregister_bind = (Button) findViewById(R.id.unregister_bind);
		unregister_bind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing after the start means back from registration does not return here.
				Intent intent = new Intent(BindAccountActivity.this,
						RegisterActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				finish();
			}
		});
	}

	private void bindAccount(final String username, final String password, final String openId, final String platform) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on the background thread; onPostExecute receives the string on the UI
				// thread.
				String result = Webservice.BindAccount(username, password, openId, platform);
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);
				// A null result, or a reply that fails to parse, is reported as a network error.
				if (null != result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// "100" is the success code here and in otherLogin; otherwise the server's
						// desc text is shown, and a reply missing ret or desc throws into the
						// catch.
						if (jsonObject.getString("ret").equals("100")) {
							// The progress dialog is already dismissed, so otherLogin runs without
							// one.
							otherLogin(openId, platform);
						} else {
							String desc = jsonObject.getString("desc");
							mToastManager.show(desc);
						}
					} catch (Exception e) {
						Log.d("bindAccount", e.toString());
						mToastManager.show(getString(R.string.no_net_exception));
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}
	
	/**
	 * 第三方登录
	 */
	private void otherLogin(final String openId, final String platform) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Logs in with the same openId and platform just bound, to fetch the session data
				// that gets stored.
				String result = Webservice.OtherLogin(openId, platform);
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				if (null != result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A ret other than "100" shows nothing and a parse error is only logged;
						// only a null reply produces a toast.
						if (jsonObject.getString("ret").equals("100")) {
							String user = jsonObject.getString("user");
							// The user field is read as a string and parsed again, which works
							// whether the server sends a nested object or JSON text.
							JSONObject userObject = new JSONObject(user);
							String userId = userObject.getString("userid");
							String nickName = userObject.getString("username");
							String sessionId = userObject.getString("sessionid");
							String uid = userObject.getString("uid");
							String sessionString = userObject.getString("sesstr");
							String phone = userObject.getString("userphone");
							String mail = userObject.getString("useremail");
							String collection = jsonObject.getString("collection");

							// Passes an empty password, so saveUserData stores an empty strength,
							// which AccountSecurityActivity shows without a colour change.
							saveUserData(userId, nickName, sessionId, uid, sessionString, phone, mail, "", collection);

							mToastManager.show(getString(R.string.bind_success));
							
							Intent intent = new Intent(BindAccountActivity.this, SettingActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							// Finishing after starting SettingActivity removes this screen from
							// the back stack.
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
	
	/**
	 * 存储用户数据
	 */
	private void saveUserData(String userId, String nickName, String sessionId, String uid, String sessionString, 
			String phone, String mail, String password, String collection) {
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器
		editor.putString("user_userid", userId);
		editor.putString("user_nickname", nickName); 
		
		// Epoch milliseconds; AccountSecurityActivity treats 0 as no login, so any real time is
		// shown as a date there.
		long date = System.currentTimeMillis();
		editor.putLong("user_lastlogin", date);

		editor.putString("user_mobile", phone);
		editor.putString("user_mail", mail);
		editor.putString("user_sessionid", sessionId);
		editor.putString("user_sesstr", sessionString);
		editor.putString("user_uid", uid);
		
		// org.json's getString returns the text "null" for a JSON null, so that case is stored as
		// an empty string.
		if (collection.equals("null")) {
			editor.putString("user_collection", "");
		} else {
			editor.putString("user_collection", collection);
		}
		
		// An empty password stores an empty strength without calling TextUtil.checkPassword.
		if (password.length() == 0) {
			editor.putString("user_pwd_strength", "");
		} else {
			String passwordStrength = TextUtil.checkPassword(password);
			editor.putString("user_pwd_strength", passwordStrength);
		}
		// commit() writes before returning, so the data is saved before the caller starts
		// SettingActivity.
		editor.commit();// 提交修改            
	}
}
