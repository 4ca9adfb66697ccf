/*
 * Builds a dialog around an editable text field, two buttons and a progress bar, all taken from
 * the dialog_brokerage_edit layout. The right button dismisses the dialog unless a caller installs
 * another listener. The themed constructor also stretches the window to full screen at 0.89
 * opacity and focuses the field. The field is held in a static, so it refers to the most recently
 * constructed dialog's EditText.
 */
package com.fenrimex.jst.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.fenrimex.jst.R;

public class BrokerageDialog extends Dialog implements android.view.View.OnClickListener {
    public static EditText edit_dialog_content;
    public Button btn1;
	public Button btn2;
	private ProgressBar progressbar;

	/**
	 * Layout params are read, changed and written back with setAttributes, because changing the
	 * copy alone does not resize the window.
	 */
	public BrokerageDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_brokerage_edit);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.alpha = 0.89f;
		dialogWindow.setAttributes(lp);
		btn1 = (Button)findViewById(R.id.edit_dialog_left) ;
		btn2 = (Button)findViewById(R.id.edit_dialog_right);
		edit_dialog_content = (EditText) findViewById(R.id.edit_dialog_content);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		btn2.setOnClickListener(this);
		 btn2.setOnClickListener(new View.OnClickListener() {  
	            public void onClick(View v) {  
	                dismiss();
	            }
	        });
		 edit_dialog_content.requestFocus();
	}
	

	/**
	 * Unlike the themed constructor, this one keeps the window's default size and opacity and does
	 * not request focus.
	 */
	public BrokerageDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_brokerage_edit);
		 btn1 = (Button) findViewById(R.id.edit_dialog_left);
		 btn2 = (Button)findViewById(R.id.edit_dialog_right);
		 edit_dialog_content = (EditText) findViewById(R.id.edit_dialog_content);
		 progressbar = (ProgressBar) findViewById(R.id.progressbar);
         btn2.setOnClickListener(this);
         btn2.setOnClickListener(new View.OnClickListener() {  
             public void onClick(View v) {  
                 dismiss();
             }
         });
	}
	/**
	 * The window resizes when the keyboard opens, and the keyboard starts hidden even though the
	 * field may have focus.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	
	public void setBtn1OnclickListener(View.OnClickListener listener) {
		
		btn1.setOnClickListener(listener);
	}

	/**
	 * Replaces the default dismiss behaviour, so the new listener must call dismiss itself if the
	 * dialog should close.
	 */
	public void setBtn2OnclickListener(View.OnClickListener listener) {
		btn2.setOnClickListener(listener);
	}

	public void setBtn1Text(String text) {
		btn1.setText(text);
	}

	public void setBtn2Text(String text) {
		btn2.setText(text);
	}
		
	public void showProgress() {
		progressbar.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * GONE also removes the bar's space from the layout, unlike INVISIBLE.
	 */
	public void closeProgress() {
		progressbar.setVisibility(View.GONE);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn2:
				dismiss();
				break;

			default:
				break;
		}
	}
	
}
