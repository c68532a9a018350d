/*
 * Lets a signed-in user change either the password or the phone number, chosen by the "type"
 * extra, and hides the inputs the other mode does not use. Session values are read once from
 * preferences when the views are set up and passed to the update and password-check requests. On
 * confirm, input is checked locally, the progress dialog is shown, and background tasks run in a
 * chain. Password mode calls the update service directly. Phone mode checks whether the number is
 * taken, then verifies the current password, then requests an SMS code and hands off to
 * MsgVerificationActivity, showing the dialog again before each later step.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoActivity extends Activity {
	private MyToast mToastManager;
	private MyWatingDialog mProgressDialog;
	private ImageView btn_back;
	private TextView tv_title;
	private InputMethodManager imm;
	private LinearLayout ll;
	/**
	 * The values from the confirm click are kept in fields because the callbacks in checkTel and
	 * checkPwd read oldPwd and editPhoneText from here rather than from parameters.
	 */
	private String oldPwd, newPwd, editPhoneText, userId, sessionId,
			userNewConfirmPwdString,sessionMd5, uid, type,storedPhone;
	private SharedPreferences sp;
	private EditText mUserPwd;
	private EditText mUserNewPwd;
	private EditText mUserNewConfirmPwd;
	private EditText mPhoneEditText;
	private TextView confineHint;
	private Button mConfirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		CMAFlashCardApplication.getInstance().addActivity(this);
		// This is the same preference file name WelcomeActivity writes to; the session keys below
		// are read from it.
		sp = getSharedPreferences("cmaflahcard", MODE_PRIVATE);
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
		// super.onBackPressed is not called; finishing here gives the same exit animation as the
		// back arrow.
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	private void initViews() {
		mToastManager = new MyToast(this);
		mProgressDialog = new MyWatingDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);
			}
		});

		// 初始化键盘管理类
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ll = (LinearLayout) findViewById(R.id.ll);
		// 点击空白区域关闭键盘
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		// Values are read once with empty-string defaults, so a session change while this screen
		// is open is not seen by later requests.
		userId = sp.getString("user_userid", "");
		sessionId = sp.getString("user_sessionid", "");
		sessionMd5 = sp.getString("user_sesstr", "");
		uid = sp.getString("user_uid", "");
		storedPhone = sp.getString("user_mobile", "");
		tv_title = (TextView) findViewById(R.id.bg_title);
		mUserPwd = (EditText) findViewById(R.id.userPwd);
		mUserNewPwd = (EditText) findViewById(R.id.userNewPwd);
		mUserNewConfirmPwd = (EditText) findViewById(R.id.userNewConfirmPwd);
		mPhoneEditText = (EditText) findViewById(R.id.phoneTextView);
		confineHint = (TextView) findViewById(R.id.confineHint);
		mConfirmButton = (Button) findViewById(R.id.confirmButton);
		// The intent must carry "type"; "1" selects password mode and "2" selects phone mode. Any
		// other value leaves all inputs visible, and confirm does nothing. The extra must not be
		// absent, because equals is called on it.
		type = getIntent().getStringExtra("type");
		if (type.equals("1")) {
			tv_title.setText(getString(R.string.change_pwd));
			mPhoneEditText.setVisibility(View.GONE);
		} else if (type.equals("2")) {
			tv_title.setText(getString(R.string.change_tel));
			mUserNewPwd.setVisibility(View.GONE);
			confineHint.setVisibility(View.GONE);
			mUserNewConfirmPwd.setVisibility(View.GONE);
		}
		mConfirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// All four inputs are read in both modes; only the ones for the current mode are
				// checked below.
				oldPwd = mUserPwd.getEditableText().toString().trim();
				newPwd = mUserNewPwd.getEditableText().toString().trim();
				editPhoneText = mPhoneEditText.getEditableText().toString().trim();
				userNewConfirmPwdString = mUserNewConfirmPwd
						.getEditableText().toString().trim();
				if (type.equals("1")) {
					// Checks run in order, and the first one that fails shows its toast and stops.
					// For example, a new password of 5 characters gets the length prompt even if
					// the confirmation also differs.
					if (oldPwd.length() == 0 || newPwd.length() == 0 || userNewConfirmPwdString.length() == 0) {
						mToastManager
								.show(getString(R.string.pwd_info_unfilled));
					} else if (newPwd.length() > 20 || newPwd.length() < 6) {
						mToastManager
								.show(getString(R.string.prompt_user_passwordlong));
					}else if (!(newPwd.equals(userNewConfirmPwdString))) {
						mToastManager
								.show(getString(R.string.prompt_pwd_inconsistent));
					} else if (newPwd.equals(oldPwd)) {
						mToastManager
								.show(getString(R.string.prompt_same_pwd_inconsistent));
					} else {
						// The keyboard is hidden before the dialog appears, using the root
						// layout's window token.
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
						}
						mProgressDialog.show();
						editPwd(userId, sessionId, oldPwd, uid,sessionMd5, editPhoneText,
								newPwd, type);
					}
				} else if (type.equals("2")) {
					// In phone mode the current-password field is not checked here; its text is
					// passed on as-is to the password check later in the chain.
					if (editPhoneText.length() == 0) {
						mToastManager
								.show(getString(R.string.null_phone));
					} else if (!TextUtil.isCellphone(editPhoneText)) {
						mToastManager
								.show(getString(R.string.prompt_phone_error));
					}else if (storedPhone.equals(editPhoneText)) {
						mToastManager.show(getString(R.string.prompt_same_phone_inconsistent));
					} else {
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
						}
						mProgressDialog.show();
						checkTel(editPhoneText);
					}
				}
			}
		});
	}

	/**
	 * 修改密码动作
	 */
	private void editPwd(final String userId, final String sessionId,
			final String oldPwd, final String uid,final String sessionMd5, final String phone,
			final String newPwd, final String type) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The argument order differs from editPwd's own parameters: uid comes before
				// oldPwd, sessionMd5 and type follow, and an empty string is passed last.
				String result = Webservice.UpdateInfo(userId, sessionId, uid,
						oldPwd, sessionMd5, type, newPwd, "");
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				// The dialog is dismissed first, so every branch below ends with it closed.
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// "100" means success, "101" means the update failed, and "201" means the
						// session has expired. Any other ret, a null result or unparsable JSON
						// shows the network-error toast.
						if (ret.equals("100")) {
							// Only the strength of the new password is stored, not the password
							// itself.
							savePwd(newPwd);
							mToastManager
									.show(getString(R.string.change_pwd_success));
							finish();
							overridePendingTransition(R.anim.push_right_out,
									R.anim.push_right_in);
						} else if (ret.equals("101")) {
							mToastManager
									.show(getString(R.string.update_failed));
						} else if (ret.equals("201")) {
							mToastManager.show(getString(R.string.login_exceed));
							// LoginActivity is started and this screen is finished, so pressing
							// Back from login does not return here.
							startActivity(new Intent(UpdateUserInfoActivity.this, LoginActivity.class));
							overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
							finish();
						} else {
							mToastManager
									.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						Log.d("checkPwdAndPhone", e.toString());
						mToastManager.show(getString(R.string.no_net_exception));
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}

		}.execute((Void) null);
	}

	/**
	 * 检查新手机号是否被注册动作
	 * 
	 * @param phone
	 */
	private void checkTel(final String phone) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = Webservice.CheckPhone(phone);
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// Only "101" is treated as an already registered number; any other ret
						// continues to the password check.
						if (ret.equals("101")) {
							mToastManager
									.show(getString(R.string.already_registered));
						} else {
							// The current field values from the last confirm click are passed
							// here.
							checkPwd(userId, oldPwd, uid, sessionId);
						}
					} catch (JSONException e) {
						Log.d("checkPwdAndPhone", e.toString());
						mToastManager.show(getString(R.string.no_net_exception));
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}

		}.execute((Void) null);
	}

	/**
	 * 验证当前密码是否正确
	 * 
	 * @param userId
	 * @param oldPwd
	 * @param uid
	 * @param sessionId
	 */
	private void checkPwd(final String userId, final String oldPwd,
			final String uid, final String sessionId) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = Webservice.CheckPwd(userId, uid, oldPwd,
						sessionId);
				return result;

			}

			@Override
			protected void onPostExecute(final String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// The dialog is shown again because the top of this callback dismissed it,
						// and the SMS request that follows will dismiss it.
						if (ret.equals("100")) {
							mProgressDialog.show();
							// The phone from the confirm click and the verified current password
							// are passed on; the password travels on to the verification screen.
							sendAuthCode(editPhoneText, oldPwd);
						} else if (ret.equals("101")) {
							mToastManager
									.show(getString(R.string.pwd_uncorrect));
						} else if (ret.equals("201")) {
							mToastManager.show(getString(R.string.login_exceed));
							startActivity(new Intent(UpdateUserInfoActivity.this, LoginActivity.class));
							overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
							finish();
						}
					} catch (JSONException e) {
						Log.d("checkPwdAndPhone", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	/**
	 * 获取验证码动作
	 * 
	 * @param phone
	 * @param password
	 */
	private void sendAuthCode(final String phone, final String password) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = Webservice.SendMsg(phone);
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {
							// If "key" is missing, getString throws and the catch below shows a
							// network error.
							String authkey = jsonObject.getString("key");
							Intent intent = new Intent(
									UpdateUserInfoActivity.this,
									MsgVerificationActivity.class);
							// MsgVerificationActivity receives the mode "update", the new number,
							// the key returned by the server and the current password.
							intent.putExtra("function", "update");
							intent.putExtra("tel", phone);
							intent.putExtra("authkey", authkey);
							intent.putExtra("password", password);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							// This screen is finished so the verification screen replaces it in
							// the back stack.
							finish();
						} else if (ret.equals("1011")) {
							mToastManager
									.show(getString(R.string.tel_uncorrect));
						} else if (ret.equals("101")) {
							mToastManager
									.show(getString(R.string.error_msg_tomuch));
						}
					} catch (JSONException e) {
						Log.d("sendAuthCode", e.toString());
						mToastManager.show(getString(R.string.no_net_exception));
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}

		}.execute((Void) null);
	}

	/**
	 * 保存新密码的强度
	 */
	private void savePwd(String password) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_pwd_strength",
				TextUtil.checkPassword(password));
		// commit writes synchronously, so the strength is saved before the caller finishes this
		// activity.
		editor.commit();
	}

}
