/*
 * Shows one drift bottle's customer details and lets the operator pick a visit way and report the
 * visit. setupView reads the Bottle from the intent extra bottle and copies its fields; setupData
 * then formats them into the text views, so it depends on setupView having run first. sendRequest
 * marks the task as status 3 on the server and in FeatureActivity.bottleList. The bottom button
 * sends status 4 with the chosen visit way, and a 0000 reply removes the bottle from the shared
 * list and moves to RodActivity when none remain, or back to ServerListActivity otherwise. A flag
 * extra of 1 hides the visit controls.
 */
package com.fenrimex.jst.ui.activity;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.dialog.VisitWayDialog;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.MyLogger;

import java.util.HashMap;

/**
 * 服务详情
 *
 */
public class ServerListDetailsActivity extends BaseActivity  implements TextWatcher{
	
	/**
	 * Set only from the intent in setupView; every later step reads its id and status from it.
	 */
	private Bottle bottle = null;/*漂流瓶对象实例*/	
	/*客户姓名*/
	private TextView client_name;
	/**客户性别*/
	private TextView client_sex;
	/*联系电话*/
	private TextView client_phone;
	/*险种*/
	private TextView  insure_type;
	/*客户地址*/
	private TextView location;
	/*服务需求*/
	private TextView serve_ask;
	private Button visitBtn;
	private Button bottom_btn;
	private TextView top_title;
	private RelativeLayout btn_left;
	private Button btn_right;
	public static final int RESULT_CODE_SERVERLISTACTIVITY = 1004;
	/**拜访方式弹出框*/
	private VisitWayDialog dialog;
	private String customerName;       //客户名称
	
	private String customerSex;        //客户性别
	
	private String bottleId;           //taskId
	
	/**
	 * Starts as the bottle's value and is overwritten with facetoface or phone by the dialog; it
	 * is the value sent with status 4.
	 */
	private String visitTheWay;        //拜访方式
	
	private String telephone;          //客户号码
	
	private String insures;         //险种
	
	private String road;
	
	private String oprId;
	
	private String requirements;       //客户需求
	
	private String address;            //客户地址
	private String county;             //区
	private String city;               //市
	private String province;           //省
	
	/**
	 * Filled from the flag extra; getStringExtra may give null, which the 1.equals check treats as
	 * not 1.
	 */
	private String flag = "";

	
	MyLogger logger = MyLogger.getLogger("ServerListDetailsActivity");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.servelist_details);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.visitBtn:
				// A new dialog is built on each press; all three of its buttons close it, and the
				// first two also set the button label and visitTheWay.
				dialog = new VisitWayDialog(mContext,R.style.ProgressDialog_Theme);
				dialog.show();
				//面访
				dialog.mianfangBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						visitBtn.setText("面访");
						//拜访方式定义为面谈
						visitTheWay = "facetoface";
					}
				});
				//电话
				dialog.phoneBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						visitBtn.setText("电话");
						//拜访方式定义为电话
						visitTheWay = "phone";
					}
				});
				//取消
				dialog.cancleBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						
					}
				});	
				break;
			case R.id.bottom_btn:
				// A blank label means there is no visit way to report, so nothing is sent.
				if(visitBtn.getText().equals("")||visitBtn.getText() == null){
					showMsg("请选择拜访方式");
					return;
				}
				// Status 4 is sent only when the label differs from visitTheWay; after a dialog
				// choice they differ, e.g. label 面访 against facetoface, while a label still
				// showing the bottle's own value is refused with a message.
				if(!visitBtn.getText().equals(visitTheWay)){
					NetUtils.updatetaskstatusRequest(mContext,oprId,bottleId, "4",visitTheWay, requestHandler);
				}else{
					showMsg("您没有修改权限");
				}
				break;
			case R.id.btn_left:
				this.accessNextPage(ServerListActivity.class, true);
				break;	
		}
		
	}
	
	/**重写此方法，按下屏幕时关闭弹出框并隐藏键盘*/
	public boolean onTouchEvent(MotionEvent event){
		// Only touches not consumed by a view reach here; a press closes the dialog if it is
		// showing, and when a focused view has a window token it also hides the keyboard and
		// returns to ServerListActivity.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			System.out.println("down");
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();				
			}
			if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				 imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				 accessNextPage(ServerListActivity.class, true);
			 }
			
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void setupView() {
		LinearLayout visitLayout = (LinearLayout) findViewById(R.id.visitLayout);
		bottom_btn = (Button) findViewById(R.id.bottom_btn);
		
		flag = getIntent().getStringExtra("flag");
		// Flag 1 hides the visit row and the bottom button; INVISIBLE keeps the space they take in
		// the layout.
		if("1".equals(flag)){
			visitLayout.setVisibility(View.INVISIBLE);
			bottom_btn.setVisibility(View.INVISIBLE);
		}
		
		//从Extra 里面取得漂流瓶信息
		bottle = (Bottle) getIntent().getSerializableExtra("bottle");
		//头部
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("漂流瓶");
		btn_left = (RelativeLayout) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		
		bottom_btn.setOnClickListener(this);
		// A missing bottle extra leaves bottle null and this call then throws a
		// NullPointerException.
		bottleId = bottle.getBottleId();
		customerName = bottle.getCustomerName();
		customerSex =bottle.getCustomerSex();
		telephone = bottle.getTelephone();
		insures = bottle.getInsuretype();
		road = bottle.getRoad();
		if(insures != null && !insures.equals("")){
			// Each digit 0 to 3 is swapped for its insurance name and one trailing comma is
			// dropped, e.g. 0,2, becomes 寿险,健康险, and then 寿险,健康险.
			insures = insures.replace("0", "寿险").replace("1", "养老险").replace("2", "健康险").replace("3", "意外险");
			if(insures.endsWith(",")){
				insures = insures.substring(0, insures.length()-1);
			}
		}
		province = bottle.getProvince();
		city = bottle.getCity();
		county = bottle.getCounty();
		requirements = bottle.getRequirements();
		address = bottle.getAddress();
		visitTheWay = bottle.getVisitTheWay();
		client_name = (TextView) findViewById(R.id.client_name);
		client_name.getPaint().setFakeBoldText(true); 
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
	}

	@Override
	protected void setupData() {
		oprId = getSharedPreferences("jst_setting",
				MODE_PRIVATE).getString("oprId", "");
		/*显示客户姓名*/
		client_name.setText(customerName);
		// Sex code 1 or 2 maps to a word; anything else, null included, shows as unknown.
		if("1".equals(customerSex)){
			customerSex = "男";
		}else if("2".equals(customerSex)){
			customerSex = "女";
		}else{
			customerSex = "未知";
		}

		/*显示客户性别*/
		client_sex.setText(customerSex);
		/*显示客户联系方式*/
		client_phone.setText(telephone);
		/*显示客户险种*/
		insure_type.setText(insures);
		/*客户地址*/
		location.setText(province+city+county+road+address);
		/*客户服务需求*/
		serve_ask.setText(requirements);
		// The visit button starts out labelled with the bottle's raw visit way, which is the value
		// the bottom button compares against.
		visitBtn.setText(visitTheWay);	
	}

	@Override
	protected void sendRequest(Handler handler) {
		// Sending a request here means that opening the details marks the task as in service.
		updateBottleStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> response) {
		switch (requestId) {
		case NetUtils.http_updatetaskstatus_id:
			// Reached on a 0000 reply to the status-4 update sent from the bottom button.
			logger.d("FeatureActivity.bottleList.size()===="+FeatureActivity.bottleList.size());
			// Removes entries whose id matches this bottle, so ServerListActivity, which rebuilds
			// its rows from this list on resume, no longer shows it.
			for(int i = 0; i < FeatureActivity.bottleList.size(); i++){
				if(FeatureActivity.bottleList.get(i).getBottleId().equals(bottle.getBottleId())){
					FeatureActivity.bottleList.remove(i);
				}
			}
			// With no bottles left, the flow goes to RodActivity instead of showing an empty list.
			if(FeatureActivity.bottleList.size() == 0){
				accessNextPage(RodActivity.class, true);
			}else{
			accessNextPage(ServerListActivity.class, true);
			}
			break;
		}
	}
	/**
	 * Reply handler for the status-4 update; only rescode 0000 reaches setupRequest, with msg.arg1
	 * as the request id.
	 */
	protected Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {
			String data = msg.obj.toString();
			if (!TextUtils.isEmpty(data)) {
				HashMap<String, Object> response = (HashMap<String, Object>) JsonParser.decode(data);
				if (response == null) {
					showMsg("服务器返回数据格式有误！");
					return;
				}
				String rescode = (String) response.get("rescode");

				if ("0000".equals(rescode)) {
					setupRequest(msg.what, msg.arg1, response);
				} else {
					showMsg("修改失败");		
				
				}

			}
		}
	};
	/**
	 * Reply handler for the status-3 update; on success nothing more is done, since the local
	 * status was already set when the request went out.
	 */
	protected Handler inServiceHandler = new Handler() {
		public void handleMessage(Message msg) {
			String data = msg.obj.toString();
			if (!TextUtils.isEmpty(data)) {
				HashMap<String, Object> response = (HashMap<String, Object>) JsonParser.decode(data);
				if (response == null) {
					showMsg("服务器返回数据格式有误！");
					return;
				}
				String rescode = (String) response.get("rescode");

				// 成功时无需处理
				if ("0000".equals(rescode)) {
				}

			}
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
	/**
	 * Returns true at the first lowercase character and false for an empty string or one with no
	 * lowercase letter.
	 */
	public static boolean isAnyoneLowCase(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isLowerCase(c)) {
				return true;
			}
		}

		return false;

	}
   /**
    * 更新代办任务
    */
	public void updateBottleStatus(){
		logger.d("进来木有呢????");
		 //任务状态不是3时更新为3
		 if(!"3".equals(bottle.getTaskStatus())){
		   NetUtils.updatetaskstatusRequests(mContext,oprId, bottle.getBottleId(), "3",bottle.getVisitTheWay(), inServiceHandler);
		    // Status is set locally at once, without waiting for the reply, both on this bottle
		    // and on every shared entry with the same id.
		    bottle.setTaskStatus("3");
		    //更新漂流瓶集合中的状态
		    for(int i = 0; i < FeatureActivity.bottleList.size(); i++){
				if(bottle.getBottleId().equals(FeatureActivity.bottleList.get(i).getBottleId())){
					FeatureActivity.bottleList.get(i).setTaskStatus("3");
				}
			}
	   }
	   
	}

}
