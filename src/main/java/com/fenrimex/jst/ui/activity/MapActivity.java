package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.location.LocListener;
import com.fenrimex.jst.location.LocationUtils;

import java.util.HashMap;

/**
 * Location screen; the map itself is not drawn, the address and coordinates are.
 * With "from" = "from_panel" (ChatActivity, request 0) it locates the phone, and once a position is
 * known "发送" returns RESULT_OK with locLatitude, locLongitude (double) and locAddr (the address, or
 * the coordinates text when there is none). With "from" = "from_chat" (ChatAdapter) it shows a chat
 * message's location: locLatitude, locLongitude (String), locAddr and msgType (1 own, 0 received).
 */
public class MapActivity extends BaseActivity implements LocListener {

	private TextView tvAddr;
	private TextView tvCoord;
	private Button btnSend;

	private boolean isPick;
	private BDLocation mLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_map);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			if (mLocation == null) {
				break;
			}
			String addr = mLocation.getAddrStr();
			Intent data = new Intent();
			data.putExtra("locLatitude", mLocation.getLatitude());
			data.putExtra("locLongitude", mLocation.getLongitude());
			data.putExtra("locAddr", TextUtils.isEmpty(addr) ? tvCoord.getText().toString() : addr);
			setResult(RESULT_OK, data);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		isPick = "from_panel".equals(getIntent().getStringExtra("from"));
		if (isPick) {
			setupTopBaseView("发送位置", true);
		} else {
			setupTopBaseView(getIntent().getIntExtra("msgType", 0) == AppConstants.MESSAGE_TYPE_TO ? "我的位置" : "对方的位置", true);
		}
		tvAddr = (TextView) findViewById(R.id.location);
		tvCoord = (TextView) findViewById(R.id.map_tip);
		btnSend = (Button) findViewById(R.id.btn_right);
		btnSend.setBackgroundResource(0);
		btnSend.setText("发送");
		btnSend.setTextSize(20);
		btnSend.setOnClickListener(this);
		// The send button appears only when picking, and works once a position is known.
		btnSend.setVisibility(isPick ? View.VISIBLE : View.GONE);
		btnSend.setEnabled(false);
	}

	@Override
	protected void setupData() {
		if (isPick) {
			tvAddr.setText("正在定位...");
			LocationUtils.getInstance(mContext).requestLocation(this);
		} else {
			tvAddr.setText(getIntent().getStringExtra("locAddr"));
			tvCoord.setText(coordinates(getIntent().getStringExtra("locLatitude"),
					getIntent().getStringExtra("locLongitude")));
		}
	}

	@Override
	public void onLocation(BDLocation location) {
		int type = location.getLocType();
		if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation) {
			tvAddr.setText("定位失败");
			showMsg("定位失败，错误码：" + type);
			return;
		}
		mLocation = location;
		tvAddr.setText(location.getAddrStr());
		tvCoord.setText(coordinates(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));
		btnSend.setEnabled(true);
	}

	private String coordinates(String latitude, String longitude) {
		return "纬度：" + latitude + "  经度：" + longitude;
	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> map) {

	}
}
