package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Shows the picture the chat is about to send (ChatActivity.photoBitmap) with 确定 and 取消.
 * Confirming returns RESULT_OK with an Intent. A camera shot, started with its file as data, is
 * already a file that the chat sends itself; a gallery pick is first saved as a JPEG under
 * AppConstants.IMG_CACHE_PATH and its path returned in the "photoUrl" extra.
 */
public class PhotoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_photo);
	}

	@Override
	protected void setupView() {
		// activity_photo is shared with SavePhotoActivity, which uses the top bar instead.
		findViewById(R.id.top).setVisibility(View.GONE);
		findViewById(R.id.btn).setVisibility(View.VISIBLE);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		((ImageView) findViewById(R.id.image)).setImageBitmap(ChatActivity.photoBitmap);
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			Intent result = new Intent();
			if (getIntent().getData() == null) {
				File file = new File(AppConstants.IMG_CACHE_PATH, "IMG_" + System.currentTimeMillis() + ".jpg");
				file.getParentFile().mkdirs();
				try {
					FileOutputStream out = new FileOutputStream(file);
					ChatActivity.photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (IOException e) {
					showMsg("图片保存失败");
					return;
				}
				result.putExtra("photoUrl", file.getPath());
			}
			setResult(RESULT_OK, result);
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
}
