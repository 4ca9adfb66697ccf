/*
 * Reacts to any broadcast it is registered for by scheduling a repeating wake-up alarm, starting
 * now, that sends the custom alarm action to AlarmBroadcastReceiver. The static counter only
 * counts runs for the log line.
 */
package com.fenrimex.jst.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenrimex.jst.service.AlarmBroadcastReceiver;
import com.fenrimex.jst.utils.MyLogger;

public class BootReceiver extends BroadcastReceiver {
	private MyLogger logger = MyLogger.getLogger();
	/**
	 * Static, so every instance shares one count; it starts again at 0 only when the process
	 * restarts.
	 */
	public static int num = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.d("BootReceiver=====num===="+num);
		num ++;
		Intent pintent = new Intent(context, AlarmBroadcastReceiver.class);//创建Intent对象
		pintent.setAction("com.fenrimex.jst.MY_ALARM_ACTION");
		//PendingIntent.FLAG_CANCEL_CURRENT：如果当前系统中已经存在一个相同的PendingIntent 对象，那么就将先将已有的PendingIntent取消，然后重新生成一个PendingIntent对象。
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, pintent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);//初始化Alarmmanager
		
		//***每隔10分钟启动消息接收服务
		long now = System.currentTimeMillis();
		// 1000 ms × 60 × 10 = 600000 ms, ten minutes; the inexact repeat lets the system batch the
		// alarm, so actual spacing can drift.
		int interval = 1000 * 60 * 10;
		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, now, interval, sender);
	}
	

}
