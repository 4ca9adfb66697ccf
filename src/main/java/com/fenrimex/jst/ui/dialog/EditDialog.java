/*
 * Shows a titled text field with two buttons. The right button dismisses by default and the left
 * one runs the caller's listener. The typed text is copied into content on every edit, so callers
 * read it through getContent or isContentEmpty, usually from the left listener.
 */
package com.fenrimex.jst.ui.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrimex.jst.R;

public class EditDialog extends BaseDialog{
	private Context context;
	private TextView titleTv;
	private EditText contentEt;
	private Button leftButton;
	private Button rightButton;
	private String content;
	public EditDialog(Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.dialog_edit);
		titleTv = (TextView) findViewById(R.id.edit_dialog_title);
		contentEt = (EditText) findViewById(R.id.edit_dialog_content);
		leftButton = (Button) findViewById(R.id.edit_dialog_left);
		rightButton = (Button) findViewById(R.id.edit_dialog_right);
		//右边的按钮默认关闭弹窗
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Only afterTextChanged is used, so content always holds the field's full current text.
		contentEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				content = s.toString();
			}
		});
	}
	
	public void setTitle(String title) {
		titleTv.setText(title);
	}

	public void setLeftListener(View.OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}
	
	/**
	 * Sets only the button labels; the right button keeps its dismiss behaviour.
	 */
	public void setSoftKeyValue(String left,String right){
		leftButton.setText(left);
		rightButton.setText(right);
	}
	
	/**
	 * Returns null until the user has edited the field at least once.
	 */
	public String getContent(){
		return content;
	}
	
	/**
	 * True both before any edit (null) and after the field is cleared ("").
	 */
	public boolean isContentEmpty(){
		return TextUtils.isEmpty(content);
	}
}
