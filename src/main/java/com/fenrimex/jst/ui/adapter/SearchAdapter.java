/*
 * Shows contact search results, each row with a name, a round photo and an add button. Photos load
 * by URL through the inherited image loader, or fall back to a default picked by sex, and are cut
 * round before display. Tapping add stores the tapped row in content and passes the tap to
 * SearchActivity.onItemClick. requestHandler handles the add reply: on success it saves that
 * stored row as a contact and records its linkCode in addMap. content is therefore shared between
 * onClick and the handler and must be set before a success reply arrives.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.ui.activity.SearchActivity;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchAdapter extends BaseListAdapter implements OnClickListener {
    private Map<String, Object> content;
    /**
     * Overwritten with each bound row's linkCode, so it holds the code of the row bound most
     * recently, not the tapped one.
     */
    public static String contact_id;
    BitmapFactory.Options opt = new BitmapFactory.Options();

    public Context context;
    /**
     * linkCodes of contacts added successfully, each mapped to true.
     */
    private Map<String, Boolean> addMap = new HashMap<String, Boolean>();

    /**
     * Image settings: clear the view before loading, cache in memory and on disc, scale exactly,
     * decode as RGB_565 and fade in over 300 ms.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheInMemory()
            .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300)).build();

    public SearchAdapter() {
        super();
    }

    public SearchAdapter(Context context, ArrayList<Map<String, Object>> list) {
        super(context, list);
        this.context = context;
        // Decode options for the default photos: 16-bit RGB_565 pixels, with the purgeable and
        // input-shareable flags set.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Map<String, Object> content = mContentList.get(position);
        convertView = mInflater.inflate(R.layout.adapter_search, null);
        TextView searchName = (TextView) convertView.findViewById(R.id.search_name);
        // Declared final so the loading listener can set the bitmap when loading completes, which
        // may be after getView has returned.
        final ImageView searchPhoto = (ImageView) convertView.findViewById(R.id.search_photo);
        ImageView searchAdd = (ImageView) convertView.findViewById(R.id.search_add);
        if (content != null) {
            String fname = (String) content.get("linkName");
            // 姓名
            if (!TextUtils.isEmpty(fname)) {
                searchName.setText(fname);
            }
            String pic = (String) content.get("pic");
            if (!TextUtils.isEmpty(pic)) {
                // Only completion is handled; a failed or cancelled load leaves the photo view as
                // inflated.
                imageLoader.loadImage(pic, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        searchPhoto.setImageBitmap(Utils.toRoundBitmap(loadedImage));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

            } else {
                // 显示默认的联系人头像
                if ("男".equals(content.get("linkSex"))) {
                    // Only an exact match on the male marker picks the male default photo. Any
                    // other value, or none, gets the female one.
                    searchPhoto.setImageBitmap(Utils.toRoundBitmap(BitmapFactory
                            .decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nan_default),
                                    null, opt)));
                } else {
                    searchPhoto.setImageBitmap(Utils.toRoundBitmap(BitmapFactory
                            .decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nv_default),
                                    null, opt)));
                }

            }
            searchAdd.setOnClickListener(this);
            // The row position is stored in the tag so that onClick can find this row's map.
            searchAdd.setTag(position);
            contact_id = (String) mContentList.get(position).get("linkCode");
        }

        return convertView;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_add:
                // The context must be a SearchActivity, otherwise this cast throws
                // ClassCastException. The tapped row opens the add screen with its person, as a
                // row tap does. The tapped row is the content that an add reply refers to.
                content = mContentList.get((Integer) v.getTag());
                SearchActivity activity = (SearchActivity) context;
                activity.onItemClick(null, v, (Integer) v.getTag(), 0);
                break;
            default:
                break;
        }
    }

    public void showMsg(String msg) {
        Toast.makeText(mContext, msg, 2 * 1000).show();
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the adapter, and replies are handled on that thread. msg.obj must be non-null, since
     * toString is called on it. An empty reply is ignored without a message.
     */
    protected Handler requestHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            String responseMsg = msg.obj.toString();
            if (!TextUtils.isEmpty(responseMsg)) {
                @SuppressWarnings("unchecked") HashMap<String, Object> obj = (HashMap<String, Object>) JsonParser
                        .decode(responseMsg);
                // A reply that does not decode into a map shows a data-format error and stops.
                if (obj == null) {
                    showMsg("服务器返回数据格式有误！");
                    return;
                }
                String rescode = (String) obj.get("rescode");

                // On "0000", the row stored by onClick is marked with a friend relation and saved
                // to the local database under the current operator id. Its linkCode is then noted
                // in addMap before the list redraws. "S0001" means the person is already a
                // contact, and any other code is shown with its value.
                if ("0000".equals(rescode)) {

                    showMsg("添加成功");

                    content.put("relation_type", "好友");
                    DBUtils.getInstance(mContext).saveContact(content, 0, Utils.getOprId(mContext));

                    addMap.put((String) content.get("linkCode"), true);

                    SearchAdapter.this.notifyDataSetChanged();

                } else if ("S0001".equals(rescode)) {
                    showMsg("此人已在您的联系人列表");

                } else {
                    showMsg("服务器异常！rescode=" + rescode);
                }

            }
        }

    };

}
