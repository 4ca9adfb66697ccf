/*
 * Shows the detail of one insurance policy, named by the policyno intent extra. setupData reads
 * that number and the operator id from jst_setting, sendRequest passes both to
 * NetUtils.getPolicyDetail, and the reply reaches setupRequest as a map. setupRequest fills the
 * header fields, masks the policy number, and splits riskconList by its flag into main-risk and
 * additional-risk groups for two expandable lists. Each list resizes to its full content whenever
 * a group opens or closes, so an enclosing scroll view does the scrolling instead of the lists.
 */
package com.fenrimex.jst.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.FuJiaXianExpandableListAdapter;
import com.fenrimex.jst.ui.adapter.MyExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保单详细信息页面
 */
public class PolicyActivity extends BaseActivity {
	private TextView insure_man;// 被保人
	private TextView preaMountCount;// 保费
	private TextView tv_policyno;// 保单号
	private TextView tv_opDate;// 生效日期

	/**
	 * Main-risk entries (flag 1) go to zhuxianList and additional-risk entries (flag 0) go to
	 * fujiaxianList.
	 */
	private ExpandableListView zhuxianList;
	private ExpandableListView fujiaxianList;

	// 适配器
	List<Map<String, Object>> groupszhuxian;
	List<List<Map<String, Object>>> childrenzhuxian;
	List<Map<String, Object>> groupsfujiaxian;
	List<List<Map<String, Object>>> childrenfujiaxian;

	/**
	 * Replaced in setupRequest by the riskconList of the reply.
	 */
	public ArrayList<Map<String, Object>> riskconList = new ArrayList<Map<String, Object>>();

	private String policyno;
	private String oprCode;

	private TextView tv_className;
	private TextView tv_pieces;
	private TextView tv_preaMount;
	private TextView tv_nextDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_policy);
		// setupRequest adds to these lists, so they must exist before it runs.
		groupszhuxian = new ArrayList<Map<String, Object>>();
		groupsfujiaxian = new ArrayList<Map<String, Object>>();
		childrenzhuxian = new ArrayList<List<Map<String, Object>>>();
		childrenfujiaxian = new ArrayList<List<Map<String, Object>>>();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void setupView() {

		setupTopBaseView("保单明细", true);
		insure_man = (TextView) findViewById(R.id.insure_man);
		preaMountCount = (TextView) findViewById(R.id.preaMountCount);
		tv_policyno = (TextView) findViewById(R.id.policyno);
		tv_opDate = (TextView) findViewById(R.id.opDate);
		zhuxianList = (ExpandableListView) findViewById(R.id.zhuxianList);
		zhuxianList
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {

						// Expanding adds child rows, so the height is worked out again from the
						// new row count.
						setListViewHeightBasedOnChildren(zhuxianList);

					}
				});
		zhuxianList
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition) {

						setListViewHeightBasedOnChildren(zhuxianList);

					}
				});

		fujiaxianList = (ExpandableListView) findViewById(R.id.fujiaxianList);
		fujiaxianList
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {

						setListViewHeightBasedOnChildren(fujiaxianList);

					}
				});
		fujiaxianList
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition) {

						setListViewHeightBasedOnChildren(fujiaxianList);
					}
				});
	}

	@Override
	protected void setupData() {
		policyno = getIntent().getStringExtra("policyno");
		SharedPreferences preferences = getSharedPreferences("jst_setting",
				MODE_PRIVATE);
		oprCode = preferences.getString("oprId", "");
	}

	@Override
	protected void sendRequest(Handler handler) {
		NetUtils.getPolicyDetail(mContext, policyno, oprCode, handler);
	}

	/**
	 * 重新计算ListView的高度，解决ScrollView和ListView两个View都有滚动的情况
	 */
	public static void setListViewHeightBasedOnChildren(
			ExpandableListView listView) {

		// For an ExpandableListView this is the flattened adapter, so its count covers the group
		// rows plus the child rows of every expanded group.
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter != null) {

			int totalHeight = 0;

			int len = listAdapter.getCount();

			for (int i = 0; i < len; i++) {

				View listItem = listAdapter.getView(i, null, listView);

				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();

			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// The rows plus one divider between each pair of rows: three rows of 40 px with a 2 px
			// divider give 120 + 2 × 2 = 124 px.
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));

			// A fixed height equal to the content lets the list show every row without scrolling
			// itself.
			listView.setLayoutParams(params);

		}
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch (requestId) {
		case NetUtils.http_getPolicyDetail_id: // 保单明细请求
			if (data != null && !data.isEmpty()) {
				// 获取规则后的保单号
				if (!TextUtils.isEmpty(policyno) && policyno.length() > 8) {
					policyno = policyno.substring(0, 4) + "*"
							+ policyno.substring(policyno.length() - 4, policyno.length());
					tv_policyno.setText(policyno);
				}
				insure_man.setText((String) data.get("appName"));
				tv_opDate.setText((String) data.get("opDate"));
				preaMountCount.setText((String) data.get("preaMountCount")
						+ "元");

				// The value is cast without a check; a missing key gives null, which the guard
				// below handles by leaving both lists empty.
				riskconList = (ArrayList<Map<String, Object>>) data
						.get("riskconList");
				logger.d("riskconList=====" + riskconList);

				List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();

				List<Map<String, Object>> childrenff = new ArrayList<Map<String, Object>>();
				// 迭代可变集合
				if (riskconList != null && !riskconList.isEmpty()) {
					for (Map<String, Object> map : riskconList) {

						// Entries whose flag is neither 1 nor 0, or is missing, are skipped.
						String flag = (String) map.get("flag");
						logger.d("flag===" + flag);
						// Each entry gives one group (its className) and one child map (pieces,
						// premium and next date). Both are added together, so the group list and
						// the child list keep the same length and order.
						Map<String, Object> curGroupMap = new HashMap<String, Object>();
						curGroupMap.put("title",
								(String) map.get("className")); // 主险和附加险的标题
						Map<String, Object> curChildMap = new HashMap<String, Object>();
						curChildMap.put("fraction", (String) map.get("pieces"));
						curChildMap.put("premium", (String) map.get("preaMount"));
						curChildMap.put("nextDate",
								(String) map.get("nextDate"));

						if ("1".equals(flag)) { // 主险
							groupszhuxian.add(curGroupMap);
							children.add(curChildMap);

						} else if ("0".equals(flag)) { // 附加险

							logger.i("进来木有呢?//////");
							groupsfujiaxian.add(curGroupMap);
							childrenff.add(curChildMap);
						}

					}
					// 将所有被转化的集合放入一个更大的集合中
					childrenzhuxian.add(children);
					childrenfujiaxian.add(childrenff);
				}

				// The adapters are set even when no entries were found, which gives empty lists.
				zhuxianList.setAdapter(new MyExpandableListAdapter(mContext,
						groupszhuxian, children));
				fujiaxianList.setAdapter(new FuJiaXianExpandableListAdapter(
						mContext, groupsfujiaxian, childrenff));

			}
			break;
		}
	}
}
