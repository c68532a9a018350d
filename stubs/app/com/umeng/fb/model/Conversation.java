// Replacement of the feedback SDK: the conversation with the developer. sync() posts each unsent
// user reply, with the "plain" contact, as a form to the stub backend's /feedback on a new thread.
package com.umeng.fb.model;

import com.umeng.fb.FeedbackAgent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Conversation {

	private static final String URL = "http://feedback.sdk.example/feedback";

	public interface SyncListener {
		void onSendUserReply(List<Reply> replies);

		void onReceiveDevReply(List<DevReply> devReplies);
	}

	private final FeedbackAgent agent;
	private final List<Reply> replies = new ArrayList<Reply>();

	public Conversation(FeedbackAgent agent) {
		this.agent = agent;
	}

	public synchronized void addUserReply(String content) {
		replies.add(new Reply(content));
	}

	/** Sends the unsent replies; the listener (may be null) hears of them once all are sent. */
	public void sync(final SyncListener listener) {
		UserInfo info = agent.getUserInfo();
		String plain = info == null || info.getContact() == null ? null : info.getContact().get("plain");
		final String contact = plain == null ? "" : plain;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Reply> sent = new ArrayList<Reply>();
				synchronized (Conversation.this) {
					for (Reply reply : replies) {
						if (!reply.sent) {
							if (!post(contact, reply.getContent())) {
								return;
							}
							reply.sent = true;
							sent.add(reply);
						}
					}
				}
				if (listener != null) {
					listener.onSendUserReply(sent);
					listener.onReceiveDevReply(new ArrayList<DevReply>());
				}
			}
		}).start();
	}

	private static boolean post(String contact, String content) {
		HttpURLConnection conn = null;
		try {
			byte[] body = ("contact=" + URLEncoder.encode(contact, "UTF-8") + "&content="
					+ URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream is = conn.getInputStream();
			while (is.read() != -1) {
			}
			is.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
