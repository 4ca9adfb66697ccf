/*
 * Checks that both fields are filled, then sends a login request whose reply arrives in
 * setupRequest. A refused login shows the server's reason, and an operator without a sex goes to
 * RegisterActivity. A full login saves the account and password, stores the operator's info,
 * restarts the XMPP service and opens ConversationActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.xmpp.XmppServiceManager;

import java.util.HashMap;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

	private EditText userEdit;
	private EditText passEdit;
	/**
	 * Both are read when the button is tapped, so the reply stores the values that were sent, even
	 * if the fields change while the request is pending.
	 */
	private String oprId;
	private String oprPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_login);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			oprId = userEdit.getText().toString();
			oprPass = passEdit.getText().toString();
			// The username is checked first, so an empty form asks only for the username.
			if (TextUtils.isEmpty(oprId)) {
				showMsg("请输入用户名");
			} else if (TextUtils.isEmpty(oprPass)) {
				showMsg("请输入密码");
			} else {
				NetUtils.loginRequest(mContext, oprId, oprPass, requestHandler);
			}
			break;
		}
	}

	@Override
	protected void setupView() {
		userEdit = (EditText) findViewById(R.id.user_edit);
		passEdit = (EditText) findViewById(R.id.pass_edit);
		findViewById(R.id.login_btn).setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		// 注销时保存的上次登录账号
		userEdit.setText(getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE)
				.getString("oldOprId", ""));
		// 首次使用先看引导页，引导页结束后回到登录页
		if (AppConstants.isFirstLogin) {
			accessNextPage(GuideActivity.class, false);
		}
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		if (!"0000".equals(data.get("rescode"))) {
			showMsg((String) data.get("rescode_reason"));
			return;
		}
		// 未完善资料(没有性别)的操作员先去注册，注册成功后回到登录页重新登录
		if (TextUtils.isEmpty((String) data.get("oprSex"))) {
			accessNextPage(RegisterActivity.class, (String) data.get("oprName"), (String) data.get("oprCode"), null, false);
			return;
		}
		// 保存账号密码，WelcomeActivity下次启动时用它们自动登录
		getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE).edit()
				.putString("oprId", oprId).putString("oprPass", oprPass).commit();
		saveOprInfo(data);
		// The service is stopped and started again only after saveOprInfo, so the new start
		// follows the newly saved operator info.
		XmppServiceManager.stopXmppService(mContext);
		XmppServiceManager.startXmppService(mContext);
		accessNextPage(ConversationActivity.class, true);
	}
}
