/*
 * Holds app-wide static settings: fixed flags and limits, the XMPP host and port, and paths,
 * screen metrics and flags that other code fills in at runtime. The two stream strings are an
 * opening XMPP stream element addressed to XMPP_HOST and a PLAIN SASL auth element with no
 * credentials inside.
 */
package com.fenrimex.jst.xmpp;

public class Constants {
	
	
	public static final boolean useSimuSIM = false;
	
	public static boolean IsFirstLogin=true;

	public static final boolean isStrictMode = true;

	public static final boolean isRelease = false;

	// 使用通用界面
	public static final boolean usingCommonInterface = true;

	/**
	 * ClientSocket logs longer outgoing messages in pieces of this many characters.
	 */
	public final static int MAX_LOG_LENGTH = 3800;

	public static boolean skipGuide = false;
	
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	public static float DENSITYDPI = 0;

	public static final String SharedPreferencesName = "MeetSign";

	public static String ROOT_PATH = "";
	public static String RECORD_PATH = "";
	public static String IMG_CACHE_PATH = "";

	public static String DATABASE_PATH = "";

	public static boolean ImportExportVCardActivityIsExit = false;

	public final static String AMR_END = ".amr";

	public static final String SCHEME_TEL = "tel";

	//生产环境
	public static final String XMPP_HOST = "chat.example";
	public static final int XMPP_PORT = 9993;
	

	public static final String XMPP_STM_HEADER = "<stream:stream to=\""
			+ XMPP_HOST
			+ "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
	public static final String XMPP_STM_AUTH = "<auth mechanism=\"PLAIN\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"></auth>";
}
