/*
 * ProgressDialog styled with R.style.dialog whose content is replaced by the dialog_wating layout.
 */
package com.ixberix.cmaflashcard.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.ixberix.cmaflashcard.R;

/**
 * 等待加载对话框
 */
public class MyWatingDialog extends ProgressDialog {

	public MyWatingDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate, so this layout replaces the default progress view.
		setContentView(R.layout.dialog_wating);
	}
}
