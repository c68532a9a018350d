/*
 * Collects a phone number, nickname and password for a new account and checks them locally. It
 * then runs two chained background requests: a phone check and, if that returns "100", an SMS
 * send. On a "100" from the SMS request, the entered values and the returned key go to
 * MsgVerificationActivity and this screen finishes. One waiting dialog spans both requests: it is
 * shown before checkTel, dismissed in each onPostExecute, and shown again between them. The screen
 * also opens the user agreement, and offers a dialog that opens the dialer on a hotline number
 * read from shared preferences.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

public class RegisterActivity extends Activity {

	private EditText userphoneBox;
	private EditText userNickName;
	private EditText userPassword;
	private EditText userConfirmPassword;
	private InputMethodManager imm;
	private LinearLayout ll;
	private Button registerBtn;
	private TextView agreement;
	private TextView callPhone;

	private CheckBox agreementCheckBox;
	private ImageView btn_back;
	/**
	 * Preferences file, read only for the hotline number in showCallDialog.
	 */
	private SharedPreferences sp;
	private MyToast mToastManager;
	private MyWatingDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title-bar feature must be requested before setContentView, otherwise Android throws
		// at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		CMAFlashCardApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("cmaflahcard", Activity.MODE_PRIVATE);
		initViews();
	}

	@Override
	protected void onPause() {
		// Reports the pause and resume to the Umeng analytics agent, one call in each of onPause
		// and onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	private void initViews() {
		mToastManager = new MyToast(this);
		mProgressDialog = new MyWatingDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ll = (LinearLayout) findViewById(R.id.ll);
		// Tapping the background layout hides the soft keyboard.
		ll.setOnClickListener(new View.OnClickListener() {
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
		registerBtn = (Button) findViewById(R.id.btn_register);
		registerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The EditText fields are assigned further down in initViews, which works because
				// clicks only arrive after initViews has returned.
				String tel = userphoneBox.getEditableText().toString().trim();
				String nickname = userNickName.getEditableText().toString()
						.trim();
				String password = userPassword.getEditableText().toString()
						.trim();
				String confirmPassword = userConfirmPassword
						.getEditableText().toString().trim();
				// Checks run in a fixed order, and the first failure shows one toast and stops:
				// empty field, phone format, nickname length, password length, illegal characters,
				// password match. Values are trimmed first, so a field holding only spaces counts
				// as empty.
				if (tel.length() == 0 || nickname.length() == 0
						|| password.length() == 0
						|| confirmPassword.length() == 0) {
					mToastManager.show(getString(R.string.prompt_info_unfilled));
				} else if (!TextUtil.isCellphone(tel)) {
					mToastManager.show(getString(R.string.prompt_phone_error));
				} else {
					// Nickname length bounds depend on the script. When TextUtil treats the name
					// as Chinese it needs 2 to 6 characters, otherwise 4 to 12. So "abc" fails
					// with 3 characters, while a 3-character Chinese name passes.
					if(TextUtil.isTextChinese(nickname)){
						if(nickname.length() > 6 || nickname.length() < 2){
							mToastManager
							.show(getString(R.string.prompt_user_nicknamelong));
							return;
						}
					}else{
						if(nickname.length() > 12 || nickname.length() < 4){
							mToastManager
							.show(getString(R.string.prompt_user_nicknamelong));
							return;
						}
					}
					// The password must be 6 to 20 characters after trimming; "abc12", at 5, is
					// rejected.
					if (password.length() > 20 || password.length() < 6) {
						mToastManager
								.show(getString(R.string.prompt_user_passwordlong));
						return;
					}
					// Any entry of TextUtil.ILLEGALCHAR found in the nickname rejects it; the
					// password is not scanned.
					for (String ch : TextUtil.ILLEGALCHAR) {
						if (nickname.contains(ch)) {
							mToastManager
									.show(getString(R.string.prompt_illegal_char));
							return;
						}
					}
					if (!password.equals(confirmPassword)) {
						mToastManager
								.show(getString(R.string.prompt_pwd_inconsistent));
						return;
					}
					// Hides the keyboard before the waiting dialog covers the form.
					if (imm.isActive())
						imm.hideSoftInputFromWindow(ll.getWindowToken(), 0);
					// This dialog is dismissed in checkTel's onPostExecute.
					mProgressDialog.show();
					checkTel(tel, nickname, password);
				}
			}
		});
		userphoneBox = (EditText) findViewById(R.id.phoneEditText);
		userNickName = (EditText) findViewById(R.id.userRegNickName);
		userPassword = (EditText) findViewById(R.id.registerPwdEdText);
		userConfirmPassword = (EditText) findViewById(R.id.userConfirmPassword);

		agreement = (TextView) findViewById(R.id.agreement);
		agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		agreement.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this,
						UserAgreementActivity.class));
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		agreementCheckBox = (CheckBox) findViewById(R.id.agreementCheckBox);
		agreementCheckBox.setFocusable(true);
		// Ties the register button's clickability and text colour to the agreement checkbox:
		// checked makes it white and clickable, unchecked makes it grey and not clickable.
		agreementCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							registerBtn.setClickable(true);
							registerBtn.setTextColor(Color.WHITE);
						} else {
							registerBtn.setClickable(false);
							registerBtn.setTextColor(Color.GRAY);
						}
					}
				});
		callPhone = (TextView) findViewById(R.id.calPphone);
		callPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		callPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCallDialog();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Uses the same exit animation as the back arrow.
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	/**
	 * 弹出拨打电话框
	 */
	private void showCallDialog() {
		// Not cancelable by back press or outside touch, so only one of the two buttons closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.callPhone)
				.setCancelable(false)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// ACTION_DIAL only opens the dialer with the number filled in, and
								// the user still places the call. The number comes from the
								// "hotline" preference, falling back to Constant.DEFAULT_HOTLINE.
								Intent phoneIntent = new Intent(
										"android.intent.action.DIAL", Uri
												.parse("tel: "
														+ sp.getString(
																"hotline",
																Constant.DEFAULT_HOTLINE)));
								startActivity(phoneIntent);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	private void checkTel(final String tel, final String nickname,
			final String password) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a worker thread; onPostExecute treats a null result as no network.
				String result = Webservice.CheckPhone(tel);
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				// Dismissed for every outcome. For "100" it is shown again, because sendAuthCode
				// dismisses it in its own onPostExecute.
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// Only "100" goes on to the SMS request. "101" shows the
						// already-registered toast, and any other value ends silently with the
						// dialog closed.
						if (ret.equals("100")) { // 发送短信
							mProgressDialog.show();
							sendAuthCode(tel, nickname, password);
						} else if (ret.equals("101")) { // 重复注册
							mToastManager
									.show(getString(R.string.already_registered));
						}
					} catch (JSONException e) {
						// Malformed JSON or a missing "ret" field only prints a stack trace; the
						// user sees no toast.
						e.printStackTrace();
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	private void sendAuthCode(final String phone, final String nickname,
			final String password) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Follows the same null-means-no-network rule as checkTel.
				String result = Webservice.SendMsg(phone);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) { // 发送成功
							// The returned key goes with the entered phone, nickname and password
							// to MsgVerificationActivity. The "function" extra, set to "register",
							// tells that screen which flow it serves.
							String authkey = jsonObject.getString("key");
							Intent intent = new Intent(RegisterActivity.this,
									MsgVerificationActivity.class);
							intent.putExtra("function", "register");
							intent.putExtra("authkey", authkey);
							intent.putExtra("tel", phone);
							intent.putExtra("nickname", nickname);
							intent.putExtra("password", password);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							// Because this screen finishes, back from the verification screen does
							// not return here.
							finish();
						} else if (ret.equals("1011")) {
							mToastManager.show(getString(R.string.tel_uncorrect));
						} else if (ret.equals("101")) {
							mToastManager
									.show(getString(R.string.error_msg_tomuch)); // message已经达到发送次数上限
						}
					} catch (JSONException e) {
						// JSON errors are only logged at debug level; the user sees no toast.
						Log.d("sendAuthCode", e.toString());
					}
				} else {
					mToastManager.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}
}
