/*
 * Shared app-wide constants and mutable static state. The fixed parts are the storage paths built
 * under the external storage root, the conversation and message type codes, the preference file
 * names, the timing intervals and the upload status codes. The mutable fields hold session data:
 * MyApplication.init fills the settings switches, chat background, operator info, operator name
 * and version from preferences, the database and the package manager, and other classes read them
 * through these statics.
 */
package com.fenrimex.jst;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

/**  
 * @Title: AppConstants.java
 * @Description: 应用程序公用常量类
 */
public class AppConstants {
	/**
	 * Not final, but ROOT_PATH copies it once when the class initializes, so changing it later
	 * moves none of the derived paths.
	 */
	public static String APP_NAME = "jst";

	public static String APP_LOG_TAG = "[CPIC_JST]";

	/**
	 * Built once at class load from the external storage root plus APP_NAME; for a root of /sdcard
	 * this gives /sdcard/jst, and the cache, download and record paths each add one more folder
	 * below that.
	 */
	public static String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + APP_NAME;
	
	/**
	 * Conversation kinds are ints 1 to 3, separate from the message content codes further down.
	 */
	public final static int CONVERSATION_TYPE_SIGLE = 1;
	
	public final static int CONVERSATION_TYPE_MULTI = 2;
	
	public final static int CONVERSATION_TYPE_GROUP = 3;
	
	/**
	 * Message direction: MediaUtils checks only for MESSAGE_TYPE_FROM and treats any other value
	 * as a sent message. These are ints, while the content types below are strings "0" to "5".
	 */
	public final static int MESSAGE_TYPE_FROM = 0;
	
	public final static int MESSAGE_TYPE_TO = 1;
	
	/**
	 * 消息类型 0x00:文本消息
	 */
	public static final String MESSAGE_TYPE_TEXT = "0";
	
	/**
	 * 消息类型 0x01:语音消息
	 */
	public static final String MESSAGE_TYPE_VOICE = "1";
	
	/**
	 * 消息类型 0x02:图片
	 */
	public static final String MESSAGE_TYPE_IMAGE = "2";
	
	/**
	 * 消息类型 0x03:位置
	 */
	public static final String MESSAGE_TYPE_LOCATION = "3";
	
	/**
	 *消息类型 0x04:文件
	 */
	public static final String MESSAGE_TYPE_FILE = "4";
	
	/**
	 *消息类型 0x05:图文混排
	 */
	public static final String MESSAGE_TYPE_MIXTURE = "5";

	/**
	 * 图片缓存文件路径
	 */
	public static String IMG_CACHE_PATH = ROOT_PATH + "/" + ".cache_pic" + "/";
	
	/**
	 * 文件下载存储路径
	 */
	public static String FILE_DOWNLOAD_PATH = ROOT_PATH + "/" + "download" + "/";

	/**
	 * 语音文件缓存存储路径
	 */
	public static String FILE_RECORD_PATH = ROOT_PATH + "/" + ".record" + "/";

	/**
	 * 设置的SharedPreferences文件名
	 */
	public static final String SharedPreferencesName = "jst_setting";

	/**
	 * 文件下载的SharedPreferences文件名
	 */
	public static final String DownloadSharedPreferencesName = "jst_download";

	
	/**
	 * 更新缓存的时间间隔
	 */
	public static final int updateCacheTimes = 1000 * 30;

	/**
	 * 获取离线消息时的重试时间
	 */
	public static final long getOfflineMsgTime = 10 * 60 * 1000;

	// 闹钟广播的Action
	public static final String ALARM_ACTION = "com.fenrimex.jst.MY_ALARM_ACTION";

	/**
	 * 上传状态码
	 */
	public static final int UPLOAD_STATUS_ERROR = 0;
	public static final int UPLOAD_STATUS_OK = 1;

	
	public static final boolean isAddandFace = false;

	public static int apnId = -1;

	/**
	 * 屏幕的宽与高
	 */
	public static int screenWidth = 0, screenHeight = 0;
	public static String imsi = "";
	
	/**
	 * Set by MyApplication.init from the package versionName; it stays empty if that lookup
	 * throws.
	 */
	public static String version = "";
	
	/**
	 * XMPP连接状态
	 */
	public static int XMPP_STATUS = -1;
	
	/**
	 * 是否为第一次登陆，true为第一次登陆，false为不是第一次登陆
	 */
	public static boolean isFirstLogin = true;
	
	/**
	 * 是否打开声音状态
	 */
	public static boolean isRing = true;
	
	/**
	 * 是否打开震动状态
	 */
	public static boolean isShake = true;
	
	/**
	 * 是否打开通知状态
	 */
	public static boolean isNotification = true;
	
	/**
	 * 标识程序是否在后台
	 */
	public static boolean isBackGround = false;

	/**
	 * 聊天背景的图片资源
	 */
	public static int chatBackgroundRes = -1;
	/**
	 * MyApplication.init reads chatBackgroundRes with a default of 0, so the -1 above is seen only
	 * before init runs; the photo defaults to empty.
	 */
	public static String chatBackgroundPhoto = "";
	
	/**
	 * 操作员ID
	 */
	public static String oprId = "";
	
	/**
	 * 操作员姓名
	 */
	public static String oprName = "";
	
	/**
	 * 配置信息
	 */
	public static Map<String,Object> oprInfo = new HashMap<String, Object>();
	
	public static boolean cus_TBWARN = false;
	
	public static final String PUBLIC_SERVICE = "公共账号";
}
