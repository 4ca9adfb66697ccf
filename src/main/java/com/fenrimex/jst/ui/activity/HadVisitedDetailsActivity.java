/*
 * Shows one visited task from the Bottle passed in the intent and lets the operator change how the
 * visit was made. setupView reads the Bottle into fields and setupData turns the stored codes into
 * display text. visitBtn opens a dialog to pick a new way, but only when the task's update time
 * contains today's date. The bottom button sends the update; on a 0000 reply, setupRequest writes
 * the new way into HadVisitedActivity.bottleHistoryList, sets the result code and closes.
 * visitTheWay holds either a code or its display text depending on the step, and the submit branch
 * depends on which one it holds.
 */
package com.fenrimex.jst.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.fenrimex.jst.ui.dialog.VisitWayDialog;
import com.fenrimex.jst.utils.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HadVisitedDetailsActivity extends BaseActivity implements TextWatcher{
	private RelativeLayout btn_left;
	private TextView top_title;
	private Button btn_right;
	private Button bottom_btn;
	private TextView client_name;
	private TextView client_sex;
	private TextView client_phone;
	private TextView insure_type;
	private TextView location;
	private TextView serve_ask;
	private Button visitBtn;
	private VisitWayDialog dialog;
	
	private String customerName;
	private String bottleId;
	private String customerSex;
	private String telephone;
	private String insures;
	private String province;
	private String city;
	private String county;
	private String requirements;	
	private String address;
	/**
	 * Starts as the code from the Bottle, becomes display text in setupData, and becomes a code
	 * again once a dialog button is pressed.
	 */
	private String visitTheWay;
	private String road;
	
	String insure = "";
	private String oprId = "";
	private Bottle bottle =null;
	
	/**
	 * Result code sent back to the list screen after a successful update.
	 */
	public static final int RESULT_CODE_HADVISITEDACTIVITY = 1004;// 提交结果
	private String taskUpdateTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.servelist_details);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.btn_left:
				this.finish();
				break;
			case R.id.visitBtn:
				
				// Formats today as an eight-digit year, month, day string; editing is allowed only
				// when the stored update time contains it.
				Date date = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				String today = df.format(date);
				
				// getTaskUpdateTime must be non-null here; a Bottle built from the history reply
				// carries it.
				if (bottle.getTaskUpdateTime().contains(today)) {
				dialog = new VisitWayDialog(mContext, R.style.ProgressDialog_Theme);
				dialog.show();
				// Each way button sets both the button label and the code that the submit branch
				// later sends.
				dialog.mianfangBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						visitBtn.setText("面 访");
						visitTheWay = "facetoface";
					}
				});
				dialog.phoneBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dialog.cancel();
						visitBtn.setText("电  话");
						visitTheWay = "phone";
					}
				});
				dialog.cancleBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				}else{
					showMsg("你没有修改权限");
				}
				break;
			case R.id.bottom_btn:
				// An empty label means no way is known yet.
				if(visitBtn.getText()==null || visitBtn.getText().equals("")){
					showMsg("请选择拜访方式");
				}else if(visitBtn.getText().equals(visitTheWay)){
					showMsg("您没有修改权限");
				}else{
					// 仍为显示文字时只换回编码，不提交
					if(visitTheWay.equals("面访")){
						visitTheWay = "facetoface";
					}else if(visitTheWay.equals("电话")){
						visitTheWay = "phone";
					}else{
						// The request is sent only when visitTheWay holds a code. A successful
						// reply arrives as http_updatetaskstatus_id and closes this screen.
						NetUtils.updatetaskstatusRequest(mContext, oprId, bottleId, "4", visitTheWay, requestHandler);
					}
				}
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			System.out.println("down");
			// A touch outside the dialog's views closes the dialog before the keyboard is hidden.
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(me);
	}
	@Override
	protected void setupView() {
		// 初始化顶部条
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("漂流瓶");
		btn_left = (RelativeLayout) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		
		bottom_btn = (Button) findViewById(R.id.bottom_btn);
		bottom_btn.setText("修改");
		bottom_btn.setOnClickListener(this);
		
		client_name = (TextView) findViewById(R.id.client_name);
		client_name.getPaint().setFakeBoldText(true);//加粗
		
		client_sex = (TextView) findViewById(R.id.client_sex);
		client_sex.getPaint().setFakeBoldText(true);
		
		client_phone = (TextView) findViewById(R.id.client_phone);
		client_phone.getPaint().setFakeBoldText(true);
		
		insure_type = (TextView) findViewById(R.id.insure_type);
		insure_type.getPaint().setFakeBoldText(true);
		
		location = (TextView) findViewById(R.id.location);
		location.getPaint().setFakeBoldText(true);
		
		serve_ask = (TextView) findViewById(R.id.serve_ask);
		serve_ask.getPaint().setFakeBoldText(true);
		
		visitBtn = (Button) findViewById(R.id.visitBtn);
		visitBtn.setOnClickListener(this);
		
		// The intent must carry a Bottle under the bottle key, since its fields are read straight
		// away.
		bottle = (Bottle) getIntent().getSerializableExtra("bottle");
		
		customerName = bottle.getCustomerName();
		bottleId = bottle.getBottleId();
		customerSex = bottle.getCustomerSex();
		telephone = bottle.getTelephone();
		insures = bottle.getInsuretype();
		// Each digit 0 to 3 in the comma-separated code list is swapped for its label; the labels
		// contain no digits, so later replacements cannot change earlier ones. For example, 0,2,
		// becomes the labels for 0 and 2 with commas kept.
		insures = insures.replace("0", "寿险").replace("1", "养老险").replace("2", "健康险").replace("3", "意外险");
		// Drops the one trailing comma left from the code list.
		if(insures.endsWith(",")){
			insures = insures.substring(0, insures.length()-1);
		}
		province = bottle.getProvince();
		city = bottle.getCity();
		county = bottle.getCounty();
		requirements = bottle.getRequirements();
		address = bottle.getAddress();
		visitTheWay = bottle.getVisitTheWay();
		taskUpdateTime = bottle.getTaskUpdateTime();
		road = bottle.getRoad();
	}

	@Override
	protected void setupData() {
		oprId = getSharedPreferences("jst_setting", MODE_PRIVATE).getString("oprId", "");
		
		client_name.setText(customerName);
		
		
		// Codes 1 and 2 map to sex labels; any other value, including null, shows the unknown
		// label.
		if("1".equals(customerSex)){
			customerSex="男";
		}else if("2".equals(customerSex)){
			customerSex="女";
		}else{
			customerSex="未知";
		}
		client_sex.setText(customerSex);
		client_phone.setText(telephone);
		insure_type.setText(insures);
		// The address parts are joined with no separator; a null part would appear as the text
		// null.
		location.setText(province+city+county+road+address);
		serve_ask.setText(requirements);
		
		// The codes facetoface and phone become display text; any other value is shown unchanged.
		if(visitTheWay.equals("facetoface")){
			visitTheWay="面访";
		}else if(visitTheWay.equals("phone")){
			visitTheWay="电话";
		}
		
		visitBtn.setText(visitTheWay);
	}

	/**
	 * Nothing is loaded on start; the only request is the update sent from the bottom button.
	 */
	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch (requestId) {
		case NetUtils.http_updatetaskstatus_id:
			// visitTheWay holds a code here, because the request is sent only in that case; every
			// entry with a matching bottleId in the shared list is updated, so the list screen
			// shows the change after it resumes.
			for(int i = 0; i<HadVisitedActivity.bottleHistoryList.size(); i++){
				if(HadVisitedActivity.bottleHistoryList.get(i).getBottleId().equals(bottle.getBottleId())){
					HadVisitedActivity.bottleHistoryList.get(i).setVisitTheWay(visitTheWay);
				}
			}
			Intent i = new Intent();
			
			// The empty intent carries only the result code.
			setResult(RESULT_CODE_HADVISITEDACTIVITY, i);
			finish();
			break;
		default:
			break;
		}
	}

	// 请求响应处理
	@SuppressLint("HandlerLeak") 
	protected Handler requestHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Same reply path as the list screen: msg.obj must be non-null and msg.arg1 becomes
			// the request id.
			String result = msg.obj.toString();

			if (!TextUtils.isEmpty(result)) {
				HashMap<String, Object> m = (HashMap<String, Object>) JsonParser.decode(result);
				if (m != null) {
					String rescode = (String) m.get("rescode");
					if ("0000".equals(rescode)) {
						setupRequest(msg.what, msg.arg1, m);
					} else {
						showMsg("修改失败");
					}
				} else {
					showMsg("服务器返回数据格式有误！");
				}
			}
		}
	};
	/**
	 * True when any character is lowercase; false for an empty string.
	 */
	public static boolean isAnyoneLowCase(String str)
	{
	for(int i =0;i<str.length();i++)
	{
	char c = str.charAt(i);
	if(Character.isLowerCase(c))
	return true;
	}
	return false;
	}
	/**
	 * The watcher callbacks are empty.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
