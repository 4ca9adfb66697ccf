package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.net.HttpUtils;
import com.fenrimex.jst.ui.activity.ChatActivity;
import com.fenrimex.jst.ui.activity.ChooseContactActivity;
import com.fenrimex.jst.ui.activity.ConversationActivity;
import com.fenrimex.jst.ui.activity.MapActivity;
import com.fenrimex.jst.ui.activity.PhotoActivity;
import com.fenrimex.jst.ui.activity.SavePhotoActivity;
import com.fenrimex.jst.ui.activity.WebActivity;
import com.fenrimex.jst.upload.UploadFileManager;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.Utils;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 4: conversations and chat, sending and receiving every kind of message. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private static final String ME = "A0001", PEER = "A0002";
	private Context app;
	private DBUtils db;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("jst_setting", 0).edit().putString("oprId", ME).putString("oprPass", "123456").commit();
		AppConstants.isFirstLogin = false;
		AppConstants.oprName = "张伟";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		offline(ME);
		offline(PEER);
		db = DBUtils.getInstance(app);
		db.deleteAllContact();
		ArrayList<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
		String[][] c = { { PEER, "李娜", "女" }, { "A0003", "王强", "男" } };
		for (String[] f : c) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("linkCode", f[0]);
			m.put("linkName", f[1]);
			m.put("linkSex", f[2]);
			m.put("relation_type", "好友");
			contacts.add(m);
		}
		db.saveContactList(contacts, 0, ME);
	}

	/** A call to the stand-in backend through the app's HTTP client, e.g. another operator's message. */
	private static String post(String call, String... kv) {
		ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return HttpUtils.getInstance().doPost("http://app.example:9085/jst/JST/" + call, p);
	}

	private static String offline(String id) {
		return post("offLineMsg.do", "user_code", id);
	}

	/** The messages the stand-in kept for an operator that was not connected. */
	@SuppressWarnings("unchecked")
	private static ArrayList<Map<String, Object>> received(String id) {
		return (ArrayList<Map<String, Object>>) JsonParser.decode(offline(id)).get("offLineMsg");
	}

	private static void text(String from, String to, String text) {
		post("sendMsg.do", "msgfrom", from, "msgto", to, "message", text, "sessionStatus", "0", "messageType", "0");
	}

	private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static ChatActivity chat(String user, String name, boolean group) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("string_param", "from_contact")
				.putExtra("string_wparam", user).putExtra("string_dwparam", name).putExtra("bool_param", group);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static ListView rows(ChatActivity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.chat_list)).getRefreshableView();
	}

	/** The row view of message i, and the message. */
	private static View row(ChatActivity chat, int i) {
		ListView list = rows(chat);
		return list.getAdapter().getView(i, null, list);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> message(ChatActivity chat, int i) {
		return (Map<String, Object>) rows(chat).getAdapter().getItem(i);
	}

	private static String rowText(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void conversationListIsNewestFirstWithUnreadCountsSearchableDeletableAndOpens() throws Exception {
		text(PEER, ME, "你好");
		text("A0003", ME, "在吗");
		text("A0003", ME, "明天开会");
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		ListView list = (ListView) conversations.findViewById(R.id.conversation_list);
		assertTrue(StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("王强", rowText(list, 0, R.id.conversation_name));
		assertEquals("2", rowText(list, 0, R.id.conversation_unredcount));
		assertEquals("李娜", rowText(list, 1, R.id.conversation_name));
		assertEquals("1", rowText(list, 1, R.id.conversation_unredcount));

		EditText search = (EditText) conversations.findViewById(R.id.search_edit);
		search.setText("你好");
		assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1));
		list.performItemClick(null, 0, 0);
		ChatActivity chat = next(conversations, ChatActivity.class);
		assertEquals(PEER, ChatActivity.user);
		assertEquals("你好", ((TextView) row(chat, 0).findViewById(R.id.tv_chatcontent)).getText().toString());
		assertEquals(0, db.queryConversationByUser(PEER, ME).get("unreadCount"));

		search.setText("明天");
		assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1 && rowText(list, 0, R.id.conversation_name).equals("王强")));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李娜", rowText(list, 0, R.id.conversation_name));
	}

	@Test
	public void theListsRightButtonStartsAChatWithAContact() throws Exception {
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		conversations.findViewById(R.id.btn_right).performClick();
		ChooseContactActivity choose = next(conversations, ChooseContactActivity.class);
		ListView contacts = (ListView) choose.findViewById(R.id.country_lvcountry);
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			View item = contacts.getAdapter().getView(i, null, contacts);
			if (((TextView) item.findViewById(R.id.contact_name)).getText().toString().equals("李娜")) {
				item.performClick();
			}
		}
		choose.findViewById(R.id.choose_confirm).performClick();
		ChatActivity chat = next(choose, ChatActivity.class);
		assertEquals(PEER, ChatActivity.user);
		assertEquals("李娜", ((TextView) chat.findViewById(R.id.top_title)).getText().toString());
	}

	@Test
	public void aTextIsSentAndReceivedAndAFailedOneIsResent() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("下午见");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.progressBar).getVisibility());
		assertTrue(StandIn.await(() -> Integer.valueOf(911).equals(message(chat, 0).get("sendStatus"))));
		assertTrue(offline(PEER).contains("下午见"));

		new ProcessBuilder("bash", "stubs/stop-servers.sh").start().waitFor();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("收到请回复");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(StandIn.await(() -> Integer.valueOf(110).equals(message(chat, 1).get("sendStatus"))));
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
		View failed = row(chat, 1).findViewById(R.id.sendError);
		assertEquals(View.VISIBLE, failed.getVisibility());
		StandIn.start();
		failed.performClick();
		((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_left).performClick();
		assertTrue(StandIn.await(() -> Integer.valueOf(911).equals(message(chat, 1).get("sendStatus"))));
		assertTrue(offline(PEER).contains("收到请回复"));
	}

	/** The system's media store, which hands a camera intent's output file back as its URI. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A picture file, as the camera or the gallery leaves it. */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Confirms the picture on PhotoActivity, which the chat started for a result, and hands the result back. */
	private static void confirmPhoto(ChatActivity chat) {
		IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started.intent).setup().get();
		photo.findViewById(R.id.sure).performClick();
		shadowOf(chat).receiveResult(started.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
	}

	@Test
	public void voicePicturesAndALocationAreUploadedSentAndReceived() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		chat.findViewById(R.id.btn_changemode).performClick();
		View record = chat.findViewById(R.id.btn_record);
		touch(record, MotionEvent.ACTION_DOWN);
		java.lang.reflect.Field recording = ChatActivity.class.getDeclaredField("pathName");
		recording.setAccessible(true);
		Files.write(new File((String) recording.get(chat)).toPath(), "#!AMR\nvoice".getBytes());
		Thread.sleep(1100);
		touch(record, MotionEvent.ACTION_UP);

		chat.findViewById(R.id.pic_image).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File gallery = picture(new File(app.getCacheDir(), "gallery.jpg"));
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		confirmPhoto(chat);

		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		chat.findViewById(R.id.photo_image).performClick();
		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		confirmPhoto(chat);

		System.setProperty("jst.location", "39.9,116.4,北京市东城区");
		chat.findViewById(R.id.location_image).performClick();
		IntentForResult pickPlace = shadowOf(chat).getNextStartedActivityForResult();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, pickPlace.intent).setup().get();
		assertTrue(StandIn.await(() -> map.findViewById(R.id.btn_right).isEnabled()));
		map.findViewById(R.id.btn_right).performClick();
		shadowOf(chat).receiveResult(pickPlace.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

		assertEquals(4, rows(chat).getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			int n = i;
			assertTrue("row " + i, StandIn.await(() -> Integer.valueOf(911).equals(message(chat, n).get("sendStatus"))));
		}
		ArrayList<Map<String, Object>> got = received(PEER);
		assertEquals("1", got.get(0).get("messageType"));
		assertEquals("1", got.get(0).get("voiceLength"));
		assertEquals("2", got.get(1).get("messageType"));
		assertEquals("2", got.get(2).get("messageType"));
		assertEquals("39.9,116.4", got.get(3).get("location"));
		assertEquals("北京市东城区", got.get(3).get("messageTxt"));
	}

	/** PEER sends ME a file, as its chat screen uploads a voice or a picture. */
	private static void upload(String type, File file, String voiceLength) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		String[] kv = { "msgfrom", PEER, "msgto", ME, "oprName", "李娜", "loginSessionId", "123456_APP", "messageType", type,
				"fileSize", String.valueOf(file.length()), "fileName", file.getName(), "sessionStatus", "0", "groupId", "", "groupName", "" };
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		if (voiceLength != null) {
			p.put("voiceLength", voiceLength);
		}
		boolean[] done = { false };
		UploadFileManager.sendFile(file.getPath(), p, new Handler(Looper.getMainLooper(), m -> done[0] = true), 0);
		assertTrue(StandIn.await(() -> done[0]));
	}

	/** The first row of the given message type. */
	private static View row(ChatActivity chat, String type) {
		int i = 0;
		while (!type.equals(message(chat, i).get("messageType"))) {
			i++;
		}
		return row(chat, i);
	}

	@Test
	public void everyKindOfMessageIsReceivedAndOpens() throws Exception {
		File voice = new File(app.getCacheDir(), "v1.amr"), report = new File(app.getCacheDir(), "报告.txt");
		Files.write(voice.toPath(), "#!AMR\nhello".getBytes());
		Files.write(report.toPath(), "季度报告".getBytes("UTF-8"));
		upload("1", voice, "3");
		upload("2", picture(new File(app.getCacheDir(), "p1.jpg")), null);
		upload("4", report, null);
		post("sendMsg.do", "msgfrom", PEER, "msgto", ME, "message", "北京市东城区", "location", "39.9,116.4", "sessionStatus", "0",
				"messageType", "3");
		Map<String, Object> mixed = new HashMap<String, Object>();
		String[] kv = { "linkIDs", PEER, "linkNames", "李娜", "messageType", "5", "messageTxt", "新产品", "title", "<b>新产品</b>",
				"content", "<p>详情</p>", "sendDate", String.valueOf(System.currentTimeMillis()) };
		for (int i = 0; i < kv.length; i += 2) {
			mixed.put(kv[i], kv[i + 1]);
		}
		ArrayList<Map<String, Object>> backend = new ArrayList<Map<String, Object>>();
		backend.add(mixed);
		Utils.getOffLineMessage(app, backend);

		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		assertTrue(StandIn.await(() -> db.queryHistoryByUser(PEER, ME, 20).size() == 5));
		((ListView) conversations.findViewById(R.id.conversation_list)).performItemClick(null, 0, 0);
		ChatActivity chat = next(conversations, ChatActivity.class);

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		View voiceRow = row(chat, "1");
		voiceRow.findViewById(R.id.ll_playVoice).performClick();
		assertEquals(R.drawable.chatfrom_playing, shadowOf(voiceRow.findViewById(R.id.ivSendVoice).getBackground()).getCreatedFromResId());
		assertEquals("3\"", ((TextView) voiceRow.findViewById(R.id.tv_voiceTime)).getText().toString());

		row(chat, "2").findViewById(R.id.ivLoadImage).performClick();
		SavePhotoActivity photo = next(chat, SavePhotoActivity.class);
		assertTrue(StandIn.await(() -> photo.findViewById(R.id.progressBar).getVisibility() == View.GONE));
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // as on every phone
		photo.findViewById(R.id.btn_right).performClick();
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_contentlist);
		menu.performItemClick(null, 0, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存到："));

		row(chat, "3").findViewById(R.id.chatlocation).performClick();
		MapActivity map = next(chat, MapActivity.class);
		assertEquals("北京市东城区", ((TextView) map.findViewById(R.id.location)).getText().toString());

		row(chat, "4").findViewById(R.id.chatfile).performClick();
		((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_left).performClick();
		assertTrue(StandIn.await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("季度报告", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), "UTF-8"));

		touch(row(chat, "5").findViewById(R.id.chatweb), MotionEvent.ACTION_UP);
		WebActivity web = next(chat, WebActivity.class);
		assertEquals("<p>详情</p>", shadowOf((WebView) web.findViewById(R.id.web_info)).getLastLoadDataWithBaseURL().data);
	}
}
