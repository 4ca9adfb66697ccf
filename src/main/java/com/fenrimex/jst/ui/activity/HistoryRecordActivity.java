/*
 * Shows the operator's finished retention tasks as a list. Each time the screen resumes it
 * requests the history for the stored operator id. setupRequest then copies only the rows under
 * "endList" into contentList, tags each with flag "2", and installs a fresh CustomerPlicyAdapter
 * that reads contentList on every call. The reply's "newList" and "openList" are kept in static
 * fields but add no rows. Tapping a row opens KHWLResultActivity with that row's taskId and flag.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryRecordActivity extends BaseActivity {

	public CustomerPlicyAdapter adapter;
	private ListView lvCustomerKHWL;
	private String customerId;
	/**
	 * The four lists are static, so every instance of this screen shares them, and they keep the
	 * last reply after the screen closes.
	 */
	public static ArrayList<Map<String, Object>> newList = new ArrayList<Map<String,Object>>();
	public static ArrayList<Map<String, Object>> openList = new ArrayList<Map<String,Object>>();
	public static ArrayList<Map<String, Object>> endList = new ArrayList<Map<String,Object>>();
	public static ArrayList<Map<String, Object>> contentList = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_customer_khwl);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//执行网络请求方法
		NetUtils.getHistoryRecord(mContext, Utils.getOprId(mContext),requestHandler);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void setupView() {
		setupTopBaseView("历史记录", true);
		lvCustomerKHWL = (ListView) findViewById(R.id.lvCustomerKHWL);
	}

	@Override
	protected void setupData() {
		customerId = getIntent().getStringExtra("customerId");
	}

	@Override
	protected void sendRequest(Handler handler) {
		NetUtils.getHistoryRecord(mContext,Utils.getOprId(mContext), requestHandler);
	}
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch(requestId){
		// Only the history reply rebuilds the list. Any other reply leaves the current rows alone.
		case NetUtils.http_getHistoryRecord_id:
			  // A new list is built before copying, so rows from an earlier reply never pile up.
			  // The adapter finds the new list through the static field.
			  contentList = new ArrayList<Map<String, Object>>();
			  newList = (ArrayList<Map<String, Object>>) data.get("newList");//取得data中key为"newList"的数据
			  openList = (ArrayList<Map<String, Object>>) data.get("openList");//取得data中key为"openList"的数据
			  endList = (ArrayList<Map<String, Object>>) data.get("endList");//取得data中key为"endList"的数据
			  
			  //控制台输出测试用
			  System.out.println("newList====="+newList+",openList===="+openList+",,,endList==="+endList);
			  
			// A null or empty endList leaves contentList empty, which getCount reports as 0 rows.
			if (endList != null && !endList.isEmpty()) {
					for (int i = 0; i < endList.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						// Only these six keys are copied into the row map; any other key in a
						// reply row is dropped.
						map.put("taskId", (String)endList.get(i).get("taskId"));
						map.put("className", (String)endList.get(i).get("className"));
						map.put("policyNo", (String)endList.get(i).get("policyNo"));
						map.put("oName", (String)endList.get(i).get("oName"));
						map.put("warnType", (String)endList.get(i).get("warnType"));
						map.put("time", (String)endList.get(i).get("time"));
						// Flag "2" marks a finished task: getView hides its red dot, and
						// KHWLResultActivity hides its close button for it.
						map.put("flag","2");
						contentList.add(map);
					}
				}
			
			// Every reply sets a new adapter, so a reply with no rows empties the list.
			if (contentList != null) {
				lvCustomerKHWL.setAdapter(new CustomerPlicyAdapter());
			}
			break;
		default:
			break;
		}
		
	}	
		
		class CustomerPlicyAdapter extends BaseAdapter {

		public CustomerPlicyAdapter() {
		}
	
		@Override
		public int getCount() {
			// Reads the static contentList at call time, so the count follows whatever list
			// setupRequest last stored.
			return (contentList != null && !contentList.isEmpty()) ? contentList.size() : 0;
		}
	
		@Override
		public Object getItem(int position) {
			return contentList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in the view tag, so the child-view lookups run
			// once per inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.adapter_customer_khwl, null);
				viewHolder.policyImage = (ImageView) convertView
						.findViewById(R.id.policyImage);
				viewHolder.policyName = (TextView) convertView
						.findViewById(R.id.policyName);
				viewHolder.reddot = (ImageView) convertView.findViewById(R.id.reddot);
				viewHolder.policyNo = (TextView) convertView
						.findViewById(R.id.policyNo);
				viewHolder.oName = (TextView) convertView
						.findViewById(R.id.oName);
				viewHolder.date = (TextView) convertView
						.findViewById(R.id.policyDate);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Only the first comma-separated class name is shown; for "A,B" the row shows "A".
			String classNames[]=((String)contentList.get(position).get("className")).split(",");
			viewHolder.policyName.setText(classNames[0]);
			viewHolder.policyNo.setText((String)contentList.get(position).get("policyNo"));
			viewHolder.oName.setText((String)contentList.get(position).get("oName"));
			viewHolder.date.setText((String)contentList.get(position).get("time"));
			
				String s=(String)contentList.get(position).get("warnType");
				String s1=(String)contentList.get(position).get("taskId");
				//需要接口返回数据中flag这一项，然后根据flag判断显示。
				final String flag = (String)contentList.get(position).get("flag");
			    // Each branch sets the dot's visibility because rows are recycled, and a reused
			    // view would otherwise keep the dot state of the row it showed before. In this
			    // list every row has flag "2".
			    if (flag.equals("1")){
					viewHolder.reddot.setVisibility(View.VISIBLE);
					Drawable btnDrawable = getResources().getDrawable(R.drawable.point);
					viewHolder.reddot.setBackgroundDrawable(btnDrawable);
				}else if (flag.equals("0")){
					viewHolder.reddot.setVisibility(View.INVISIBLE);
				}else if(flag.equals("2")){
					viewHolder.reddot.setVisibility(View.INVISIBLE);
				}
				final String policy = (String)contentList.get(position).get("policyNo");//取得key为"policyNo"的数据
				// Masks the middle of the policy number, keeping the first and last four
				// characters, and replaces the unmasked text set above: "ABCD12345678" becomes
				// "ABCD*5678". A number shorter than four characters makes substring throw.
				String maskedPolicyNo=policy.substring(0, 4)+"*"+policy.substring(policy.length()-4,policy.length());
				viewHolder.policyNo.setText(maskedPolicyNo);
				convertView.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						//Intent 通过两点构成一个交互流程，执行startActivity将intent传入。startActivity（intent）
						Intent intent = new Intent(mContext,KHWLResultActivity.class);
						// REORDER_TO_FRONT brings an existing detail activity forward instead of
						// stacking a second one.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						Bundle b = new Bundle();
						// The row is read again at click time through the position captured when
						// the row was bound, so it uses whatever contentList holds when tapped.
						b.putString("taskId",(String)contentList.get(position).get("taskId"));
						b.putString("flag",flag);
						intent.putExtras(b);
						startActivity(intent);
						findViewById(R.id.reddot).setVisibility(View.INVISIBLE);//控制最外侧红点是否显示，INVISIBLE不显示
						((Activity)mContext).overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
					}
				});
			return convertView;
		}
	
		/**
		 * Holds a row's child views so getView can rebind a recycled row without searching its
		 * layout again.
		 */
		class ViewHolder {
			ImageView policyImage;// 头像
			TextView policyName;// 产品名
			TextView policyCustomer;// 客户名称
			TextView policyNo;// 保单号
			TextView oName;// 业务员名
			TextView customerLabel;//客户标签
			TextView date;//日期
			ImageView reddot;
		}
	}
}
