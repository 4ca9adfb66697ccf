/*
 * Exercises the chat connection made by ConnectionService and XmppManager against the StandIn chat
 * and HTTP servers: connecting at login, receiving and storing several kinds of message, offline
 * delivery, the boot alarm, stream parsing, timeouts and heartbeats. Messages are injected by
 * posting to the backend's sendMsg.do as another operator's client would. Results are checked in
 * the app's database, its views and notifications, and in static XmppManager and AppConstants
 * fields. setUp leaves A0001 saved, disconnected and with nothing stored or queued. connect starts
 * the service and waits until both sides report the connection; tearDown destroys the service.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.service.AlarmBroadcastReceiver;
import com.fenrimex.jst.ui.activity.ChatActivity;
import com.fenrimex.jst.ui.activity.ConversationActivity;
import com.fenrimex.jst.ui.activity.LoginActivity;
import com.fenrimex.jst.xmpp.BootReceiver;
import com.fenrimex.jst.xmpp.ConnectionService;
import com.fenrimex.jst.xmpp.XmppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Issue 3: the chat connection to the stand-in chat server and the messages it brings. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {

	private Context app;
	private DBUtils db;
	private ServiceController<ConnectionService> service;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		// The saved operator id the service connects as. The first-launch flag is cleared so
		// screens do not turn to the guide.
		app.getSharedPreferences("jst_setting", 0).edit().putString("oprId", "A0001").commit();
		AppConstants.isFirstLogin = false;
		db = DBUtils.getInstance(app);
		// The database outlives a test, so conversations and history are emptied before any counts
		// are checked.
		db.deleteAllConversation();
		db.deleteAllHistoryInfo();
		// no chat connection of A0001 left over, nothing kept for it
		assertTrue(StandIn.await(() -> !has("/standin/online", "A0001")));
		// Reading A0001's offline messages here takes them off the server, so only messages sent
		// by this test reach the client.
		http("/jst/JST/offLineMsg.do", "user_code=A0001");
	}

	@After
	public void tearDown() {
		// Null when a test never built the service. Destroying it lets the next test's connect
		// start from scratch.
		if (service != null) {
			service.destroy();
		}
	}

	private static String http(String path, String form) throws Exception {
		// With a form, setDoOutput turns the request into a POST carrying the UTF-8 bytes. Without
		// one, it is a plain GET.
		HttpURLConnection c = (HttpURLConnection) new URL("https://app.example:9085" + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token. An empty body
			// makes next() throw.
			return s.useDelimiter("\\A").next();
		}
	}

	private static boolean has(String path, String text) {
		try {
			// Any failure, such as servers being down, counts as not containing the text, so has
			// can be polled by StandIn.await without throwing.
			return http(path, null).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	/** Another operator's message to A0001, sent as the app's NetUtils.sendMessageRequest sends it. */
	private static void send(String from, String text) throws Exception {
		// The text is URL-encoded so brackets and non-ASCII characters arrive intact. messageType
		// 0 is the text type these tests use.
		http("/jst/JST/sendMsg.do", "msgfrom=" + from + "&msgto=A0001&titl=&message=" + URLEncoder.encode(text, "UTF-8")
				+ "&oprName=&sessionId=&sessionStatus=0&GroupID=&GroupName=&messageType=0&loginSessionId=123456_APP");
	}

	private void connect(Intent intent) throws InterruptedException {
		// create then startCommand run the service lifecycle as the system would after
		// startService, with no flags and start id 1.
		service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
		// Both sides must agree: the server's online list shows A0001, and the client's
		// isXmppConnected flag is set.
		assertTrue(StandIn.await(() -> has("/standin/online", "A0001") && XmppManager.isXmppConnected));
	}

	private int unread(String user) {
		Map<String, Object> c = db.queryConversationByUser(user, "A0001");
		// A missing conversation row counts as zero unread.
		return c == null ? 0 : (Integer) c.get("unreadCount");
	}

	@Test
	public void loginConnectsToTheChatServer() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_edit)).setText("A0001");
		((EditText) login.findViewById(R.id.pass_edit)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// The login starts the service asynchronously, so its intent is polled with peek, which
		// leaves it queued until connect takes it.
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		assertTrue(StandIn.await(() -> shadowApp.peekNextStartedService() != null));
		connect(shadowApp.getNextStartedService());
		// After a completed connect, XMPP_STATUS must read 6.
		assertEquals(6, AppConstants.XMPP_STATUS);
	}

	@Test
	public void aMessageWithBracketsToTheOpenChatIsMarkedRead() throws Exception {
		// Opens the chat with A0002 as if chosen from contacts, before connecting, so the incoming
		// message arrives while that chat is in front.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
				.putExtra("string_param", "from_contact").putExtra("string_wparam", "A0002").putExtra("string_dwparam", "李娜")).setup();
		connect(new Intent());
		send("A0002", "[微笑]好的");
		assertTrue(StandIn.await(() -> {
			List<Map<String, Object>> h = db.queryHistoryByUser("A0002", "A0001", 1);
			// redStatus 1 on the single stored row shows the message was stored as read, and its
			// bracketed prefix must survive in the body.
			return h.size() == 1 && Integer.valueOf(1).equals(h.get(0).get("redStatus"));
		}));
		assertEquals("[微笑]好的", db.queryHistoryByUser("A0002", "A0001", 1).get(0).get("body"));
		chat.pause().stop(); // the chat leaves the front, as later tests expect
	}

	@Test
	public void aLoginTheChatServerNeverAnswersTimesOutAfterAMinute() throws Exception {
		// Stops every StandIn server so port 9993 is free. The socket bound there accepts the
		// client's connection but never answers it.
		new ProcessBuilder("bash", "stubs/stop-servers.sh").start().waitFor();
		try (ServerSocket silent = new ServerSocket(9993, 50, InetAddress.getByName("chat.example"))) {
			service = Robolectric.buildService(ConnectionService.class).create();
			// create alone starts the attempt, which leaves XMPP_STATUS at 5.
			assertEquals(5, AppConstants.XMPP_STATUS);
			// Advancing the main looper by 61 seconds runs past the one-minute limit, after which
			// the status must be 8.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertEquals(8, AppConstants.XMPP_STATUS);
		} finally {
			// Restarted in finally so later tests find the servers running even if an assertion
			// here failed.
			StandIn.start();
		}
	}

	@Test
	public void messageFromAnotherOperatorIsStoredShownAcknowledgedAndNotified() throws Exception {
		ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class).setup();
		connect(new Intent());
		// two messages close together reach the client in one read
		send("A0002", "你好");
		send("A0002", "在吗?");
		// Both messages must be stored, in send order, and the list shows a single conversation
		// because they share one sender.
		assertTrue(StandIn.await(() -> unread("A0002") == 2));
		List<Map<String, Object>> history = db.queryHistoryByUser("A0002", "A0001", 20);
		assertEquals("你好", history.get(0).get("body"));
		assertEquals("在吗?", history.get(1).get("body"));
		assertEquals(2, history.size());
		ListView list = (ListView) screen.get().findViewById(R.id.conversation_list);
		assertEquals(1, list.getAdapter().getCount());
		TextView total = (TextView) screen.get().findViewById(R.id.tab_unredcount); // the 消息 tab, while the list is open
		// Joins text and visibility into one string: two unread and View.VISIBLE, which is 0, give
		// "2/0".
		assertEquals("2/" + View.VISIBLE, total.getText() + "/" + total.getVisibility());
		// The server records an acknowledgement keyed sender-recipient-; finding it shows the
		// client acknowledged what it received.
		assertTrue(StandIn.await(() -> has("/standin/acked", "A0002-A0001-")));

		// Pausing and stopping the only screen sets isBackGround. A message arriving now must
		// raise unread to 3 and post exactly one notification.
		screen.pause().stop();
		assertTrue(AppConstants.isBackGround);
		send("A0002", "回个电话");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(StandIn.await(() -> unread("A0002") == 3 && shadowOf(nm).size() == 1));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's text names the sender from the saved contacts.
		assertEquals("李娜发来信息", n.extras.getString(Notification.EXTRA_TEXT));

		// Cleared first, so the await proves that the TBWARN message sets the flag.
		AppConstants.cus_TBWARN = false;
		send("TBWARN", "客户保单即将失效");
		assertTrue(StandIn.await(() -> AppConstants.cus_TBWARN));
	}

	@Test
	public void voiceMessageIsStoredOnceDownloaded() throws Exception {
		// A three-byte file, served by the StandIn file server under the URL used below.
		Files.write(Files.createDirectories(Paths.get("target/standin-files"))
				.resolve("t_voice.amr"), new byte[] { 1, 2, 3 });
		// Marked mounted so the client can write the download to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		connect(new Intent());
		http("/jst/JST/sendMsg.do", "msgfrom=A0002&msgto=A0001&sessionStatus=0&messageType=1&fileName=v1.amr&voiceLength=3"
				+ "&message=https://upload.example:9085/standin/files/t_voice.amr");
		assertTrue(StandIn.await(() -> unread("A0002") == 1));
		String path = (String) db.queryHistoryByUser("A0002", "A0001", 1).get(0).get("filePath");
		// The download is saved under FILE_RECORD_PATH with the message's fileName (here v1.amr)
		// and keeps its 3 bytes.
		assertEquals(AppConstants.FILE_RECORD_PATH + "v1.amr", path);
		assertEquals(3, new File(path).length());
		// a voice whose file cannot be downloaded is still stored and counted
		http("/jst/JST/sendMsg.do", "msgfrom=A0002&msgto=A0001&sessionStatus=0&messageType=1&fileName=v2.amr&voiceLength=2"
				+ "&message=https://upload.example:9085/standin/files/t_missing.amr");
		// Unread rising to 2 shows that the failed download did not drop the message.
		assertTrue(StandIn.await(() -> unread("A0002") == 2));
	}

	@Test
	public void offlineMessageArrivesOnceAfterLogin() throws Exception {
		// Sent while A0001 is offline, so the server queues it. The conversation screen alone
		// fetches it, without any chat connection.
		send("A0003", "下午开会");
		ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.conversation_list);
		assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1));
		// Also queued. After connecting, exactly two history rows must exist, so the first message
		// is not stored a second time.
		send("A0003", "三点");
		connect(new Intent());
		assertTrue(StandIn.await(() -> unread("A0003") == 2));
		List<Map<String, Object>> history = db.queryHistoryByUser("A0003", "A0001", 20);
		assertEquals(2, history.size());
		assertEquals("三点", history.get(1).get("body"));
		// updateConversation returns true, and setting the count to 0 clears the unread count.
		assertTrue(db.updateConversation("A0003", "A0001", 0) && unread("A0003") == 0);
	}

	@Test
	public void bootSetsTheTenMinuteAlarmThatFetchesOfflineMessages() throws Exception {
		// A text and a voice whose file is absent are both queued for A0001 before the boot.
		send("A0003", "明天见");
		http("/jst/JST/sendMsg.do", "msgfrom=A0003&msgto=A0001&sessionStatus=0&messageType=1&fileName=v3.amr&voiceLength=2"
				+ "&message=https://upload.example:9085/standin/files/t_missing.amr"); // a voice whose file is gone is still stored
		// the manifest's receivers, run directly (Robolectric registers none from the resource package)
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver must schedule an alarm repeating every 600000 ms (10 minutes), whose
		// pending intent targets AlarmBroadcastReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(600000, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
		// Delivering that intent by hand fetches the queued messages, so both are counted, the
		// voice included.
		new AlarmBroadcastReceiver().onReceive(app, fired);
		assertTrue(StandIn.await(() -> unread("A0003") == 2));
	}

	@Test
	public void textAfterAnEndTagAndPresencesFromTwoResourcesKeepTheStreamParsed() throws Exception {
		connect(new Intent());
		XmppManager xm = XmppManager.getInstance();
		// The client's roster must hold this JID before raw stanzas are fed in.
		String jid = "a0002_003@chat.example";
		assertTrue(StandIn.await(() -> xm.contactList.stream().anyMatch(c -> jid.equals(c.getJid()))));
		// reads as the connection hands them on: a newline between two messages, and after a presence's priority
		String msg = "<message from=\"" + jid + "\" id=\"m%d\" to=\"a0001_003@chat.example\" type=\"chat\"><body>[{\"linkIDs\":"
				+ "\"A0002\",\"linkNames\":\"李娜\",\"messageType\":\"0\",\"messageTxt\":\"%s\",\"sendDate\":\"%d\"}]</body></message>";
		long now = System.currentTimeMillis();
		// what 0 hands raw stream text to xmppReceiver as if read from the socket. The first chunk
		// has a newline between two messages. The second starts with a presence that has a newline
		// after its priority, and ends with a third message. All three must be counted.
		Message.obtain(xm.xmppReceiver, 0, String.format(msg, 1, "一", now) + "\n" + String.format(msg, 2, "二", now + 1)).sendToTarget();
		Message.obtain(xm.xmppReceiver, 0, "<presence from=\"" + jid + "/Android\"><priority>1</priority>\n</presence>"
				+ String.format(msg, 3, "三", now + 2)).sendToTarget();
		assertTrue(StandIn.await(() -> unread("A0002") == 3));
		// An unavailable presence from the PC resource must add a roster entry under the full JID,
		// resource included.
		Message.obtain(xm.xmppReceiver, 0, "<presence from=\"" + jid + "/PC\" type=\"unavailable\"/>").sendToTarget();
		assertTrue(StandIn.await(() -> xm.contactList.stream().anyMatch(c -> (jid + "/PC").equals(c.getJid()))));
	}

	@Test
	public void heartbeatKeepsTheConnectionAndReconnectsAfterTheServerClosedIt() throws Exception {
		connect(new Intent());
		XmppManager xm = XmppManager.getInstance();
		// After 61 idle seconds a heartbeat has gone out and its answer has cleared heartbeatId to
		// the empty string. A further 120 seconds must leave the connection up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(StandIn.await(() -> "".equals(xm.heartbeatId)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertTrue(XmppManager.isXmppConnected);

		// The kick call closes A0001's connection on the server, and its reply must contain 0000.
		// Another 240 idle seconds must be enough for the client to reconnect.
		assertTrue(has("/standin/kick?id=A0001", "0000"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
		assertTrue(StandIn.await(() -> has("/standin/online", "A0001") && XmppManager.isXmppConnected));
	}
}
