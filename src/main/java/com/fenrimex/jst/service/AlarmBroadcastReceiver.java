/*
 * Handles each received broadcast by asking the server for the user's offline messages, but only
 * when the network is up and an operator id is stored. NetUtils.getOfflineMessageRequest delivers
 * the reply to handler. The handler decodes the JSON and, when rescode is "0000", passes the
 * offLineMsg list to Utils.getOffLineMessage; other results are only logged.
 */
package com.fenrimex.jst.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.MyLogger;
import com.fenrimex.jst.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 闹钟广播接收器
 *
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver
{
	private MyLogger logger = MyLogger.getLogger();
	private Context mContext;//上下文
	/**
	 * Static, so it counts receipts across receiver instances for the life of the process; it is
	 * used only in the log.
	 */
	public static int num = 0;//接收次数计数
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		logger.d("AlarmBroadcastReceiver -------------->");
		num += 1;
		
		// Kept so that the handler, which runs later, can pass it to Utils.getOffLineMessage.
		mContext = context;
		
		String oprId = Utils.getOprId(mContext);
		
		if (Utils.checkNet(context) && !TextUtils.isEmpty(oprId))
		{//请求离线消息
			
			logger.d("AlarmBroadcastReceiver ------yyyyyyyyy-------->getOfflineMessage oprId = " + oprId +"===num" +num);
			
			NetUtils.getOfflineMessageRequest(context, oprId, handler);
		}
	}
	
	/**
	 * 处理离线消息请求返回数据的handler
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			logger.i("handler" + msg.obj.toString());
			
			// Whatever the message code, obj is read as the response text.
			String data = msg.obj.toString();
			if(!TextUtils.isEmpty(data))
			{
				HashMap<String, Object> httpResult = (HashMap<String, Object>) JsonParser.decode(data);
				// A null decode result is logged as a bad format and nothing else happens.
				if(httpResult == null)
				{
					logger.d("服务器返回数据格式有误！");
				}
				else
				{
					String rescode = (String) httpResult.get("rescode");
					if("0000".equals(rescode))
					{
						
						ArrayList<Map<String, Object>> offLineMsgList = (ArrayList<Map<String, Object>>) httpResult.get("offLineMsg");
						Utils.getOffLineMessage(mContext,offLineMsgList);
					}
					else
					{
						logger.d("服务器异常！rescode=" +rescode);
					}
				}
			}
		}
	};
	
}
