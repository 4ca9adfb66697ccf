/*
 * Static helpers for the chat module: storage folder setup, date and time strings, appending bytes
 * to files, phone identity and dialing, and network checks. initStore picks the storage root,
 * derives the cache, record and database folder paths into Constants, and creates those folders.
 * It must run before any code reads those paths. The other helpers are independent and keep no
 * state.
 */
package com.fenrimex.jst.xmpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.fenrimex.jst.MyApplication;
import com.fenrimex.jst.utils.MyLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/********************************************************************
 * 描述：工具类
 * *******************************************************************/
public class Utils {


	private static MyLogger logger = MyLogger.getLogger("Utils");
	private static final String testIMSI1 = "460000000000001" ;
	private static final String testNumber1 = "13000000000" ;
	
	/**
	 * 创建VC的使用过的最外层文件夹
	 */
	public static void initStore(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Uses external storage when it is mounted and falls back to the app's own files folder
			// otherwise. ROOT_PATH has no trailing slash, but the subfolder paths below do.
			Constants.ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.diskon.chitchatcontacts";
		} else {
			Constants.ROOT_PATH = MyApplication.getInstance().getFilesDir().getAbsolutePath();
		}
		Constants.IMG_CACHE_PATH = Constants.ROOT_PATH + "/.cache_pic/";
		Constants.RECORD_PATH = Constants.ROOT_PATH + "/.record/";
		Constants.DATABASE_PATH = Constants.ROOT_PATH + "/.database/";
		createMVFolder();
	}

	/**
	 * 创建VC使用过程中的外层文件夹，分别用户存储图片，录音，数据库等
	 */
	public static void createMVFolder() {
		createFolder(Constants.ROOT_PATH);
		createFolder(Constants.IMG_CACHE_PATH);
		createFolder(Constants.RECORD_PATH);
		createFolder(Constants.DATABASE_PATH);
	}

	/**
	 * 默认的创建文件夹的方法,如果存在就不创建
	 * @param path 文件路径
	 */
	public static void createFolder(String path) {
		File file = new File(path);
		boolean ret = false;
		// An existing folder is left untouched.
		if (!file.exists()) {
			logger.d("---create folder---" + "path =" + path);
			ret = file.mkdirs();
			if (!ret) {
				logger.i("---create folder---" + "failed ##########");
			}
		} else if (!file.isDirectory()) {
			logger.d("---delete file---" + "file = " + path);
			file.delete();
			logger.d("---create folder---" + "path = " + path);
			ret = file.mkdirs();
			if (!ret) {
				logger.i("---create folder---" + "failed ##########");
			}
		}
	}

	/**
	 * 字符串在转化成时间
	 * 
	 * @param time
	 *            字符串格式
	 * @return 时间格式
	 */
	public static Date stringToDate(String time) {

		// Reads the first eight characters as yyyyMMdd and ignores the rest. The Date constructor
		// counts years from 1900 and months from 0, so a month field of "12" becomes 11. Shorter
		// strings or non-digits throw.
		int year = Integer.parseInt(time.substring(0, 4));
		int month = Integer.parseInt(time.substring(4, 6));
		int day = Integer.parseInt(time.substring(6, 8));
		return new Date(year - 1900, month - 1, day);

	}

	public static void BufferToFile(String fileName, byte[] byteArray) {
		try {
			// Mode "rw" creates the file if it is missing. Seeking to the current length makes
			// each call append after earlier data.
			RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
			long fileLength = raf.length();
			raf.seek(fileLength);
			raf.write(byteArray);
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean checkSDCard() {
		String strStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(strStorageState) ? true : false;

	}

	/*
	 * 获取IMSI号
	 */
	public static String getImsi(Activity mContext) {

		TelephonyManager mTelephonyMgr;
		// Get the instance of TelephonyManager
		mTelephonyMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// May return null when no subscriber ID is available; the call needs phone-state
		// permission.
		String imsi = mTelephonyMgr.getSubscriberId(); // Get the IMSI Number
		return imsi;
	}

	public static String getImsi(Service service) {
		TelephonyManager mTelephonyMgr;
		// Get the instance of TelephonyManager
		mTelephonyMgr = (TelephonyManager) service
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = mTelephonyMgr.getSubscriberId(); // Get the IMSI Number
		return imsi;
	}

	public static boolean isNumeric(String str) {
		// Accepts digits only. The empty string also matches, and a null argument throws.
		return str.matches("\\d*");
	}

	public static void callUseNumber(Context context, String number) {
		Uri callUri = Uri.fromParts("tel", number, null);
		Intent callIntent;
		// Emergency numbers only open the dialer with the number filled in, because ACTION_CALL
		// cannot place them. Other numbers are called at once, which needs call permission.
		if (PhoneNumberUtils.isEmergencyNumber(number))
			callIntent = new Intent(Intent.ACTION_DIAL, callUri);
		else
			callIntent = new Intent(Intent.ACTION_CALL, callUri);
		context.startActivity(callIntent);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSystemTime() {
		// Uses the device's default time zone. The pattern includes Chinese year, month and day
		// markers and two spaces before the time.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy年MM月dd日  HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	/**
	 * 检查当前网络是否可用
	 * 
	 * @param context
	 */
	public static boolean checkNet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {

			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {

				// Returns true only for an active network that is connected and in the CONNECTED
				// state. A missing service or no active network gives false.
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					
					return true;
				}
			}
		}
		return false;
	}
}
