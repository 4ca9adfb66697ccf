/*
 * Drives an expandable list from two parallel lists of maps. Each groupList entry supplies a
 * group's "title", and the childList entry at the same index supplies that group's only child.
 * Group and child views are inflated once and then reused through holders kept in the view tags.
 * Each bind looks up its map by group position. childList must therefore hold at least as many
 * entries as groupList, because the child of group i reads childList.get(i).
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

public class MyExpandableListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * One map per group, read for its "title" key.
     */
    private List<Map<String, Object>> groupList;
    /**
     * Indexed by group position; each map holds the "fraction", "nextDate" and "premium" strings
     * for that group's single child.
     */
    private List<Map<String, Object>> childList;
    private LayoutInflater mChildInflater;
    private LayoutInflater mGroupInflater;
    private LayoutInflater inflater;

    public MyExpandableListAdapter(Context context,
                                   List<Map<String, Object>> groupList, List<Map<String, Object>> childList) {
        mContext = context;
        this.groupList = groupList;
        this.childList = childList;
        // Both inflaters come from the same context service and are used for child and group rows
        // respectively.
        mChildInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGroupInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Object getChild(int groupPosition, int childPosition) {
        // With one child per group, childPosition is ignored and the group's whole child map is
        // returned.
        return childList.get(groupPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Since each group has one child, the group position alone is unique among children.
        return groupPosition;
    }

    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    /**
     * Builds a bare row TextView: full width, 64 pixels high, text vertically centered and
     * left-aligned, starting 36 pixels in. Both sizes are raw pixels, not density-scaled.
     */
    public TextView getGenericView() {
        // Layout parameters for the ExpandableListView
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 64);

        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        // Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Set the text starting position
        textView.setPadding(36, 0, 0, 0);
        return textView;
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder;
        if (convertView == null) {
            convertView = mChildInflater.inflate(R.layout.item, null);
            childHolder = new ChildHolder();
            childHolder.fraction = (TextView) convertView
                    .findViewById(R.id.fraction);
            childHolder.nextDate = (TextView) convertView
                    .findViewById(R.id.nextDate);
            childHolder.premium = (TextView) convertView
                    .findViewById(R.id.premium);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        // The three values are cast to String, so each key must hold a String or be absent.
        Map<String, Object> obj = childList.get(groupPosition);
        String fraction = (String) obj.get("fraction");
        String nextDate = (String) obj.get("nextDate");
        String premium = (String) obj.get("premium");
        // The share-count unit and the currency unit are appended here. A missing fraction or
        // premium key therefore shows the text "null" followed by its unit.
        childHolder.fraction.setText(fraction + "份");
        childHolder.nextDate.setText(nextDate);
        childHolder.premium.setText(premium + "元");
        return convertView;
    }

    class ChildHolder {
        TextView fraction;
        TextView nextDate;
        TextView premium;

        public ChildHolder() {

        }
    }

    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    public int getGroupCount() {
        return groupList.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = mGroupInflater.inflate(R.layout.group, null);
            holder.titleName = (TextView) convertView
                    .findViewById(R.id.insure_man);
            // The text size is applied once at inflation. Recycled views keep it, so only the
            // title needs setting on later binds.
            holder.titleName.setTextSize(15);
            convertView.setTag(holder);

        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // "title" must hold a String or the cast throws.
        String title = (String) groupList.get(groupPosition).get("title");
        holder.titleName.setText(title);
        return convertView;
    }

    class GroupHolder {
        TextView titleName;

        public GroupHolder() {

        }
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        return true;
    }

}
