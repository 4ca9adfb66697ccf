/*
 * Feeds an expandable list in which each Message in the list becomes one group with exactly one
 * child row. The group row shows the push date and message text with an open or closed icon. The
 * child row shows three icons picked from the message type, beside three center texts and three
 * right texts. Both row kinds reuse recycled views through a holder kept in the view tag. Each
 * value is read straight from the list by group position, because getGroup and getChild hand back
 * no data.
 */
package com.fenrimex.jst.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.face.Message;

import java.util.List;

public class MessageAdapter extends BaseExpandableListAdapter
{

    /**
     * Supplies the layout inflater for both row kinds.
     */
    private Activity activity;
    /**
     * Held by reference, one group per element; getGroupCount reads its size on every call.
     */
    private List<Message> list;

    public MessageAdapter(Activity activity, List<Message> list)
    {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Returns no object; getChildView reads its Message from the list directly by group
        // position.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ChildItem item;
        // On first use, message_item is inflated and its nine views are cached in a ChildItem on
        // the tag; a recycled view hands the holder back, so findViewById is skipped.
        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.message_item, null);
            item = new ChildItem();
            item.left_l_1 = (ImageView) convertView.findViewById(R.id.mi_iv_l_left1);
            item.left_l_2 = (ImageView) convertView.findViewById(R.id.mi_iv_l_left2);
            item.left_l_3 = (ImageView) convertView.findViewById(R.id.mi_iv_l_left3);
            item.center_1 = (TextView) convertView.findViewById(R.id.mi_tv_l_center1);
            item.center_2 = (TextView) convertView.findViewById(R.id.mi_tv_l_center2);
            item.center_3 = (TextView) convertView.findViewById(R.id.mi_tv_l_center3);
            item.right_1 = (TextView) convertView.findViewById(R.id.mi_tv_l_righr1);
            item.right_2 = (TextView) convertView.findViewById(R.id.mi_tv_l_righr2);
            item.right_3 = (TextView) convertView.findViewById(R.id.mi_tv_l_righr3);


            convertView.setTag(item);
        } else
        {
            item = (ChildItem) convertView.getTag();
        }
        // Icons are set before the texts. The type must be non-null, since setItemAllImageView
        // calls equals on it.
        setItemAllImageView(list.get(groupPosition).getType(), item);

        item.center_1.setText(list.get(groupPosition).getCenter1());
        item.center_2.setText(list.get(groupPosition).getCenter2());
        item.center_3.setText(list.get(groupPosition).getCenter3());

        item.right_1.setText(list.get(groupPosition).getRight1());
        item.right_2.setText(list.get(groupPosition).getRight2());
        item.right_3.setText(list.get(groupPosition).getRight3());


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Every group has exactly one child, so childPosition is never consulted and all of a
        // message's details sit in that single row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return null;
    }

    @Override
    public int getGroupCount()
    {
        return list.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        GroupItem item;
        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.message_group, null);
            item = new GroupItem();
            item.g_iv = (ImageView) convertView.findViewById(R.id.message_group_iv);
            item.g_tv = (TextView) convertView.findViewById(R.id.message_group_tv);

            convertView.setTag(item);
        } else
        {
            item = (GroupItem) convertView.getTag();
        }
        // The date and the message are joined with no separator between them.
        item.g_tv.setText(list.get(groupPosition).getPushDate() + list.get(groupPosition).getMessage());
        // The icon follows the expand state the list passes in, so it is set on every bind, not
        // only at inflation.
        if (isExpanded)
        {
            item.g_iv.setImageResource(R.drawable.group_open);
        } else
        {
            item.g_iv.setImageResource(R.drawable.group_close);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {

        return false;
    }

    /**
     * Picks the three left icons by matching the type code against fixed sets: 0001/0002, 0003,
     * 0004/0013, 0005–0008 with 0010, and 0012. For example, "0013" gets the same three icons as
     * "0004", and "0012" differs from them only in the second icon. A code in none of the sets,
     * such as "0009" or "0011", sets no icon, so the views keep what they showed before; on a
     * recycled row these are the previous row's icons.
     */
    private void setItemAllImageView(String type, ChildItem childItem)
    {
        if (type.equals("0001") || type.equals("0002"))
        {
            childItem.left_l_1.setImageResource(R.drawable.zhkje);
            childItem.left_l_2.setImageResource(R.drawable.yhkrq);
            childItem.left_l_3.setImageResource(R.drawable.zdhke);

        } else if (type.equals("0003"))
        {
            childItem.left_l_1.setImageResource(R.drawable.bah);
            childItem.left_l_2.setImageResource(R.drawable.barq);
            childItem.left_l_3.setImageResource(R.drawable.bajd);
        } else if (type.equals("0004") || type.equals("0013"))
        {
            childItem.left_l_1.setImageResource(R.drawable.xzmc);
            childItem.left_l_2.setImageResource(R.drawable.yhkrq);
            childItem.left_l_3.setImageResource(R.drawable.zdhke);

        } else if (type.equals("0005") || type.equals("0006") || type.equals("0007") ||
                type.equals("0008") || type.equals("0010"))
        {
            childItem.left_l_1.setImageResource(R.drawable.xzmc);
            childItem.left_l_2.setImageResource(R.drawable.sqj);
            childItem.left_l_3.setImageResource(R.drawable.zbe);
        } else if (type.equals("0012"))
        {
            childItem.left_l_1.setImageResource(R.drawable.xzmc);
            childItem.left_l_2.setImageResource(R.drawable.bdyy);
            childItem.left_l_3.setImageResource(R.drawable.zdhke);
        }

    }


    /**
     * Holder stored in a group view's tag so that recycled group rows skip the view lookups.
     */
    class GroupItem
    {
        ImageView g_iv;
        TextView g_tv;

    }

    /**
     * Holder for the child row's nine views: three icons down the left, then three center labels
     * and three right labels, filled in matching order.
     */
    class ChildItem
    {
        ImageView left_l_1;
        ImageView left_l_2;
        ImageView left_l_3;
        TextView center_1;
        TextView center_2;
        TextView center_3;
        TextView right_1;
        TextView right_2;
        TextView right_3;

    }
}
