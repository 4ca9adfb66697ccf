/*
 * Shows one contact's details and offers call, chat, clear-history and delete actions. setupView
 * fills the views and the shared fields user and contact from the intent, either from a local db
 * row or straight from extras. The onClick branches then read those two fields. The delete branch
 * sends a network request with requestHandler, and setupRequest holds the local clean-up: it
 * removes the row, drops the code from ContactActivity.checkeMap and closes the screen. onCreate
 * reads user after init, so it relies on user having been set by then.
 */
package com.fenrimex.jst.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shows one contact. "string_param" picks the source: "from_contact" loads the row from the local
 * db and keeps it in contact, while "from_search" fills the views and contact from intent extras.
 */
public class ContactInfoActivity extends BaseActivity {
	private ImageView photoIv;
	private TextView userTv;
	private TextView nameTv;
	private ImageView sexTv;
	private TextView phoneTv;
	private TextView locationTv;
	/**
	 * Code of the shown person: string_wparam on the from_contact path, linkCode on the
	 * from_search path. It keys the friend check, the history and conversation deletes.
	 */
	private String user;
	/**
	 * Row map read by every action branch. On the from_contact path it stays null when user is
	 * empty or the query finds no row.
	 */
	private Map<String, Object> contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_contactinfo);
		// The delete button shows only when this person is stored as a friend, whichever of the
		// person's rows setupView loaded.
		findViewById(R.id.btn_delete_contact).setVisibility(db.queryContactById(user, "好友") != null ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void setupView() {
		photoIv = (ImageView) findViewById(R.id.contact_info_photo);
		userTv = (TextView) findViewById(R.id.contact_info_user);
		nameTv = (TextView) findViewById(R.id.contact_info_name);
		sexTv = (ImageView) findViewById(R.id.contact_info_sex);
		phoneTv = (TextView) findViewById(R.id.contact_info_phone);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.contact_clear).setOnClickListener(this);
		findViewById(R.id.llTelCall).setOnClickListener(this);
		locationTv = (TextView) findViewById(R.id.contact_info_location);
		findViewById(R.id.contact_intochat).setOnClickListener(this);
		findViewById(R.id.btn_delete_contact).setOnClickListener(this);

		// Any other string_param value runs neither branch, so the views keep their layout
		// defaults and user and contact stay null.
		String from = getIntent().getExtras().getString("string_param");
		if ("from_contact".equals(from)) {
			user = getIntent().getExtras().getString("string_wparam");
			String relation_type = getIntent().getExtras().getString(
					"string_dwparam");
			if (!TextUtils.isEmpty(user)) {
				// The same user can have rows under several relation types, so string_dwparam
				// picks which one is shown.
				contact = db.queryContactById(user, relation_type);
			}
			final Map<String, Object> contact = this.contact;
			if (contact != null) {
				final String pic = (String) contact.get("pic");
				if (!TextUtils.isEmpty(pic)) {
					// loadImage only hands back a bitmap, which is then round-cropped into
					// photoIv. A failed or cancelled load leaves the photo as the layout set it.
					imageLoader.loadImage(pic, options,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									photoIv.setImageBitmap(Utils
											.toRoundBitmap(loadedImage));
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				} else {
					// No picture: "男" picks the male default head, and any other value, null
					// included, picks the female one. The default is decoded with opt and
					// round-cropped like a loaded photo.
					if ("男".equals(contact.get("linkSex"))) {
						photoIv.setImageBitmap(Utils
								.toRoundBitmap(BitmapFactory.decodeStream(
										mContext.getResources()
												.openRawResource(
														R.drawable.bg_photo_nan_default),
										null, opt)));
					} else {
						photoIv.setImageBitmap(Utils
								.toRoundBitmap(BitmapFactory.decodeStream(
										mContext.getResources()
												.openRawResource(
														R.drawable.bg_photo_nv_default),
										null, opt)));
					}
				}
				userTv.setText((CharSequence) contact.get("linkCode"));
				nameTv.setText((CharSequence) contact.get("linkName"));
				// getSex applies the same "男"-or-else rule to the sex icon.
				sexTv.setBackgroundResource(getSex(((CharSequence) contact
						.get("linkSex"))));
				phoneTv.setText((CharSequence) contact.get("linkTel"));
				locationTv.setText((CharSequence) contact.get("linkCompanyName"));
				// Only a row whose own relation_type is "好友" shows the button here. The listener
				// set again is the same one registered earlier in this method.
				if ("好友".equals(contact.get("relation_type"))) {
					findViewById(R.id.btn_delete_contact).setVisibility(
							View.VISIBLE);
					findViewById(R.id.btn_delete_contact).setOnClickListener(
							this);
				}
			}
		} else if ("from_search".equals(from)) {
			String linkName = getIntent().getExtras().getString("linkName");
			String pic = getIntent().getExtras().getString("pic");
			String linkSex = getIntent().getExtras().getString("linkSex");
			String linkCode = getIntent().getExtras().getString("linkCode");
			String linkTel = getIntent().getExtras().getString("linkTel");
			String linkCompanyName = getIntent().getExtras().getString(
					"linkCompanyName");
			// linkCode doubles as user so that clear-history and the friend check in onCreate use
			// the contact's code.
			user = linkCode;
			contact = new HashMap<String, Object>();
			// contact is rebuilt from the same extras so that the onClick branches work as on the
			// db path. This map has no relation_type key.
			for (String key : new String[] { "linkCode", "linkName", "pic", "linkSex", "linkTel", "linkCompanyName" })
				contact.put(key, getIntent().getExtras().getString(key));
			if (!TextUtils.isEmpty(pic)) {
				// Unlike the db path, the image is shown without round-cropping, and the default
				// heads are set as background rather than bitmap.
				imageLoader.displayImage(pic, photoIv, options);
			} else {
				if ("男".equals(linkSex)) {
					photoIv.setBackgroundResource(R.drawable.bg_photo_nan_default);
				} else {
					photoIv.setBackgroundResource(R.drawable.bg_photo_nv_default);
				}
			}
			userTv.setText(linkCode);
			nameTv.setText(linkName);
			sexTv.setBackgroundResource(getSex(linkSex));
			phoneTv.setText(linkTel);
			locationTv.setText(linkCompanyName);
		}
	}

	@Override
	protected void setupData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			// Runs after finish so that the slide animation replaces the default exit transition.
			overridePendingTransition(R.anim.new_dync_in_from_right,
					R.anim.new_dync_out_to_left);
			break;
		case R.id.llTelCall:
			// The call, chat and delete branches all read contact, which setupView fills on both
			// paths. A null or empty linkTel shows a message instead of the call dialog.
			String phoneNum = (String) contact.get("linkTel");
			String name = (String) contact.get("linkName");
			if(!TextUtils.isEmpty(phoneNum)){
				callTel(name, phoneNum);
			}else{
				showMsg("电话号码为空");
			}
			break;

		case R.id.contact_intochat:
			// Opens the chat with the contact's linkCode and linkName as the target.
			accessNextPage(ChatActivity.class, "from_contact_info",
					(String) contact.get("linkCode"),
					(String) contact.get("linkName"), false, false);
			break;
		case R.id.contact_clear:
			// The confirm button deletes this person's history for the current operator id, then
			// the conversation. The other button only dismisses. Texts are set after show.
			final PopDialog dialog = new PopDialog(mContext,
					R.style.ProgressDialog_Theme);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			dialog.setBtn1Text("清空消息记录？");
			dialog.setBtn2Text("确定");
			dialog.setBtn2OnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					db.deleteHistoryInfo(user,
							Utils.getOprId(ContactInfoActivity.this.mContext));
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
		case R.id.btn_delete_contact:
			// The left button dismisses the dialog first, then sends the delete for linkCode
			// through requestHandler. Nothing local changes until setupRequest runs.
			final CustomDialog dialog2 = new CustomDialog(mContext);
			dialog2.setTitle("提示");
			dialog2.setContent("是否要删除联系人\"" + this.contact.get("linkName")
					+ "\"?");
			dialog2.setLeftListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog2.dismiss();
					NetUtils.deleteContact(ContactInfoActivity.this.mContext,
							Utils.getOprId(ContactInfoActivity.this.mContext),
							(String) ContactInfoActivity.this.contact
									.get("linkCode"), requestHandler);
				}
			});
			dialog2.show();
		}
	}

	/**
	 * Finishes without the slide transition that the back button case uses.
	 */
	public void back(View view) {
		finish();
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	/**
	 * Ignores what, requestId and data: every call reports success, deletes the local row by
	 * linkCode, removes that code from the contact screen's selection map and finishes. The break
	 * right after remove matters, since advancing a standard map's key iterator after a direct
	 * remove throws ConcurrentModificationException.
	 */
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		showMsg("删除成功");
		db.deleteContactByLinkCode((String) this.contact.get("linkCode"));
		Set<String> keys = ContactActivity.checkeMap.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals(this.contact.get("linkCode"))) {
				ContactActivity.checkeMap.remove(key);
				break;
			}
		}
		finish();
	}

	/**
	 * "男" maps to the male icon, and anything else, null included, to the female one.
	 */
	private int getSex(CharSequence sex) {
		if ("男".equals(sex)) {
			return R.drawable.male;
		} else {
			return R.drawable.female;
		}
	}

	/**
	 * Held in a field so the button listeners can dismiss it; each callTel call replaces it.
	 */
	private PopDialog callDailog;

	/**
	 * Shows a dialog naming the contact. Its second button dials phoneNum through
	 * Utils.callUseNumber and dismisses, and its third only dismisses.
	 */
	private void callTel(final String name, final String phoneNum) {
		callDailog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
		callDailog.setCanceledOnTouchOutside(true);
		callDailog.show();
		callDailog.setBtn1Text("联系人\"" + name + "\"");
		callDailog.setBtn2Text("呼叫联系人");
		callDailog.setBtn2OnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.callUseNumber(mContext, phoneNum);
				callDailog.dismiss();
			}
		});
		callDailog.setBtn3OnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callDailog.dismiss();
			}
		});
	}
}
