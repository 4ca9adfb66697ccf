/*
 * Shows one customer's insurance policies in a list, and a tap on a row opens that policy's detail
 * screen. The customer id and name come from the launching intent, and the operator id comes from
 * the "jst_setting" preferences. sendRequest passes the customer id and operator id to
 * NetUtils.getCustomerPolicy. When a response with the matching request id reaches setupRequest,
 * its "riskconList" is stored in contentList and a new adapter is set. The inner adapter reads
 * each row's map by key, masks the policy number, picks a status colour and a type icon, and
 * starts PolicyActivity with that row's policy number.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 客户保单
 */
public class CustomerPolicyActivity extends BaseActivity {

	/**
	 * customerId is read from the intent and oprCode from preferences in setupData, and both are
	 * sent with the policy request.
	 */
	private String customerId, oprCode;
	private ListView lvCustomerPolicy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init(R.layout.activity_customer_policy);

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void setupView() {
		String customerName = getIntent().getStringExtra("customerName");
		setupTopBaseView(customerName + "保单", true);

		lvCustomerPolicy = (ListView) findViewById(R.id.lvCustomerPolicy);
	}

	@Override
	protected void setupData() {

		customerId = getIntent().getStringExtra("customerId");
		SharedPreferences setting = getSharedPreferences("jst_setting", Activity.MODE_PRIVATE);
		// An absent "oprId" key gives an empty string, which is still sent as oprCode.
		oprCode = setting.getString("oprId", "");

	}

	@Override
	protected void sendRequest(Handler handler) {
		NetUtils.getCustomerPolicy(mContext, customerId, oprCode, handler);
	}

	// 接收请求后的操作
	@SuppressWarnings("unchecked")
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> dataMap) {
		switch (requestId) {
			case NetUtils.http_getCustomerPolicy_id:
				// Each response replaces the list and gets a fresh adapter, so the ListView shows
				// the new rows; a missing key leaves contentList null, and getCount then reports
				// zero rows.
				contentList = (ArrayList<Map<String, Object>>) dataMap.get("riskconList");
				lvCustomerPolicy.setAdapter(new CustomerPlicyAdapter());

				break;
			default:
				break;
		}
	}

	/**
	 * Rows of the latest response, each a map read by the keys "className", "polist", "opDate",
	 * "policyno" and "policyType"; it stays null until a response arrives.
	 */
	private ArrayList<Map<String, Object>> contentList;

	class CustomerPlicyAdapter extends BaseAdapter {

		public CustomerPlicyAdapter() {
		}

		@Override
		public int getCount() {
			// Null and empty both count as zero rows, so the list shows nothing rather than
			// reading a missing list.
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
			ViewHolder dataHolder;
			// A recycled row already carries its ViewHolder as its tag, so the five child views
			// are looked up only once per inflated row.
			if (convertView == null) {
				dataHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_customer_policy, null);

				dataHolder.policyImage = (ImageView) convertView.findViewById(R.id.policyImage);
				dataHolder.policyName = (TextView) convertView.findViewById(R.id.policyName);
				dataHolder.policyStatus = (TextView) convertView.findViewById(R.id.policyStatus);
				dataHolder.policyNo = (TextView) convertView.findViewById(R.id.policyNo);
				dataHolder.policyDate = (TextView) convertView.findViewById(R.id.policyDate);
				convertView.setTag(dataHolder);
			} else {
				dataHolder = (ViewHolder) convertView.getTag();
			}
			dataHolder.policyName.setText((String) contentList.get(position).get("className"));
			String status = (String) contentList.get(position).get("polist");
			// Only these three status strings change the text colour.
			if ("有效".equals(status)) {
				dataHolder.policyStatus.setTextColor(mContext.getResources().getColor(R.color.policy_youxiao));
			} else if ("失效".equals(status)) {
				dataHolder.policyStatus.setTextColor(mContext.getResources().getColor(R.color.policy_shixiao));
			} else if ("终止".equals(status)) {
				dataHolder.policyStatus.setTextColor(mContext.getResources().getColor(R.color.policy_zhongzhi));
			}
			dataHolder.policyStatus.setText(status);

			dataHolder.policyDate.setText((String) contentList.get(position).get("opDate"));
			String policyNo = (String) contentList.get(position).get("policyno");
			// 保单号前4后4位正常显示，中间部分用*显示
			policyNo = policyNo.substring(0, 4) + "*" + policyNo.substring((policyNo.length() - 4), policyNo.length());
			dataHolder.policyNo.setText(policyNo);

			String policyType = (String) contentList.get(position).get("policyType");

			// policyType "0" to "6" selects drawable class0 to class6; any other value, null
			// included, falls to class7.
			if ("1".equals(policyType)) {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class1));
			} else if ("0".equals(policyType)) {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class0));
			} else if ("2".equals(policyType)) {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class2));
			} else if ("3".equals(policyType)) {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class3));
			} else if ("4".equals(policyType)) {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class4));
			} else if ("5".equals(policyType)) {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class5));
			} else if ("6".equals(policyType)) {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class6));
			} else {
				dataHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class7));
			}

			// The listener is reattached on every bind, so a recycled row opens the policy at its
			// current position, which is read again from contentList at click time.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PolicyActivity.class);
					// REORDER_TO_FRONT brings an existing PolicyActivity instance forward instead
					// of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					String policyNo = (String) contentList.get(position).get("policyno");
					intent.putExtra("policyno", policyNo);
					startActivity(intent);
					((Activity) mContext).overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);

				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView policyImage;
			TextView policyName;
			TextView policyStatus;
			TextView policyNo;
			TextView policyDate;
		}
	}
}
