/*
 * Builds each conversation row from a map: name, time, body, unread badge and an avatar chosen by
 * conversation type. Multi conversations get a fixed image, and group conversations get a collage
 * of two to four tiles from a "|"-separated groupImage string. Other conversations get the
 * contact's picture found through DBUtils, falling back to bundled drawables by sex or by special
 * user id. getFilter swaps mContentList for the results of a database search and refreshes the
 * list, while showImage loads a bitmap through the shared image loader and crops it with
 * Utils.toRectangleBitmap before setting it.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * 会话适配器
 */
public class ConversationAdapter extends BaseListAdapter implements Filterable {
	public ConversationAdapter(){
		
	}
	   /**
	    * Decode settings for the bundled default avatars. The two-argument constructor sets
	    * RGB_565 and purgeable input, while the no-argument one leaves the defaults.
	    */
	   BitmapFactory.Options opt = new BitmapFactory.Options();  
	public ConversationAdapter(Context context, ArrayList<Map<String, Object>> contentList) {
		super(context, contentList);
		opt.inPreferredConfig = Bitmap.Config.RGB_565;    
    	opt.inPurgeable = true;    
    	opt.inInputShareable = true; 
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 final Map<String, Object> item = mContentList.get(position);
		
		// A new row is inflated on every call and convertView is ignored, so no image, visibility
		// or badge state from an earlier row carries over.
		convertView = mInflater.inflate(R.layout.adapter_conversation, null);
		TextView nameTv = (TextView) convertView.findViewById(R.id.conversation_name);
		TextView timeTv = (TextView) convertView.findViewById(R.id.conversation_time);
		TextView contentTv = (TextView) convertView.findViewById(R.id.conversation_content);
		TextView unredcountTv = (TextView) convertView.findViewById(R.id.conversation_unredcount);
		ImageView photoIv = (ImageView) convertView.findViewById(R.id.conversation_photo);
		// The contact lookup key falls back to linkIDs when user is null or empty.
		String user=(String) item.get("user");
		if(TextUtils.isEmpty(user)){
			user=(String) item.get("linkIDs");
		}
		// The default layout shows the single-photo container, and the group cases below switch to
		// one of the multi-tile containers.
		convertView.findViewById(R.id.group_photo2).setVisibility(View.GONE);
		convertView.findViewById(R.id.group_photo3).setVisibility(View.GONE);
		convertView.findViewById(R.id.group_photo4).setVisibility(View.GONE);
		convertView.findViewById(R.id.group_photo1).setVisibility(View.VISIBLE);
		// The cast unboxes conversationType, so a row without that key throws NullPointerException
		// here.
		if(AppConstants.CONVERSATION_TYPE_MULTI==(Integer)item.get("conversationType")){
			photoIv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bg_muti_default));
		}else if(AppConstants.CONVERSATION_TYPE_GROUP==(Integer)item.get("conversationType")){
			String groupImage=(String) item.get("groupImage");
			
			if(!TextUtils.isEmpty(groupImage)){
				// split takes a regex, so the pipe is escaped; for example "a|b|c" gives three
				// entries and the three-tile layout. Any other count, such as one or five, hits
				// default and leaves the single-photo container visible with no image set.
				String[] groupImageArray=groupImage.split("\\|");
				switch (groupImageArray.length) {
				case 2:
					convertView.findViewById(R.id.group_photo2).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.group_photo3).setVisibility(View.GONE);
					convertView.findViewById(R.id.group_photo4).setVisibility(View.GONE);
					convertView.findViewById(R.id.group_photo1).setVisibility(View.GONE);
					ImageView photo21 = (ImageView) convertView.findViewById(R.id.conversation_photo21);
					ImageView photo22 = (ImageView) convertView.findViewById(R.id.conversation_photo22);
					
					final String url = groupImageArray[0];
					// An entry ending in "=" gets the bundled male default avatar, decoded with
					// opt, instead of a network load.
					if(url.endsWith("=")){
						photo21.setImageBitmap(Utils.toRectangleBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nan_default),null,opt),true));
					}else {
						showImage(groupImageArray[0], photo21,true);
					}
					final String url1 = groupImageArray[1];
					if(url1.endsWith("=")){
						photo22.setImageBitmap(Utils.toRectangleBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nan_default),null,opt),true));
					}else {
						showImage(groupImageArray[1], photo22,true);
					}
					break;
				case 3:
					convertView.findViewById(R.id.group_photo2).setVisibility(View.GONE);
					convertView.findViewById(R.id.group_photo3).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.group_photo4).setVisibility(View.GONE);
					convertView.findViewById(R.id.group_photo1).setVisibility(View.GONE);
					ImageView photo31 = (ImageView) convertView.findViewById(R.id.conversation_photo31);
					ImageView photo32 = (ImageView) convertView.findViewById(R.id.conversation_photo32);
					ImageView photo33 = (ImageView) convertView.findViewById(R.id.conversation_photo33);
					// Only the first of the three tiles goes through showImage and
					// toRectangleBitmap; the other two are displayed directly by the loader.
					imageLoader.displayImage(groupImageArray[1], photo32, options);
					imageLoader.displayImage(groupImageArray[2], photo33, options);
					final String url3 = groupImageArray[0];
					if(url3.endsWith("=")){
						photo31.setImageBitmap(Utils.toRectangleBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nan_default),null,opt),false));
					}else {
						showImage(groupImageArray[0], photo31,false);
					}
					
					break;
				case 4:
					convertView.findViewById(R.id.group_photo2).setVisibility(View.GONE);
					convertView.findViewById(R.id.group_photo3).setVisibility(View.GONE);
					convertView.findViewById(R.id.group_photo4).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.group_photo1).setVisibility(View.GONE);
					ImageView photo41 = (ImageView) convertView.findViewById(R.id.conversation_photo41);
					ImageView photo42 = (ImageView) convertView.findViewById(R.id.conversation_photo42);
					ImageView photo43 = (ImageView) convertView.findViewById(R.id.conversation_photo43);
					ImageView photo44 = (ImageView) convertView.findViewById(R.id.conversation_photo44);
					imageLoader.displayImage(groupImageArray[0], photo41, options);
					imageLoader.displayImage(groupImageArray[1], photo42, options);
					imageLoader.displayImage(groupImageArray[2], photo43, options);
					imageLoader.displayImage(groupImageArray[3], photo44, options);
					break;
				default:
					break;
				}
			}else {
				// An empty or null groupImage sets the group default as the background of the
				// single photo.
				photoIv.setBackgroundResource(R.drawable.bg_group_default);
			}
			
			
		}else {
			
			// For a found contact, pic wins, then linkSex picks a default; a contact with no pic
			// and neither sex value leaves photoIv without an image.
			final Map<String, Object> contact = DBUtils.getInstance(mContext).queryContactById(user,false);
			if(contact!=null){
				String pic=(String) contact.get("pic");
				
				if(!TextUtils.isEmpty(pic)){
					imageLoader.displayImage(pic, photoIv, options);
				}else if("男".equals(contact.get("linkSex"))){
					photoIv.setBackgroundResource(R.drawable.bg_photo_nan_default);
				}else if("女".equals(contact.get("linkSex"))){
					photoIv.setBackgroundResource(R.drawable.bg_photo_nv_default);
				}
			}else{
				// When no stored contact exists, these fixed user ids map to their own icons and
				// any other id gets the male default.
				if("95500".equals(user)){
					photoIv.setBackgroundResource(R.drawable.ic_95500);
				}else if("BOTTLE".equals(user)){
					photoIv.setBackgroundResource(R.drawable.drift_bottle);
				}else if("TBWARN".equals(user)){
					photoIv.setBackgroundResource(R.drawable.kehuwanliu);
				}else {
					photoIv.setBackgroundResource(R.drawable.bg_photo_nan_default);
				}
			}
		}
		nameTv.setText((CharSequence) item.get("linkNames"));
		String time=Utils.timeToString((Long) item.get("timeStamp"));
		timeTv.setText(time);
		if(AppConstants.CONVERSATION_TYPE_SIGLE!=(Integer)item.get("conversationType")){
			String body=(String) item.get("body");
			// Everything up to and including the first colon is colored; for example "Tom: hi"
			// gives index 3 and a span over "Tom:". Without a colon the index is -1 and the span
			// is empty.
			int index=body.indexOf(":");
			SpannableStringBuilder ss=new SpannableStringBuilder((CharSequence) item.get("body"));
			ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.contact_info_bg)), 0, index+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			contentTv.setText(ss);
		}else{
			contentTv.setText((CharSequence) item.get("body"));
		}
		
		// The badge shows only for a positive count, and unreadCount must be present since it is
		// unboxed.
		if((Integer)item.get("unreadCount")>0){
			unredcountTv.setVisibility(View.VISIBLE);
			unredcountTv.setText((Integer)item.get("unreadCount")+"");
		}else{
			unredcountTv.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			// Filter runs performFiltering on a worker thread, so the database search stays off
			// the UI thread. Each keyword queries the database together with
			// Utils.getOprId(mContext) rather than narrowing the rows already shown.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				String keyword = constraint.toString();
				FilterResults results = new FilterResults();
				ArrayList<Map<String, Object>> conversations;
				conversations = DBUtils.getInstance(ConversationAdapter.this.mContext).searchConversation(keyword, Utils.getOprId(mContext));
				// searchConversation must return a non-null list, since size() is called on it.
				results.count = conversations.size();
				results.values = conversations;
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults result) {
				// This runs on the UI thread. The list reference is replaced rather than filled,
				// so the list passed to the constructor is no longer shown.
				ConversationAdapter.this.mContentList = (ArrayList<Map<String, Object>>) result.values;
				notifyDataSetChanged();
			}
		};
		return filter;
	}

	/**
	 * loadImage does not bind the bitmap to the view itself. The view is set only in
	 * onLoadingComplete after cropping, so a failed or cancelled load leaves imageview as it was.
	 */
	private void showImage(String url, final ImageView imageview,final boolean isErectRect) {
		imageLoader.loadImage(url, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imageview.setImageBitmap(Utils.toRectangleBitmap(loadedImage,isErectRect));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
}
