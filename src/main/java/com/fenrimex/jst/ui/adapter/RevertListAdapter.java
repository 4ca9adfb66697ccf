/*
 * Lists return-visit records, each row showing a class name and a visit-status label. Rows come
 * from the map list in the inherited mContentList, which updateListView replaces as a whole before
 * asking the list to redraw. For each row the status code comes from add_visit_result when that is
 * non-empty, otherwise from visit_result. reason then turns the code into a display label. Every
 * getView call inflates a fresh row.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RevertListAdapter extends BaseListAdapter implements OnClickListener {
    private Map<String, Object> content;
    public static String contact_id;
    public RelativeLayout hadvisitedlist;
    BitmapFactory.Options opt = new BitmapFactory.Options();

    public Context context;
    private Map<String, Boolean> addMap = new HashMap<String, Boolean>();
    /**
     * Image settings: clear the view before loading, cache in memory and on disc, scale to the
     * exact size, decode as RGB_565 and fade in over 300 ms.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheInMemory()
            .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300)).build();

    public RevertListAdapter() {
        super();
    }

    public RevertListAdapter(Context context, ArrayList<Map<String, Object>> list) {
        super(context, list);
        this.context = context;
        // Bitmap decode options: 16-bit RGB_565 pixels, with the purgeable and input-shareable
        // flags set.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
    }

    /**
     * update the listview by using adapter.notifyDataSetChanged()
     *
     * @param list
     */
    public void updateListView(ArrayList<Map<String, Object>> list) {
        // The reference is swapped, not merged, so later changes to the passed list are what the
        // adapter reads.
        mContentList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mContentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Map<String, Object> content = mContentList.get(position);
        // convertView is always replaced by a new inflation, so no holder is cached on the tag.
        convertView = mInflater.inflate(R.layout.revertlist_item, null);
        TextView className = (TextView) convertView.findViewById(R.id.className);
        TextView ResStatus = (TextView) convertView.findViewById(R.id.ResStatus);
        if (content != null) {
            String classNameString = (String) content.get("className");
            String add_visit_result = (String) content.get("add_visit_result");
            String visit_result = (String) content.get("visit_result");
            String Res = "";
            // Only the empty string fails this test. A missing add_visit_result (null) still
            // passes, so Res becomes null and reason returns the fallback label.
            if (!"".equals(add_visit_result)) {
                Res = add_visit_result;
            } else if (!"".equals(visit_result)) {
                Res = visit_result;
            }
            Res = reason(Res);
            className.setText(classNameString);
            ResStatus.setText(Res);

        }

        return convertView;
    }

    /**
     * Maps a status code to its label. Codes "0" to "5" each have a branch, and "5" shares its
     * label with the final else. Any other value, including "" and null, therefore gets that same
     * pending-visit label: "3" gives the unsuccessful label, and "7" gives the pending one. equals
     * is called on the constants, so a null argument does not throw.
     */
    private String reason(String result) {
        String res;
        String two = "2";
        String one = "1";    //	成功件
        String three = "3";    //	不成功件
        String four = "4";
        String five = "5";
        String zero = "0";
        if (two.equals(result)) {
            res = "问题件";
        } else if (one.equals(result)) {
            res = "成功件";
        } else if (three.equals(result)) {
            res = "不成功件";
        } else if (four.equals(result)) {
            res = "取消件";
        } else if (five.equals(result)) {
            res = "待回访";
        }else if (zero.equals(result)) {
            res = "无需回访";
        }else{
            res = "待回访";
        }
        return res;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }

    }

    public void showMsg(String msg) {
        Toast.makeText(mContext, msg, 2 * 1000).show();
    }

    public void setSelectItem(int selectItem) {

        notifyDataSetChanged();
    }
}
