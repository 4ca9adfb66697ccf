package com.fenrimex.jst.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.fenrimex.jst.R;

/**
 * 底部弹出的选择框：btn1为提示或第一项，btn2为确认或第二项，btn3为取消(默认关闭弹窗)
 */
public class PopDialog extends Dialog {

	public Button btn1;
	public Button btn2;
	private Button btn3;

	public PopDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_pop);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setBtn1Text(String text) {
		btn1.setText(text);
	}

	public void setBtn2Text(String text) {
		btn2.setText(text);
	}

	public void setBtn1OnclickListener(View.OnClickListener listener) {
		btn1.setOnClickListener(listener);
	}

	public void setBtn2OnclickListener(View.OnClickListener listener) {
		btn2.setOnClickListener(listener);
	}

	/**
	 * 替换默认的关闭动作，新的监听需自行关闭弹窗
	 */
	public void setBtn3OnclickListener(View.OnClickListener listener) {
		btn3.setOnClickListener(listener);
	}
}
