/*
 * Lets the user turn ring, vibration and notification alerts for new messages on or off. Each
 * checkbox starts from its static flag in AppConstants. Each change writes the boolean to the
 * jst_setting preferences and then updates that flag, so the stored value and the in-memory value
 * stay equal.
 */
package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;

import java.util.HashMap;

/**
 * 消息通知设置页面
 */
public class MessageSettingActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	private CheckBox ringCb;
	private CheckBox shakeCb;
	private CheckBox notificationCb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_messagesetting);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void setupView() {
		setupTopBaseView("新消息通知", true);

		ringCb = (CheckBox) findViewById(R.id.ring_check);
		// The state is set before the listener is attached, so loading the current value does not
		// write it back to preferences.
		ringCb.setChecked(AppConstants.isRing);
		ringCb.setOnCheckedChangeListener(this);

		shakeCb = (CheckBox) findViewById(R.id.shake_check);
		shakeCb.setChecked(AppConstants.isShake);
		shakeCb.setOnCheckedChangeListener(this);

		notificationCb = (CheckBox) findViewById(R.id.notification_check);
		notificationCb.setChecked(AppConstants.isNotification);
		notificationCb.setOnCheckedChangeListener(this);

	}

	@Override
	protected void setupData() {

	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {

	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Any other view id matches no case and changes nothing.
		switch (v.getId()) {
		case R.id.ring_check:
			// commit writes synchronously, so the preference is saved before the static flag
			// changes.
			getSharedPreferences("jst_setting", MODE_PRIVATE).edit()
					.putBoolean("isRing", isChecked).commit();
			AppConstants.isRing = isChecked;
			break;

		case R.id.shake_check:
			getSharedPreferences("jst_setting", MODE_PRIVATE).edit()
					.putBoolean("isShake", isChecked).commit();
			AppConstants.isShake = isChecked;
			break;

		case R.id.notification_check:
			getSharedPreferences("jst_setting", MODE_PRIVATE).edit()
					.putBoolean("isNotification", isChecked).commit();
			AppConstants.isNotification = isChecked;
			break;

		}
	}
}
