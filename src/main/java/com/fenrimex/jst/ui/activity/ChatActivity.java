/*
 * Runs one chat screen, for a single contact, a comma-joined set of contacts (a multi chat) or a
 * group, chosen by the intent extras read in loadChatView and onResume. messageList holds the rows
 * that ChatAdapter shows: it starts with 20 history rows from db, and each pull on the list loads
 * 20 more. A text, location, picture or voice send builds one message map, saves it to history and
 * to the conversation, appends it to messageList and starts a request tagged with the row's list
 * index. sendMessageHandler and sendFileHandler use that index to set the row's sendStatus to 911
 * or 110 in the list and in db. The static user, contactList and photoBitmap fields and
 * ContactActivity.checkeMap are shared with other screens, and setupCheckedData rebuilds the
 * recipients from checkeMap on each resume.
 */
package com.fenrimex.jst.ui.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.face.FaceRelativeLayout;
import com.fenrimex.jst.media.MediaUtils;
import com.fenrimex.jst.net.HttpTask;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.sortlistview.ChooseContactAdapter;
import com.fenrimex.jst.ui.adapter.ChatAdapter;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.upload.UploadFileManager;
import com.fenrimex.jst.utils.DateUtil;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.Utils;
import com.fenrimex.jst.vedio.ExtAudioRecorder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatActivity extends BaseActivity {

	private EditText mEdit;
	public static String fromPhotoFile;
	/**
	 * Filled from the gallery stream or the camera file just before PhotoActivity is started. It
	 * is public static, so it keeps the last decoded picture across screens until it is
	 * overwritten.
	 */
	public static Bitmap photoBitmap = null;
	/**
	 * Rebuilt by setupCheckedData from the checked contacts in db.sort order. Its size picks the
	 * single or multi title.
	 */
	public static ArrayList<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();
	/**
	 * Rows shown by mAdapter, oldest first. Each send passes its row's position here as the
	 * request tag. The reply handlers only check that this position is still below the list size
	 * before writing to it.
	 */
	private ArrayList<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();
	private ChatAdapter mAdapter;
	/**
	 * One contact id, several ids joined by commas for a multi chat, or the group id when isGroup
	 * is set. Every send and history query uses it as the conversation key.
	 */
	public static String user = "";
	private String name = "";
	/**
	 * The "string_param" extra. The value "from_group_info" makes onResume set the group title bar
	 * again.
	 */
	private String from = "";
	private boolean isGroup = false;
	/**
	 * Set to false when any id in user has no contact row. The right button then clears history,
	 * and onResume skips setupCheckedData.
	 */
	private boolean isInfoEnable = true;
	/**
	 * One map reused by every picture and voice upload. Each builder clears it first, then fills
	 * all keys before calling UploadFileManager.sendFile.
	 */
	private Map<String, Object> sendParams = new HashMap<String, Object>();
	private PullToRefreshListView mListView;
	public ImageView reddotBottom;// 底部竖线

	private static final File PHOTO_DIR = new File(AppConstants.IMG_CACHE_PATH);
	/**
	 * Set by doTakePhoto before the camera starts. onActivityResult reads it back under
	 * TAKE_PHOTO.
	 */
	private File mCurrentPhotoFile;

	/**
	 * Request codes for the camera and gallery results. The map screen uses request code 0
	 * instead.
	 */
	public static final int TAKE_PHOTO = 250;
	public static final int FROM_PHOTOS = 251;

	// 语音按钮
	private ExtAudioRecorder extAudioRecorder;
	private Button btn_speak;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. The recording length is
	 * measured from it to endDate.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * File of the recording in progress: AppConstants.FILE_RECORD_PATH followed by the press time
	 * in milliseconds, so each press gets a new name.
	 */
	private String pathName = "";
	//发送过消息标志
	private boolean isSent = false;
	private ImageView pic_image;

	// 录音动画
	private ImageView recordingAnimationIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_chat);
	}

	/**
	 * Stops any voice clip that MediaUtils is playing, so playback does not go on after the screen
	 * is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MediaUtils.getInstance().stopPlay();
	}

	/**
	 * Each resume reads the extras again. It rebuilds the recipients from checkeMap, so contacts
	 * chosen on another page while this screen was hidden become the new user, name and history.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A resume without a new send leaves isSent false, so leaving afterwards does not bring up
		// the conversation list.
		isSent = false;
		Intent intent = getIntent();
		from = intent.getExtras().getString("string_param");
		user = intent.getExtras().getString("string_wparam");
		name = intent.getExtras().getString("string_dwparam");
		isGroup = intent.getExtras().getBoolean("bool_param");
		// A single or multi chat whose contacts all exist rebuilds user, name and history from
		// the shared checked-contact map, so contacts added on the recipients page are sent to.
		if (!isGroup && isInfoEnable) {
			setupCheckedData();
		}
		if ("from_group_info".equals(from) && isGroup) {
			setupTopBaseView(name, true, R.drawable.btn_add);
		}

		// Scrolls to the end so the newest message is in view after returning.
		if (mListView != null && messageList != null) {
			mListView.getRefreshableView().setSelection(messageList.size());
		}

	}

	/** A chat brought back to the front (REORDER_TO_FRONT) shows the conversation it was started for now. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent must return the new intent before loadChatView reads the extras from it. The
		// list is cleared because loadChatView only appends.
		setIntent(intent);
		messageList.clear();
		loadChatView();
	}

	/**
	 * mAdapter is created in loadChatView. Stopping its player ends a clip that is still playing
	 * when the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MediaPlayer player = mAdapter.getMediaPlayer();
		if (player != null) {
			player.stop();
		}
	}
	@Override
	protected void setupView() {
		loadChatView();
		reddotBottom = (ImageView) findViewById(R.id.reddotBottom);
		findViewById(R.id.btn_left).setOnClickListener(this);
		pic_image = (ImageView) findViewById(R.id.pic_image);
		pic_image.setOnClickListener(this);
		findViewById(R.id.location_image).setOnClickListener(this);
		findViewById(R.id.photo_image).setOnClickListener(this);
		// 语音添加
		btn_speak = (Button) findViewById(R.id.btn_record);
		//录音动画
		recordingAnimationIv = (ImageView) findViewById(R.id.recordingAnimation);

		// Index 0 is the default background, and indexes 1 to 12 are the others.
		// AppConstants.chatBackgroundRes must stay within 0..12, or this array lookup throws.
		final int[] bgResIds = {R.drawable.bg_chat_d,R.drawable.bg_chat_c1,R.drawable.bg_chat_c2,
				R.drawable.bg_chat_c3,R.drawable.bg_chat_c4,R.drawable.bg_chat_c5,
				R.drawable.bg_chat_c6,R.drawable.bg_chat_c7,R.drawable.bg_chat_c8,
				R.drawable.bg_chat_c9,R.drawable.bg_chat_c10,R.drawable.bg_chat_c11,
				R.drawable.bg_chat_c12};
		findViewById(R.id.bg_chat).setBackgroundResource(bgResIds[AppConstants.chatBackgroundRes]);
	}


	/**
	 * Reads the extras, sets up the title and right button for the chat type, loads the 20 newest
	 * history rows and wires a new ChatAdapter to the list. When every id in a multi chat is a
	 * known contact, no title is set here. setupCheckedData in onResume sets it, and that method
	 * needs the checkeMap seeded below.
	 */
	private void loadChatView(){
		clearPush();
		findViewById(R.id.btn_send).setOnClickListener(this);
		mEdit = (EditText) findViewById(R.id.et_sendmessage);
		Intent intent = getIntent();
		from = intent.getExtras().getString("string_param");
		user = intent.getExtras().getString("string_wparam");
		name = intent.getExtras().getString("string_dwparam");
		isGroup = intent.getExtras().getBoolean("bool_param");
		if (isGroup) {
			setupTopBaseView(name, true, R.drawable.btn_add);
		} else {
			// More than one comma-separated id means a multi chat. Any id with no contact row
			// marks the chat as gone and shows the clear button.
			if (user.split(",").length > 1) {
				for (int i = 0; i < user.split(",").length; i++) {
					Map<String, Object> contact = db.queryContactById(user.split(",")[i], false);
					if (contact == null) {
						isInfoEnable = false;
						setupTopBaseView(name, true, R.drawable.btn_delete);
						break;
					}
				}
				// Seeds checkeMap with exactly the ids in user. For example, "a,b" becomes
				// {a:true, b:true}, which setupCheckedData then reads back.
				if (isInfoEnable) {
					ContactActivity.checkeMap.clear();
					for (int i = 0; i < user.split(",").length; i++)
						ContactActivity.checkeMap.put(user.split(",")[i], true);
				}
			} else {
				if (db.queryContactById(user, false) != null) {
					isInfoEnable = true;
					ContactActivity.checkeMap.clear();
					ContactActivity.checkeMap.put(user, true);
					setupTopBaseView(name, true, R.drawable.btn_add_single);
				} else {
					isInfoEnable = false;
					setupTopBaseView(name, true, R.drawable.btn_delete);
				}
			}
		}
		refreshConversationCount();
		// The 20 is the row limit. RefreshTask raises it by 20 for each pull.
		ArrayList<Map<String, Object>> list = db.queryHistoryByUser(user, Utils.getOprId(mContext), 20);
		for (Map<String, Object> map : list)
			messageList.add(map);
		mListView = (PullToRefreshListView) findViewById(R.id.chat_list);
		// Touching the list closes the face panel. Returning false leaves the list's own scrolling
		// and clicks untouched.
		mListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FaceRelativeLayout faceContainer = (FaceRelativeLayout)findViewById(R.id.bottom);
				faceContainer.hideFaceView();
				faceContainer.setPanelVisiblity(false);
				return false;
			}});

		mListView.getLoadingLayoutProxy().setRefreshingLabel("加载更多");// 正在刷新时显示的文字
		mListView.getLoadingLayoutProxy().setPullLabel("加载更多");// 拉动时显示的文字
		mListView.getLoadingLayoutProxy().setReleaseLabel("加载更多");// 松开时显示的文字
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Pulling the list is what loads older history. RefreshTask does the reload.
				new RefreshTask().execute();
			}});
		mAdapter = new ChatAdapter(mContext, messageList);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setSelection(messageList.size());
		// Sets the conversation's red status to 0 when it is opened.
		db.updateConversationRedStatus(user, 0);
	}

	/**
	 * Delays one second on a background thread, then does all database work in onPostExecute on
	 * the UI thread. It queries messageList.size()+20 rows and keeps the old top row in place. For
	 * example, with 20 rows shown it asks for 40. If 40 come back, the selection is 40-20=20, the
	 * row that was first before the pull. If only 25 exist, the selection is 5.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			mListView.onRefreshComplete();
			ArrayList<Map<String, Object>> list = db.queryHistoryByUser(user, Utils.getOprId(mContext),  messageList.size()+20);
			int count = messageList.size();
			messageList.clear();
			for (Map<String, Object> map : list)
				messageList.add(map);
			mListView.onRefreshComplete();
			mAdapter.notifyDataSetChanged();
			mListView.getRefreshableView().setSelection(messageList.size() - count);
			super.onPostExecute(result);
		}

	}

	/**
	 * Hooks press-and-hold recording to btn_speak. Pressing starts recording to a new file under
	 * FILE_RECORD_PATH. Releasing after at least 1 and under 60 seconds sends the file through
	 * sendVoice with its length. Shorter or longer recordings, empty files and cancelled touches
	 * are dropped. For example, holding for 5 seconds sends a clip with voiceLength "5", while
	 * holding past 60 seconds stops the recorder and only shows a message.
	 */
	@Override
	protected void setupData() {

		findViewById(R.id.et_sendmessage).requestFocus();

		btn_speak.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						//录音起始时间
						startDate = new Date();
						logger.d("startDate===>" + startDate.getDate());

						extAudioRecorder = ExtAudioRecorder.getInstanse(true);
						// 判断sd卡是否存在
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							Toast.makeText(ChatActivity.this, "未检测打SD卡", Toast.LENGTH_SHORT).show();
							return false;
						}

						Date timestamp = new Date();
						pathName = AppConstants.FILE_RECORD_PATH + String.valueOf(DateUtil.getMillis(timestamp));
						logger.d("pathName=====>" + pathName);
						File file = new File(pathName);
						File dir = file.getParentFile();
						// A failed mkdirs only shows a message. Recording still goes on, and the
						// length check on release catches an empty file.
						if (!dir.exists()){
							if(!dir.mkdirs()){
								Toast.makeText(ChatActivity.this, "SD卡有问题，无法完成录音", Toast.LENGTH_SHORT).show();
							}
						}

						// A leftover file of the same name is removed, so the length check after
						// release measures only this recording.
						if (file.exists()) {
							file.delete();
						}
						logger.d("file.length1====>"+file.length());
						extAudioRecorder.setOutputFile(file.getPath());
						extAudioRecorder.prepare();
						extAudioRecorder.start();

						// 录音状态动画
						startRecordingAnimation();
					}
					break;

					case MotionEvent.ACTION_UP:{
						if (startDate == null) {
							logger.d("startDate == null --------------->");
							stopRecordingAnimation();
						}

						endDate = new Date();
						long voice_time = DateUtil.diffSeconds(endDate, startDate);// 录音时间秒数
						logger.d("voice time = " + voice_time + "---------------->");
						// 录音时间小于1秒
						if (voice_time < 1) {
							startDate = null;
							// 获取当前时间，语音的按钮抬起与按下的时间小于一秒
							showMsg("录音时长过短");


							if (extAudioRecorder != null) {
								extAudioRecorder.stop();
								extAudioRecorder.release();
								stopRecordingAnimation();

							}
						} else {
							startDate = null;
							// 正常录音完成
							// 获取当前时间，按下与抬起时间不小于一秒（定义为正常的录音时间）
							stopRecordingAnimation();
							try {
								File audioFile = new File(pathName);
								if (extAudioRecorder != null) {
									extAudioRecorder.stop();
									extAudioRecorder.release();
								}
								// 录音时长不可超过60秒
								if (voice_time < 60) {
									if (audioFile.length() > 0) {
										logger.d("开始发送语音----------------->");
										sendVoice(pathName,voice_time);
									} else {
										showMsg("录音失败，请重新录音！");
									}
								} else {
									showMsg("录音不可超过60S");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;

					case MotionEvent.ACTION_CANCEL:
						// A cancelled touch ends the recording without sending it.
						startDate = null;
						if (extAudioRecorder != null) {
							extAudioRecorder.stop();
							extAudioRecorder.release();
						}
						stopRecordingAnimation();
					break;
				}
				// A Button is clickable, so its own touch handling still claims the gesture after
				// this returns false. ACTION_UP and ACTION_CANCEL therefore still arrive here.
				return false;
			}
		});
	}
	/**
	 * btn_delete gets the label "清空", and any other icon gets "群组" for a group or "添加" otherwise.
	 * onClick's btn_right case chooses the action from isGroup and isInfoEnable, not from this
	 * label.
	 */
	@Override
	protected void setupTopBaseView(String title, boolean isBack, int rightSrc) {
		super.setupTopBaseView(title, isBack);
		Button rightBtn = (Button) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(rightSrc);
		rightBtn.setText(rightSrc == R.drawable.btn_delete ? "清空" : isGroup ? "群组" : "添加");
		rightBtn.setOnClickListener(this);
	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	/**
	 * Only RESULT_OK replies are handled. Code 0 is the map screen's location. TAKE_PHOTO and
	 * FROM_PHOTOS each come back twice: first from the camera or gallery, then from PhotoActivity,
	 * which is started under the same request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		//判断请求是否成功
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0://位置发送
					double locLatitude = intent.getExtras().getDouble("locLatitude");
					double locLongitude = intent.getExtras().getDouble("locLongitude");
					String locAddr = intent.getExtras().getString("locAddr");
					Map<String, Object> message = new HashMap<String, Object>();
					message.put("messageTxt", locAddr);
					// Group wins, then more than one comma-separated id means multi, and anything
					// else is single. Every send builder uses this same order.
					if (isGroup)
						message.put("conversationType", AppConstants.CONVERSATION_TYPE_GROUP);
					else if (user.split(",").length > 1)
						message.put("conversationType", AppConstants.CONVERSATION_TYPE_MULTI);
					else
						message.put("conversationType", AppConstants.CONVERSATION_TYPE_SIGLE);
					message.put("msgType", AppConstants.MESSAGE_TYPE_TO);
					message.put("sendDate", Utils.getSystemTimeForString());
					message.put("linkIDs", user);
					message.put("linkNames", name);
					message.put("messageType", AppConstants.MESSAGE_TYPE_LOCATION);
					message.put("location",  String.valueOf(locLatitude) +"," +String.valueOf(locLongitude));
					// History is saved while messageTxt is still the plain address. The "oprName:"
					// prefix is set only around saveOrupdateConversation, so only a group's
					// conversation summary shows the sender, and it is removed again before the
					// row is listed.
					db.saveHistroy(message, Utils.getOprId(mContext));
					message.put("sendStatus",120);//发送状态
					if (isGroup)
						message.put("messageTxt", AppConstants.oprName + ":" + locAddr);
					db.saveOrupdateConversation(message, Utils.getOprId(mContext));
					if (isGroup)
						message.put("messageTxt",  locAddr);
					messageList.add(message);
					// messageList.size()-1 is the index of the row just added. sendMessageHandler
					// gets it back in arg1. "1" with the group id and name marks a group send, and
					// "0" with empty strings marks any other send.
					if (isGroup)
						NetUtils.sendLocationMessageRequest(mContext, Utils.getOprId(mContext), user, AppConstants.oprName, locAddr, "1",
								user, name, sendMessageHandler, messageList.size()-1,AppConstants.MESSAGE_TYPE_LOCATION,  String.valueOf(locLatitude) +"," +String.valueOf(locLongitude));
					else
						NetUtils.sendLocationMessageRequest(mContext, Utils.getOprId(mContext), user, AppConstants.oprName, locAddr, "0", "", "",
								sendMessageHandler, messageList.size()-1,AppConstants.MESSAGE_TYPE_LOCATION,  String.valueOf(locLatitude) +"," +String.valueOf(locLongitude));
					refeshListView();
					break;
				case TAKE_PHOTO:

					// A null intent is taken as the camera's own reply, and the file goes to
					// PhotoActivity through doCropPhoto. A non-null intent is taken as
					// PhotoActivity's reply, and the file that mCurrentPhotoFile points to is
					// sent.
					if (intent != null) {
						if (RESULT_OK == resultCode) {
							sendPhoto(mCurrentPhotoFile.getPath());
						}
					} else {
						doCropPhoto(mCurrentPhotoFile);
					}
					break;
				case FROM_PHOTOS:
					// A reply with a data Uri is from the gallery: the picture is decoded into
					// photoBitmap and PhotoActivity opens. If the Uri cannot be opened, the
					// exception is only printed and PhotoActivity still starts. A reply without
					// data is from PhotoActivity and carries the path to send in "photoUrl".
					if (intent.getData() != null) {
						Uri uri = intent.getData();
						try {
							photoBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
						} catch (FileNotFoundException e) {

							e.printStackTrace();
						}
						Intent photoIntent = new Intent();
						photoIntent.setClass(this, PhotoActivity.class);
						this.startActivityForResult(photoIntent, FROM_PHOTOS);
					}else{
						String photoUrl = intent.getStringExtra("photoUrl");
						sendPhoto(photoUrl);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Resends the row at pos with its original messageType. Rows loaded from db keep their text in
	 * "body" instead of "messageTxt". Status goes back to 120 until sendMessageHandler sets 911 or
	 * 110 on the same pos.
	 */
	public void resendMessage(int pos) {
		String text = "";
		Map<String, Object> message = messageList.get(pos);
		if (TextUtils.isEmpty((String) message.get("messageTxt")))
			text = (String) message.get("body");
		else
			text = (String) message.get("messageTxt");
		message.put("sendStatus", 120);
		refeshListView();
		if (isGroup)
			NetUtils.sendMessageRequest(mContext, Utils.getOprId(mContext), user, AppConstants.oprName, text, "1", user, name, sendMessageHandler,
					pos,(String)message.get("messageType"));
		else
			NetUtils.sendMessageRequest(mContext, Utils.getOprId(mContext), user, AppConstants.oprName, text, "0", "", "", sendMessageHandler,
					pos,(String)message.get("messageType"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only text made of spaces alone is rejected: "  " is refused, while " a " is sent
			// with its spaces kept. The input is cleared only after the message is saved and
			// listed.
			case R.id.btn_send:
				if (Utils.checkNet(mContext)) {
					String str = mEdit.getText().toString();
					if (TextUtils.isEmpty(str.replace(" ", ""))) {
						showMsg("输入不能为空");
						return;
					}
					Map<String, Object> message = new HashMap<String, Object>();
					message.put("messageTxt", str);

					if (isGroup)
						message.put("conversationType", AppConstants.CONVERSATION_TYPE_GROUP);
					else if (user.split(",").length > 1)
						message.put("conversationType", AppConstants.CONVERSATION_TYPE_MULTI);
					else
						message.put("conversationType", AppConstants.CONVERSATION_TYPE_SIGLE);
					message.put("msgType", AppConstants.MESSAGE_TYPE_TO);
					message.put("sendDate", Utils.getSystemTimeForString());
					message.put("linkIDs", user);
					message.put("linkNames", name);
					message.put("messageType", AppConstants.MESSAGE_TYPE_TEXT);
					// History gets the plain text. The group prefix is added only for the
					// conversation summary and then removed, so the listed row matches history.
					db.saveHistroy(message, Utils.getOprId(mContext));
					message.put("sendStatus",120);//发送状态
					if (isGroup)
						message.put("messageTxt", AppConstants.oprName + ":" + str);
					db.saveOrupdateConversation(message, Utils.getOprId(mContext));
					if (isGroup)
						message.put("messageTxt", str);
					messageList.add(message);

					refeshListView();
					mEdit.setText("");
					if (isGroup)
						NetUtils.sendMessageRequest(mContext, Utils.getOprId(mContext), user, AppConstants.oprName, str, "1", user, name, sendMessageHandler,
								messageList.size()-1,AppConstants.MESSAGE_TYPE_TEXT);
					else
						NetUtils.sendMessageRequest(mContext, Utils.getOprId(mContext), user, AppConstants.oprName, str, "0", "", "", sendMessageHandler,
								messageList.size()-1,AppConstants.MESSAGE_TYPE_TEXT);
					// Any send sets isSent, which makes leaving this screen bring the conversation
					// list to the front.
					isSent = true;
				} else
					showMsg("请检查网络连接");
				break;
			case R.id.pic_image:

				Intent intentFromPhotos = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intentFromPhotos.setType("image/*");
				intentFromPhotos.putExtra("return-data", true);
				startActivityForResult(intentFromPhotos, FROM_PHOTOS);
				overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
				break;
			case R.id.photo_image:
				doTakePhoto();
				break;
			case R.id.location_image:
				//隐藏表情面板
				FaceRelativeLayout faceContainer = (FaceRelativeLayout)findViewById(R.id.bottom);
				faceContainer.setPanelVisiblity(false);

				Intent intentMap = new Intent(this, MapActivity.class);
				// Request code 0 brings the picked location back to case 0 of onActivityResult.
				// The face panel is closed first so it is not open when the user returns.
				intentMap.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intentMap.putExtra("from", "from_panel");
				startActivityForResult(intentMap, 0);
				overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
				break;
			case R.id.btn_left:
				// Does the same as onBackPressed.
				if(isSent){
					Intent intent = new Intent(this, ConversationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
					// 清空初始化数据
					if (ChooseContactActivity.headUrlMap != null && ChooseContactActivity.adapter != null) {
						ChooseContactActivity.headUrlMap.clear();
						ChooseContactAdapter.chooseMap.clear();

					}
				}
				this.finish();
				overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
				break;
			case R.id.btn_right:
				// A group id with no group row only shows a message and opens no page.
				if (isGroup) {
					Map<String, Object> group = db.queryGroupByGroupId(user);
					if (group == null) {
						showMsg("该群组不存在，请刷新联系人");
						return;
					}
					accessNextPage(GroupInfoActivity.class, (String) group.get("groupId"), (String) group.get("groupName"),
							(String) group.get("createId"), false);
				} else {
					// Public accounts open their own info page. Otherwise known contacts open the
					// recipients page (to add people and make a group), and an unknown one gets a
					// dialog to clear local history and the conversation.
					Map<String,Object> conMap = db.queryContactById(user, "公共账号");
					if(conMap!= null)
						accessNextPage(ContactPublicInfoActivity.class, "", user, "公共账号", false);
					else if(isInfoEnable)
						accessNextPage(SelectContactActivity.class, user, false);
					else {
						final CustomDialog dialog = new CustomDialog(ChatActivity.this);
						dialog.setTitle("提示");
						dialog.setContent("清空消息记录？");
						dialog.setLeftListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								db.deleteHistoryInfo(user, Utils.getOprId(mContext));
								db.deleteConversation(user);
								messageList.clear();
								refeshListView();
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
				break;
		}
	}
	/**
	 * After a send, ConversationActivity is brought to the front before this screen finishes. The
	 * chooser's static maps are cleared only when both ChooseContactActivity.headUrlMap and
	 * ChooseContactActivity.adapter are non-null.
	 */
	@Override
	public void onBackPressed() {
		if(isSent){
			Intent intent = new Intent(this, ConversationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			// 清空初始化数据
			if (ChooseContactActivity.headUrlMap != null && ChooseContactActivity.adapter != null) {
				ChooseContactActivity.headUrlMap.clear();
				ChooseContactAdapter.chooseMap.clear();

			}
		}
		this.finish();
		overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
	}

	private PopupWindow popupWindow;
	private void picturePopup() {
		LinearLayout siglePhotoView = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_picture, null);
		Button btnTakePhoto = (Button) siglePhotoView.findViewById(R.id.btnTakePhoto);
		Button btnFromPhotos = (Button) siglePhotoView.findViewById(R.id.btnFromPhotos);
		Button btnCancel = (Button) siglePhotoView.findViewById(R.id.btnCancel);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doTakePhoto();
				popupWindow.dismiss();
			}
		});
		btnFromPhotos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				intent.putExtra("return-data", true);
				startActivityForResult(intent, FROM_PHOTOS);
				popupWindow.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		WindowManager wm = getWindowManager();

		int SCREEN_WIDTH = wm.getDefaultDisplay().getWidth();
		popupWindow = new PopupWindow(siglePhotoView, SCREEN_WIDTH - 40, ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.popup_anim);
		popupWindow.update();
		siglePhotoView.setFocusableInTouchMode(true);
		popupWindow.showAtLocation(siglePhotoView, Gravity.BOTTOM, 0, 0);

	}

	/**
	 * Lists the picture under its local path and uploads the file with sendParams. Unlike text,
	 * voice and location, a group picture's conversation summary gets no sender prefix. The upload
	 * reply reaches sendFileHandler with messageList.size()-1, the new row's index.
	 */
	private void sendPhoto(String photoPath) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("messageTxt", photoPath);
		message.put("messageType", AppConstants.MESSAGE_TYPE_IMAGE);
		if (isGroup)
			message.put("conversationType", AppConstants.CONVERSATION_TYPE_GROUP);
		else if (user.split(",").length > 1)
			message.put("conversationType", AppConstants.CONVERSATION_TYPE_MULTI);
		else
			message.put("conversationType", AppConstants.CONVERSATION_TYPE_SIGLE);
		message.put("msgType", AppConstants.MESSAGE_TYPE_TO);
		message.put("sendDate", Utils.getSystemTimeForString());
		message.put("linkIDs", user);
		message.put("linkNames", name);
		//保存到数据库
		db.saveHistroy(message, Utils.getOprId(mContext));
		message.put("sendStatus",120);//发送状态
		db.saveOrupdateConversation(message, Utils.getOprId(mContext));

		messageList.add(message);
		refeshListView();

		sendParams.clear();
		sendParams.put("msgfrom", Utils.getOprId(mContext));
		sendParams.put("msgto", user);
		sendParams.put("oprName", AppConstants.oprName);
		sendParams.put("loginSessionId", "123456_APP");
		sendParams.put("messageType", AppConstants.MESSAGE_TYPE_IMAGE);
		// The size and name both come from the local file, so photoPath must name a readable file.
		sendParams.put("fileSize", Utils.fileSizeMsg(new File(photoPath)));
		sendParams.put("fileName", new File(photoPath).getName());

		if (isGroup) {
			sendParams.put("sessionStatus", "1");
			sendParams.put("groupId", user);
			sendParams.put("groupName", name);
		} else {
			sendParams.put("sessionStatus", "0");
			sendParams.put("groupId", "");
			sendParams.put("groupName", "");
		}
		isSent = true;
		//图片发送后刷新
		UploadFileManager.sendFile(photoPath, sendParams, sendFileHandler,messageList.size()-1);
	}

	/**
	 * Resends the picture at pos from its stored path, "messageTxt" or else "body". It rebuilds
	 * sendParams the same way sendPhoto does and tags the upload with the same pos, so
	 * sendFileHandler updates that row.
	 */
	public void reSendPhoto(int pos){
		Map<String, Object> message = messageList.get(pos);
		String photoPath = "";
		if (TextUtils.isEmpty((String) message.get("messageTxt")))
			photoPath = (String) message.get("body");
		else
			photoPath = (String) message.get("messageTxt");
		message.put("sendStatus",120);
		refeshListView();
		sendParams.clear();
		sendParams.put("msgfrom", Utils.getOprId(mContext));
		sendParams.put("msgto", user);
		sendParams.put("oprName", AppConstants.oprName);
		sendParams.put("loginSessionId", "123456_APP");
		sendParams.put("messageType", AppConstants.MESSAGE_TYPE_IMAGE);
		sendParams.put("fileSize", Utils.fileSizeMsg(new File(photoPath)));
		sendParams.put("fileName", new File(photoPath).getName());

		if (isGroup) {
			sendParams.put("sessionStatus", "1");
			sendParams.put("groupId", user);
			sendParams.put("groupName", name);
		} else {
			sendParams.put("sessionStatus", "0");
			sendParams.put("groupId", "");
			sendParams.put("groupName", "");
		}
		isSent = true;
		//图片发送后刷新
		UploadFileManager.sendFile(photoPath, sendParams, sendFileHandler,pos);
	}
	// 发送语音
	private void sendVoice(String voicePath,long voiceTime) {
		// Same steps as sendPhoto, plus voiceLength in seconds on both the row and the upload. A
		// group's conversation summary reads "oprName:[语音]". messageTxt is set back to the file
		// path before the row is listed, because playback and the upload use it.
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("messageTxt", voicePath);
		message.put("messageType", AppConstants.MESSAGE_TYPE_VOICE);
		if (isGroup)
			message.put("conversationType", AppConstants.CONVERSATION_TYPE_GROUP);
		else if (user.split(",").length > 1)
			message.put("conversationType", AppConstants.CONVERSATION_TYPE_MULTI);
		else
			message.put("conversationType", AppConstants.CONVERSATION_TYPE_SIGLE);
		message.put("msgType", AppConstants.MESSAGE_TYPE_TO);
		message.put("sendDate", Utils.getSystemTimeForString());
		message.put("linkIDs", user);
		message.put("linkNames", name);
		message.put("voiceLength",String.valueOf(voiceTime));
		//保存到数据库
		db.saveHistroy(message, Utils.getOprId(mContext));
		message.put("sendStatus",120);
		if (isGroup)
			message.put("messageTxt", AppConstants.oprName + ":[语音]");
		db.saveOrupdateConversation(message, Utils.getOprId(mContext));

		message.put("messageTxt", voicePath);
		messageList.add(message);
		refeshListView();

		sendParams.clear();
		sendParams.put("msgfrom", Utils.getOprId(mContext));
		sendParams.put("msgto", user);
		sendParams.put("oprName", AppConstants.oprName);
		sendParams.put("loginSessionId", "123456_APP");
		sendParams.put("messageType", AppConstants.MESSAGE_TYPE_VOICE);
		sendParams.put("fileSize", Utils.fileSizeMsg(new File(voicePath)));
		sendParams.put("fileName", new File(voicePath).getName());
		sendParams.put("voiceLength",String.valueOf(voiceTime));

		if (isGroup) {
			sendParams.put("sessionStatus", "1");
			sendParams.put("groupId", user);
			sendParams.put("groupName", name);
		} else {
			sendParams.put("sessionStatus", "0");
			sendParams.put("groupId", "");
			sendParams.put("groupName", "");
		}
		isSent = true;
		//语音发送后刷新
		UploadFileManager.sendFile(voicePath, sendParams, sendFileHandler,messageList.size()-1);
	}

	/**
	 * Resends the clip at pos. The path is taken from "messageTxt" or else "body", and the length
	 * is reused from the row's voiceLength. Status returns to 120 until sendFileHandler answers
	 * for pos.
	 */
	public void resendVoice(int pos){
		Map<String, Object> message = messageList.get(pos);
		String voicePath = "";
		if (TextUtils.isEmpty((String) message.get("messageTxt")))
			voicePath = (String) message.get("body");
		else
			voicePath = (String) message.get("messageTxt");
		String time = (String) message.get("voiceLength");
		message.put("sendStatus",120);
		refeshListView();
		sendParams.clear();
		sendParams.put("msgfrom", Utils.getOprId(mContext));
		sendParams.put("msgto", user);
		sendParams.put("oprName", AppConstants.oprName);
		sendParams.put("loginSessionId", "123456_APP");
		sendParams.put("messageType", AppConstants.MESSAGE_TYPE_VOICE);
		sendParams.put("fileSize", Utils.fileSizeMsg(new File(voicePath)));
		sendParams.put("fileName", new File(voicePath).getName());
		sendParams.put("voiceLength",String.valueOf(time));

		if (isGroup) {
			sendParams.put("sessionStatus", "1");
			sendParams.put("groupId", user);
			sendParams.put("groupName", name);
		} else {
			sendParams.put("sessionStatus", "0");
			sendParams.put("groupId", "");
			sendParams.put("groupName", "");
		}
		isSent = true;
		//语音发送后刷新
		UploadFileManager.sendFile(voicePath, sendParams, sendFileHandler,pos);
	}

	// 拍照获取图片
	protected void doTakePhoto() {

		// Creates the cache directory if needed and points the camera at a new timestamped file.
		// When no camera app is installed, the ActivityNotFoundException is ignored and nothing
		// happens.
		try {
			// Launch camera to take photo
			PHOTO_DIR.mkdirs();
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * The quoted 'IMG' is literal, so names look like IMG_yyyyMMdd_HHmmss.jpg. Two shots in the
	 * same second get the same name.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * EXTRA_OUTPUT makes the camera write the full picture to f rather than return it in the
	 * result.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	// 截取图片
	protected void doCropPhoto(File f) {
		// Loads the shot into photoBitmap and opens PhotoActivity on the file. The TAKE_PHOTO
		// request code brings its reply back through the non-null-intent branch, which sends the
		// file. Any failure is only logged.
		try {
			String str = Uri.fromFile(f).getPath();
			logger.e("照相机"+str);
			photoBitmap = Utils.getBitmapFromUri(this, Uri.fromFile(f));
			Intent intent = new Intent();
			intent.setClass(this, PhotoActivity.class);
			intent.setData(Uri.fromFile(f));
			this.startActivityForResult(intent, TAKE_PHOTO);
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("Cannot crop image" + e.getMessage());
		}
	}

	/**
	 * Rebuilds user, name, the title and the first 20 history rows from the keys in checkeMap
	 * whose value is true. With more than one contact, the linkCodes are joined by commas: for a,
	 * b and c, user is built as ",a,b,c", replaceFirst drops the first comma to give "a,b,c", and
	 * the title is the first linkName plus "...(3)". With exactly one contact it becomes a single
	 * chat. With none, user stays "" and the list stays empty.
	 */
	private void setupCheckedData() {
		contactList.clear();
		messageList.clear();
		user = "";
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> iter = ContactActivity.checkeMap.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			Boolean val = ContactActivity.checkeMap.get(key);
			if (val)
				list.add(key);
		}
		ArrayList<String> sortList = db.sort(list);
		 if (sortList != null){
			 for (String str : sortList) {
				 Map<String, Object> contact = db.queryContactById(str, false);
				 contactList.add(contact);
			 }
		 }
		if (!contactList.isEmpty() && contactList.size() > 1) {
			setupTopBaseView(contactList.get(0).get("linkName") + "..." + "(" + contactList.size() + ")", true, R.drawable.btn_add);
			for (Map<String, Object> map : contactList) {
				String str = (String) map.get("linkCode");
				user += "," + str;
			}
			user = user.replaceFirst(",", "");
			name = (String) contactList.get(0).get("linkName") + "..." + "(" + contactList.size() + ")";
			ArrayList<Map<String, Object>> history = db.queryHistoryByUser(user, Utils.getOprId(mContext), 20);
			for (Map<String, Object> map : history)
				messageList.add(map);
			refeshListView();

		} else if (contactList.size() == 1) {
			setupTopBaseView((String) contactList.get(0).get("linkName"), true, R.drawable.btn_add_single);
			user = (String) contactList.get(0).get("linkCode");
			name = (String) contactList.get(0).get("linkName");
			ArrayList<Map<String, Object>> history = db.queryHistoryByUser(user, Utils.getOprId(mContext), 20);
			for (Map<String, Object> map : history)
				messageList.add(map);
		}
	}

	/**
	 * A rescode of "0000" shows success, and any other code is shown in the failure message.
	 */
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> param) {
		if ("0000".equals(param.get("rescode")))
			showMsg("发送成功");
		else
			showMsg("发送失败"+" rescode="+param.get("rescode"));
	}

	/**
	 * A touch that reaches the activity itself, outside views that consume it, hides the soft
	 * keyboard through imm.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			System.out.println("down");
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Replies for text and location sends. arg1 is the list index given at send time. Status is
	 * changed only if that index still exists, and the database row is found by storedBody.
	 */
	public Handler sendMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Network failure and timeout both set the row to 110 in the list and in db. Only the
			// timeout branch refreshes the adapter.
			if(msg.what == HttpTask.HTTP_REQUEST_ERROR_FAIL) { //网络请求失败
				int position = msg.arg1;
					if(messageList.size()>position){
						String str = storedBody(position);
						messageList.get(position).put("sendStatus", 110);
						db.updateMessageSendStatus(str, 110);
						showMsg("请检查网络连接");
					}
			}else if(msg.what == HttpTask.HTTP_REQUEST_ERROR_TIMEOUT) { //网络连接超时
				int position = msg.arg1;
				if(messageList.size()>position){

					String str = storedBody(position);
					messageList.get(position).put("sendStatus", 110);
					db.updateMessageSendStatus(str, 110);
					mAdapter.notifyDataSetChanged();
				}
			}else{
				// Any other what carries the server reply text. A reply that cannot be parsed
				// changes no row. S0001 and S0002 have their own messages before the row is set to
				// 110.
				String ret = msg.obj.toString();
				if (!TextUtils.isEmpty(ret)) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> infMap = (HashMap<String, Object>) JsonParser.decode(ret);
					if (infMap == null) {
						showMsg("服务器返回数据格式有误！");
					} else {
						String rescode = (String) infMap.get("rescode");
						if ("0000".equals(rescode)) {
							int position = msg.arg1;
							if(messageList.size()>position){

								String str = storedBody(position);
								messageList.get(position).put("sendStatus", 911);
								db.updateMessageSendStatus(str, 911);
								mAdapter.notifyDataSetChanged();
							}

						} else {
							if ("S0001".equals(rescode))
								showMsg("该群组已解散");
							else if ("S0002".equals(rescode))
								showMsg("您已被移除该群组");
							else
								showMsg("服务器异常！"+"rescode="+rescode);

							int position = msg.arg1;
							if(messageList.size()>position){

								String str = storedBody(position);
								messageList.get(position).put("sendStatus", 110);
								db.updateMessageSendStatus(str, 110);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}

		}
	};

	/**
	 * Reloads the list only when the incoming message belongs to this chat. The key is groupId
	 * when isGroup is "1", and linkIDs otherwise. The list is replaced by the 20 newest rows, so
	 * older rows loaded by pulling are dropped.
	 */
	public void receiveMessage(Map<String, Object> map) {
		logger.d(map.toString());
		String chatUser = "";
		if ("1".equals(map.get("isGroup")))
			chatUser = (String) map.get("groupId");
		else
			chatUser = (String) map.get("linkIDs");
		if (chatUser.equals(user)) {
			messageList.clear();
			ArrayList<Map<String, Object>> list = db.queryHistoryByUser(chatUser, Utils.getOprId(mContext), 20);
			for (Map<String, Object> row : list)
				messageList.add(row);
			refeshListView();
		}
	}

	/**
	 * Replies for picture and voice uploads, keyed by list index in arg1. The reply "socketHost"
	 * or an empty reply counts as failure (110), and rescode 0000 counts as success (911). The
	 * database row is found by storedBody.
	 */
	private Handler sendFileHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String ret = (String) msg.obj;
			int position = msg.arg1;
			if (!TextUtils.isEmpty(ret)) {
				// The literal reply "socketHost" is handled like an empty reply: a failure message
				// and status 110.
				if ("socketHost".equals(ret)) {
					showMsg("请求失败！");
					if(messageList.size()>position){
						String str = storedBody(position);
						messageList.get(position).put("sendStatus", 110);
						db.updateMessageSendStatus(str, 110);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> infMap = (HashMap<String, Object>) JsonParser.decode(ret);
					if (infMap == null) {
						showMsg("服务器返回数据格式有误！");
					} else {
						String rescode = (String) infMap.get("rescode");
						if ("0000".equals(rescode)) {
							if(messageList.size()>position){

								String str = storedBody(position);
								messageList.get(position).put("sendStatus", 911);
								db.updateMessageSendStatus(str, 911);
								mAdapter.notifyDataSetChanged();
							}

						} else {
							if ("S0001".equals(rescode)) {
								showMsg("该群组已解散");

							} else if ("S0002".equals(rescode)) {
								showMsg("您已被移除该群组");
							} else
								showMsg("服务器异常！"+"rescode="+rescode);
							if(messageList.size()>position){

								String str = storedBody(position);
								messageList.get(position).put("sendStatus", 110);
								db.updateMessageSendStatus(str, 110);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			} else {
				showMsg("请求失败！");
				if(messageList.size()>position){
					String str = storedBody(position);
					messageList.get(position).put("sendStatus", 110);
					db.updateMessageSendStatus(str, 110);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * The text or file path under which the row at position is stored (tb_history's body): its
	 * messageTxt, else body for a row loaded from the database, as the resend methods take it.
	 */
	private String storedBody(int position) {
		Map<String, Object> message = messageList.get(position);
		return (String) message.get(TextUtils.isEmpty((String) message.get("messageTxt")) ? "body" : "messageTxt");
	}

	/**
	 * Every send and resend path calls this after changing messageList, so the new row shows and
	 * the list scrolls to the end.
	 */
	private void refeshListView() {
		mAdapter.notifyDataSetChanged();
		mListView.getRefreshableView().setSelection(messageList.size());
	}
	/**
	 * Removes the notification posted under the id R.string.app_name when a chat opens.
	 */
	public void clearPush() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);
	}

	/**
	 * When hideFaceView returns true, the back key is consumed and the screen stays open.
	 * Otherwise it goes on to normal back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FaceRelativeLayout faceContainer = (FaceRelativeLayout)findViewById(R.id.bottom);
		if (keyCode == KeyEvent.KEYCODE_BACK && faceContainer.hideFaceView()) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * The visibility check keeps repeated calls from starting the animation again.
	 * recordingAnimationIv's background must be an AnimationDrawable, or the cast fails.
	 */
	private void startRecordingAnimation(){
		if (findViewById(R.id.recordingAnimation_area).getVisibility() == View.GONE) {
			findViewById(R.id.recordingAnimation_area).setVisibility(View.VISIBLE);
			AnimationDrawable ad = (AnimationDrawable)recordingAnimationIv.getBackground();
			ad.start();

		}
	}

	/**
	 * Stops the animation only if the area is showing, so calling this after a recording that
	 * never started does nothing.
	 */
	private void stopRecordingAnimation(){
		if (findViewById(R.id.recordingAnimation_area).getVisibility() == View.VISIBLE) {
			findViewById(R.id.recordingAnimation_area).setVisibility(View.GONE);
			AnimationDrawable ad = (AnimationDrawable)recordingAnimationIv.getBackground();
			ad.stop();

		}
	}
}
