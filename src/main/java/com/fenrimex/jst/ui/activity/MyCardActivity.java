/*
 * Shows the operator's card from the AppConstants.oprInfo map and offers a photo change, dialing
 * and logout. setupData fills the text fields, while onResume reloads the photo each time the
 * screen comes back to the front, so a picture set in SetPhotoActivity shows up on return. Logout
 * runs only after the confirm dialog's left button is pressed.
 */
package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.utils.Utils;

import java.util.HashMap;

public class MyCardActivity extends BaseActivity {

	private ImageView photoIv;
	private Button setPhotoBtn;
	private TextView userTv;//用户名：对应服务人员工号
	private TextView nameTv;//姓名：
	private TextView sexTv;//性别：
	private TextView phoneTv;//电话：
	private Button dialBtn;//拨打电话 快捷按钮
	private TextView locationTv;//分公司/机构：
	private Button logoutBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_mycard);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing or empty pic entry leaves the default background set in setupData;
		// TextUtils.isEmpty also treats null as empty.
		String pic = (String) AppConstants.oprInfo.get("pic");
		if (!TextUtils.isEmpty(pic)) {
			imageLoader.displayImage(pic, photoIv, options);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_setphoto:
		// Both the button and the mycard_setphoto view open the photo page.
		case R.id.mycard_setphoto:
			accessNextPage(SetPhotoActivity.class, false);
			break;
		case R.id.mycard_dial:
			// Dials whatever number setupData put into phoneTv.
			Utils.callUseNumber(mContext, phoneTv.getText().toString());
			break;

		case R.id.btn_logout:
			// Declared final so the listener below can dismiss it; only the left button is given
			// an action here.
			final CustomDialog dialog = new CustomDialog(mContext);
			dialog.setTitle("提示");
			dialog.setContent("退出当前账号！");
			dialog.setLeftListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mController.logout();
				}
			});
			dialog.show();
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("我的名片", true);
		photoIv = (ImageView) findViewById(R.id.mycard_photo);
		setPhotoBtn = (Button) findViewById(R.id.btn_setphoto);
		setPhotoBtn.setOnClickListener(this);
		userTv = (TextView) findViewById(R.id.mycard_user);
		nameTv = (TextView) findViewById(R.id.mycard_name);
		sexTv = (TextView) findViewById(R.id.mycard_sex);
		phoneTv = (TextView) findViewById(R.id.mycard_phone);
		dialBtn = (Button) findViewById(R.id.mycard_dial);
		dialBtn.setOnClickListener(this);
		locationTv = (TextView) findViewById(R.id.mycard_location);
		logoutBtn = (Button) findViewById(R.id.btn_logout);
		logoutBtn.setOnClickListener(this);

		findViewById(R.id.mycard_setphoto).setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		// With an empty oprInfo, every field keeps its layout content.
		if (!AppConstants.oprInfo.isEmpty()) {
			userTv.setText(Utils.getOprId(mContext));
			nameTv.setText(AppConstants.oprName);
			
			String sex = (String) AppConstants.oprInfo.get("oprSex");
			// An oprSex of 1 sets the male text and default photo, and 2 sets the female ones; any
			// other value leaves both unset.
			if ("1".equals(sex)) {
				sexTv.setText("男");
				photoIv.setBackgroundResource(R.drawable.bg_photo_nan_default);
			} else if ("2".equals(sex)) {
				sexTv.setText("女");
				photoIv.setBackgroundResource(R.drawable.bg_photo_nv_default);
			}
			
			String location = (String) AppConstants.oprInfo.get("orgName");
			String phone = (String) AppConstants.oprInfo.get("oprTel");
			phoneTv.setText(phone);
			locationTv.setText(location);
		}
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {

	}

}
