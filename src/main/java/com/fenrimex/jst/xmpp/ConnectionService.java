/*
 * Background service that keeps an XMPP session alive and turns its events into app state,
 * notifications, sound and vibration. init wires XmppManager to uiNotifyHandler, registers a
 * connectivity receiver and posts the first connect request to keepConnectionHandler, which builds
 * an account from the stored oprId and tells XmppManager's sender handler to start the stream.
 * uiNotifyHandler then handles chat, roster, auth, reconnect, timeout and conflict events,
 * recording the outcome in AppConstants.XMPP_STATUS and the listener. Once the roster arrives it
 * requests offline messages, whose reply requestHandler passes to Utils.
 */
package com.fenrimex.jst.xmpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.Controller;
import com.fenrimex.jst.R;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.activity.ChatActivity;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.MyLogger;
import com.fenrimex.jst.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConnectionService extends Service {
	private MyLogger logger = MyLogger.getLogger("ConnectionService");
	private XmppManager xm;
	private DBUtils db;

	private NetStateReceiver netReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();		
		init();
		logger.d("service onCreate--!");
	}

	private void init() {
		db = DBUtils.getInstance( this);
		
		xm = XmppManager.getInstance();
		xm.setUiHandler(this, uiNotifyHandler);
		
		
		registerNetStatusReceiver();
		
		// Queues the first connect attempt; it runs after the current message on this thread
		// finishes.
		keepConnectionHandler.sendEmptyMessage(0);
	}
	
	//在服务器端建立连接
	Handler keepConnectionHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// With a network the retry count resets and a login is tried only if an oprId is
			// stored; without one it retries every 2 s, and counts 0, 1, 2 reschedule while 3
			// resets to 0 and stops, so there are three retries until something posts message 0
			// again.
			if (checkNet(ConnectionService.this)) {
				reconnectTimes = 0;
				logger.d("开始建立连接 --！  ");
				SharedPreferences preferences = getSharedPreferences("jst_setting", Context.MODE_PRIVATE);
				String oprId = preferences.getString("oprId", "");
				if(TextUtils.isEmpty(oprId)){
					logger.d("oprId is empty--------->");
				}else{
					// The user name is the lowercased oprId plus "_003", e.g. "AB12" becomes
					// "ab12_003".
					String user = oprId.toLowerCase()+"_"+"003";

					String pass = "003";
					IcAccount account = new IcAccount();
					account.setUser(user);
					account.setPass(pass);
					xm.setAccount(account);
					logger.d("login begain -------------->user = "+user);
					// XMPP_HEADER to xmppSender starts the login; CONNECTING status lets a later
					// XMPP_UI_TIMEOUT tell that this attempt is still open.
					Message message  = Message.obtain(xm.xmppSender, XmppManager.XMPP_HEADER);
					message.sendToTarget();
					setXmppStatus(XmppManager.XMPP_UI_STATUS_CONNECTING);
					Constants.IsFirstLogin = false;
				}
             } else {
            	logger.d("网络未连接 --！  ");
 				if( reconnectTimes >= 3){
 					reconnectTimes = 0;
 				} else {
 					reconnectTimes++;
 					logger.d("重试连接 --！  " + reconnectTimes);
 					keepConnectionHandler.sendEmptyMessageDelayed(0, 2000);
 				}
			  }
		}		
	};
	private int reconnectTimes = 0;
	
	private Handler uiNotifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case XmppManager.XMPP_UI_CHAT: // 收到新消息列表
				logger.i("有新消息！");
				// Each stanza body loses one leading "[" and trailing "]" before JsParser decodes
				// it, and bodies that decode to null are skipped. Every decoded message is stored
				// through NetUtils with msgType 0, but alerts follow only when an oprId is stored.
				for( IcMessage im : xm.imSMsgList){
					//拿到了消息内容
					HashMap<String, Object> message = (HashMap<String, Object>) JsParser.decode(im.getBody().replaceAll("^\\[|\\]$", ""));
					if (message == null) {
						continue;
					}
					message.put("msgType", 0);
					NetUtils.updateMessage(ConnectionService.this, message, null);
					if (TextUtils.isEmpty(Utils.getOprId(ConnectionService.this))) {
						continue;
					}
					String user;
					// Group messages are keyed by groupId, direct ones by linkIDs; the key is
					// compared with the chat that is open.
					if ("1".equals(message.get("isGroup"))) {
						user = (String) message.get("groupId");
					} else {
						user = (String) message.get("linkIDs");
					}
					// When that same conversation is open in the foreground, the message and
					// conversation are marked read and may still vibrate or ring, but no
					// notification is posted.
					if (Controller.getInstance().getCurrentActivity() instanceof ChatActivity) {
						if (ChatActivity.user.equals(user) && !AppConstants.isBackGround) {
							DBUtils.getInstance(ConnectionService.this).updateMessageRedStatus((String) message.get("messageTxt"), 1);//将未读的改成已读
							DBUtils.getInstance(ConnectionService.this).updateConversationRedStatus(user, 0);//将会话中的未读数改为0
							
							if (AppConstants.isNotification){
								if(AppConstants.isShake){
									startShake();
								}
								if(AppConstants.isRing){
									playNotificationVoice();
								}
							}
														
							continue;
						}
					}
					
					if (AppConstants.isNotification) {

						if (AppConstants.isShake) {
							startShake();
						}

						if (AppConstants.isRing) {
							playNotificationVoice();
						}
						
						// Reaching here with a different chat open in the foreground posts no
						// notification; it is posted only when another screen is current or the
						// app is in the background.
						if (!(Controller.getInstance().getCurrentActivity() instanceof ChatActivity)
								|| AppConstants.isBackGround) {
							sendNotification(message);
						}

					}
					
				}
				// Cleared after the loop so the next XMPP_UI_CHAT does not handle these stanzas
				// twice.
				xm.imSMsgList.clear();
				break;

			case XmppManager.XMPP_UI_ROSTER:
				logger.d("XMPP_UI_ROSTER  --！");
				if(xm.contactList.size()>0){
					logger.d("有联系人 --！");
				}else{
					logger.d("无联系人 --！");
				}
				// When obj is set it is a Handler, told with message 0 that the roster has
				// arrived.
				if(msg.obj!=null){
					((Handler) msg.obj).sendEmptyMessage(0);
				}
				
				// Roster arrival marks the connection usable: flag set, status CONNECTED, and
				// offline messages requested.
				XmppManager.isXmppConnected = true;
				setXmppStatus(XmppManager.XMPP_UI_STATUS_CONNECTED);
				NetUtils.getOfflineMessageRequest(ConnectionService.this, Utils.getOprId(ConnectionService.this), requestHandler);
				break;

			case XmppManager.XMPP_UI_REGISTER_SUC: // 回填账号信息
				{
					ContentValues cv = new ContentValues();
					String user = xm.getAccount().getUser();
					String pass = xm.getAccount().getPass();
					cv.put("user", user);
					cv.put("pass", pass);
					break;
				}

			case XmppManager.XMPP_UI_AUTH_FAIL:
				setXmppStatus(XmppManager.XMPP_UI_STATUS_AUTHFAIL);
				break;

			case XmppManager.XMPP_UI_RECONNECT: // Xmpp正在连接中，但连接失败
				// With no network the failure is only reported; with one, the connect cycle
				// restarts.
				if (!checkNet(ConnectionService.this)) {
					setXmppStatus(XmppManager.XMPP_UI_STATUS_NET_ERROR);
				} else {
					excuteReconnect();
				}
				break;

			case XmppManager.XMPP_UI_DORECONNECT:
				excuteReconnect();
				break;

			case XmppManager.XMPP_UI_CONNECTE_FAIL:
				setXmppStatus(XmppManager.XMPP_UI_STATUS_CONNECTE_FAIL);
				break;

			case XmppManager.XMPP_UI_TIMEOUT:
				if (AppConstants.XMPP_STATUS == XmppManager.XMPP_UI_STATUS_CONNECTING) { // 仍在连接中才算超时
					setXmppStatus(XmppManager.XMPP_UI_STATUS_CONNECTE_TIMEOUT);
				}
				break;

			case XmppManager.XMPP_UI_CONFLICT:
				// XmppManager is stopped before the conflict status is reported.
				XmppManager.getInstance().stop();
				setXmppStatus(XmppManager.XMPP_UI_STATUS_CONFLICT);
				break;

			default:
				break;

			}
		}

	};
	/**
	 * True only when an active network exists and reports both isConnected and state CONNECTED; a
	 * missing service or missing active network gives false.
	 */
	public boolean checkNet(Context context){
		boolean result = false;
		
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
        }
		
		return result;
	}
	
	/**
	 * The status is stored globally first, then pushed to the XMPP listener if one is set.
	 */
	private void setXmppStatus( int status){
		AppConstants.XMPP_STATUS = status;
		if (xm.getXMPPListener() != null){
			xm.getXMPPListener().onConnectionStatusChange(status);
		}
	}
	
	private void registerNetStatusReceiver(){
		netReceiver = new NetStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netReceiver, filter);
		logger.d("registerReceiver----------------->");
		// Calling onReceive with a null intent runs the receiver once at registration, before any
		// connectivity broadcast arrives.
		netReceiver.onReceive(this, null);
	}
	
	private void excuteReconnect(){
		// Dropping queued or delayed connect requests first keeps a pending retry from starting a
		// second attempt.
		keepConnectionHandler.removeMessages(0);
		keepConnectionHandler.sendEmptyMessage(0);
	}
	

	protected void showToastMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private MediaPlayer mMediaPlayer;

	/**
	 * 播放提示音
	 */
	private void playNotificationVoice() {
		//获取系统的默认声音Uri 
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
		// A new player is made for each alert; it plays once on the alarm stream, and only when
		// that stream's volume is non-zero.
		mMediaPlayer = new MediaPlayer(); 
		try { 
			mMediaPlayer.setDataSource(this, alert);
		} catch (IllegalArgumentException e) {
			e.printStackTrace(); 
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(false); 
			try { 
				mMediaPlayer.prepare(); 
			} catch (IllegalStateException e) {
				e.printStackTrace(); 
			} catch (IOException e) { 
				e.printStackTrace(); 
			} 
			mMediaPlayer.start(); 
		}
	}

	private void sendNotification( Map<String, Object> message) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder n = new Notification.Builder(this).setSmallIcon(R.drawable.nofinication)
				.setTicker("新消息！").setWhen(System.currentTimeMillis()).setAutoCancel(true);
		// Tapping reopens ChatActivity with the conversation key and display name, plus bool_param
		// true for group chats.
		Intent i=new Intent(this,ChatActivity.class);
		
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("string_param",  "from_notification");
		String user = null;
		String name = null;
		if("1".equals(message.get("isGroup"))){
			user = (String) message.get("groupId");
			name = (String) message.get("groupName");
			i.putExtra("bool_param", true);
		}else{
			user = (String) message.get("linkIDs");
			name = (String) message.get("linkNames");
		}
		i.putExtra("string_wparam",  user);
		i.putExtra("string_dwparam", name);
		
		// Using app_name as both request code and notification id, with FLAG_UPDATE_CURRENT, makes
		// each new message replace the previous notification and its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT); 
		n.setContentTitle("业务知音").setContentText(name+"发来信息").setContentIntent(contentIntent);
		nm.notify(R.string.app_name, n.build());	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases XmppManager and unregisters the receiver from registerNetStatusReceiver.
		if (xm != null){
			xm.release();
		}
		unregisterReceiver( netReceiver);
		logger.d("service destroy--!");
	}

	@Override
	public void onStart(Intent intent, int startId) { 
		super.onStart(intent, startId);
		logger.d("service onStart--!");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.d("onStartCommand --!");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
		
	}	
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Returns null, so clients get no binder and must start the service instead.
		return null;
	}
	public static String message = "";
	
	
	/**
	 * Parses the offline-message reply, which needs a non-null obj; only rescode "0000" is
	 * accepted, and its offLineMsg list goes to Utils.getOffLineMessage.
	 */
	@SuppressLint("HandlerLeak")
	public Handler requestHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			logger.i("handler" + msg.obj.toString());
			String data = msg.obj.toString();
			if (!TextUtils.isEmpty(data)) {
				HashMap<String, Object> map = (HashMap<String, Object>) JsonParser.decode(data);
				if (map == null) {
					logger.d("服务器返回数据格式有误！");
				} else {
					String rescode = (String) map.get("rescode");
					if ("0000".equals(rescode)) {

						ArrayList<Map<String, Object>> offLineMsgList = (ArrayList<Map<String, Object>>) map.get("offLineMsg");

						Utils.getOffLineMessage(ConnectionService.this, offLineMsgList);

					} else {
						logger.d("服务器异常！rescode=" + rescode);
					}
				}
			}
		}
	};
	
	public void startShake(){
		Vibrator mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);    
		// The pattern waits 500 ms, vibrates 200 ms, pauses 500 ms, vibrates 200 ms; repeat index
		// -1 plays it once.
		mVibrator.vibrate(new long[]{500, 200, 500, 200}, -1);  
	}
}
