/*
 * Shows the address and insurance types of a task "bottle" passed in the intent and lets the
 * operator start serving it. Start sends status "3" for the bottle; when the server replies
 * "0000", the bottle is marked "3", appended to FeatureActivity.bottleList, and
 * ServerListDetailsActivity opens with flag "1" while this screen closes. The screen's own
 * requestHandler also reports "S0001", a task already taken by someone else.
 */
package com.fenrimex.jst.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.JsonParser;

import java.util.HashMap;

public class StartServerActivity extends BaseActivity implements TextWatcher{
	
	private RelativeLayout btn_left;
	private TextView top_title;
	
	private Button btn_right;
	private TextView insure;
	
	private String oprId;
	
	/**
	 * bottleId and taskStatus are copied from the bottle in setupView; visitTheWay is never
	 * assigned here, so the status request sends an empty string.
	 */
	private String bottleId = "";
	private String taskStatus = "";
	private String visitTheWay = "";
	private String requirements;
	private String customerName; //客户姓名
	private String customerSex; //客户性别
	private String address; //客户地址
	private String road; //客户道路
	private TextView cityId; //客户地址
	private String province; //客户省
	private String city; //客户市
	private String county; //客户区县
	private String telephone; //客户电话
	
	/**
	 * Readable insurance names built from the bottle's comma-separated type codes; stays empty
	 * when the bottle has none.
	 */
	private String insures=""; //客户保险
	
	private Bottle  bottle=null;

	// 处理接口返回，任务已被他人抢走时单独提示
	protected Handler requestHandler = new Handler() {

		// msg.obj must not be null, or toString throws. An empty body is silently ignored; only
		// "0000" reaches setupRequest, with msg.arg1 used as the request id.
		@Override
		public void handleMessage(Message msg) {
			String data = msg.obj.toString();
			if (!TextUtils.isEmpty(data)) {
				HashMap<String, Object> map = (HashMap) JsonParser.decode(data);
				if (map == null) {
					showMsg("服务器返回数据格式有误！");
				} else {
					String rescode = (String) map.get("rescode");
					if ("0000".equals(rescode)) {
						setupRequest(msg.what, msg.arg1, map);
					} else if ("S0001".equals(rescode)) {
						showMsg("该任务已被他人抢走");
					} else {
						showMsg("调用接口不成功,请重试");
					}
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_startserve_drift);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.throwbacksea_btn: //返回
			finish();
			break;
		case R.id.startserver_btn: //开始服务
			// Status "3" is the same value that setupRequest writes into the bottle after success.
			NetUtils.updatetaskstatusRequest(mContext, oprId, bottleId, "3", visitTheWay, requestHandler);
			break;
		case R.id.btn_left: 
			finish();
			break;
		default:
			break;
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch on the bare screen hides the keyboard and closes the activity, but only when a
		// focused view has a window token; otherwise the event passes on unchanged.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			System.out.println("down");
			IBinder token = null;
			if (getCurrentFocus()!=null){
				token = getCurrentFocus().getWindowToken();
			}
			if (token != null) {
				imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
				finish();
			}
		}
		return super.onTouchEvent(event);
	}
	@Override
	protected void setupView() {
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("漂流瓶");
		btn_left =(RelativeLayout) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		// The "bottle" extra must be present; if it is null, the next line throws.
		bottle=(Bottle) getIntent().getSerializableExtra("bottle");
		String insuretype = bottle.getInsuretype();
		bottleId = bottle.getBottleId();
		taskStatus = bottle.getTaskStatus();
		road = bottle.getRoad();
		if(!(insuretype==null)&&!(insuretype.equals(""))){
			// Each digit 0–3 becomes an insurance name. Example: "0,2," becomes "寿险,健康险,", and the
			// trailing comma is then cut to give "寿险,健康险".
			insures=insuretype.replace("0", "寿险").replace("1", "养老险").replace("2", "健康险").replace("3", "意外险");
			if(insures.endsWith(",")){
				insures=insures.substring(0, insures.length()-1);
			}
		}
		insure = (TextView) findViewById(R.id.insuretype);
		findViewById(R.id.throwbacksea_btn).setOnClickListener(this);//set listener for the button:ReturnSea
		findViewById(R.id.startserver_btn).setOnClickListener(this);//set listener for the button:StartServer
		cityId = (TextView) findViewById(R.id.cityId);
	}

	@Override
	protected void setupData() {
		// Falls back to an empty id when no operator is stored.
		oprId = getSharedPreferences("jst_setting", Context.MODE_PRIVATE).getString("oprId", "");
		// Province and city, a space, then county, road and address; a null part shows as the text
		// "null".
		cityId.setText(bottle.getProvince()+bottle.getCity()+" "+ bottle.getCounty()+bottle.getRoad()+bottle.getAddress());
		insure.setText(insures);
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		// Only the status update reply is acted on; other successful replies are ignored.
		switch (requestId) {
		case NetUtils.http_updatetaskstatus_id:
			// The local copy takes the server's new status before it is added to the shared list
			// and passed on.
			bottle.setTaskStatus("3");
			FeatureActivity.bottleList.add(bottle);
			Intent intent  =new Intent(mContext,ServerListDetailsActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("bottle", bottle);
			b.putString("flag","1");
			intent.putExtras(b);
			mContext.startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * Returns true at the first lowercase character; an empty string gives false and a null string
	 * throws.
	 */
	public static boolean isAnyoneLowCase(String text){
		boolean isLow = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (Character.isLowerCase(ch)) {
				isLow = true;
				break;
			}
		}
		return isLow;
	}

}
