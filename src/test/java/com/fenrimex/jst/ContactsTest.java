/*
 * Robolectric tests that drive the contact and group screens end to end, checking both the local
 * DBUtils store and the backend that api queries. setUp stores operator A0001 in preferences
 * before any activity is built. syncedContacts empties the local contacts and groups and refills
 * them with a pull gesture on the contact list. The helper next consumes the intent that an
 * activity started, keeps it in started and builds the target activity from it. Tests that change
 * backend data undo the change in a finally block through api, so later tests see the same
 * starting lists.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.sortlistview.SortModel;
import com.fenrimex.jst.ui.activity.*;
import com.fenrimex.jst.ui.dialog.PopDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: contacts and groups, against the stand-in backend (logged in as A0001). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Single DBUtils instance, fetched once per test in setUp. Tests use it both to seed rows and
	 * to check what the screens saved.
	 */
	private DBUtils db;

	@Before
	public void setUp() throws Exception {
		// StandIn.start() runs first, so every later step and api call in the test runs after it.
		StandIn.start();
		// Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the operator id is
		// already stored when the first activity reads "jst_setting".
		RuntimeEnvironment.getApplication().getSharedPreferences("jst_setting", 0).edit().putString("oprId", "A0001").commit();
		// The operator's display name is set statically. The group-name assertions later expect it
		// as the first member.
		AppConstants.oprName = "张伟";
		// Fetched after the preference write, against the Robolectric application context that
		// every built activity shares.
		db = DBUtils.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Calls the stand-in backend directly (to set up or undo its data). */
	private static String api(String call) throws Exception {
		// try-with-resources closes the response stream even when reading fails. A non-2xx answer
		// makes openStream throw, which fails the test or its cleanup.
		try (InputStream in = new URL("https://app.example:9085/jst/JST/" + call).openStream()) {
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// body in one token. An empty body makes next() throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/**
	 * Intent most recently consumed by next. Tests reuse it to rebuild an activity or to pass a
	 * child's result back through receiveResult.
	 */
	private Intent started;
	/**
	 * Controller of the contacts tab built by syncedContacts. Tests call pause().resume() on it to
	 * make the tab reload its list from the database.
	 */
	private ActivityController<ContactActivity> contactsTab;

	/** Runs the activity that the given one started (its intent kept in started). */
	private <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		// Peeking does not consume the intent. The following getNext call removes it, so a later
		// peek on the same activity sees only newer starts.
		StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		started = shadowOf(from).getNextStartedActivity();
		// Compares class names, so a start of the wrong screen fails here rather than when the
		// activity is built.
		assertEquals(expected.getName(), started.getComponent().getClassName());
		// setup() runs create, start and resume, so the returned activity has already drawn its
		// views from the same intent.
		return Robolectric.buildActivity(expected, started).setup().get();
	}

	/** Checks the extras ChatActivity reads. */
	private static void assertChat(Intent chat, String user, String title, boolean group) {
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The three extras are joined with "/" so that a single assertion reports all of them. The
		// boolean's default is !group, so a missing bool_param can never match.
		assertEquals(user + "/" + title + "/" + group, chat.getStringExtra("string_wparam") + "/"
				+ chat.getStringExtra("string_dwparam") + "/" + chat.getBooleanExtra("bool_param", !group));
	}

	private static String text(Activity a, int id) {
		// Fails with ClassCastException if the id is not a TextView, and with NullPointerException
		// if the id is absent.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The view under v tagged with the given grid index (-1 add, -2 minus). */
	private static View tagged(View v, int tag) {
		// Depth-first search that checks a view's children before the view itself. For non-groups
		// the loop never runs.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View t = tagged(((ViewGroup) v).getChildAt(i), tag);
			if (t != null)
				return t;
		}
		// Integer.valueOf(tag).equals compares by value, so a tag stored as any other type, or a
		// null tag, never matches. Returns null when nothing in the subtree matches.
		return Integer.valueOf(tag).equals(v.getTag()) ? v : null;
	}

	/** The texts shown under v. */
	private static String texts(View v) {
		// Only shown TextViews count, each followed by a comma, in pre-order. For a group holding
		// visible "A" and "B", the result is "A,B,". Hidden cells are therefore left out, and
		// contains("X,Y") checks that the two names sit next to each other.
		String s = v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "," : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static void clickRow(ListView lv, int position) {
		// Builds a fresh row view with no convertView and clicks it. This only reaches the row's
		// own click listener, not the ListView's item-click listener.
		lv.getAdapter().getView(position, null, lv).performClick();
	}

	private static void touch(View v, int action, float y) {
		// Down time 0, x fixed at 10, meta state 0. Only the action and y vary between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	/** The contacts tab (AppStartTest opens it), synced from the server by a pull on its list. */
	private ContactActivity syncedContacts() throws Exception {
		// Kept in contactsTab so that tests can reload this same tab later.
		contactsTab = Robolectric.buildActivity(ContactActivity.class).setup();
		// Local contacts and groups are deleted after the tab has already loaded. The group check
		// below can then pass only once the pull has refilled the database.
		db.deleteAllContact();
		db.deleteAllGroup();
		View pull = contactsTab.get().findViewById(R.id.lvContact);
		// Pixels per dp, so the drag length scales with screen density.
		float dp = pull.getResources().getDisplayMetrics().density;
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			touch(pull, a, a == MotionEvent.ACTION_DOWN ? 5 : 80 * dp);
		// The pull is counted as finished once a group exists for A0001.
		assertTrue(StandIn.await(() -> db.queryGroupByOprId("A0001") != null));
		return contactsTab.get();
	}

	private static ListView list(ContactActivity contacts) {
		// The list inside ContactActivity uses the platform list id android.R.id.list, not an app
		// resource.
		return (ListView) contacts.findViewById(android.R.id.list);
	}

	private static String names(ListView lv) {
		String s = "";
		// Starts after the header views, so only data rows are read. Each name gets a trailing
		// comma; an empty list gives "".
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++)
			s += ((SortModel) lv.getItemAtPosition(i)).getName() + ",";
		return s;
	}

	@Test
	public void pullSyncsContactsAndGroupsSortedByPinyinWithSideBarAndFilter() throws Exception {
		ContactActivity contacts = syncedContacts();
		ListView lv = list(contacts);
		// Order of the names after pinyin sorting.
		assertEquals("公司公告,李娜,王强,", names(lv));
		// Groups are stored by the same pull that loads the contacts.
		assertEquals("营销一组", db.queryGroupByGroupId("G0001").get("groupName"));
		View sideBar = contacts.findViewById(R.id.sidrbar);
		// A down touch at 22.5/27 of the bar's height selects the letter W (on a 540 px bar,
		// y=450). The list should then jump to the first W name.
		touch(sideBar, MotionEvent.ACTION_DOWN, sideBar.getHeight() * 22.5f / 27); // "W"
		assertEquals("王强", ((SortModel) lv.getItemAtPosition(lv.getSelectedItemPosition())).getName());
		((EditText) contacts.findViewById(R.id.search_edit)).setText("l");
		// Typing into the search field filters the list; only the name matching "l" remains.
		assertEquals("李娜,", names(lv));
	}

	/** Both detail screens opened with search's extras (a person not yet a contact), and a public account page without its row. */
	@Test
	public void detailsFromSearchCallChatClearAndAdd() throws Exception {
		// Extras as the search screen sends them for a person who is not yet a contact, so the
		// delete button must stay hidden.
		Intent fromSearch = new Intent().putExtra("string_param", "from_search").putExtra("linkCode", "C0001")
				.putExtra("linkName", "赵敏").putExtra("linkTel", "13800000004");
		// Declared outside the loop so that after it ends, a holds the second screen,
		// ContactAndAddActivity, for the add step.
		Activity a = null;
		// Both detail screens get the same intent and must handle call, chat and clear-history the
		// same way.
		for (Class<? extends Activity> c : java.util.List.of(ContactInfoActivity.class, ContactAndAddActivity.class)) {
			a = Robolectric.buildActivity(c, fromSearch).setup().get();
			assertEquals(View.GONE, a.findViewById(R.id.btn_delete_contact).getVisibility());
			// The call button first opens a PopDialog. Its btn2 confirms, and only then is the
			// dial intent started.
			a.findViewById(R.id.llTelCall).performClick();
			((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
			// Only the data URI is checked here. The contact test below also checks the action.
			assertEquals("tel:13800000004", String.valueOf(shadowOf(a).getNextStartedActivity().getData()));
			a.findViewById(R.id.contact_intochat).performClick();
			assertChat(shadowOf(a).getNextStartedActivity(), "C0001", "赵敏", false);
			// Seeds one history row for C0001 so the clear step has something to delete.
			db.saveHistroy(new HashMap<String, Object>(Map.of("linkIDs", "C0001", "sendDate", "1", "msgType", 0)), "A0001");
			a.findViewById(R.id.contact_clear).performClick();
			((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
			// The 20 is the maximum number of rows fetched. An empty result shows every row was
			// removed.
			assertTrue(db.queryHistoryByUser("C0001", "A0001", 20).isEmpty());
		}
		try {
			a.findViewById(R.id.contact_add).performClick();
			// The screen finishes only after the add completes.
			assertTrue(StandIn.await(a::isFinishing));
			// The added person is stored under relation type "好友" with the name and phone from the
			// extras.
			assertEquals("赵敏/13800000004", db.queryContactById("C0001", "好友").get("linkName") + "/" + db.queryContactById("C0001", "好友").get("linkTel"));
		} finally {
			// Removes C0001 from A0001's contacts on the backend, so other tests start without it.
			api("deleteContact.do?opr_id=A0001&contact_id=C0001");
		}
		// Opens with only an account id that has no list row. Clicking chat must then start
		// nothing.
		ContactPublicInfoActivity pub = Robolectric.buildActivity(ContactPublicInfoActivity.class, new Intent().putExtra("string_wparam", "P0009")).setup().get();
		pub.findViewById(R.id.contact_intochat).performClick();
		assertNull(shadowOf(pub).getNextStartedActivity());
	}

	@Test
	public void contactDetailsCallChatClearHistoryAndDelete() throws Exception {
		ContactActivity contacts = syncedContacts();
		// Position 2 is the contact row checked next; positions include the header views.
		clickRow(list(contacts), 2);
		ContactInfoActivity info = next(contacts, ContactInfoActivity.class);
		assertEquals("李娜/13800000002", text(info, R.id.contact_info_name) + "/" + text(info, R.id.contact_info_phone));
		info.findViewById(R.id.llTelCall).performClick();
		((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		// The confirm dialog leads to a direct ACTION_CALL, not a dial screen.
		assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getData());
		info.findViewById(R.id.contact_intochat).performClick();
		assertChat(shadowOf(info).getNextStartedActivity(), "A0002", "李娜", false);

		// A mutable HashMap copy, because saveHistroy may need to change the map, and Map.of is
		// immutable.
		Map<String, Object> msg = new HashMap<String, Object>(Map.of("linkIDs", "A0002", "sendDate", "1", "msgType", 0));
		db.saveHistroy(msg, "A0001");
		// Shows the seed row exists, so the empty check after the clear actually proves a
		// deletion.
		assertFalse(db.queryHistoryByUser("A0002", "A0001", 20).isEmpty());
		info.findViewById(R.id.contact_clear).performClick();
		((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
		assertTrue(db.queryHistoryByUser("A0002", "A0001", 20).isEmpty());

		try {
			info.findViewById(R.id.btn_delete_contact).performClick();
			// This confirm dialog is a custom view, and its left button is the one that confirms.
			ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_left).performClick();
			assertTrue(StandIn.await(info::isFinishing));
			assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
			assertNull(db.queryContactById("A0002", "好友"));
			// The contact id in quotes must no longer appear in the backend's contact list for
			// A0001.
			assertFalse(api("GetLinkManInformation.do?user_code=A0001").contains("\"A0002\""));
			// Reloads the tab, which should now leave out the deleted contact.
			contactsTab.pause().resume();
			assertEquals("公司公告,王强,", names(list(contacts)));
		} finally {
			// Adds A0002 back on the backend for the other tests.
			api("addContact.do?opr_id=A0001&contact_id=A0002");
		}
	}

	@Test
	public void searchByNameAddsTheOperatorFromItsAddButton() throws Exception {
		ContactActivity contacts = syncedContacts();
		contacts.findViewById(R.id.btn_right).performClick();
		SearchActivity search = next(contacts, SearchActivity.class);
		search.findViewById(R.id.search_btn).performClick();
		// An empty query shows a toast and sends no search.
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.search_edit)).setText(" 赵 ");
		search.findViewById(R.id.search_btn).performClick();
		ListView results = (ListView) search.findViewById(R.id.search_list);
		// The results list gets an adapter only once the first search answers.
		assertTrue(StandIn.await(() -> results.getAdapter() != null));
		((EditText) search.findViewById(R.id.search_edit)).setText("无此人");
		search.findViewById(R.id.search_btn).performClick();
		// A search with no results shows a toast but leaves the earlier rows in place, which the
		// add step below relies on.
		assertTrue(StandIn.await(() -> "未搜索到相关结果".equals(ShadowToast.getTextOfLatestToast())));
		try { // the rows still shown are the earlier search's
			// Clicks the add button inside row 0, not the row itself.
			results.getAdapter().getView(0, null, results).findViewById(R.id.search_add).performClick();
			AddLinkmanActivity add = next(search, AddLinkmanActivity.class);
			assertEquals("赵敏/13800000004", text(add, R.id.contact_info_name) + "/" + text(add, R.id.contact_info_phone));
			add.findViewById(R.id.contact_add).performClick();
			assertTrue(StandIn.await(add::isFinishing));
			assertEquals("赵敏", db.queryContactById("C0001", "好友").get("linkName"));
			// Passes the add screen's result back to search using the intent kept by next. Search
			// should finish on that result.
			shadowOf(search).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
			assertTrue(search.isFinishing());
			contactsTab.pause().resume();
			// The new contact now appears last in the tab after reload.
			assertEquals("公司公告,李娜,王强,赵敏,", names(list(contacts)));

			// A second add screen built from the same intent should be refused, because the person
			// is already a contact.
			Robolectric.buildActivity(AddLinkmanActivity.class, started).setup().get().findViewById(R.id.contact_add).performClick();
			assertTrue(StandIn.await(() -> "此人已在您的联系人列表".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			// Removes the added contact from the backend for the other tests.
			api("deleteContact.do?opr_id=A0001&contact_id=C0001");
		}
	}

	@Test
	public void publicAccountRowShowsItsDetails() throws Exception {
		ContactActivity contacts = syncedContacts();
		// Row 1 is the public account row, opening its own details screen.
		clickRow(list(contacts), 1);
		ContactPublicInfoActivity info = next(contacts, ContactPublicInfoActivity.class);
		assertEquals("公司公告", text(info, R.id.contact_info_name));
		info.findViewById(R.id.contact_intochat).performClick();
		// Public accounts open a non-group chat under the account id.
		assertChat(shadowOf(info).getNextStartedActivity(), "P0001", "公司公告", false);
	}

	@Test
	public void choosingTwoContactsCreatesAGroupAndOpensItsChat() throws Exception {
		syncedContacts();
		// The conversations screen's right button opens the contact chooser.
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		conversations.findViewById(R.id.btn_right).performClick();
		ChooseContactActivity choose = next(conversations, ChooseContactActivity.class);
		choose.findViewById(R.id.choose_confirm).performClick();
		// Confirming with nothing chosen shows a toast and starts nothing.
		assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
		ListView lv = (ListView) choose.findViewById(R.id.country_lvcountry);
		// Each row click toggles one contact; rows 0 and 1 are the two contacts picked.
		clickRow(lv, 0);
		clickRow(lv, 1);
		choose.findViewById(R.id.choose_confirm).performClick();
		assertTrue(StandIn.await(() -> shadowOf(choose).peekNextStartedActivity() != null));
		Intent chat = shadowOf(choose).getNextStartedActivity();
		// The group id is generated, so it is read back from the chat intent.
		String groupId = chat.getStringExtra("string_wparam");
		assertChat(chat, groupId, "李娜...(3)", true); // A0001 and the picks
		assertEquals("张伟、李娜、王强", db.queryGroupByGroupId(groupId).get("groupName"));
		// Three member rows for the new group: the operator and both picks.
		assertEquals(3, db.queryContactByRelationType(groupId, "A0001").size());
	}

	@Test
	public void chatRecipientsAddAContactAndCreateANamedGroup() throws Exception {
		syncedContacts();
		Intent single = new Intent().putExtra("string_param", "from_contact").putExtra("string_wparam", "A0002")
				.putExtra("string_dwparam", "李娜").putExtra("bool_param", false);
		// Kept as a controller so that newIntent can later be delivered to this same chat.
		ActivityController<ChatActivity> chatController = Robolectric.buildActivity(ChatActivity.class, single).setup();
		ChatActivity chat = chatController.get();
		chat.findViewById(R.id.btn_right).performClick();
		// The call is only used to consume the started intent. The controller built next from
		// started keeps pause and resume available.
		next(chat, SelectContactActivity.class);
		ActivityController<SelectContactActivity> controller = Robolectric.buildActivity(SelectContactActivity.class, started).setup();
		SelectContactActivity select = controller.get();
		View grid = select.findViewById(R.id.contact_container);
		assertTrue(texts(grid).contains("李娜"));
		// Tag -1 marks the grid's add cell.
		tagged(grid, -1).performClick();
		ContactListActivity picker = next(select, ContactListActivity.class);
		// The chat partner's id is passed as groupInfo so the picker knows who is already in.
		assertEquals("A0002", started.getStringExtra("groupInfo"));
		clickRow((ListView) picker.findViewById(R.id.country_lvcountry), 1);
		picker.findViewById(R.id.choose_confirm).performClick();
		// Pause and resume make the grid redraw from the picker's choice, which was not passed
		// back as a result.
		controller.pause().resume();
		assertTrue(texts(grid).contains("李娜,王强"));
		select.findViewById(R.id.contact_select_creategroup).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_content)).setText("项目组");
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_left).performClick();
		assertTrue(StandIn.await(() -> shadowOf(select).peekNextStartedActivity() != null));
		Intent group = shadowOf(select).getNextStartedActivity();
		String groupId = group.getStringExtra("string_wparam");
		assertChat(group, groupId, "项目组", true);
		// The backend's group record must list the added member.
		assertTrue(api("getGroupInfoById.do?group_id=" + groupId).contains("王强"));
		// the chat below is brought to the front (REORDER_TO_FRONT) and handed the group's intent
		assertTrue((group.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		// Delivers the group intent to the existing chat, as a reorder to the front would.
		chatController.newIntent(group);
		assertEquals("项目组", text(chat, R.id.top_title));
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("开会");
		chat.findViewById(R.id.btn_send).performClick();
		// The test polls until the newest history row of the group has sendStatus 911.
		assertTrue(StandIn.await(() -> Integer.valueOf(911).equals(db.queryHistoryByUser(groupId, "A0001", 1).get(0).get("sendStatus"))));
		// The other member's offline messages on the backend include the new group.
		assertTrue(api("offLineMsg.do?user_code=A0003").contains("\"groupId\":\"" + groupId));
	}

	/** Whether the image view with the given id under v shows a bitmap. */
	private static boolean shows(View v, int id) {
		Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
		// True only when the drawable is a BitmapDrawable that holds a decoded bitmap. Placeholder
		// drawables of other kinds return false.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	private static boolean headsShow(Activity a) {
		ViewGroup heads = (ViewGroup) a.findViewById(R.id.headGroup);
		// Requires exactly three children in headGroup and a bitmap on the first two heads; the
		// third child is not checked.
		return heads.getChildCount() == 3 && shows(heads.getChildAt(0), R.id.head) && shows(heads.getChildAt(1), R.id.head);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does (the legacy mode makes up a bitmap for any file)
	public void pickersShowNewContactsAndHeadsNotYetCachedAndGroupsShowTheirName() throws Exception {
		// With no local groups, the group list shows only its footer, clicked below at position 0.
		db.deleteAllGroup();
		GroupActivity noGroups = Robolectric.buildActivity(GroupActivity.class).setup().get();
		((ListView) noGroups.findViewById(R.id.lvGroup)).performItemClick(null, 0, 0); // the footer row
		syncedContacts();
		ActivityController<ChooseContactActivity> controller = Robolectric.buildActivity(ChooseContactActivity.class).setup();
		ChooseContactActivity choose = controller.get();
		// Copied under a nanoTime name, so its URL can never have been loaded before and the head
		// must really be downloaded.
		Path png = Files.copy(Paths.get("src/main/res/drawable/bg_photo_nv_default.png"),
				Files.createDirectories(Paths.get("target/standin-files")).resolve(System.nanoTime() + ".png"));
		// X0001 has a picture URL for the file above. X0002 has an empty picture and sex, which
		// exercises the fallback head.
		db.saveContact(new HashMap<String, Object>(Map.of("linkCode", "X0001", "linkName", "安然", "linkSex", "女",
				"pic", "https://upload.example:9085/standin/files/" + png.getFileName(), "relation_type", "好友")), 0, "A0001");
		db.saveContact(new HashMap<String, Object>(Map.of("linkCode", "X0002", "linkName", "白云", "linkSex", "",
				"pic", "", "relation_type", "好友")), 0, "A0001");
		// Reload after seeding, so both new contacts are listed.
		controller.pause().resume();
		ListView lv = (ListView) choose.findViewById(R.id.country_lvcountry);
		// The two seeded names must sort before the synced ones.
		assertTrue(names(lv).startsWith("安然,白云,"));
		View row = lv.getAdapter().getView(0, null, lv);
		assertTrue(StandIn.await(() -> shows(row, R.id.contact_head)));
		clickRow(lv, 0);
		clickRow(lv, 1);
		// Both picked contacts must appear in the chooser's head strip with loaded images.
		assertTrue(StandIn.await(() -> headsShow(choose)));

		// Opens the picker with the two ids already marked as members.
		Intent pick = new Intent().putExtra("string_param", "from_groupInfo").putExtra("groupInfo", "X0001,X0002");
		ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
		assertTrue(StandIn.await(() -> headsShow(picker)));

		// A group saved only locally must still show its name in the list.
		db.saveGroup(Map.of("groupId", "G9001", "groupName", "本地组", "createId", "A0001"), "A0001");
		ListView groups = (ListView) Robolectric.buildActivity(GroupActivity.class).setup().get().findViewById(R.id.lvGroup);
		int g = 0;
		// Searches by group id, since the position depends on the other groups present.
		while (!"G9001".equals(((Map<?, ?>) groups.getItemAtPosition(g)).get("groupId")))
			g++;
		assertEquals("本地组", ((TextView) groups.getAdapter().getView(g, null, groups).findViewById(R.id.groupname)).getText().toString());
	}

	@Test
	public void groupInfoShowsAddsRemovesMembersRenamesClearsHistoryAndLeaves() throws Exception {
		// The regex replaces the whole answer with the captured id. If the pattern does not match,
		// the string is left unchanged.
		String groupId = api("createGroup.do?opr_id=A0001&group_name=gr&group_info=A0001,A0002,A0003").replaceAll(".*\"groupId\":\"(\\w+).*", "$1");
		try {
			// Adds C0001 so the picker below has a fourth person to add.
			api("addContact.do?opr_id=A0001&contact_id=C0001");
			ContactActivity contacts = syncedContacts();
			// Clicks the group button inside row 1 rather than the row itself.
			list(contacts).getAdapter().getView(1, null, list(contacts)).findViewById(R.id.choose_group).performClick();
			GroupActivity groups = next(contacts, GroupActivity.class);
			ListView lv = (ListView) groups.findViewById(R.id.lvGroup);
			int row = 0;
			// The group's row is found by id, since other groups may come first.
			while (!groupId.equals(((Map<?, ?>) lv.getItemAtPosition(row)).get("groupId")))
				row++;
			lv.performItemClick(null, row, 0);
			GroupInfoActivity info = next(groups, GroupInfoActivity.class);
			// Saved because the next call to next overwrites started.
			Intent open = started;
			View grid = info.findViewById(R.id.group_container);
			assertTrue(StandIn.await(() -> texts(grid).contains("张伟,李娜,王强")));

			// Opens the picker from the add cell.
			tagged(grid, -1).performClick();
			ContactListActivity picker = next(info, ContactListActivity.class);
			// Row 2 of the picker holds the person added on the backend above.
			clickRow((ListView) picker.findViewById(R.id.country_lvcountry), 2); // 赵敏
			picker.findViewById(R.id.choose_confirm).performClick();
			// Passes the picker's result back, so the grid gains the new member.
			shadowOf(info).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			assertTrue(texts(grid).contains("张伟,李娜,王强,赵敏"));
			// Tag -2 switches the grid into remove mode. In that mode, clicking a member cell
			// removes that member.
			tagged(grid, -2).performClick();
			tagged(grid, 0).performClick();
			// Cell 0 is the operator, who cannot be removed.
			assertEquals("不可移除自己", ShadowToast.getTextOfLatestToast());
			tagged(grid, 1).performClick();
			// The first click drops one member (four to three). The second is refused, because at
			// least three must remain.
			tagged(grid, 1).performClick();
			assertEquals("群组至少保留三个联系人", ShadowToast.getTextOfLatestToast());
			// Back asks whether to save. Confirming sends the changes and opens the group chat.
			info.onBackPressed();
			((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
			assertTrue(StandIn.await(() -> shadowOf(info).peekNextStartedActivity() != null));
			assertChat(shadowOf(info).getNextStartedActivity(), groupId, "gr", true);
			assertEquals(3, db.queryContactByRelationType(groupId, "A0001").size());
			String server = api("getGroupInfoById.do?group_id=" + groupId);
			assertTrue(server.contains("赵敏") && !server.contains("\"A0002\""));

			// A fresh info screen built from the saved intent loads the updated group.
			GroupInfoActivity again = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
			again.findViewById(R.id.renameGroup).performClick();
			GroupRenameActivity rename = next(again, GroupRenameActivity.class);
			((EditText) rename.findViewById(R.id.groupName)).setText("");
			rename.findViewById(R.id.btn_right).performClick();
			assertEquals("群组名称不能为空", ShadowToast.getTextOfLatestToast());
			((EditText) rename.findViewById(R.id.groupName)).setText("新名字");
			rename.findViewById(R.id.btn_right).performClick();
			assertTrue(StandIn.await(rename::isFinishing));
			assertEquals("新名字", db.queryGroupByGroupId(groupId).get("groupName"));
			assertTrue(api("getGroupInfoById.do?group_id=" + groupId).contains("新名字"));
			// Passes the rename result back, so the screen's title field updates.
			shadowOf(again).receiveResult(started, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
			assertEquals("新名字", text(again, R.id.groupName));

			again.findViewById(R.id.group_delete_history).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_left).performClick();
			assertEquals("已清空！", ShadowToast.getTextOfLatestToast());
			// Leaving the group deletes it locally and returns to the conversation list.
			again.findViewById(R.id.group_removegroup).performClick();
			((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
			next(again, ConversationActivity.class);
			assertNull(db.queryGroupByGroupId(groupId));
			// The backend's group record no longer lists the operator.
			assertFalse(api("getGroupInfoById.do?group_id=" + groupId).contains("张伟"));
		} finally {
			// Group data was already removed by the leave step, so only the added contact needs
			// cleanup on the backend.
			api("deleteContact.do?opr_id=A0001&contact_id=C0001");
		}
	}
}
