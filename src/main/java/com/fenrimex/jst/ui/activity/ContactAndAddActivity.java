/*
 * Shows one person's details, read either from the local contact row ("from_contact") or from
 * extras that the search screen passes in ("from_search"). Both paths fill contact, linkCode and
 * user, which the call, chat, add and clear-history actions then read. Add sends an addContact
 * request whose reply goes to requestHandler. On success it stores the person as a friend, returns
 * result 1005 and closes the screen. setupRequest removes the shown contact from the database and
 * from ContactActivity.checkeMap, then finishes.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.sortlistview.ContactListAdapter;
import com.fenrimex.jst.sortlistview.SortModel;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactAndAddActivity extends BaseActivity {
	/**
	 * Handles the reply to the add request; msg.obj must not be null. "0000" is the success code.
	 * "S0001" shows the already-in-list message, and any other code is shown with its value.
	 */
	protected Handler requestHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String data = msg.obj.toString();
			if (!TextUtils.isEmpty(data)) {
				HashMap<String, Object> map = (HashMap<String, Object>) JsonParser
				.decode(data);
				if (map == null) {
					showMsg("服务器返回数据格式有误！");
				} else {
					String rescode = (String) map.get("rescode");
					if ("0000".equals(rescode)) {
						showMsg("添加成功");
						// The copy keeps the relation_type change out of the shown contact map.
						content = new HashMap<String, Object>(contact);
						content.put("relation_type", "好友");
						DBUtils.getInstance(mContext).saveContact(content, 0, Utils.getOprId(mContext));
						addMap.put((String) content.get("linkCode"), true);
						List<SortModel> list = (List<SortModel>) (List) db.queryContact(Utils.getOprId(mContext));
						ContactListAdapter adapter = new ContactListAdapter(mContext, list);
						adapter.updateListView(list);
						// 1005 is the same value as ContactActivity.RESULT_CODE_GROUPINFOACTIVITY.
						ContactAndAddActivity.this.setResult(RESULT_CODE_GROUPINFOACTIVITY, new Intent());
						finish();
						ContactAndAddActivity.this.overridePendingTransition(
								R.anim.new_dync_in_from_right,
								R.anim.new_dync_out_to_left);
					} else if ("S0001".equals(rescode)) {
						showMsg("此人已在您的联系人列表");
					} else {
						showMsg("服务器异常！rescode=" + rescode);
					}
				}
			}
		}
	};

	private ImageView photoIv;
	private TextView userTv;
	private TextView nameTv;
	private ImageView sexTv;
	private TextView phoneTv;
	private TextView locationTv;
	private Button addButton;
	public static final int RESULT_CODE_SEARHACTIVITY = 1004;
	public static final int RESULT_CODE_GROUPINFOACTIVITY = 1005;
	/**
	 * Comes from the extras. A value of "1" hides the add button in setupData.
	 */
	String flag = "";
	private Map<String, Object> content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_contactinfo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.new_dync_in_from_right,
					R.anim.new_dync_out_to_left);
			break;
		case R.id.llTelCall:
			// The call and chat actions read contact, which setupView fills from the database row
			// or from the extras.
			String phone = (String) contact.get("linkTel");
			String name = (String) contact.get("linkName");
			if (!TextUtils.isEmpty(phone)) {
				callTel(name, phone);
			} else {
				showMsg("电话号码为空");
			}
			break;
		case R.id.contact_intochat:
			// Passes the contact's linkCode and name on to the chat screen.
			accessNextPage(ChatActivity.class, "from_contact_info", (String) contact.get("linkCode"), (String) contact.get("linkName"), false, false);
			break;

		case R.id.contact_add:

			// linkCode stays null when the "from_contact" lookup finds no row.
			NetUtils.addContact(mContext, AppConstants.oprName, Utils.getOprId(mContext), linkCode, requestHandler);
			break;
		case R.id.contact_clear:
			// Confirmation before clearing. Button 2 deletes this user's message history and then
			// the conversation; button 3 only closes the dialog.
			dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			dialog.setBtn1Text("清空消息记录？");
			dialog.setBtn2Text("确定");
			dialog.setBtn2OnclickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// user holds the linkCode taken from the extras. Both the history and the
					// conversation are removed under it.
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
		default:
			break;
		}
	}

	public void back(View v) {
		finish();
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

		// getExtras() must not be null. Any string_param other than the two handled leaves contact
		// null and every field blank.
		String from = getIntent().getExtras().getString("string_param");
		flag = getIntent().getExtras().getString("flag");
		if ("from_contact".equals(from)) {
			user = getIntent().getExtras().getString("string_wparam");
			String relation_type = getIntent().getExtras().getString("string_dwparam");
			if (!TextUtils.isEmpty(user)) {
				// The row must match both the user code and relation_type.
				contact = db.queryContactById(user, relation_type);
				if (contact != null) {
					String pic = (String) contact.get("pic");
					if (!TextUtils.isEmpty(pic)) {
						// loadImage with a listener lets the bitmap be rounded before display. The
						// search path uses displayImage and is not rounded.
						imageLoader.loadImage(pic, options,new ImageLoadingListener() {
							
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
								photoIv.setImageBitmap(Utils.toRoundBitmap(loadedImage));
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
					} else {
						// Only "男" picks the male default. Any other value, including null, gives
						// the other image.
						if ("男".equals(contact.get("linkSex"))) {
							photoIv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
									.openRawResource(R.drawable.bg_photo_nan_default),
									null, opt)));
						} else {
							photoIv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
									.openRawResource(R.drawable.bg_photo_nv_default),
									null, opt)));
						}
					}
					linkCode = (String) contact.get("linkCode");
					userTv.setText((CharSequence) contact.get("linkCode"));
					nameTv.setText((CharSequence) contact.get("linkName"));
					sexTv.setBackgroundResource(getSex((CharSequence) contact
							.get("linkSex")));
					phoneTv.setText((CharSequence) contact.get("linkTel"));
					locationTv.setText((CharSequence) contact
							.get("linkCompanyName"));
				}
			}
		} else if ("from_search".equals(from)) {
			String linkName = getIntent().getExtras().getString("linkName");
			String pic = getIntent().getExtras().getString("pic");
			String linkSex = getIntent().getExtras().getString("linkSex");
			linkCode = getIntent().getExtras().getString("linkCode");
			String linkTel = getIntent().getExtras().getString("linkTel");
			String linkCompanyName = getIntent().getExtras().getString("linkCompanyName");
			user = linkCode;
			contact = new HashMap<String, Object>();
			// Builds contact from the same six extras, so the click handlers read it exactly as on
			// the database path.
			for (String key : new String[] { "linkCode", "linkName", "pic", "linkSex", "linkTel", "linkCompanyName" })
				contact.put(key, getIntent().getExtras().getString(key));
			if (!TextUtils.isEmpty(pic)) {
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
		addButton = (Button) findViewById(R.id.contact_add);
		// When hidden the button keeps its listener; INVISIBLE views still take up layout space.
		if ("1".equals(flag)) {
			addButton.setVisibility(View.INVISIBLE);
		} else {
			addButton.setVisibility(View.VISIBLE);
		}
		addButton.setOnClickListener(this);
	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId,HashMap<String, Object> data) {
		// Every result is treated as a completed deletion of the shown contact.
		showMsg("删除成功");
		db.deleteContactByLinkCode((String) contact.get("linkCode"));
		Iterator<String> iterator = ContactActivity.checkeMap.keySet().iterator();
		while (iterator.hasNext()) {
			// Breaking right after the remove means the iterator is never advanced again after the
			// map has changed.
			String key = iterator.next();
			if (key.equals(contact.get("linkCode"))) {
				ContactActivity.checkeMap.remove(key);
				break;
			}
		}
		finish();
	}

	/**
	 * "男" maps to the male drawable. Everything else, including null, maps to the female drawable.
	 */
	private int getSex(CharSequence gender) {
		return "男".equals(gender) ? R.drawable.male : R.drawable.female;
	}

	private Map<String, Object> contact;

	private String user;

	private String linkCode;
	/**
	 * Records each linkCode added on this screen as true.
	 */
	private Map<String, Boolean> addMap = new HashMap<String, Boolean>();

	/**
	 * This one field is shared by the clear-history dialog and the call dialog, so the latest
	 * dialog replaces the reference.
	 */
	private PopDialog dialog;

	/**
	 * Shows a dialog titled with the name. Button 2 dials phoneNum and closes the dialog, and
	 * button 3 only closes it.
	 */
	private void callTel(String name, final String phoneNum) {
		dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setBtn1Text("联系人\"" + name + "\"");
		dialog.setBtn2Text("呼叫联系人");
		dialog.setBtn2OnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.callUseNumber(mContext, phoneNum);
				dialog.dismiss();
			}
		});

		dialog.setBtn3OnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

}
