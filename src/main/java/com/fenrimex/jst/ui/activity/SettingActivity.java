/*
 * Shows the logged-in operator's profile and lets them change the avatar, switch between ring and
 * vibrate alerts, log out, or open further settings screens. The avatar dialog offers two routes.
 * The camera route writes to a timestamped file under PHOTO_DIR and comes back as
 * CAMERA_WITH_DATA, then doCropPhoto sends it to the crop screen. The gallery route picks and
 * crops in one step. Both end in onActivityResult as PHOTO_PICKED_WITH_DATA, where the bitmap is
 * Base64-encoded and uploaded, and setupRequest stores the new URLs in AppConstants.oprInfo and
 * redraws the avatar. Alert choice is shared through AppConstants.isRing/isShake and the
 * "jst_setting" preferences.
 */
package com.fenrimex.jst.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 用户设置界面
 */
@SuppressLint("SimpleDateFormat")
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Edge length in pixels of the square image requested as outputX/outputY by both the
	 * gallery-pick intent and the crop intent.
	 */
	private static final int ICON_SIZE =100;

	/**
	 * Also used as the result code of the crop launched after a camera shot, so both avatar routes
	 * finish in the same onActivityResult branch.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;//图库选取照片

	private static final int CAMERA_WITH_DATA = 3023;// 照相
	
	public static final int REQUEST_CODE_TAKE_PHOTO_SYSTEM = 1001;
	
	public static final int REQUEST_CODE_TAKE_PHOTO_GALLERY = 1002;
	
	public static final int REQUEST_CODE_IMAGE_SYSTEM = 1003;

	/**
	 * Resolved once, when the class loads, from the external storage root.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	/**
	 * Set by doTakePhoto before the camera starts and read back when CAMERA_WITH_DATA returns, so
	 * the crop step knows which file the camera wrote.
	 */
	private File mCurrentPhotoFile;// 照相机拍照得到的图片

	private ImageView photoIv;
	private TextView userTv;
	private TextView nameTv;
	private TextView phoneTv;
	private ImageView sexTv;
	private TextView locationTv;
	private CheckBox soundOrShake;

	/**
	 * Shared by the logout and avatar dialogs; each opening replaces it, and the listeners dismiss
	 * through this field, so they close whichever dialog is current.
	 */
	private PopDialog dialog;
	
	/**
	 * Replaced with a new player on each sound preview.
	 */
	private MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		init(R.layout.activity_setting);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_info_photo:
			modifyHead();
			break;
		case R.id.btn_logout:
			  // Logout dialog: button 2 confirms and logs out, button 3 only closes it.
			  dialog=new PopDialog(mContext,R.style.ProgressDialog_Theme);  
			  dialog.setCanceledOnTouchOutside(true);
			  dialog.show();
			  dialog.setBtn1Text("退出当前账号！");
			  dialog.setBtn2OnclickListener(new View.OnClickListener(){

			  @Override
			  public void onClick(View v) {
					mController.logout();
				  dialog.dismiss();
			  }
			  
			  });
			  dialog.setBtn3OnclickListener(new View.OnClickListener(){

			  @Override
			  public void onClick(View v) {
				  dialog.dismiss();
			  }
			  
			  });
			break;
		case R.id.llsound:
			// Toggling fires onCheckedChanged, so a tap on the whole row goes through the same
			// save-and-preview path as a tap on the box.
			soundOrShake.toggle(); 
			break;
		case R.id.setting_mycard:
			accessNextPage(MyCardActivity.class, false);
			break;
		case R.id.setting_message:
			accessNextPage(MessageSettingActivity.class, false);
			break;
		case R.id.setting_chatbg:
			accessNextPage(SelectBackgroundActivity.class, false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A stored avatar URL takes priority; when it is empty or absent, a default picture chosen
		// by sex is shown instead.
		String loadUrl = (String) AppConstants.oprInfo.get("pic");
		if (!TextUtils.isEmpty(loadUrl)) {
			imageLoader.loadImage(loadUrl, options,
					new ImageLoadingListener() {
	
						@Override
						public void onLoadingStarted(String imageUri, View view) {
	
						}
	
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
	
						}
	
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							photoIv.setImageBitmap(Utils.toRoundBitmap(loadedImage));
						}
	
						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
	
						}
					});
		}else {
			String sex =(String) AppConstants.oprInfo.get("oprSex");
			// Only "1" selects the male default; "2", any other value or a missing sex all get the
			// female default.
			if ("1".equals(sex)) {
				photoIv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
						.openRawResource(R.drawable.bg_photo_nan_default),null,opt)));
			} else {
				photoIv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources()
						.openRawResource(R.drawable.bg_photo_nv_default),null,opt)));
			}
		}
		
	}

	@Override
	protected void setupView() {
		setupTopBaseView("设置", false);
		setupBottomBaseView(3);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		photoIv = (ImageView) findViewById(R.id.contact_info_photo);
		userTv = (TextView) findViewById(R.id.contact_info_user);
		nameTv = (TextView) findViewById(R.id.contact_info_name);
		phoneTv = (TextView) findViewById(R.id.contact_info_phone);
		sexTv = (ImageView) findViewById(R.id.contact_info_sex);
		locationTv = (TextView) findViewById(R.id.contact_info_location);
		soundOrShake = (CheckBox) findViewById(R.id.soundOrShake);
		// The saved state is applied before the listener is registered, so opening the screen does
		// not rewrite preferences or play a preview.
		soundOrShake.setChecked(AppConstants.isRing);
		soundOrShake.setOnCheckedChangeListener(this);
		findViewById(R.id.llsound).setOnClickListener(this);
		photoIv.setOnClickListener(this);
		findViewById(R.id.setting_mycard).setOnClickListener(this);
		findViewById(R.id.setting_message).setOnClickListener(this);
		findViewById(R.id.setting_chatbg).setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		// With no operator info the text views keep whatever the layout gives them.
		if (!AppConstants.oprInfo.isEmpty()) {
			userTv.setText(Utils.getOprId(mContext));
			nameTv.setText(AppConstants.oprName);
			String location = (String) AppConstants.oprInfo.get("orgName");
			String phone = (String) AppConstants.oprInfo.get("oprTel");
			String sex =(String) AppConstants.oprInfo.get("oprSex");
			// The sex icon is set only for "1" or "2"; any other value leaves the background
			// unchanged.
			if ("1".equals(sex)) {
				sexTv.setBackgroundResource(R.drawable.male);
			}else if ("2".equals(sex)){
				sexTv.setBackgroundResource(R.drawable.female);
			}
			phoneTv.setText(phone);
			locationTv.setText(location);
		}

	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		// The success message is shown before the URLs are checked, so it appears even when the
		// reply carries no "pic".
		showMsg("设置头像成功");
		String smallUrl = (String) data.get("pic");
		String largeUrl = (String) data.get("pic_big");
		if(!TextUtils.isEmpty(smallUrl)){//更换了头像
			// The reply's "pic_big" value is kept under the key "big_pic" in oprInfo.
			AppConstants.oprInfo.put("pic", smallUrl);
			AppConstants.oprInfo.put("big_pic", largeUrl);
			imageLoader.loadImage(smallUrl, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							photoIv.setImageBitmap(Utils.toRoundBitmap(loadedImage));
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
		}
		
	}
	
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A cancelled or failed result is ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Intent.ACTION_PICK 图库选取照片
			case PHOTO_PICKED_WITH_DATA:
				Bitmap photo = null;
				// The bitmap arrives inline because both the pick and the crop intents ask for
				// return-data; if it is null, nothing is uploaded.
				photo = data.getParcelableExtra("data");
				if (photo == null)
					break;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// JPEG at quality 100, encoded with NO_WRAP so the Base64 text is one line without
				// line breaks.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				String photoBase64 = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);
				logger.d("拍照photoURL : " + photoBase64);
				NetUtils.uploadPhotoRequest(mContext,Utils.getOprId(mContext), photoBase64, "",requestHandler);
				break;
			case CAMERA_WITH_DATA:// 照相
				// The camera wrote the photo to mCurrentPhotoFile through EXTRA_OUTPUT, so this
				// result carries no bitmap; the crop step produces one and reports back as
				// PHOTO_PICKED_WITH_DATA.
				doCropPhoto(mCurrentPhotoFile);
				break;
			}
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.soundOrShake:
			// Checked means ring: isRing is saved as true and isShake as false, mirrored in
			// AppConstants, and a sample sound plays. Unchecked does the reverse and vibrates, so
			// after any toggle the two flags are opposite.
			if(isChecked){
				getSharedPreferences("jst_setting", Context.MODE_PRIVATE).edit().putBoolean("isRing", isChecked).commit();
				AppConstants.isRing = isChecked;
				getSharedPreferences("jst_setting", Context.MODE_PRIVATE).edit().putBoolean("isShake", false).commit();
				AppConstants.isShake = false;
				playNotificationVoice();
			}else {
				getSharedPreferences("jst_setting", Context.MODE_PRIVATE).edit().putBoolean("isRing", false).commit();
				AppConstants.isRing = false;
				getSharedPreferences("jst_setting", Context.MODE_PRIVATE).edit().putBoolean("isShake", true).commit();
				AppConstants.isShake = true;
				startShake();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Plays the default notification sound once on the alarm stream, and only when alarm volume is
	 * above zero. If setDataSource fails, the error is only printed; prepare then throws and that
	 * is caught too, so nothing plays.
	 */
	private void playNotificationVoice() {
		Uri alert = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, alert);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(false);
			try {
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			} 

		}
	}
	public void startShake(){
		Vibrator mVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 500 ms, vibrates 200 ms, pauses 500 ms and vibrates 200 ms, which is
		// 1.4 s in all, once.
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);//第一个｛｝里面是节奏数组，第二个参数是重复起始下标，-1为不重复
	}
	
	// 修改头像
	private void modifyHead() {
		// Button 1 (larger orange text) takes a photo, button 2 picks from the gallery, and button
		// 3 cancels; each action closes the dialog.
		dialog=new PopDialog(mContext,R.style.ProgressDialog_Theme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setBtn1Text("拍照");
		dialog.btn1.setTextSize(22);
		dialog.btn1.setTextColor(getResources().getColor(R.color.text_orange));
		dialog.btn2.setText("从手机相册选择");
		dialog.setBtn1OnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doTakePhoto();
				dialog.dismiss();

			}

		});
		dialog.setBtn2OnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doPickPhotoFromGallery();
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

	/**
	 * If no app can handle the pick, the exception is swallowed and nothing is shown to the user.
	 */
	protected void doPickPhotoFromGallery() {
		try {
			final Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {

		}
	}

	/** 从图库选取图片 */
	public static Intent getPhotoPickIntent() {
		// Asks the picker to crop to a 1:1 square of ICON_SIZE pixels and to return the bitmap in
		// the result's "data" extra.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", ICON_SIZE);
		intent.putExtra("outputY", ICON_SIZE);
		intent.putExtra("return-data", true);
		return intent;
	}

	protected void doTakePhoto() {
		try {
			// Launch camera to take photo
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {

		}
	}

	/**
	 * "IMG" is a literal followed by the date and the time to the second, so two shots taken in
	 * the same second get the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/** 用于拍照 */
	public static Intent getTakePickIntent(File f) {
		// EXTRA_OUTPUT carries a file Uri, so the camera saves the full image to that file.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(f));
		return intent;
	}

	/***
	 * Using system gallery to crop
	 */
	protected void doCropPhoto(File f) {
		try {
			// Registers the new photo with the media scanner; a null MIME type lets the scanner
			// infer it from the .jpg extension.
			MediaScannerConnection.scanFile(this,
					new String[] { f.getAbsolutePath() }, new String[] { null },
					null);
			final Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			// Any failure is only logged; the user gets no message and no retry.
			logger.e("Cannot crop image" + e.getMessage());
		}
	}

	/** 调用系统方法裁剪图片 */
	public static Intent getCropImageIntent(Uri photoUri) {
		// Uses the same square ICON_SIZE crop and inline return as the gallery pick, so both
		// routes produce the same bitmap size.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", ICON_SIZE);
		intent.putExtra("outputY", ICON_SIZE);
		intent.putExtra("return-data", true);
		return intent;
	}

}
