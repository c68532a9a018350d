/*
 * Shows the signed-in user's security details read from the "cmaflahcard" preferences: a masked
 * phone number, the last login time, the bound email and a colour-coded password strength.
 * onCreate inflates the layout and fills the view fields through initViews, which must run before
 * onResume because onResume writes into those views. Each resume rereads the preferences, so
 * values saved by the update screen appear on return. The phone and password buttons open
 * UpdateUserInfoActivity with a type extra; the email button only shows a toast.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.util.TextUtil;
import com.ixberix.cmaflashcard.view.MyToast;
import com.umeng.analytics.MobclickAgent;

/**
 * 账号安全
 * 
 */
public class AccountSecurityActivity extends Activity {

	private ImageView btn_back;
	private Button editPwd;
	private Button editPhoneNumber;
	private Button editEmail;
	private TextView userPwdStrengthen;
	private TextView userLoginLastTime;
	private TextView userPhoneNumber;
	private TextView userMailTextView;


	/**
	 * Same preferences file that BindAccountActivity writes the user_* keys into.
	 */
	private SharedPreferences sp;


	private MyToast mToastManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.accountsecurity);

		CMAFlashCardApplication.getInstance().addActivity(this);

		sp = getSharedPreferences("cmaflahcard", Context.MODE_PRIVATE);

		mToastManager = new MyToast(this);
           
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
		
		String userPhone = sp.getString("user_mobile", "");
    	String strength = sp.getString("user_pwd_strength", "");
    	
    	// A stored 0, which is also the default when the key is absent, means no recorded login,
    	// so the text stays empty instead of formatting the epoch.
    	Long date = sp.getLong("user_lastlogin", 0);
    	String lastLoginDate = "";
    	if (date != 0) {
    		lastLoginDate = TextUtil.getDateString(date);
		}
    	userLoginLastTime.setText(lastLoginDate);
    	
    	// Masks the fourth to seventh characters: "13812345678" becomes "138" + "xxxx" + "5678".
    	// The length check keeps substring(7) in range; seven characters or fewer show the
    	// R.string.no_mail text instead.
    	if (userPhone.length() > 7) {
    		userPhone = userPhone.substring(0, 3) + "xxxx" + userPhone.substring(7);
        	userPhoneNumber.setText(userPhone);
		} else {
			userPhoneNumber.setText(getString(R.string.no_mail));
		}
    	
    	final String userMail = sp.getString("user_mail", "");
    	
    	// Only the empty case relabels the button; otherwise it keeps its layout label.
    	if (userMail.trim().length() == 0) {
        	editEmail.setText(getString(R.string.bind));
		}
    	if (userMail.trim().length() == 0) {
    		userMailTextView.setText(getString(R.string.no_mail));
		} else {
			userMailTextView.setText(userMail);
		}
    	
    	// A new listener replaces the old one on each resume, so the toast matches the email read
    	// this time.
    	editEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userMail.trim().length() == 0) {
					mToastManager.show(getString(R.string.no_mail_bind));
				} else {
					mToastManager.show(getString(R.string.no_mail_change));
				}
			}
		});
    	
    	setTextColors(strength);
	}
	
	@Override
	public void onBackPressed() {
		// overridePendingTransition must follow finish() to replace the default exit animation for
		// this close.
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
	
	private	void initViews() {
		// 返回键按钮
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
		});
		
		userLoginLastTime = (TextView) findViewById(R.id.userLoginLastTime);
		userPhoneNumber = (TextView) findViewById(R.id.userPhoneNumber);
		userMailTextView = (TextView) findViewById(R.id.userMail);
		userPwdStrengthen = (TextView) findViewById(R.id.userPwdStrengthen);
		
		// 修改手机号
		editPhoneNumber = (Button) findViewById(R.id.editPhoneNumber);
		editPhoneNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountSecurityActivity.this, UpdateUserInfoActivity.class);
				// The "type" extra is "2" from the phone button and "1" from the password button
				// below.
				intent.putExtra("type", "2");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		// 修改邮箱
		editEmail = (Button) findViewById(R.id.editEmail);
		
		// 修改密码
		editPwd = (Button) findViewById(R.id.editPwd);
		editPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountSecurityActivity.this, UpdateUserInfoActivity.class);
				intent.putExtra("type", "1");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	/**
	 * @param strength  强度
	 * @function 设置颜色
	 */
	private void setTextColors(String strength) {
		userPwdStrengthen.setText(strength);
		// Matches the localized weak/normal/strong strings, so the stored strength must use the
		// same resource text; any other value, including the empty string, is shown with the text
		// colour left unchanged.
		if (strength.equals(getString(R.string.weak))) {
			userPwdStrengthen.setTextColor(getResources().getColor(R.color.red));
		} else if (strength.equals(getString(R.string.normal))) {
			userPwdStrengthen.setTextColor(Color.YELLOW);
		} else if (strength.equals(getString(R.string.strong))) {
			userPwdStrengthen.setTextColor(getResources().getColor(R.color.guidgreen));
		}
	}
}
