package com.fenrimex.jst.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 设置头像 (from 我的名片): shows the operator's picture and replaces it with a camera shot or a
 * gallery picture. As in SettingActivity, whose intents it uses, the picture is cropped square
 * and uploaded with NetUtils.uploadPhotoRequest; the reply's "pic" and "pic_big" go into
 * AppConstants.oprInfo.
 */
public class SetPhotoActivity extends BaseActivity {

	/** The gallery pick and the crop after a shot both return the cropped bitmap under this code. */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;

	private static final int CAMERA_WITH_DATA = 3023;

	private ImageView photoIv;

	/** The file the camera writes, set just before it starts. */
	private File mCurrentPhotoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_setphoto);
	}

	@Override
	protected void setupView() {
		setupTopBaseView("设置头像", true);
		photoIv = (ImageView) findViewById(R.id.setphoto_photo);
		findViewById(R.id.from_camera).setOnClickListener(this);
		findViewById(R.id.from_gallery).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		String pic = (String) AppConstants.oprInfo.get("pic");
		if (!TextUtils.isEmpty(pic)) {
			imageLoader.displayImage(pic, photoIv, options);
		} else {
			photoIv.setImageResource("1".equals(AppConstants.oprInfo.get("oprSex")) ? R.drawable.bg_photo_nan_default
					: R.drawable.bg_photo_nv_default);
		}
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		// The only request here is the upload.
		showMsg("设置头像成功");
		String pic = (String) data.get("pic");
		if (!TextUtils.isEmpty(pic)) {
			AppConstants.oprInfo.put("pic", pic);
			AppConstants.oprInfo.put("big_pic", data.get("pic_big"));
			imageLoader.displayImage(pic, photoIv, options);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.from_camera:
			File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
			dir.mkdirs();
			mCurrentPhotoFile = new File(dir, new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
			startForResult(SettingActivity.getTakePickIntent(mCurrentPhotoFile), CAMERA_WITH_DATA);
			break;
		case R.id.from_gallery:
			startForResult(SettingActivity.getPhotoPickIntent(), PHOTO_PICKED_WITH_DATA);
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == CAMERA_WITH_DATA) {
			startForResult(SettingActivity.getCropImageIntent(Uri.fromFile(mCurrentPhotoFile)), PHOTO_PICKED_WITH_DATA);
		} else if (requestCode == PHOTO_PICKED_WITH_DATA) {
			Bitmap photo = data.getParcelableExtra("data");
			if (photo == null)
				return;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			NetUtils.uploadPhotoRequest(mContext, Utils.getOprId(mContext),
					Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP), "", requestHandler);
		}
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			showMsg("没有可用的程序");
		}
	}
}
