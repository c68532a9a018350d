/*
 * Shows a themed confirm dialog from R.layout.dialog. Its title, button labels and cancel-button
 * visibility are passed to the constructor and applied in onCreate, which Dialog runs when the
 * dialog is first shown. OK calls the supplied OnConfirmClickListener and then dismisses; cancel
 * only dismisses.
 */
package com.ixberix.cmaflashcard.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixberix.cmaflashcard.R;

public class MyDialog extends Dialog{

	private Context context;
	private String title;
	private String okStr;
	private String cancleStr;
	private Button dialog_button_ok;
	/**
	 * This button is public but stays null until onCreate has run, so callers can use it only
	 * after the dialog has been shown.
	 */
	public  Button dialog_button_cancel;
	private TextView mTvTitle;
	private OnConfirmClickListener onConfirmClickListener;
	boolean isShowCancelBtn;

	/**
	 * This constructor leaves the listener null and isShowCancelBtn false, so the cancel button is
	 * hidden and no confirm callback is set.
	 */
	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MyDialog(Context context, int theme, OnConfirmClickListener onListener, String okStr,
					String cancleStr, String title , boolean isShowCancelBtn) {
		super(context, theme);
		this.context = context;
		this.onConfirmClickListener = onListener;
		this.cancleStr = cancleStr;
		this.title = title;
		this.okStr = okStr;
		this.isShowCancelBtn = isShowCancelBtn;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		dialog_button_ok = (Button) findViewById(R.id.dialog_button_ok);
		dialog_button_ok.setOnClickListener(confirmClickListener);
		// A null label keeps whatever text the layout defines.
		if(okStr != null){
			dialog_button_ok.setText(okStr);
		}
		dialog_button_cancel = (Button) findViewById(R.id.dialog_button_cancel);
		dialog_button_cancel.setOnClickListener(cancleClickListener);
		mTvTitle = (TextView) findViewById(R.id.mTvTitleDia);
		if(mTvTitle != null){
			mTvTitle.setText(title);
		}
		if(cancleStr != null){
			dialog_button_cancel.setText(cancleStr);
		}

		if(!isShowCancelBtn){
			dialog_button_cancel.setVisibility(View.GONE);
		}
	}
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}
	
	private android.view.View.OnClickListener cancleClickListener = new android.view.View.OnClickListener(){
		@Override
		public void onClick(View v) {
			dismiss();			
		}
		
	};
	private android.view.View.OnClickListener confirmClickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// confirm runs before dismiss, while the dialog is still showing. Only the full
			// constructor sets this listener.
			onConfirmClickListener.confirm();
			
			dismiss();
			
		}
	};
	
	public  interface OnConfirmClickListener{
		public void confirm();
	}
}
