/*
 * Shows a single image passed in by intent extras and offers to save it. A non-empty "imagePath"
 * is decoded from file and scaled to the screen by getBitmap; otherwise "imageUrl" is fetched with
 * Universal Image Loader, and the loaded bitmap is kept in savePic. The save button opens a
 * ListDialog whose first item either copies the local file byte by byte into DCIM/Camera or writes
 * savePic there as a JPEG under a timestamp name. savePic is recycled in onDestroy.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.ui.dialog.ListDialog;
import com.fenrimex.jst.ui.view.DragImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SavePhotoActivity extends Activity implements View.OnClickListener {

	private DragImageView image;
	private String imagePath;
	private String imageUrl;
	private ProgressBar progressBar;
	private Button btnLeft, btnRight;
	private View top;
	/**
	 * Set only when the URL load completes. It is the bitmap written on save and recycled on
	 * destroy, and stays null for local files.
	 */
	private Bitmap savePic;
	
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheInMemory()
	.resetViewBeforeLoading()
	.cacheOnDisc()
	.imageScaleType(ImageScaleType.EXACTLY)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.displayer(new FadeInBitmapDisplayer(300))
	.build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		
		image = (DragImageView) findViewById(R.id.image);
		top = findViewById(R.id.top);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_left).setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btn_right);
		// Passing 0 removes the background drawable, so the button shows only its text.
		btnRight.setBackgroundResource(0);
		btnRight.setText("保 存");
		btnRight.setTextSize(22);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		findViewById(R.id.top).setVisibility(View.VISIBLE);
		findViewById(R.id.btn).setVisibility(View.GONE);
		
		Bundle data = getIntent().getExtras();
		if(data != null){
			imagePath = data.getString("imagePath");
			if(!TextUtils.isEmpty(imagePath)){
				// The decoded file is scaled to fit the screen before display, and the
				// SoftReference is dereferenced at once.
				SoftReference<Bitmap> soft = new SoftReference<Bitmap>(getBitmap(BitmapFactory.decodeFile(imagePath)));
				image.setImageBitmap(soft.get());
			} else {
				// imageUrl is read only when imagePath is empty, so at most one of the two fields
				// is non-empty and only one save branch in showMenu can run.
				imageUrl = data.getString("imageUrl");
				if(!TextUtils.isEmpty(imageUrl)){
					imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							progressBar.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							progressBar.setVisibility(View.GONE);
							
							WindowManager manager = getWindowManager();
							// These display sizes, in pixels, are passed to DragImageView together
							// with this activity.
							int SCREEN_WIDTH = manager.getDefaultDisplay().getWidth();
							int SCREEN_HEIGHT = manager.getDefaultDisplay().getHeight();
							image.setImageBitmap(loadedImage);
							image.setmActivity(SavePhotoActivity.this);
							image.setScreen_H(SCREEN_HEIGHT);
							image.setScreen_W(SCREEN_WIDTH);
							savePic = loadedImage;
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				}
			}
		}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Only the URL bitmap is recycled here; the bitmap built from a local file is not tracked.
		if(savePic != null){
			savePic.recycle();
			savePic = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			showMenu();
			break;
		}
	}

	private void showMenu() {
		final ListDialog dialog = new ListDialog(SavePhotoActivity.this);
		dialog.setTitle("提示");
		dialog.setItems(new String[] { "保存到本地", "取消" });
		dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) { 
				switch(position){
				case 0:
					// The local file is copied as is, while a URL image is re-encoded from the
					// bitmap in memory.
					if(!TextUtils.isEmpty(imagePath)){
						copyFileToDCIM();
					}
					if(!TextUtils.isEmpty(imageUrl)){
						writeBitmap(savePic);
					}
					break;
				case 1:
					dialog.dismiss();
					break;
				}
				// The dialog is closed after either item is chosen.
				dialog.dismiss();
			}
		});
		dialog.show();
		
	}

	private void copyFileToDCIM() {
		File file = new File(imagePath);
		String sdpath = Environment.getExternalStorageDirectory() + "/";
		// The copy keeps the source file name, so a file of that name already in DCIM/Camera is
		// overwritten.
		String tofile = sdpath + "DCIM/Camera/" + file.getName();

		if (file.exists()) {
			File toFile = new File(sdpath + "DCIM/Camera/");
			if (!toFile.exists()) {
				// mkdirs also creates any missing parent folders of DCIM/Camera.
				new File(sdpath + "DCIM/Camera/").mkdirs();
			}

			try {
				InputStream fosfrom = new FileInputStream(file);
				OutputStream fosto = new FileOutputStream(tofile);
				byte bt[] = new byte[1024];
				int c;
				// Copies in chunks of 1024 bytes. read returns -1 at end of file, which ends the
				// loop.
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
				Toast.makeText(SavePhotoActivity.this, "图片保存到：" + tofile,
						Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns true only after compress and close finish. A null bitmap returns false before
	 * anything on storage is touched.
	 */
	public boolean writeBitmap(Bitmap bit) {
		boolean saved = false;
		String imagename = getPhotoFileName();
		String sdpath = Environment.getExternalStorageDirectory()
				+ "/DCIM/Camera/";

		if (bit == null) {
			return saved;
		}

		File file = new File(sdpath);
		if (!file.exists()) {
			// mkdir creates only the last folder, so DCIM must already exist for Camera to be made
			// here.
			file.mkdir();
		}

		if (file != null) {
			try {
				File fileText = new File(sdpath, imagename);
				fileText.createNewFile();
				FileOutputStream fOut = new FileOutputStream(fileText);
				// JPEG at quality 100. The file is created first, and opening the stream truncates
				// any file that already exists under the name.
				bit.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();
				saved = true;
				Toast.makeText(SavePhotoActivity.this, "图片保存到：" + sdpath + imagename,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return saved;
	}
	

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// 'IMG' is quoted literal text. A save at 14:05:09 gives a name of the form
		// IMG_<yyyyMMdd>_140509.jpg, and two saves in the same second share a name.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	/**
	 * 图片适应屏幕
	 * 
	 * @param bitmap
	 */
	public static Bitmap getBitmap(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scale_x = (float) AppConstants.screenWidth / w;
		float scale_y = (float) AppConstants.screenHeight / h;
		// Uses the smaller of the two ratios so the whole image fits while keeping its shape. For
		// example, 1000x500 on a 1080x1920 screen gives ratios 1.08 and 3.84, so the result is
		// 1080x540.
		float scale = scale_x < scale_y ? scale_x : scale_y;
		matrix.postScale(scale, scale);

		// The last argument, true, turns on bilinear filtering while scaling.
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
}
