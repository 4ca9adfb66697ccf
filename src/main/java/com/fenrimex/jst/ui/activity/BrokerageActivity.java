/*
 * Shows a query screen with up to four query rows. setupData reads the caller's extras, and reason
 * makes rows visible according to the level in type. Tapping a row sends NetUtils.fycQueryRequest
 * with that row's level and the employee number. On reply code "0000", setupRequest stores the
 * returned map in the static fycList and opens BrokerageFindActivity, which reads that map. The
 * back key leads to FeatureActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 佣金查询
 */
public class BrokerageActivity extends BaseActivity {

	/**
	 * Shared with BrokerageFindActivity, which looks up amounts in it by keys of the form year-MM.
	 * Each reply with code "0000" replaces the whole map.
	 */
	public static Map<String, Object> fycList = new HashMap<String, Object>();
	
	private ImageView brokerage_img;
	private TextView brokerage_text;
	private LinearLayout brokerage_yws;
	private Intent intent;
	String type;
	String chaType;
	String jobCode;
	String jobCodeString;
	String joinDate;
	String empNo = "";
	LinearLayout brokerage_personal;
	LinearLayout ywb;
	LinearLayout yj_yingyequs;
	RelativeLayout btn_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_brokerage);
	}
	@Override
	public void onClick(View v) {
		// The employee number is read from the extras again on each click, so a value stored from
		// an earlier reply is replaced before the next request. Every click, btn_left included,
		// reads the extras first.
		Bundle b = getIntent().getExtras(); 
		empNo = b.getString("empNo"); 
		switch (v.getId()) {
		case R.id.brokerage_personal:
			// The second argument is the row's query level, from "1" for brokerage_personal up to
			// "4" for yj_yingyequs.
			NetUtils.fycQueryRequest(mContext, "1", empNo, requestHandler);
			break;
		case R.id.brokerage_yws:
			NetUtils.fycQueryRequest(mContext, "2", empNo, requestHandler);
			break;
		case R.id.ywb:
			NetUtils.fycQueryRequest(mContext, "3", empNo, requestHandler);
			break;
		case R.id.yj_yingyequs:
			NetUtils.fycQueryRequest(mContext, "4", empNo, requestHandler);
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	// 返回键
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// On the first back press (no key repeat), the soft keyboard over the focused view is
			// hidden. This step is skipped when there is no focused view or it has no window
			// token.
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& (event.getRepeatCount() == 0)) {
				System.out.println("down");
				if (getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			// Only back leaves, before the superclass handles the event.
			if (keyCode == KeyEvent.KEYCODE_BACK)
				accessNextPage(FeatureActivity.class, true);
			return super.onKeyDown(keyCode, event);
		}

	
	
	@Override
	protected void setupView() {
		setupTopBaseView("佣金查询", false);
		btn_left = (RelativeLayout) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		findViewById(R.id.brokerage_personal).setOnClickListener(this);
		findViewById(R.id.brokerage_yws).setOnClickListener(this);
		findViewById(R.id.ywb).setOnClickListener(this);
		findViewById(R.id.yj_yingyequs).setOnClickListener(this);
		brokerage_img = (ImageView) findViewById(R.id.brokerage_img);
		brokerage_text = (TextView) findViewById(R.id.brokerage_text);
		brokerage_yws = (LinearLayout) findViewById(R.id.brokerage_yws);
		brokerage_personal = (LinearLayout) findViewById(R.id.brokerage_personal);
		ywb = (LinearLayout) findViewById(R.id.ywb);
		yj_yingyequs = (LinearLayout) findViewById(R.id.yj_yingyequs);
		

	}

	@Override
	protected void setupData() {
		// The caller must pass extras. reason below uses the row fields, so setupView must already
		// have assigned them.
		Bundle b = getIntent().getExtras();
		type = b.getString("type");
		chaType = b.getString("chaType");
		jobCode = b.getString("jobCode");
		jobCodeString = b.getString("jobCodeString");
		joinDate = b.getString("joinDate");
		empNo = b.getString("empNo");
		
		reason(type);
	}

	/**
	 * Shows rows cumulatively by level: "1" shows only brokerage_personal, "2" adds brokerage_yws,
	 * "3" adds ywb, and "4" shows all four. Hidden rows are INVISIBLE, so they keep their space.
	 * Any other value leaves the layout as it is, and a null type throws.
	 */
	public void reason(String type) {
		if (type.equals("1")) {
			brokerage_personal.setVisibility(View.VISIBLE);
			ywb.setVisibility(View.INVISIBLE);
			brokerage_yws.setVisibility(View.INVISIBLE);
			yj_yingyequs.setVisibility(View.INVISIBLE);

		} else if (type.equals("2")) {
			brokerage_personal.setVisibility(View.VISIBLE);
			brokerage_yws.setVisibility(View.VISIBLE);
			ywb.setVisibility(View.INVISIBLE);
			yj_yingyequs.setVisibility(View.INVISIBLE);
		} else if (type.equals("3")) {
			brokerage_personal.setVisibility(View.VISIBLE);
			ywb.setVisibility(View.VISIBLE);
			brokerage_yws.setVisibility(View.VISIBLE);
			yj_yingyequs.setVisibility(View.INVISIBLE);
		} else if (type.equals("4")) {
			brokerage_personal.setVisibility(View.VISIBLE);
			ywb.setVisibility(View.VISIBLE);
			brokerage_yws.setVisibility(View.VISIBLE);
			yj_yingyequs.setVisibility(View.VISIBLE);
			brokerage_yws.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {
		switch (requestId) {
		// Only the fyc query is handled. A rescode other than "0000" or "9999" is ignored without
		// any message.
		case NetUtils.http_fycQuery_id:
			String rescode=(String)data.get("rescode");
			if(rescode.equals("0000")){
				// The number from the reply (key "empNO") replaces empNo and is passed on together
				// with the current type.
				empNo = (String)data.get("empNO");
				// The reply's monthly map replaces the shared fycList before the next screen
				// opens, because that screen reads it from here and not from the extras.
				fycList = (HashMap)data.get("fycList");
				logger.d("BrokerageActivity1111111fycList===="+fycList);
				Bundle b = new Bundle();
				b.putString("type", type);
				b.putString("empNo", empNo);
				intent= new Intent(this, BrokerageFindActivity.class);
				// With this flag, an existing BrokerageFindActivity in the task is moved to the
				// front instead of a new one being created.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtras(b);
				startActivity(intent);
				overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
			}else if(rescode.equals("9999")){
				showMsg("没查到你的职级信息,"+ "请于人管系统联系");
			}
			break;
		default:
			break;
		}
	}

}
