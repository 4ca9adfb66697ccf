/*
 * Lists entries that each show a city and county plus the insurance types for that entry.
 * updateListView swaps in a new map list and redraws. getView inflates a fresh row on every call
 * and reads the map at its position. The insuretype value is a comma-separated list of digit codes
 * that getView turns into type names.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RodListAdapter extends BaseListAdapter implements OnClickListener {
    private Map<String, Object> content;
    public static String contact_id;
    BitmapFactory.Options opt = new BitmapFactory.Options();

    public Context context;
    private Map<String, Boolean> addMap = new HashMap<String, Boolean>();
    /**
     * Image settings: clear the view before loading, cache in memory and on disc, scale exactly,
     * decode as RGB_565 and fade in over 300 ms.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheInMemory()
            .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300)).build();

    public RodListAdapter() {
        super();
    }

    public RodListAdapter(Context context, ArrayList<Map<String, Object>> list) {
        super(context, list);
        this.context = context;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
    }

    /**
     * update the listview by using adapter.notifyDataSetChanged()
     *
     * @param data
     */
    public void updateListView(ArrayList<Map<String, Object>> data) {
        // The reference is swapped, not copied, and then the list is asked to redraw.
        mContentList = data;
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
        // A new row is inflated on every call; convertView is not reused.
        convertView = mInflater.inflate(R.layout.adapter_rodlist, null);
        TextView address = (TextView) convertView.findViewById(R.id.address);
        TextView insureType = (TextView) convertView.findViewById(R.id.insureType);
        if (content != null) {
            String addressString = (String) content.get("address");
            String cityString = (String) content.get("city");
            String countyString = (String) content.get("county");
            String insuretype = (String) content.get("insuretype");
            String insures = "";
            // Digits 0 to 3 are each replaced by an insurance name. The names hold no ASCII
            // digits, so a later replace never alters an earlier one. For example, "0,3," becomes
            // "寿险,意外险,", and the trailing comma is then cut, leaving two names joined by one
            // comma. Digits outside 0–3 pass through unchanged.
            if (insuretype != null && !insuretype.equals("")) {
                insures = insuretype.replace("0", "寿险");
                insures = insures.replace("1", "养老险");
                insures = insures.replace("2", "健康险");
                insures = insures.replace("3", "意外险");
                if (insures.endsWith(",")) {
                    insures = insures.substring(0, insures.length() - 1);
                }

            }
            // The label is set only when insuretype has text; otherwise it keeps the freshly
            // inflated layout's default.
            if (!TextUtils.isEmpty(insuretype)) {
                insureType.setText(insures);
            }
            // City and county are shown separated by a single space.
            address.setText(cityString + " " + countyString);
        }

        return convertView;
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
}
