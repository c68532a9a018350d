// Replacement of the feedback SDK: the agent FeedbackActivity uses. It keeps the user's contact
// entries in the SharedPreferences file "umeng_fb" and hands out one conversation per agent.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class FeedbackAgent {

	private static final String PREFIX = "contact.";
	private final SharedPreferences prefs;
	private Conversation conversation;

	public FeedbackAgent(Context context) {
		prefs = context.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
	}

	/** The stored user info, or null until one is set. */
	public UserInfo getUserInfo() {
		Map<String, String> contact = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().startsWith(PREFIX)) {
				contact.put(entry.getKey().substring(PREFIX.length()), String.valueOf(entry.getValue()));
			}
		}
		if (contact.isEmpty()) {
			return null;
		}
		UserInfo info = new UserInfo();
		info.setContact(contact);
		return info;
	}

	public void setUserInfo(UserInfo info) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(PREFIX)) {
				editor.remove(key);
			}
		}
		if (info != null && info.getContact() != null) {
			for (Map.Entry<String, String> entry : info.getContact().entrySet()) {
				editor.putString(PREFIX + entry.getKey(), entry.getValue());
			}
		}
		editor.commit();
	}

	public Conversation getDefaultConversation() {
		if (conversation == null) {
			conversation = new Conversation(this);
		}
		return conversation;
	}
}
