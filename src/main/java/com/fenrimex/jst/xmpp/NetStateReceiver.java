/*
 * Reacts to connectivity broadcasts by checking mobile and Wi-Fi state and asking the shared
 * XmppManager to reconnect. The disconnected and connected branches both call doXmppReconnect;
 * they differ only in the log line.
 */
package com.fenrimex.jst.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrimex.jst.utils.MyLogger;

/**
 * NetStateReceiver
 */
public class NetStateReceiver extends BroadcastReceiver{
	private static MyLogger logger = MyLogger.getLogger("receiver.NetStateReceiver");
	
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      
        // 设备可能没有移动网络或WiFi，此时对应的NetworkInfo为null
        if ((gprs == null || !gprs.isConnected()) && (wifi == null || !wifi.isConnected())) {
        	logger.i("NetStateReceiver  -----------  网络已断开 --！");
        	XmppManager.getInstance().doXmppReconnect();
            
        } else {
            //重连xmpp
            logger.i("NetStateReceiver  -----------  网络已连接 --！");
            XmppManager.getInstance().doXmppReconnect();
        }
    }
}
