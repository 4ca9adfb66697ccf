/*
 * Shows one contact's public card. setupData reads the user code and relation type from the
 * launching intent, looks the contact up in the local database, and fills in the name and a
 * rounded avatar. onClick handles the buttons: back finishes with a slide animation, the chat
 * button opens ChatActivity for the stored contact, and the clear button asks for confirmation
 * before deleting that user's messages. setHead is shared by the header photo and the
 * PublicInfoAdapter rows, and the rows fall back to bundled male or female pictures.
 */
package com.fenrimex.jst.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactPublicInfoActivity extends BaseActivity {
	private ImageView photoIv;
	private TextView nameTv;
	private ListView lvContactPublic;
	/**
	 * Row data for PublicInfoAdapter. It starts null and must be assigned before an adapter over
	 * it is attached, because getCount reads its size.
	 */
	private ArrayList<Map<String,Object>> mContentList = null;
	private String user;
	/**
	 * Local database row for user and relation. It stays null when no user code was passed or
	 * nothing matched, which turns off the chat button and leaves the header empty.
	 */
	private Map<String,Object> contact;
	/**
	 * Kept in a field so that the confirm and cancel listeners created in onClick can dismiss the
	 * same dialog.
	 */
	private PopDialog dialog;
	private LinearLayout llContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_contactinfo_public);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:// 返回
			finish();
			overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
			break;
		case R.id.contact_intochat:
			// linkCode and linkName come from the contact map loaded in setupData, and both casts
			// expect String values. Without a stored contact there is no chat to open.
			if (contact != null)
				accessNextPage(ChatActivity.class, "from_contact_info", (String)contact.get("linkCode") ,
						(String)contact.get("linkName"), false, false);
			break;
		case R.id.contact_clear:
			// Button 2 deletes this user's message history under the current operator id and also
			// the conversation entry. Button 3 only closes the dialog, and so does a touch outside
			// it.
			dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			dialog.setBtn1Text("清空消息记录？");
			dialog.setBtn2Text("确定");
			dialog.setBtn2OnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					db.deleteHistoryInfo(user, Utils.getOprId(mContext));
					db.deleteConversation(user);
					dialog.dismiss();
				}
			});
			dialog.setBtn3OnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	@Override
	protected void setupView() {
		photoIv = (ImageView) findViewById(R.id.contact_info_photo);
		nameTv = (TextView) findViewById(R.id.contact_info_name);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.contact_clear).setOnClickListener(this);
		findViewById(R.id.contact_intochat).setOnClickListener(this);
		llContent = (LinearLayout) findViewById(R.id.llContent);
	}

	@Override
	protected void setupData() {
		user = getIntent().getStringExtra("string_wparam");//用户code
		String relation = getIntent().getStringExtra("string_dwparam");//关系类型
		// The database lookup runs only with a non-empty user code. The relation may be null and
		// is passed on as it is.
		if(!TextUtils.isEmpty(user)){
			contact = db.queryContactById(user, relation);
		}
		// 显示名称和头像
		if (contact != null) {
			nameTv.setText((String) contact.get("linkName"));
			// The avatar download starts only for a non-empty picture address; otherwise the
			// layout's own image stays.
			if (!TextUtils.isEmpty((String) contact.get("pic"))) {
				setHead((String) contact.get("pic"), photoIv);
			}
		}
	}

	@Override
	protected void sendRequest(Handler handler) {
		
	}

	@Override
	protected void setupRequest(int what, int requestId,	HashMap<String, Object> map) {
		
	}

	/**下载头像并设置为圆形头像*/
	private void setHead(String pic,final ImageView img){
		// loadImage has no target view. The rounded bitmap is set on img only in
		// onLoadingComplete, and only while img is still tagged with this picture (getView tags a
		// recycled row anew), so a failed or cancelled load, or a late one for a recycled row,
		// leaves img unchanged.
		img.setTag(pic);
		imageLoader.loadImage(pic,options, new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
			}
			public void onLoadingComplete(String imageUri, View view,	Bitmap loadedImage) {
				if (imageUri.equals(img.getTag()))
					img.setImageBitmap(Utils.toRoundBitmap(loadedImage));
			}
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	
	class PublicInfoAdapter extends BaseAdapter{
		/**
		 * One holder reference is shared by all calls. getView reassigns it from the row view's
		 * tag each time, so it only holds meaning during a single getView call.
		 */
		private ViewHolder viewholer = null;
		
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
			Map<String,Object> content = mContentList.get(position);
			// New rows are inflated once and keep their ViewHolder in the view tag. Recycled rows
			// reuse the stored views instead of searching for them again.
			if (convertView == null) {
				viewholer = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_contactinfo_public, null);
				viewholer.img = (ImageView) convertView.findViewById(R.id.ic_user);
				viewholer.relation = (TextView) convertView.findViewById(R.id.public_name);
				viewholer.name = (TextView) convertView.findViewById(R.id.public_user);
				convertView.setTag(viewholer);
			} else {
				viewholer = (ViewHolder) convertView.getTag();
			}
			
			//设置头像
			String pic = (String)content.get("pic");
			// Tagging before the branch marks the row with its current picture, so a download
			// still running for what this recycled row showed before no longer matches and is
			// dropped.
			viewholer.img.setTag(pic);
			if(!TextUtils.isEmpty(pic)){
				setHead(pic, viewholer.img);
			}else if("男".equals(content.get("linkSex"))){
				viewholer.img.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nan_default), null, opt)));
			}else if("女".equals(content.get("linkSex"))){
				viewholer.img.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nv_default), null, opt)));
			}
			
			//设置成员角色
			viewholer.relation.setText((String) content.get("relation_type"));
			
			//设置成员姓名
			viewholer.name.setText((String)content.get("linkName"));
			
			return convertView;
		}
		
		final class ViewHolder {
			ImageView img;
			TextView relation;
			TextView name;
		}
	}
}
