/*
 * Starts and stops ConnectionService with explicit intents on the given context; both static
 * methods keep no state, so each call only forwards to startService or stopService.
 */
package com.fenrimex.jst.xmpp;

import android.content.Context;
import android.content.Intent;

import com.fenrimex.jst.utils.MyLogger;

public class XmppServiceManager {
	private static MyLogger logger = MyLogger.getLogger("XmppServiceManager");
	public static void startXmppService(Context context){
		logger.d("startXmppService ---->");
		Intent intent = new Intent();
		intent.setClass(context, ConnectionService.class);
		context.startService(intent);
	}
	
	public static void stopXmppService(Context context){
		logger.d("stopXmppService ---->");
		Intent intent = new Intent();
		intent.setClass(context, ConnectionService.class);
		context.stopService(intent);
	}
}
