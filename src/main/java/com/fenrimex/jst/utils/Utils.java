package com.fenrimex.jst.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.xmpp.XMPPListener;
import com.fenrimex.jst.xmpp.XmppManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/********************************************************************
 * 描述：应用工具类。checkNet、checkSDCard、callUseNumber等继承自xmpp.Utils
 * *******************************************************************/
public class Utils extends com.fenrimex.jst.xmpp.Utils {

	/**
	 * 当前登录的操作员工号，未登录为""
	 */
	public static String getOprId(Context context) {
		return context.getSharedPreferences(AppConstants.SharedPreferencesName, Context.MODE_PRIVATE).getString("oprId", "");
	}

	/**
	 * 当前登录的操作员密码，未登录为""
	 */
	public static String getOprPass(Context context) {
		return context.getSharedPreferences(AppConstants.SharedPreferencesName, Context.MODE_PRIVATE).getString("oprPass", "");
	}

	/**
	 * 创建应用使用的文件夹：图片缓存、文件下载、录音
	 */
	public static void initStore() {
		createFolder(AppConstants.IMG_CACHE_PATH);
		createFolder(AppConstants.FILE_DOWNLOAD_PATH);
		createFolder(AppConstants.FILE_RECORD_PATH);
	}

	/**
	 * 离线消息入库：与XMPP推送的消息一样存入聊天记录和会话列表，语音先下载到录音目录(下载失败也入库)，并通知当前页面
	 */
	public static void getOffLineMessage(final Context context, ArrayList<Map<String, Object>> offLineMsgList) {
		if (offLineMsgList == null) {
			return;
		}
		for (final Map<String, Object> message : offLineMsgList) {
			message.put("msgType", 0);
			if (!"1".equals(message.get("messageType"))) {
				saveMessage(context, message);
				continue;
			}
			final String path = AppConstants.FILE_RECORD_PATH + new File(String.valueOf(message.get("fileName"))).getName();
			new HttpUtils().download((String) message.get("messageTxt"), path, false, false, new RequestCallBack<File>() {
				public void onSuccess(File result) {
					message.put("filePath", path);
					saveMessage(context, message);
				}

				public void onFailure(HttpException error, String msg) {
					saveMessage(context, message); // 下载失败也入库，只是没有本地语音文件
				}
			});
		}
	}

	/** 存入聊天记录和会话列表，并交给当前页面(同XMPP推送) */
	private static void saveMessage(Context context, Map<String, Object> message) {
		DBUtils db = DBUtils.getInstance(context);
		db.saveHistroy(message, getOprId(context));
		db.saveOrupdateConversation(message, getOprId(context));
		XMPPListener listener = XmppManager.getInstance().getXMPPListener();
		if (listener != null) {
			listener.receiveMessage(message);
		}
	}

	/**
	 * 当前时间的毫秒数(字符串)
	 */
	public static String getSystemTimeForString() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 文件大小的字节数(字符串)
	 */
	public static String fileSizeMsg(File file) {
		return String.valueOf(file.length());
	}

	/**
	 * 毫秒数转为显示时间
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timeToString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * 圆形头像：取中间的正方形裁成圆
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int d = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(d / 2f, d / 2f, d / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (d - bitmap.getWidth()) / 2f, (d - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * 群头像拼图的格子：取中间部分，isErectRect为true时宽:高=1:2(竖)，否则2:1(横)
	 */
	public static Bitmap toRectangleBitmap(Bitmap bitmap, boolean isErectRect) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int cw = w, ch = h;
		if (isErectRect) {
			if (h < 2 * w) cw = h / 2; else ch = 2 * w;
		} else {
			if (w < 2 * h) ch = w / 2; else cw = 2 * h;
		}
		return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
	}

	public static Bitmap getBitmapFromUri(Activity activity, Uri uri) throws IOException {
		return MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
	}

	/**
	 * 复制文字到剪贴板
	 */
	public static void copy(String content, Context context) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(content);
	}

	/**
	 * 按扩展名的MIME类型用其他应用打开文件
	 */
	public static void openFile(Context context, File file) {
		String name = file.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		context.startActivity(intent);
	}
}
