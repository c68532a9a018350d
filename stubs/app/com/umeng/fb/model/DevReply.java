// Replacement of the feedback SDK: a message of a conversation written by the developer side.
package com.umeng.fb.model;

public class DevReply extends Reply {

	public DevReply(String content) {
		super(content);
	}
}
