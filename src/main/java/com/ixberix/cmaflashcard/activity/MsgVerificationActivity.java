/*
 * Verifies a six-digit SMS code for the phone number passed in the launching Intent, then runs one
 * of three flows chosen by the "function" extra. "register" registers and then logs in, "update"
 * checks the code and then changes the stored phone number, and "reset" checks the code and hands
 * session values to SubmitNewPwdActivity. Each server call runs in its own AsyncTask, whose
 * onPostExecute parses a JSON reply and branches on its "ret" string. The authkey field is state
 * shared by these calls: it arrives as an extra, is replaced when a code is resent, and is sent
 * with every check. SharedPreferences supply the session data the update flow reads and receive
 * what login returns.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.ixberix.cmaflashcard.constant.Constant;
import com.ixberix.cmaflashcard.util.SystemUtil;
import com.ixberix.cmaflashcard.util.TextUtil;
import com.ixberix.cmaflashcard.view.MyToast;
import com.ixberix.cmaflashcard.view.MyWatingDialog;
import com.ixberix.cmaflashcard.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机验证
 */
public class MsgVerificationActivity extends Activity {
	private Button mRegCommitButton, mResendMsgBtn;
	private TextView mTimeView, mCallPhone, mPhoneNumberView;
	private EditText mAuthCodeEditText;
	/**
	 * tel, function and authkey are set from the Intent in onCreate. nickname, password and the
	 * session strings are filled only when the confirm button picks a flow, just before the
	 * network call that reads them.
	 */
	private String tel, authkey, nickname, password, function, userId, uid,
			sessionId, sessionString;

	private MyToast mToastManager;
	private ImageView btn_back;
	private LinearLayout ll;
	private InputMethodManager imm;
	private MyWatingDialog mProgressDialog;
	/**
	 * Preferences read for the hotline number and the stored session values, and written by
	 * saveUserData and saveTel.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msgverification);
		CMAFlashCardApplication.getInstance().addActivity(this);
		// This must run before initViews, because the click handlers and the call dialog created
		// there read from sp.
		sp = getSharedPreferences("cmaflahcard", Context.MODE_PRIVATE);

		tel = getIntent().getStringExtra("tel");
		function = getIntent().getStringExtra("function");
		authkey = getIntent().getStringExtra("authkey");

		// initViews ends by starting the first 60-second countdown, so resending is locked as soon
		// as the screen opens.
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

		finish();
		// The slide-right animation replaces the default transition for this closing screen;
		// btn_back uses the same pair.
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);

	}

	private void initViews() {
		mToastManager = new MyToast(this);
		mProgressDialog = new MyWatingDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		ll = (LinearLayout) findViewById(R.id.ll);
		// Tapping the background layout hides the soft keyboard.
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

				finish();

				overridePendingTransition(R.anim.push_right_out,
						R.anim.push_right_in);

			}
		});
		mRegCommitButton = (Button) findViewById(R.id.confimBtn1);

		mRegCommitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String code = mAuthCodeEditText.getEditableText().toString()
						.trim();
				// Only the trimmed length is checked. For example, " 12345 " trims to five
				// characters, shows the length toast and sends nothing, while six non-digit
				// characters pass this check.
				if (code.length() != 6)

					mToastManager.show(getString(R.string.authcodelength));
				else {
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
					}

					// Any function value other than these three makes the click do nothing beyond
					// hiding the keyboard.
					if (function.equals("register")) {
						nickname = getIntent().getStringExtra("nickname");
						password = getIntent().getStringExtra("password");
						register(code);
					} else if (function.equals("update")) {
						// Session credentials come from the keys saveUserData writes after a
						// login. A missing key gives an empty string, which is then sent to the
						// server as is.
						userId = sp.getString("user_userid", "");
						uid = sp.getString("user_uid", "");
						sessionId = sp.getString("user_sessionid", "");
						sessionString = sp.getString("user_sesstr", "");
						password = getIntent().getStringExtra("password");
						checkSession(code);
					} else if (function.equals("reset")) {
						resetPwd(code);
					}
				}
			}
		});
		mTimeView = (TextView) findViewById(R.id.timeView);

		mResendMsgBtn = (Button) findViewById(R.id.resendMsgBtn);

		mResendMsgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 一分钟之内不能重复发送验证码
				countDown();
				mProgressDialog.show();
				authkey = "";
				sendAuthCode(tel);

			}
		});
		mAuthCodeEditText = (EditText) findViewById(R.id.authCodeEditText);
		mCallPhone = (TextView) findViewById(R.id.calPphone);
		mCallPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mCallPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCallDialog();
			}
		});
		mPhoneNumberView = (TextView) findViewById(R.id.phoneNumberView);
		mPhoneNumberView.setText(getString(R.string.your_tel) + tel);
		countDown();
	}

	private void countDown() {

		// The timer runs 60000 ms with 1000 ms ticks, and onTick receives the remaining
		// milliseconds. For example, 59500 shows "59s" through integer division. Every tick
		// re-disables the resend button, and onFinish re-enables it and clears the label. Each
		// call starts a new, independent timer.
		new CountDownTimer(60 * 1000, 1000) {

			@Override
			public void onTick(long time) {
				mTimeView.setTextColor(Color.RED);
				mTimeView.setText(time / 1000 + "s");
				mResendMsgBtn.setTextColor(Color.GRAY);
				mResendMsgBtn.setClickable(false);
			}

			@Override
			public void onFinish() {
				mTimeView.setTextColor(getResources().getColor(
						R.color.guidgreen));
				mTimeView.setText("");
				mResendMsgBtn.setTextColor(Color.WHITE);
				mResendMsgBtn.setClickable(true);
			}
		}.start();
	}

	/**
	 * 拨打电话
	 */
	private void showCallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.callPhone)
				.setCancelable(false)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// ACTION_DIAL opens the dialer with the number filled in but does
								// not place the call. The number is the "hotline" preference, or
								// Constant.DEFAULT_HOTLINE when that is absent.
								Intent phoneIntent = new Intent(
										"android.intent.action.DIAL", Uri
												.parse("tel: "
														+ sp.getString(
																"hotline",
																Constant.DEFAULT_HOTLINE)));
								startActivity(phoneIntent);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * 发送验证码
	 */
	private void sendAuthCode(final String phone) {

		AsyncTask<Void, Void, String> send = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = Webservice.SendMsg(phone);
				return result;
			}

			protected void onPostExecute(String result) {
				// The progress dialog shown by the resend click is dismissed before the reply is
				// parsed.
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// On "100" the server's "key" replaces authkey, and the later CheckAuth or
						// Register calls must send it with the code. A ret value other than the
						// three handled here shows nothing, and a JSON error is only logged.
						if (ret.equals("100")) {
							authkey = jsonObject.getString("key");
							mToastManager
									.show(getString(R.string.send_msg_success));
						} else if (ret.equals("1011")) {

							mToastManager
									.show(getString(R.string.tel_uncorrect));

						} else if (ret.equals("101")) {
							mToastManager
									.show(getString(R.string.error_msg_tomuch));
						}

					} catch (JSONException e) {
						Log.d("sendAuthCode", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}

		};
		send.execute((Void) null);
	}

	/**
	 * 注册
	 */
	private void register(final String authcode) {

		AsyncTask<Void, Void, String> regist = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				// Register sends authkey along with the code, so a code from an earlier SMS fails
				// if a resend has replaced the key.
				String result = Webservice.Register(tel, nickname, password,
						authkey, authcode);
				return result;
			}

			protected void onPostExecute(String result) {

				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");

						// Success does not finish the activity. A login with the same tel and
						// password follows, and login's reply decides where the user goes next.
						if (ret.equals("100")) {

							login(tel, password);
						} else if (ret.equals("102"))
							mToastManager.show(getString(R.string.error_server));
						else {
							// Any other code shows the server's "desc" text. If "desc" is missing,
							// getString throws and the error is only logged, with no toast.
							String desc = jsonObject.getString("desc");
							mToastManager.show(desc);
						}

					} catch (Exception e) {
						Log.d("sendMsg", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
				// The dialog is dismissed after every branch, including a caught exception.
				SystemUtil.dismissProgressDialog(mProgressDialog);
			}

		};
		regist.execute((Void) null);

	}

	/**
	 * 更换手机时,第一次验证码验证
	 */
	private void checkSession(final String authcode) {
		AsyncTask<Void, Void, String> check = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// This step only validates the code. The phone number changes only when editTel
				// succeeds afterwards.
				String result = Webservice.CheckAuth(tel, authkey, authcode);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {

							editTel();
						} else if (ret.equals("105"))
							mToastManager
									.show(getString(R.string.error_authcode));
						else
							mToastManager.show(getString(R.string.error_server));
					} catch (Exception e) {
						Log.d("sendMsg", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
				SystemUtil.dismissProgressDialog(mProgressDialog);
			}
		};
		check.execute((Void) null);
	}

	/**
	 * 更换手机，第一次验证码验证成功之后第二次修改手机号
	 */
	private void editTel() {
		AsyncTask<Void, Void, String> edittel = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// The stored session values, the password from the Intent and the new tel go to
				// UpdateInfo together with the literal "2" and empty-string arguments.
				String result = Webservice.UpdateInfo(userId, sessionId, uid,
						password, sessionString, "2", "", tel);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// On "100" the new number is saved locally before finishing. On "201" the
						// user is sent to LoginActivity. Other codes only show a toast and leave
						// the screen open for a retry.
						if (ret.equals("100")) {
							mToastManager
									.show(getString(R.string.change_tel_success));
							saveTel(tel);
							finish();
							overridePendingTransition(R.anim.push_right_out,
									R.anim.push_right_in);
						} else if (ret.equals("101"))

							mToastManager
									.show(jsonObject.getString("desc"));
						else if (ret.equals("201")) {
							mToastManager
									.show(getString(R.string.login_exceed));
							startActivity(new Intent(MsgVerificationActivity.this, LoginActivity.class));
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							finish();
						} else
							mToastManager
									.show(getString(R.string.error_server));

					} catch (Exception e) {
						Log.d("sendMsg", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
				SystemUtil.dismissProgressDialog(mProgressDialog);
			}

		};
		edittel.execute((Void) null);
	}

	/**
	 * 忘记密码时,第一次验证码验证
	 */
	private void resetPwd(final String authcode) {

		AsyncTask<Void, Void, String> resetPwd = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Reset uses the same CheckAuth call as the update flow, but its success reply
				// must also carry "sessid" and "sesstr". If either is missing, getString throws,
				// the exception is logged, and no screen change happens.
				String result = Webservice.CheckAuth(tel, authkey, authcode);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {

							String sessid = jsonObject.getString("sessid");
							String sesstr = jsonObject.getString("sesstr");
							Intent intent = new Intent(
									MsgVerificationActivity.this,
									SubmitNewPwdActivity.class);
							// The new-password screen receives the session pair and the phone
							// number, not the verification code.
							intent.putExtra("sessid", sessid);
							intent.putExtra("sesstr", sesstr);
							intent.putExtra("phone", tel);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							finish();
						} else if (ret.equals("105"))
							mToastManager
									.show(getString(R.string.error_authcode));
						else
							mToastManager.show(getString(R.string.error_server));
					} catch (Exception e) {
						Log.d("sendMsg", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
				SystemUtil.dismissProgressDialog(mProgressDialog);
			}

		};
		resetPwd.execute((Void) null);

	}
	/**
	 * Logs in right after a successful registration. On "100" it stores the returned profile and
	 * opens SettingActivity. On "201" it shows a login error, and on other codes it stays silent.
	 */
	private void login(final String username, final String password) {
		AsyncTask<Void, Void, String> login = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				String result = Webservice.Login(username, password);

				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				// Dismissing here means the dialog from register is closed by whichever of
				// register or login finishes first.
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {

							// The "user" value is read as text and parsed a second time. Any
							// missing field throws into the catch block, so nothing is saved and
							// no screen opens.
							String user = jsonObject.getString("user");
							JSONObject userObject = new JSONObject(user);
							String user_id = userObject.getString("userid");
							String user_name = userObject.getString("username");
							String sessionid = userObject.getString("sessionid");
							String uid = userObject.getString("uid");
							String sesstr = userObject.getString("sesstr");
							String userphone = userObject.getString("userphone");
							String useremail = userObject.getString("useremail");
							String collection = jsonObject
									.getString("collection");

							// The password passed in is the one from the Intent, because the
							// server reply does not return it. It is used only to derive a
							// strength value and is not stored.
							saveUserData(user_id, user_name, sessionid, uid,
									sesstr, userphone, useremail, password,
									collection);
							mToastManager.show(getString(R.string.register_success));
							startActivity(new Intent(
									MsgVerificationActivity.this,
									SettingActivity.class));
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							finish();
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

		};
		login.execute((Void) null);

	}

	/**
	 * 保存用户数据
	 */
	private void saveUserData(String userid, String username, String sessionid,
			String uid, String sesstr, String phone, String mail,
			String password, String collection) {

		SharedPreferences.Editor edit = sp.edit();
		edit.putString("user_userid", userid);
		edit.putString("user_nickname", username);
		// The last-login time is the device clock at the moment the data is saved.
		long time = System.currentTimeMillis();
		edit.putLong("user_lastlogin", time);
		edit.putString("user_mobile", phone);
		edit.putString("user_mail", mail);
		edit.putString("user_sessionid", sessionid);
		edit.putString("user_sesstr", sesstr);
		edit.putString("user_uid", uid);
		// A collection value that arrives as the literal text "null" is stored as an empty string,
		// so readers of user_collection see either the server's value or "".
		if (collection.equals("null"))
			edit.putString("user_collection", "");
		else
			edit.putString("user_collection", collection);
		// An empty password stores an empty strength. Otherwise TextUtil.checkPassword's result is
		// stored.
		if (password.length() == 0)
			edit.putString("user_pwd_strength", "");
		else
			edit.putString("user_pwd_strength",
					TextUtil.checkPassword(password));
		// commit writes synchronously, so the values are on disk before the next activity starts
		// and reads them.
		edit.commit();

	}

	/**
	 * 保存手机号
	 * 
	 * @param tel
	 */
	private void saveTel(String tel) {
		// Only user_mobile changes, and the session keys saved at login stay as they were.
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("user_mobile", tel);
		edit.commit();

	}
}
