/*
 * Expandable list where each group row shows the group's "title" beside the fixed label "附加险" and
 * expands to exactly one child row. The child for group i is childList.get(i), showing fraction
 * with "份", nextDate, and premium with "元", so childList needs at least as many entries as
 * groupList. Both row types cache their TextViews in a holder stored as the view's tag, so
 * recycled views skip findViewById.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenrimex.jst.R;

import java.util.List;
import java.util.Map;

public class FuJiaXianExpandableListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mChildInflater;
	
	private LayoutInflater mGroupInflater;
	
	private List<Map<String, Object>> childList;
	private List<Map<String, Object>> groupList;

	private LayoutInflater inflater;
	
	private Context mContext;

	
	public FuJiaXianExpandableListAdapter(Context context,
			List<Map<String, Object>> groupList,
			List<Map<String, Object>> childList) {
		mContext=context;
		this.groupList = groupList;
		this.childList = childList;

		// Both inflaters come from the same system service and differ only in which row type uses
		// them.
		mChildInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroupInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// 返回子列表某一节点
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each group has one child, kept at the group's index (as getChildView reads it).
		return childList.get(groupPosition);
	}

	// 返回子列表某一节点的ID
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is the group position, which is unique within a group because each group
		// has one child.
		return groupPosition;
	}


	// 返回子列表的节点数量
	@Override
	public int getChildrenCount(int groupPosition) {
		// Fixed at one, which matches getChild and getChildView reading childList by group index
		// alone.
		return 1;
	}

	
	/**
	 * Builds a plain full-width row 64 pixels high, with text left-aligned, centered vertically
	 * and inset 36 pixels; these sizes are raw pixels, not dp.
	 */
	public TextView getGenericView() {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 64);

		TextView textView = new TextView(mContext);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Set the text starting position
		textView.setPadding(36, 0, 0, 0);
		return textView;
	}

	// 初始化显示列表
	// groupPosition父列表下标，childPosition子列表子列表下标，isLastChild是否为最后一个子条目
	// convertView返回显示在列表中的View对象，parent当前返回的列表对象
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;

		// convertView参数，用于表示（子view 如果不为空，则表示是可以重用的，直接使用，不需要重新findView/new
		// Ojbect,从而提高UI的性能
		if (convertView == null) {

			convertView = mChildInflater.inflate(R.layout.item, null); // 获取layoutview
			holder = new ChildHolder();
			holder.fraction = (TextView) convertView
					.findViewById(R.id.fraction);// 获取TextView对象
			holder.nextDate = (TextView) convertView
					.findViewById(R.id.nextDate);
			holder.premium = (TextView) convertView.findViewById(R.id.premium);
			convertView.setTag(holder); // 组件加入 ViewHolder

		} else {

			holder = (ChildHolder) convertView.getTag(); // 如果convertView不为空
															// ，从中拿出ViewHloder对象
		}
		// 以下一堆都是设置内容值得显示
		Map<String, Object> unitData = childList.get(groupPosition);

		// The map values are cast to String, so any other type throws ClassCastException, and a
		// missing key shows as "null" before the unit.
		holder.fraction.setText((String) unitData.get("fraction") + "份");
		holder.nextDate.setText((String) unitData.get("nextDate"));
		holder.premium.setText((String) unitData.get("premium") + "元");

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = mGroupInflater.inflate(R.layout.group, null); // 获取layoutview
			holder.titleName = (TextView) convertView
					.findViewById(R.id.insure_man);
			holder.name = (TextView) convertView.findViewById(R.id.name);

			// The text size is set once at creation, because recycled group views keep it.
			holder.titleName.setTextSize(15);

			convertView.setTag(holder); // 组件加入 ViewHolder
		} else {
			holder = (GroupHolder) convertView.getTag(); // 如果convertView不为空
															// ，从中拿出ViewHloder对象
		}
		String title = (String) groupList.get(groupPosition).get("title"); 
		holder.name.setText("附加险");

		holder.titleName.setText(title);
		return convertView;
	}

	/**
	 * Ids here are the positions, so they stay stable only while the lists keep their order.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// 子列表条目
	class ChildHolder {
		TextView fraction;
		TextView nextDate;
		TextView premium;
	}

	// 父列表条目
	class GroupHolder {
		TextView titleName;
		TextView name;
	}
}
