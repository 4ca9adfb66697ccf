/*
 * Lists the operator's retention tasks in three groups and links to each task's detail and to the
 * history page. On every resume it requests the task lists. setupRequest merges the reply's
 * "newList", "openList" and "endList" into contentList in that order, tags the rows with flag "1",
 * "0" or "2", and sets a fresh CustomerPlicyAdapter. getView picks each row's dot from its flag,
 * and a tap opens KHWLResultActivity with the row's taskId and flag. The header's right button
 * opens HistoryRecordActivity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeHuWanLiuActivity extends BaseActivity {
	
	
	public CustomerPlicyAdapter adapter;
	private ListView lvCustomerKHWL;
	private String customerId;
	
	/**
	 * These static lists are separate from the same-named lists in HistoryRecordActivity. Each
	 * class keeps its own last reply, shared by all of its instances.
	 */
	public static ArrayList<Map<String, Object>> newList = new ArrayList<Map<String,Object>>();//新任务
	public static ArrayList<Map<String, Object>> openList = new ArrayList<Map<String,Object>>();//邀约中
	public static ArrayList<Map<String, Object>> endList = new ArrayList<Map<String,Object>>();//完结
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
		NetUtils.getWarnListQuery(mContext,Utils.getOprId(mContext), requestHandler);
	}
	@Override
	public void onClick(View v) {
		//v.getId()返回v的id，即setId(int)设置的id，发生点击事件的那个控件  id=btn_right
		switch (v.getId()) {
		case R.id.btn_right: // 历史记录
			//accessNextPage()跳转方法    HistoryRecordActivity表示历史分类页面
			accessNextPage(HistoryRecordActivity.class, false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		//BaseActivity中的方法 ，用于初始化项目标题等
		setupTopBaseView("客户挽留", true);
		lvCustomerKHWL = (ListView) findViewById(R.id.lvCustomerKHWL);
		//获取xml文件下的id=btn_right按钮
		Button rightBtn = (Button) findViewById(R.id.btn_right);
		//设置按钮图片
		rightBtn.setBackgroundResource(R.drawable.history_bottle);
		rightBtn.setText("历史");
		//View.VISIBLE表示可见	View.INVISIBLE表示不可见     	
		rightBtn.setVisibility(View.VISIBLE);
		//给控件设置点击事件
		rightBtn.setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		//getIntent()获取启动此页面时携带的信息。getStringExtra()取出信息
		customerId = getIntent().getStringExtra("customerId");
	}

	@Override
	protected void sendRequest(Handler handler) {
		//调用NetUtils中连接网络方法，传入Utils.getOprId(mContext)获取操作员工号，
		//并传入requestHandler用于子线程异步加载数据，不阻塞主线程并完成页面更新工作。
		//requestHandler在BaseActivity中定义
		NetUtils.getWarnListQuery(mContext,Utils.getOprId(mContext), requestHandler);
	}
	
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		//进行异步数据加载处理。data表示数据内容
		switch(requestId){
		// Only the warn list reply rebuilds the list. Other replies leave it unchanged.
		case NetUtils.http_getWarnListQuery_id:
			  // Starting from a new list on each reply keeps rows from earlier replies out.
			  contentList = new ArrayList<Map<String, Object>>();
			  newList = (ArrayList<Map<String, Object>>) data.get("newList");//取得data中key为"newList"的数据
			  openList = (ArrayList<Map<String, Object>>) data.get("openList");//取得data中key为"openList"的数据
			  endList = (ArrayList<Map<String, Object>>) data.get("endList");//取得data中key为"endList"的数据
			  
			  //控制台输出测试用
			  System.out.println("newList====="+newList+",openList===="+openList+",,,endList==="+endList);
			  
			// The order of the three loops fixes the row order. With 2 new, 1 open and 3 finished
			// tasks, positions 0–1 get flag "1", position 2 gets "0" and positions 3–5 get "2". A
			// null or empty group adds no rows.
			if (newList != null && !newList.isEmpty()) {
				for (int i = 0; i < newList.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("taskId", (String)newList.get(i).get("taskId"));
				map.put("className", (String)newList.get(i).get("className"));
				map.put("policyNo", (String)newList.get(i).get("policyNo"));
				map.put("oName", (String)newList.get(i).get("oName"));
				map.put("warnType", (String)newList.get(i).get("warnType"));
				map.put("time", (String)newList.get(i).get("time"));
				// Flag "1" makes getView show the dot with the point drawable.
				map.put("flag","1");
				contentList.add(map);
				}
			}
			if (openList != null && !openList.isEmpty()) {
				for (int i = 0; i < openList.size(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("taskId", (String)openList.get(i).get("taskId"));
					map.put("className", (String)openList.get(i).get("className"));
					map.put("policyNo", (String)openList.get(i).get("policyNo"));
					map.put("oName", (String)openList.get(i).get("oName"));
					map.put("warnType", (String)openList.get(i).get("warnType"));
					map.put("time", (String)openList.get(i).get("time"));
					// Flag "0" hides the dot, and the detail page still shows the close button for
					// these rows.
					map.put("flag","0");
					contentList.add(map);
				}
			}
			if (endList != null && !endList.isEmpty()) {
					for (int i = 0; i < endList.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("taskId", (String)endList.get(i).get("taskId"));
						map.put("className", (String)endList.get(i).get("className"));
						map.put("policyNo", (String)endList.get(i).get("policyNo"));
						map.put("oName", (String)endList.get(i).get("oName"));
						map.put("warnType", (String)endList.get(i).get("warnType"));
						map.put("time", (String)endList.get(i).get("time"));
						// Flag "2" shows the dagou drawable in the dot's place, and the detail
						// page hides its close button.
						map.put("flag","2");
						contentList.add(map);
					}
				}
			
			
			// Every reply sets a new adapter, so an empty reply empties the list.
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
			// Reads the static contentList on each call, so the count follows the last reply.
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
			// Inflation and view lookups happen once per row view; a recycled view brings its
			// ViewHolder through the tag.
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
			// Only the part of className before the first comma is shown; "A,B" shows "A".
			String classNames[]=((String)contentList.get(position).get("className")).split(",");
			viewHolder.policyName.setText(classNames[0]);
			viewHolder.policyNo.setText((String)contentList.get(position).get("policyNo"));
			viewHolder.oName.setText((String)contentList.get(position).get("oName"));
			viewHolder.date.setText((String)contentList.get(position).get("time"));
			
			
			String s=(String)contentList.get(position).get("warnType");
			String s1=(String)contentList.get(position).get("taskId");
		
			final String flag = (String)contentList.get(position).get("flag");
			
			// Every flag sets the dot's visibility, and its drawable where the dot is shown,
			// because row views are recycled and a reused view would otherwise keep the dot of its
			// previous row. A flag outside "0", "1" and "2" would leave the old state, but
			// setupRequest only sets those three.
			if (flag.equals("1")){
				viewHolder.reddot.setVisibility(View.VISIBLE);
				viewHolder.reddot.setVisibility(View.VISIBLE);
				Drawable btnDrawable = getResources().getDrawable(R.drawable.point);
				viewHolder.reddot.setBackgroundDrawable(btnDrawable);
			}else if (flag.equals("0")){
				viewHolder.reddot.setVisibility(View.INVISIBLE);
			}else if(flag.equals("2")){
				viewHolder.reddot.setVisibility(View.VISIBLE);
				Drawable btnDrawable = getResources().getDrawable(R.drawable.dagou);
				viewHolder.reddot.setBackgroundDrawable(btnDrawable);

			}
			final String policy = (String)contentList.get(position).get("policyNo");//取得key为"policyNo"的数据
			// Keeps the first four and last four characters around one asterisk and overwrites the
			// full number set above: "ABCD12345678" becomes "ABCD*5678". With four to seven
			// characters the two ends overlap, so "ABCDEF" becomes "ABCD*CDEF", and fewer than
			// four characters makes substring throw.
			String maskedPolicyNo=policy.substring(0, 4)+"*"+policy.substring(policy.length()-4,policy.length());
			viewHolder.policyNo.setText(maskedPolicyNo);
			
			
			convertView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					//Intent 通过两点构成一个交互流程，执行startActivity将intent传入。startActivity（intent）
					Intent intent = new Intent(mContext,KHWLResultActivity.class);
					// REORDER_TO_FRONT reuses an open detail page instead of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Bundle b = new Bundle();
					// The taskId is read again from contentList at tap time, using the position
					// captured when the row was bound.
					b.putString("taskId",(String)contentList.get(position).get("taskId"));
					b.putString("flag",flag);
					intent.putExtras(b);
					startActivity(intent);
					// Hides the dot only on the tapped row view. Rebinding sets it again from the
					// row's flag, so a flag "1" row shows its dot again whenever it is rebound.
					v.findViewById(R.id.reddot).setVisibility(View.INVISIBLE);//所点这一行的红点，INVISIBLE不显示
					((Activity)mContext).overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
				}
			});
			return convertView;
		}
	
		/**
		 * Caches a row's child views in its tag so that rebinding a recycled row skips the
		 * lookups.
		 */
		class ViewHolder {
			ImageView policyImage;// 头像
			TextView policyName;// 产品名
			TextView policyCustomer;// 客户名称
			TextView policyNo;// 保单号
			TextView oName;// 业务员名
			TextView customerLabel;//客户标签
			TextView date;//日期
			ImageView reddot;//小圆点
		}
	}
}
