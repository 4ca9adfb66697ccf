/*
 * Lists customers from a UserInfo list, one row each with the name on the left and the customer id
 * on the right, reusing recycled rows through a holder kept in the view tag.
 */
package com.fenrimex.jst.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.face.UserInfo;

import java.util.List;

public class SelectCustomersAdapter extends BaseAdapter
{

    private Activity activity;
    private List<UserInfo> list;

    public SelectCustomersAdapter(Activity activity, List<UserInfo> list)
    {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns no item and every id is 0, so a row's position in the given list is the only way
        // back to its customer.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Item item;
        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_search_select_customers, null);
            item = new Item();
            item.left = (TextView) convertView.findViewById(R.id.sc_tv_l);
            item.right = (TextView) convertView.findViewById(R.id.sc_tv_r);

            convertView.setTag(item);

        } else
        {
            item = (Item) convertView.getTag();
        }
        // Both texts are set on every bind, because a recycled row still shows the previous
        // customer.
        item.left.setText(list.get(position).getCustName());
        item.right.setText(list.get(position).getCustId());
        return convertView;
    }

    class Item
    {
        TextView left;
        TextView right;
    }
}
