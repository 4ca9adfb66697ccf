/*
 * Covers the conversation list and the chat screen end to end against the StandIn backend: sending
 * and receiving text, voice, pictures, locations, files and HTML content, plus resends, deletion,
 * settings and refused input. Incoming messages are posted through the app's own HttpUtils or
 * UploadFileManager, as another operator's client sends them. Outgoing ones are checked both in
 * the chat adapter's rows and in the peer's offline queue, read back with received. setUp empties
 * both operators' queues and the local database and saves two contacts, so each test starts with
 * no messages. The static field shown holds the last chat built, which receive pauses and resumes
 * around a result.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenrimex.jst.StandIn.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.net.HttpUtils;
import com.fenrimex.jst.ui.activity.*;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.upload.UploadFileManager;
import com.fenrimex.jst.utils.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

/** Issue 4: the conversation list and the chat, sending and receiving every kind of message. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private static final String ME = "A0001", PEER = "A0002";
	private Context app;
	private DBUtils db;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		// The saved login the chat sends as. oprName is set directly because no login runs in
		// these tests.
		app.getSharedPreferences("jst_setting", 0).edit().putString("oprId", ME).putString("oprPass", "123456").commit();
		AppConstants.isFirstLogin = false;
		AppConstants.oprName = "张伟";
		// Mounted so pictures, voices and downloads can be written to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Draining both queues discards anything left by earlier tests, so a later received call
		// returns only this test's messages.
		received(ME);
		received(PEER);
		db = DBUtils.getInstance(app);
		db.deleteAllContact(); // the database outlives a test
		db.deleteAllHistoryInfo();
		db.deleteAllConversation();
		// Two contacts for A0001, saved with type 0, so incoming senders resolve to names in the
		// list and the chat.
		db.saveContactList(new ArrayList<>(List.of(map("linkCode", PEER, "linkName", "李娜", "linkSex", "女"),
				map("linkCode", "A0003", "linkName", "王强", "linkSex", "男"))), 0, ME);
	}

	private static Map<String, Object> map(String... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Takes keys and values in pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last key, and a repeated key keeps its later value.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A call to the stand-in backend through the app's HTTP client, e.g. another operator's message. */
	private static String post(String call, String... kv) {
		ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		// Posts the form pairs to the named backend call and returns the reply body as HttpUtils
		// gives it.
		return HttpUtils.getInstance().doPost("https://app.example:9085/jst/JST/" + call, p);
	}

	/** The messages the stand-in kept for an operator that was not connected. */
	@SuppressWarnings("unchecked")
	private static ArrayList<Map<String, Object>> received(String id) {
		// The reply is JSON whose offLineMsg entry lists the queued messages. The tests read it
		// oldest first, as index 0 is always the first one sent since the last drain.
		return (ArrayList<Map<String, Object>>) JsonParser.decode(post("offLineMsg.do", "user_code", id)).get("offLineMsg");
	}

	private static String text(String from, String text) {
		// A text, messageType 0, from one operator to ME.
		return post("sendMsg.do", "msgfrom", from, "msgto", ME, "message", text, "sessionStatus", "0", "messageType", "0");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The chat screen opened last. */
	private static ActivityController<ChatActivity> shown;

	private static ChatActivity chat(String user, String name, boolean group) {
		// The extras give the peer, its display name and whether it is a group. setup runs create,
		// start and resume, so the screen is live when returned.
		shown = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("string_param", "from_contact")
				.putExtra("string_wparam", user).putExtra("string_dwparam", name).putExtra("bool_param", group)).setup();
		return shown.get();
	}

	/** Hands a result back to the chat, which pauses while the screen it started runs and resumes after the result, as on a device. */
	private static void receive(Intent started, int code, Intent data) {
		shown.pause();
		shadowOf(shown.get()).receiveResult(started, code, data);
		shown.resume();
	}

	private static ListView rows(Activity a, int id) {
		View v = a.findViewById(id);
		// The chat list is a PullToRefreshListView, whose inner ListView holds the adapter. Plain
		// lists are returned as they are.
		return v instanceof ListView ? (ListView) v : ((PullToRefreshListView) v).getRefreshableView();
	}

	private static View row(ListView list, int i) {
		// Each call builds a new row view from the adapter's current data. A view taken earlier is
		// not updated by later calls.
		return list.getAdapter().getView(i, null, list);
	}

	/** The chat's own adapter, behind the list's (empty) header row. */
	private static ListAdapter messages(ChatActivity chat) {
		return ((HeaderViewListAdapter) rows(chat, R.id.chat_list).getAdapter()).getWrappedAdapter();
	}

	private static View row(ChatActivity chat, int i) {
		// Indexes the chat's own rows, so index 0 is the first message and not the header.
		return messages(chat).getView(i, null, rows(chat, R.id.chat_list));
	}

	/** The first chat row of the given message type. */
	private static View row(ChatActivity chat, String type) {
		// Scans from the first row with no bound. When no row has the type, getItem runs past the
		// end and the call fails.
		int i = 0;
		while (!type.equals(message(chat, i).get("messageType"))) {
			i++;
		}
		return row(chat, i);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> message(ChatActivity chat, int i) {
		return (Map<String, Object>) messages(chat).getItem(i);
	}

	private static boolean sent(ChatActivity chat, int i, int status) throws Exception {
		// Polls the row held in memory. 911 is the status the tests expect once a send went
		// through, and 110 once it failed.
		return StandIn.await(() -> Integer.valueOf(status).equals(message(chat, i).get("sendStatus")));
	}

	/** Whether the stored message i of the chat with PEER (as a reopened chat reads it) gets the status. */
	private boolean stored(int i, int status) throws Exception {
		// Each poll reads up to 20 stored rows. Index i counts from the oldest, matching the order
		// the chat shows.
		return StandIn.await(() -> Integer.valueOf(status).equals(db.queryHistoryByUser(PEER, ME, 20).get(i).get("sendStatus")));
	}

	private static void say(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	private static void touch(View v, int action) {
		// A single MotionEvent at time 0 and point (0,0) with the given action, dispatched
		// straight to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static void clickDialog(int id, int item) {
		View v = ShadowDialog.getLatestDialog().findViewById(id);
		// List dialogs take an item click at the given position; any other view found by that id
		// is clicked.
		if (v instanceof ListView) {
			((ListView) v).performItemClick(null, item, item);
		} else {
			v.performClick();
		}
	}

	@Test
	public void conversationListIsNewestFirstWithUnreadCountsSearchableDeletableAndOpens() throws Exception {
		// Three texts from two senders. The sender of the last two must head the list with 2
		// unread, and the other follows with 1.
		text(PEER, "你好");
		text("A0003", "在吗");
		text("A0003", "明天开会");
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		ListView list = rows(conversations, R.id.conversation_list);
		// The adapter is set only once the list has loaded, so it is null-checked while polling.
		assertTrue(StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("王强", text(row(list, 0), R.id.conversation_name));
		assertEquals("2", text(row(list, 0), R.id.conversation_unredcount));
		assertEquals("李娜", text(row(list, 1), R.id.conversation_name));
		assertEquals("1", text(row(list, 1), R.id.conversation_unredcount));

		EditText search = (EditText) conversations.findViewById(R.id.search_edit);
		// The search matches message text and leaves one conversation. Opening it shows that
		// message and resets its unread count to 0.
		search.setText("你好");
		assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1));
		list.performItemClick(null, 0, 0);
		ChatActivity chat = next(conversations, ChatActivity.class);
		assertEquals("你好", text(row(chat, 0), R.id.tv_chatcontent));
		assertEquals(0, db.queryConversationByUser(PEER, ME).get("unreadCount"));

		search.setText("明天");
		assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.conversation_name).equals("王强")));
		// A long press offers deletion and btn2 confirms it. This removes that conversation,
		// leaving only the other one in the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李娜", text(row(list, 0), R.id.conversation_name));
	}

	@Test
	public void voicesAndAFileMissingTheirLengthNameOrSizeShowPlayAndDownload() throws Exception {
		// Two small files with an AMR header in the cache directory serve as recordings.
		File v1 = new File(app.getCacheDir(), "v1.amr"), v2 = new File(app.getCacheDir(), "v2.amr");
		Files.write(v1.toPath(), "#!AMR\none".getBytes());
		Files.write(v2.toPath(), "#!AMR\ntwo".getBytes());
		// v1 is uploaded without voiceLength and v2 with 2. The first message to the handler marks
		// each upload done.
		upload("1", v1); // no voiceLength
		upload("1", v2, "voiceLength", "2");
		boolean[] done = { false }; // a file without fileName or fileSize
		// A file message (type 4) sent with neither fileName nor fileSize; the chat must still
		// list and download it.
		UploadFileManager.sendFile(v2.getPath(), map("msgfrom", PEER, "msgto", ME, "messageType", "4", "sessionStatus", "0"),
				new Handler(Looper.getMainLooper(), m -> done[0] = true), 0);
		assertTrue(StandIn.await(() -> done[0]));
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// All three uploads must be in the database before the conversation is opened.
		assertTrue(StandIn.await(() -> db.queryHistoryByUser(PEER, ME, 20).size() == 3));
		rows(conversations, R.id.conversation_list).performItemClick(null, 0, 0);
		ChatActivity chat = next(conversations, ChatActivity.class);

		View first = row(chat, 1), second = row(chat, 2); // the voices, stored after the file once downloaded
		java.util.concurrent.locks.ReentrantLock loading = new java.util.concurrent.locks.ReentrantLock();
		// Every media-source load waits on this lock, and the test holds it while tapping both
		// voices. Because ReentrantLock lets its holder pass, only loads on other threads wait,
		// and the first row's icon is read before unlocking.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			loading.lock(); // the first voice is still loading when the second is tapped
			loading.unlock();
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		loading.lock();
		first.findViewById(R.id.ll_playVoice).performClick();
		second.findViewById(R.id.ll_playVoice).performClick();
		int firstIcon = shadowOf(first.findViewById(R.id.ivSendVoice).getBackground()).getCreatedFromResId();
		loading.unlock();
		// Each row is checked against its own icon: chatfrom_voice_playing for the first voice,
		// still loading, and chatfrom_playing for the second.
		assertEquals(R.drawable.chatfrom_voice_playing, firstIcon);
		assertEquals(R.drawable.chatfrom_playing, shadowOf(second.findViewById(R.id.ivSendVoice).getBackground()).getCreatedFromResId());

		row(chat, "4").findViewById(R.id.chatfile).performClick();
		// The dialog's left button downloads the file, and the view intent that follows points at
		// the download. Deleting that file makes the next tap offer the download again.
		clickDialog(R.id.custom_dialog_left, 0);
		assertTrue(StandIn.await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
		new File(shadowOf(chat).getNextStartedActivity().getData().getPath()).delete(); // the user deletes the download
		row(chat, "4").findViewById(R.id.chatfile).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // and is offered it again
	}

	@Test
	public void theListsRightButtonStartsAChatWithAContact() throws Exception {
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// The right button opens contact choice. Row 0 is picked, and confirm opens the chat with
		// that contact, checked through the static ChatActivity.user and the screen title.
		conversations.findViewById(R.id.btn_right).performClick();
		ChooseContactActivity choose = next(conversations, ChooseContactActivity.class);
		row(rows(choose, R.id.country_lvcountry), 0).performClick(); // 李娜, then 王强
		choose.findViewById(R.id.choose_confirm).performClick();
		ChatActivity chat = next(choose, ChatActivity.class);
		assertEquals(PEER, ChatActivity.user);
		assertEquals("李娜", text(chat.getWindow().getDecorView(), R.id.top_title));
		ChooseContactActivity.headUrlMap.clear(); // static picks, which the screen clears only in onDestroy
		com.fenrimex.jst.sortlistview.ChooseContactAdapter.chooseMap.clear();
	}

	@Test
	public void aTextIsSentAndReceivedAndAFailedTextAndPictureAreResentAndStoredAsSent() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		say(chat, "下午见");
		// The progress bar shows while the send is pending. Afterwards the stored row reaches 911
		// and the peer's queue holds the text.
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.progressBar).getVisibility());
		assertTrue(stored(0, 911));
		assertEquals("下午见", received(PEER).get(0).get("messageTxt"));

		// With every server stopped, the next text fails with 110 and a network toast, and the
		// gallery picture is stored as failed too.
		new ProcessBuilder("bash", "stubs/stop-servers.sh").start().waitFor();
		say(chat, "收到请回复");
		assertTrue(sent(chat, 1, 110));
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
		galleryPicture(chat); // the chat reloads its rows from the database when it resumes
		assertTrue(stored(2, 110));
		StandIn.start();
		// A freshly built chat reads its rows from the database, so rows 1 and 2 are the two
		// failures. Each shows sendError, and its left dialog button resends it until it is stored
		// as 911.
		ChatActivity reopened = chat(PEER, "李娜", false);
		for (int i = 1; i <= 2; i++) {
			View failed = row(reopened, i).findViewById(R.id.sendError);
			assertEquals(View.VISIBLE, failed.getVisibility());
			failed.performClick();
			clickDialog(R.id.custom_dialog_left, 0);
			assertTrue(stored(i, 911));
		}
		// Index 0 is the resent text, because the first text was already taken from the queue by
		// the earlier check.
		assertEquals("收到请回复", received(PEER).get(0).get("messageTxt"));
	}

	/** The system's media store: a camera intent's output file comes back as its own URI. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Answers any call with a Bundle whose EXTRA_STREAM is a file URI for the path passed as
		 * arg. Every other operation does nothing and returns null, 0 or true.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A picture file, as the camera or the gallery leaves it. */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 40 by 30 JPEG written through the JVM's ImageIO after making the parent directories.
		// Its pixels are all black, since a new TYPE_INT_RGB image is zero-filled.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** Runs the screen the chat started for a result (PhotoActivity, MapActivity), clicks id there, hands the result back. */
	private static void result(ChatActivity chat, Class<? extends Activity> cls, int id) throws Exception {
		// Takes the chat's pending start-for-result and builds that screen from its intent. It
		// waits until the button is enabled, clicks it, and passes the screen's result code and
		// intent back through receive.
		IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		Activity a = Robolectric.buildActivity(cls, started.intent).setup().get();
		assertTrue(StandIn.await(() -> a.findViewById(id).isEnabled()));
		a.findViewById(id).performClick();
		receive(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** Sends a picture chosen in the gallery. */
	private void galleryPicture(ChatActivity chat) throws Exception {
		// The picture button starts a picker. Its result carries a file URI to a JPEG in the
		// cache, after which PhotoActivity confirms the picture.
		chat.findViewById(R.id.pic_image).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		Uri gallery = Uri.fromFile(picture(new File(app.getCacheDir(), "gallery.jpg")));
		receive(pick.intent, Activity.RESULT_OK, new Intent().setData(gallery));
		result(chat, PhotoActivity.class, R.id.sure);
	}

	@Test
	public void voicePicturesAndALocationAreUploadedSentAndReceived() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		// Switches the input to voice. Pressing record starts a recording at the path kept in the
		// private field pathName.
		chat.findViewById(R.id.btn_changemode).performClick();
		touch(chat.findViewById(R.id.btn_record), MotionEvent.ACTION_DOWN);
		// Read by reflection, so the test can write AMR-headed bytes there as the recording's
		// content.
		java.lang.reflect.Field recording = ChatActivity.class.getDeclaredField("pathName");
		recording.setAccessible(true);
		Files.write(new File((String) recording.get(chat)).toPath(), "#!AMR\nvoice".getBytes()); // the microphone
		// The button is held just over one second (1100 ms), long enough for release to send the
		// voice, with voiceLength 1, instead of refusing it as too short.
		Thread.sleep(1100);
		touch(chat.findViewById(R.id.btn_record), MotionEvent.ACTION_UP);

		galleryPicture(chat);

		// Registered under MediaStore.AUTHORITY before the camera button is pressed. The camera's
		// EXTRA_OUTPUT path then gets a JPEG, and RESULT_OK comes back with no data.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		chat.findViewById(R.id.photo_image).performClick();
		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		receive(camera.intent, Activity.RESULT_OK, null);
		result(chat, PhotoActivity.class, R.id.sure);

		// Sets jst.location to latitude, longitude and address before the map screen opens. The
		// peer's copy must carry 39.9,116.4 as location and the address as the text.
		System.setProperty("jst.location", "39.9,116.4,北京市东城区");
		chat.findViewById(R.id.location_image).performClick();
		result(chat, MapActivity.class, R.id.btn_right);

		// The voice, gallery picture, camera picture and location, stored in that order, must each
		// end at 911. The peer's queue holds them in the same order: the voice with length 1 and
		// both pictures as type 2.
		for (int i = 0; i < 4; i++) {
			assertTrue(stored(i, 911));
		}
		ArrayList<Map<String, Object>> got = received(PEER);
		assertEquals("1", got.get(0).get("voiceLength"));
		assertEquals("2", got.get(1).get("messageType"));
		assertEquals("2", got.get(2).get("messageType"));
		assertEquals("39.9,116.4", got.get(3).get("location"));
		assertEquals("北京市东城区", got.get(3).get("messageTxt"));
	}

	/** PEER sends ME a file, as its chat screen uploads one. */
	private static void upload(String type, File file, String... more) throws Exception {
		// The extra fields go in first and the fixed fields after, so a fixed key such as
		// messageType overrides the same key passed in more.
		Map<String, Object> p = map(more);
		p.putAll(map("msgfrom", PEER, "msgto", ME, "oprName", "李娜", "loginSessionId", "123456_APP", "messageType", type,
				"fileSize", String.valueOf(file.length()), "fileName", file.getName(), "sessionStatus", "0", "groupId", "", "groupName", ""));
		boolean[] done = { false };
		// sendFile posts the file with these fields. The first message reaching the handler counts
		// as done, whatever it holds.
		UploadFileManager.sendFile(file.getPath(), p, new Handler(Looper.getMainLooper(), m -> done[0] = true), 0);
		assertTrue(StandIn.await(() -> done[0]));
	}

	@Test
	public void everyKindOfMessageIsReceivedAndOpens() throws Exception {
		// Sends ME a voice, a picture, a text file, a location (type 3) and HTML content (type 5).
		// The type 5 message carries its title and content as separate fields.
		File voice = new File(app.getCacheDir(), "v1.amr"), report = new File(app.getCacheDir(), "报告.txt");
		Files.write(voice.toPath(), "#!AMR\nhello".getBytes());
		Files.write(report.toPath(), "季度报告".getBytes("UTF-8"));
		upload("1", voice, "voiceLength", "3");
		upload("2", picture(new File(app.getCacheDir(), "p1.jpg")));
		upload("4", report);
		post("sendMsg.do", "msgfrom", PEER, "msgto", ME, "message", "北京市东城区", "location", "39.9,116.4", "sessionStatus", "0",
				"messageType", "3");
		post("sendMsg.do", "msgfrom", PEER, "msgto", ME, "message", "新产品", "title", "<b>新产品</b>", "content", "<p>详情</p>",
				"sessionStatus", "0", "messageType", "5");

		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// Waits for all five before opening the chat, which then holds one row of each type.
		assertTrue(StandIn.await(() -> db.queryHistoryByUser(PEER, ME, 20).size() == 5));
		rows(conversations, R.id.conversation_list).performItemClick(null, 0, 0);
		ChatActivity chat = next(conversations, ChatActivity.class);

		// Every source reports 3000 ms, so playback starts. The row then shows chatfrom_playing,
		// and its length label comes from voiceLength 3.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		View voiceRow = row(chat, "1");
		voiceRow.findViewById(R.id.ll_playVoice).performClick();
		assertEquals(R.drawable.chatfrom_playing, shadowOf(voiceRow.findViewById(R.id.ivSendVoice).getBackground()).getCreatedFromResId());
		assertEquals("3\"", text(voiceRow, R.id.tv_voiceTime));

		row(chat, "2").findViewById(R.id.ivLoadImage).performClick();
		SavePhotoActivity photo = next(chat, SavePhotoActivity.class);
		// The saving screen hides its progress bar once the image has loaded. DCIM is then
		// created, so the save has its folder.
		assertTrue(StandIn.await(() -> photo.findViewById(R.id.progressBar).getVisibility() == View.GONE));
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // as on every phone
		photo.findViewById(R.id.btn_right).performClick();
		// The first option of the list dialog saves, and the toast must start with the saved-path
		// prefix.
		clickDialog(R.id.list_dialog_contentlist, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存到："));

		row(chat, "3").findViewById(R.id.chatlocation).performClick();
		// The location row opens MapActivity showing the sent address.
		assertEquals("北京市东城区", text(next(chat, MapActivity.class).getWindow().getDecorView(), R.id.location));

		row(chat, "4").findViewById(R.id.chatfile).performClick();
		// The file downloads, then opens through an ACTION_VIEW intent whose file holds the sent
		// text.
		clickDialog(R.id.custom_dialog_left, 0);
		assertTrue(StandIn.await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("季度报告", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), "UTF-8"));

		View mixed = row(chat, "5").findViewById(R.id.chatweb);
		// The HTML row loads the title HTML into its WebView. Releasing a touch on it opens
		// WebActivity with the content HTML.
		assertEquals("<b>新产品</b>", shadowOf((WebView) mixed).getLastLoadDataWithBaseURL().data);
		touch(mixed, MotionEvent.ACTION_UP);
		WebView web = (WebView) next(chat, WebActivity.class).findViewById(R.id.web_info);
		assertEquals("<p>详情</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aLongPressedMessageIsDeleted() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		say(chat, "一");
		say(chat, "二");
		// Row 1 is the second text. Item 1 of the long-press dialog deletes it from the adapter
		// and the database, and the conversation's body falls back to the remaining message.
		row(chat, 1).findViewById(R.id.tv_chatcontent).performLongClick();
		clickDialog(R.id.list_dialog_contentlist, 1); // 复制内容, 删除消息
		assertEquals(1, messages(chat).getCount());
		assertEquals(1, db.queryHistoryByUser(PEER, ME, 20).size());
		assertEquals("一", db.queryConversationByUser(PEER, ME).get("body"));
	}

	@Test
	public void messageSettingsAndTheChatBackgroundAreReachableSavedAndApplied() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Unchecking ring saves isRing false in jst_setting and updates AppConstants.isRing at
		// once.
		setting.findViewById(R.id.setting_message).performClick();
		next(setting, MessageSettingActivity.class).findViewById(R.id.ring_check).performClick();
		assertFalse(app.getSharedPreferences("jst_setting", 0).getBoolean("isRing", true));
		assertFalse(AppConstants.isRing);

		setting.findViewById(R.id.setting_chatbg).performClick();
		SelectBackgroundActivity backgrounds = next(setting, SelectBackgroundActivity.class);
		((GridView) backgrounds.findViewById(R.id.layout_grid)).performItemClick(null, 3, 3);
		// Grid item 3 is saved as chatBackgroundRes 3, and a chat built afterwards shows drawable
		// bg_chat_c3.
		assertEquals(3, app.getSharedPreferences("jst_setting", 0).getInt("chatBackgroundRes", 0));
		ChatActivity chat = chat(PEER, "李娜", false);
		assertEquals(R.drawable.bg_chat_c3, shadowOf(chat.findViewById(R.id.bg_chat).getBackground()).getCreatedFromResId());
	}

	@Test
	public void addedRecipientsAreSentToAndCancelledRecordingsTimeoutsAndLateEmptyUploadRepliesAreFailures() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		// A cancelled press hides the recording animation and adds no row.
		touch(chat.findViewById(R.id.btn_record), MotionEvent.ACTION_DOWN);
		touch(chat.findViewById(R.id.btn_record), MotionEvent.ACTION_CANCEL);
		assertEquals(View.GONE, chat.findViewById(R.id.recordingAnimation_area).getVisibility());
		assertEquals(0, messages(chat).getCount());

		// Drains A0003's queue first. The pause and resume after marking A0003 in checkeMap let
		// the chat take it up, so one send must reach A0003 as well.
		received("A0003");
		ContactActivity.checkeMap.put("A0003", true); // 王强 added on the recipients page
		shown.pause();
		shown.resume();
		say(chat, "大家好");
		assertTrue(sent(chat, 0, 911));
		assertEquals("大家好", received("A0003").get(0).get("messageTxt"));
		// what HttpTask hands over when a reply times out
		chat.sendMessageHandler.handleMessage(android.os.Message.obtain(null, com.fenrimex.jst.net.HttpTask.HTTP_REQUEST_ERROR_TIMEOUT, 0, 0, "socketTimeOut"));
		// A timeout handed to sendMessageHandler marks row 0 as failed with 110, even though that
		// text had gone through.
		assertEquals(110, message(chat, 0).get("sendStatus"));

		// an upload's empty reply for a row the list no longer holds
		java.lang.reflect.Field uploads = ChatActivity.class.getDeclaredField("sendFileHandler");
		// What 0 with arg1 1 and no object names a row the chat does not hold. Handling it must
		// end in the failure toast.
		uploads.setAccessible(true);
		((Handler) uploads.get(chat)).handleMessage(android.os.Message.obtain(null, 0, 1, 0, null));
		assertEquals("请求失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSavedPictureStaysShownAndSavesAgainAndAFailedCopyIsNotShownAsSaved() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		galleryPicture(chat);
		// The chat's own picture opens SavePhotoActivity. A plain file named Camera under DCIM
		// blocks that folder, so saving must show no toast at all.
		row(chat, "2").findViewById(R.id.ivSendImage).performClick();
		SavePhotoActivity own = next(chat, SavePhotoActivity.class);
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		Files.write(new File(dcim, "Camera").toPath(), new byte[0]); // no folder can be made there
		ShadowToast.reset();
		own.findViewById(R.id.btn_right).performClick();
		clickDialog(R.id.list_dialog_contentlist, 0);
		assertEquals(0, ShadowToast.shownToastCount());
		new File(dcim, "Camera").delete();

		// The peer's picture message has fields joined by |. The second field is the image URL
		// that the saving screen loads.
		upload("2", picture(new File(app.getCacheDir(), "p2.jpg")));
		String url = ((String) received(ME).get(0).get("messageTxt")).split("\\|")[1];
		SavePhotoActivity photo = Robolectric.buildActivity(SavePhotoActivity.class, new Intent().putExtra("imageUrl", url)).setup().get();
		assertTrue(StandIn.await(() -> photo.findViewById(R.id.progressBar).getVisibility() == View.GONE));
		// Saving twice must give two toasts, and the bitmap shown must not be recycled by the
		// first save.
		for (int i = 0; i < 2; i++) {
			photo.findViewById(R.id.btn_right).performClick();
			clickDialog(R.id.list_dialog_contentlist, 0);
		}
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(((android.graphics.drawable.BitmapDrawable) ((ImageView) photo.findViewById(R.id.image)).getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void emptyTextsShortRecordingsAndDissolvedGroupsAreRefused() throws Exception {
		ChatActivity chat = chat(PEER, "李娜", false);
		// Whitespace-only text is refused with a toast. A press released at once is refused as too
		// short, and neither adds a row.
		say(chat, "  ");
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		touch(chat.findViewById(R.id.btn_record), MotionEvent.ACTION_DOWN);
		touch(chat.findViewById(R.id.btn_record), MotionEvent.ACTION_UP);
		assertEquals("录音时长过短", ShadowToast.getTextOfLatestToast());
		assertEquals(0, messages(chat).getCount());

		// G9999 is opened as a group. Sending to it must bring the dissolved-group toast from the
		// server's reply and leave the row failed at 110.
		ChatActivity group = chat("G9999", "旧群", true);
		say(group, "还在吗");
		assertTrue(StandIn.await(() -> "该群组已解散".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(sent(group, 0, 110));
	}
}
