/*
 * Shows one retention task's details and lets the operator close it. setupData reads taskId and
 * flag from the launching intent, hides the close button when flag is "2", binds the text views
 * and seeds oprCode from preferences. sendRequest asks for the task detail by taskId, and
 * setupRequest fills the views from the reply. The close button sends a close request with oprCode
 * and taskId, and the reply to that request removes the button. The two warning icons open a
 * dialog showing the current address or reason text.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.dialog.ConfirmDialog;
import com.fenrimex.jst.utils.Utils;

import java.util.HashMap;

public class KHWLResultActivity extends BaseActivity {
	
	private String taskId,oprCode,callerName,callTime,callNumber,policyNo,className,className2;
	private String classCode,oName,iName,allAmt,opDate,addr,type,reason,remark,status,flag;
	private TextView callerNameText,callTimeText,callNumberText,policyNoText;
	private TextView classNameText,className2Text,oNameText,iNameText,allAmtText,opDateText;
	private TextView addrText,typeText,reasonText,remarkText,reasons;
	private Button closeWarn;
	private ImageView gantan,gantanadr;
	private LinearLayout llRevertAgin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_kehuwanliu_result);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gantanadr:
			// Uses the text shown right now, so before the detail reply arrives it shows the
			// layout's initial text.
			showDialog(addrText.getText().toString());
			break;
		case R.id.gantan:
			showDialog(reasons.getText().toString());
			break;
		case R.id.closeWarn:		
			// Sends oprCode and taskId as they stand: the preference and intent values before the
			// detail reply, and the reply's values after it.
			NetUtils.getcloseWarn(mContext, oprCode, taskId, requestHandler);
			break;
		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("客户挽留", true);
	}
	
	@Override
	protected void setupData() {
		// The intent must carry a "flag" extra. Both list screens always put one, and a missing
		// one makes flag.equals throw.
		Bundle data = getIntent().getExtras();
		taskId = data.getString("taskId");
		flag = data.getString("flag");
		
		findViewById(R.id.closeWarn).setOnClickListener(this);
		closeWarn=(Button) findViewById(R.id.closeWarn);
		// Both list screens give finished tasks flag "2", so a task opened from a finished row has
		// its close button hidden.
		if (flag.equals("2")){
			closeWarn.setVisibility(View.INVISIBLE);
		}
		// oprCode starts as the stored login id, so the close request has a value before the
		// detail reply arrives. That reply then overwrites it with its own value.
		SharedPreferences sp = getSharedPreferences("jst_setting", Context.MODE_PRIVATE);
		oprCode = sp.getString("oprId", "");
		
		callerNameText=(TextView)findViewById(R.id.callerName);
		callTimeText=(TextView)findViewById(R.id.callTime);
		callNumberText=(TextView)findViewById(R.id.callNumber);
		policyNoText=(TextView)findViewById(R.id.policyNo);
		classNameText=(TextView)findViewById(R.id.className);
		className2Text=(TextView)findViewById(R.id.className2);
		oNameText=(TextView)findViewById(R.id.oName);
		iNameText=(TextView)findViewById(R.id.iName);
		allAmtText=(TextView)findViewById(R.id.allAmt);
		opDateText=(TextView)findViewById(R.id.opDate);
		addrText=(TextView)findViewById(R.id.addr);
		typeText=(TextView)findViewById(R.id.type);
		reasonText=(TextView)findViewById(R.id.reason);
		remarkText=(TextView)findViewById(R.id.remark);
		
		gantan = (ImageView)findViewById(R.id.gantan);
		gantan.setOnClickListener(this);
		// reasons and reasonText both refer to the same view, R.id.reason.
		reasons = (TextView)findViewById(R.id.reason); 

		gantanadr = (ImageView)findViewById(R.id.gantanadr);
		gantanadr.setOnClickListener(this);
	}

	@Override
	protected void sendRequest(Handler handler) {
		NetUtils.getWarnInfo(mContext,Utils.getOprId(mContext), taskId, handler);
	}
	
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch (requestId) {
		case NetUtils.http_getWarnInfo_id:
			// This reply carries the detail. It also replaces taskId and oprCode, and the close
			// request uses the replaced values.
			taskId=(String)data.get("taskId");
			oprCode=(String)data.get("oprCode");
			callerName=(String)data.get("callerName");
			callTime=(String)data.get("callTime");
			callNumber=(String)data.get("callNumber");
			policyNo=(String)data.get("policyNo");
			className=(String)data.get("className");
			classCode=(String)data.get("classCode");
			oName=(String)data.get("oName");
			iName=(String)data.get("iName");
			allAmt=(String)data.get("allAmt");
			opDate=(String)data.get("opDate");
			addr=(String)data.get("addr");
			type=(String)data.get("type");
			reason=(String)data.get("reason");
			remark=(String)data.get("remark");
			status=(String)data.get("status");
			
			callerNameText.setText(callerName);
			callTimeText.setText(callTime);
			callNumberText.setText(callNumber);
			policyNoText.setText(policyNo);
			// Shows the first two comma-separated class names in two views: "A,B" fills both, "A"
			// clears the second, and "A,B,C" drops "C". A reply without className makes split
			// throw.
			String classNames[]=className.split(",");
			classNameText.setText(classNames[0]);
			if(classNames.length>1){
			className2Text.setText(classNames[1]);
			}else{
				className2Text.setText("");	
			}
			oNameText.setText(oName);
			iNameText.setText(iName);
			allAmtText.setText(allAmt);
			opDateText.setText(opDate);
			addrText.setText(addr);
			typeText.setText(type);
			reasonText.setText(reason);
			remarkText.setText(remark);
			break;
		// Once closed, the close button is removed from the layout (GONE), unlike the INVISIBLE
		// used for flag "2".
		case NetUtils.http_closeWarn_id:
			// Looked up by id again instead of through the closeWarn field; both refer to the same
			// button.
			findViewById(R.id.closeWarn).setVisibility(View.GONE);			
			break;
		default:
			break;
		}
	}
	
	private void showDialogs(String reason) {
		final ConfirmDialog dialog = new ConfirmDialog(mContext);
		dialog.setContent(reason);
		dialog.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
	
	private void showDialog(String reason) {
		// Dismissing only closes the dialog and leaves the page open.
		final ConfirmDialog dialog = new ConfirmDialog(mContext);
		dialog.setContent(reason);
		dialog.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private String reason(String reason){
		return "2".equals(reason)?"问题件":
		"1".equals(reason)?"成功件":
		"3".equals(reason)?"不成功件":
		"4".equals(reason)?"取消件":
		"5".equals(reason)?"待回访":
		"0".equals(reason)?"无需回访":"待回访";
		
	}
}
