package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.sortlistview.SortModel;
import com.fenrimex.jst.ui.activity.ContactActivity;
import com.fenrimex.jst.ui.activity.ConversationActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: contacts and groups, against the stand-in backend (logged in as A0001). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private DBUtils db;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("jst_setting", 0).edit().putString("oprId", "A0001").commit();
		AppConstants.oprName = "张伟";
		db = DBUtils.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Calls the stand-in backend directly (to set up or undo server data), returns the reply. */
	private static String api(String call) throws Exception {
		try (InputStream in = new URL("http://app.example:9085/jst/JST/" + call).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Runs the activity that the given one started last. */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static void touch(View v, int action, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	/** The contacts tab, synced from the server by a pull on its list. */
	private ContactActivity syncedContacts() throws Exception {
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		conversations.findViewById(R.id.bottom_contact).performClick();
		ContactActivity contacts = next(conversations, ContactActivity.class);
		View pull = contacts.findViewById(R.id.lvContact);
		float dp = contacts.getResources().getDisplayMetrics().density;
		touch(pull, MotionEvent.ACTION_DOWN, 5);
		touch(pull, MotionEvent.ACTION_MOVE, 5 + 30 * dp);
		touch(pull, MotionEvent.ACTION_MOVE, 5 + 80 * dp);
		touch(pull, MotionEvent.ACTION_UP, 5 + 80 * dp);
		ListView lv = list(contacts);
		assertTrue(StandIn.await(() -> lv.getCount() > 2 && db.queryGroupByOprId("A0001") != null));
		return contacts;
	}

	private static ListView list(ContactActivity contacts) {
		return (ListView) contacts.findViewById(android.R.id.list);
	}

	private static String names(ListView lv) {
		String s = "";
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++)
			s += ((SortModel) lv.getItemAtPosition(i)).getName() + ",";
		return s;
	}

	@Test
	public void pullSyncsContactsAndGroupsSortedByPinyinWithSideBarAndFilter() throws Exception {
		ContactActivity contacts = syncedContacts();
		ListView lv = list(contacts);
		assertEquals("公司公告,李娜,王强,", names(lv));
		assertNotNull(db.queryContactById("A0003", "好友"));
		assertEquals("营销一组", db.queryGroupByGroupId("G0001").get("groupName"));
		View sideBar = contacts.findViewById(R.id.sidrbar);
		touch(sideBar, MotionEvent.ACTION_DOWN, sideBar.getHeight() * 22.5f / 27); // "W"
		assertEquals("王强", ((SortModel) lv.getItemAtPosition(lv.getSelectedItemPosition())).getName());
		((android.widget.EditText) contacts.findViewById(R.id.search_edit)).setText("l");
		assertEquals("李娜,", names(lv));
	}
}
