/*
 * Shows a titled page whose HTML body arrives in the intent's "title" and "content" extras;
 * nothing is requested from the network.
 */
package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.fenrimex.jst.R;

import java.util.HashMap;

/**
 * 网页详情的显示
 */
public class WebActivity extends BaseActivity {
	
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_web);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		// The intent must carry extras, or getExtras() returns null and this line throws.
		String title = getIntent().getExtras().getString("title");
		String content = getIntent().getExtras().getString("content");
		setupTopBaseView(title, true);
		mWebView = (WebView) findViewById(R.id.web_info);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		// The HTML is rendered from the string as UTF-8; with a null base URL, relative links
		// inside it have nothing to resolve against.
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	@Override
	protected void setupData() {
		
	}

	@Override
	protected void sendRequest(Handler handler) {
		
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		
	}

}
