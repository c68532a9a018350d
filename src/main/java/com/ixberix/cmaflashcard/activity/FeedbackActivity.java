/*
 * Takes free-text feedback and submits it through the Umeng feedback SDK. The contact is the
 * nickname and mobile number, or the mail when no mobile is stored, read from the shared
 * preferences. Clicking the button sends the text to sendFeedback, which adds it to the default
 * conversation and starts a sync. The screen then shows success and closes at once, without
 * waiting for the sync to finish. sync() reuses the conversation field, so it only works after
 * sendFeedback has set it.
 */
package com.ixberix.cmaflashcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixberix.cmaflashcard.R;
import com.ixberix.cmaflashcard.application.CMAFlashCardApplication;
import com.ixberix.cmaflashcard.view.MyToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Conversation.SyncListener;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问题反馈
 */
public class FeedbackActivity extends Activity {
	/**
	 * Key in the SDK contact map under which the "nickname/account" text is stored.
	 */
	private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";
	private EditText mFeedEditText;
	private Button mBtnFeedBackCommit;
	/**
	 * Default conversation, set only by sendFeedback and read again by sync().
	 */
	private Conversation c = null;
	private MyToast mToastManager;
	private RelativeLayout rl;
	private InputMethodManager imm;
	private ImageView btn_back;// 返回按钮
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		CMAFlashCardApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("cmaflahcard", MODE_PRIVATE);
		initViews();
	}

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
		overridePendingTransition(R.anim.push_right_out,
				R.anim.push_right_in);
	}

	private void initViews() {
		mToastManager = new MyToast(this);// 实例化自定义吐司框
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		rl = (RelativeLayout) findViewById(R.id.rl);
		// Tapping the background layout closes the soft keyboard.
		rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
				FeedbackActivity.this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
			}
		});
		mFeedEditText = (EditText) findViewById(R.id.feedEditText);
		mBtnFeedBackCommit = (Button) findViewById(R.id.mBtnFeedBackCommit);
		mBtnFeedBackCommit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = mFeedEditText.getEditableText()
						.toString();
				// Only a zero-length text is refused; the text is not trimmed, so whitespace alone
				// is sent.
				if (content.length() == 0) {
					mToastManager.show(getString(R.string.content_unfilled));
				} else {
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);
					}
					String userName = sp.getString("user_nickname", "");
					String account = sp.getString("user_mobile", "");
					// Without a stored mobile number the mail is used, and if both are missing the
					// account is empty.
					if(account.length() == 0){
						account = sp.getString("user_mail", "");
					}
					sendFeedback(content, userName, account);
					// Success is shown as soon as the sync starts, before any server reply.
					mToastManager.show(getString(R.string.feedback_success));
					FeedbackActivity.this.finish();
					FeedbackActivity.this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
				}
			}
		});
	}

	private void sendFeedback(String content, String userName,
			String account) {
		FeedbackAgent agent = new FeedbackAgent(this);
		UserInfo info = agent.getUserInfo();
		// Starts a new UserInfo and contact map when the SDK has none, so the put below has a map
		// to write into.
		if (info == null) {
			info = new UserInfo();
		}
		Map<String, String> contact = info.getContact();
		if (contact == null) {
			contact = new HashMap<String, String>();
		}
		// Example: nickname "nick" with no mobile or mail gives "nick/".
		contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT, userName + "/" + account);
		info.setContact(contact);
		agent.setUserInfo(info);

		c = agent.getDefaultConversation();
		c.addUserReply(content);
		// Syncs with no listener, so the outcome of the send is not reported here.
		c.sync(null);
	}

	/**
	 * Needs c to be set by sendFeedback first; the listener callbacks do nothing.
	 */
	void sync() {
		SyncListener listener = new SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> arg0) {
			}

			@Override
			public void onReceiveDevReply(List<DevReply> devReplies) {
			}

		};
		c.sync(listener);
	}
}
