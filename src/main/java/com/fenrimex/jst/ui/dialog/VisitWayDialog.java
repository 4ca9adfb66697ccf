/*
 * Offers two choices, one on mianfangBtn and one on phoneBtn, plus a public cancleBtn, all taken
 * from the dialog_visitway layout. The buttons are bound in onCreate, which runs on the first
 * show(), so listeners must be attached after showing. Touches outside the dialog do not close it.
 */
package com.fenrimex.jst.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.HttpTask;

/**
 * 访问方式弹窗
 */
public class VisitWayDialog extends BaseDialog {

	private Context context;

	public Button mianfangBtn;
	public Button phoneBtn;
	public Button cancleBtn;
	private TextView titleTv;

	private TextView contentTv;

	private HttpTask task;

	public VisitWayDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	public VisitWayDialog(Context context, int theme) {
		super(context);
		mianfangBtn = (Button) findViewById(R.id.mianfangBtn);
		phoneBtn = (Button) findViewById(R.id.phoneBtn);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Buttons found here replace any references set earlier, so listeners attached before the
	 * first show() are lost.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_visitway);
		
		mianfangBtn = (Button) findViewById(R.id.mianfangBtn);
		phoneBtn = (Button) findViewById(R.id.phoneBtn);
		cancleBtn = (Button) findViewById(R.id.cancleBtn);

	}

	public void setTask(HttpTask task) {
		this.task = task;
	}

	public void setContent(String content) {
		contentTv.setText(content);
	}

	/**
	 * The above listener goes to mianfangBtn and the below listener goes to phoneBtn.
	 */
	public void setAboveListener(View.OnClickListener listener) {
		mianfangBtn.setOnClickListener(listener);
	}

	public void setblewListener(View.OnClickListener listener) {
		phoneBtn.setOnClickListener(listener);
	}
}
