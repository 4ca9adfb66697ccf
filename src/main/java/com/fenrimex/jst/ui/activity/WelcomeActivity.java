/*
 * Splash screen that moves on to ConversationActivity after one second. In sendRequest it logs in
 * with the stored credentials, without a loading indicator, when the network is available, and
 * restarts the XMPP service; the login reply is saved through saveOprInfo.
 */
package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.Utils;
import com.fenrimex.jst.xmpp.XmppServiceManager;

import java.util.HashMap;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity {

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			accessNextPage(ConversationActivity.class, true);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_welcome);
		// The one-second timer does not wait for the login reply; navigation happens on schedule
		// either way.
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void setupView() {

	}

	@Override
	protected void setupData() {
	}

	@Override
	protected void sendRequest(Handler handler) {
		if (Utils.checkNet(mContext)) {
			NetUtils.loginRequestNoLoading(mContext, Utils
					.getOprId(mContext), Utils.getOprPass(mContext), handler);
		}
		// Stopping before starting means an XMPP service that is already running gets restarted,
		// not left as it was.
		XmppServiceManager.stopXmppService(mContext);
		XmppServiceManager.startXmppService(mContext);
	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {
		// The login reply is stored as the current operator's info.
		saveOprInfo(data);
	}
}
