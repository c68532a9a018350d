// Replacement of the feedback SDK: one message of a conversation, as written by the user.
package com.umeng.fb.model;

public class Reply {

	private final String content;
	boolean sent;

	public Reply(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
