/*
 * Runs the task-bottle screens against the servers, switching operator by committing oprId to the
 * jst_setting preferences before each activity is built. It checks both the views and the static
 * lists FeatureActivity.bottleList, FeatureActivity.bottleIdList and
 * HadVisitedActivity.bottleHistoryList. The servers are restarted once for the class, so the tasks
 * a test grabs, starts or closes stay changed for the tests after it. Waits go through
 * StandIn.await and StandIn.next, which poll the main looper for up to ten seconds.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenrimex.jst.StandIn.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.ui.activity.ConversationActivity;
import com.fenrimex.jst.ui.activity.FeatureActivity;
import com.fenrimex.jst.ui.activity.HadVisitedActivity;
import com.fenrimex.jst.ui.activity.HadVisitedDetailsActivity;
import com.fenrimex.jst.ui.activity.LoginActivity;
import com.fenrimex.jst.ui.activity.RodActivity;
import com.fenrimex.jst.ui.activity.RodListActivity;
import com.fenrimex.jst.ui.activity.ServerListActivity;
import com.fenrimex.jst.ui.activity.ServerListDetailsActivity;
import com.fenrimex.jst.ui.activity.SettingActivity;
import com.fenrimex.jst.ui.activity.StartServerActivity;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.ui.dialog.VisitWayDialog;

import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8: task bottles (stubs/server/tasks.json). A0001 grabs from the pool, A0002 has tasks in service,
 * A0003 (channel not open) only a history: one closed today, one a week ago.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/** A fresh stand-in, so the pool is as tasks.json has it. */
	@BeforeClass
	public static void freshStandIn() throws Exception {
		// Stops and restarts the servers before this class's first test.
		StandIn.restart();
	}

	/**
	 * The id is committed before the activity is built, so the screen reads it during setup.
	 */
	private static <T extends Activity> T as(String oprId, Class<T> cls) {
		RuntimeEnvironment.getApplication().getSharedPreferences("jst_setting", 0).edit().putString("oprId", oprId).commit();
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for a fresh row view with nothing to reuse, so a row can be read even if
	 * the list was never laid out.
	 */
	private static View row(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		return l.getAdapter().getView(position, null, l);
	}

	/**
	 * Polls the latest toast for up to ten seconds; a failure reports the expected text.
	 */
	private static void toast(String expected) throws Exception {
		assertTrue(expected, StandIn.await(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The history screen once the operator's history has arrived. */
	private static HadVisitedActivity history(String oprId) throws Exception {
		// The list is static; without clearing it, earlier entries would end the wait at once.
		HadVisitedActivity.bottleHistoryList.clear();
		HadVisitedActivity history = as(oprId, HadVisitedActivity.class);
		assertTrue(StandIn.await(() -> !HadVisitedActivity.bottleHistoryList.isEmpty()));
		return history;
	}

	private static Bottle visited(String bottleId) {
		// get() throws NoSuchElementException when no entry has that id.
		return HadVisitedActivity.bottleHistoryList.stream().filter(b -> b.getBottleId().equals(bottleId)).findFirst().get();
	}

	private static void chooseVisitWay(Activity a, boolean faceToFace) {
		// The visit button opens a VisitWayDialog; after a way is picked, the bottom button sends
		// it.
		a.findViewById(R.id.visitBtn).performClick();
		VisitWayDialog d = (VisitWayDialog) ShadowDialog.getLatestDialog();
		(faceToFace ? d.mianfangBtn : d.phoneBtn).performClick();
		a.findViewById(R.id.bottom_btn).performClick();
	}

	@Test
	public void bottleEntryOpensTheGrabScreenOrTheTaskBox() throws Exception {
		// An operator with no task in service reaches the grab screen, one with tasks reaches the
		// task box.
		FeatureActivity feature = as("A0003", FeatureActivity.class);
		feature.findViewById(R.id.feature_piaoliuping).performClick();
		next(feature, RodActivity.class);

		feature = as("A0002", FeatureActivity.class);
		feature.findViewById(R.id.feature_piaoliuping).performClick();
		ServerListActivity box = next(feature, ServerListActivity.class);
		int last = ((ListView) box.findViewById(R.id.serverList)).getCount() - 1; // T004 may be closed already
		assertEquals("吴敏", ((TextView) row(box, R.id.serverList, last).findViewById(R.id.client_name)).getText().toString());

		// opened again: the task ids are this reply's only
		feature.findViewById(R.id.feature_piaoliuping).performClick();
		next(feature, ServerListActivity.class);
		// After the second opening, the id list matches the task list in order, so no ids from the
		// first reply remain.
		assertEquals(FeatureActivity.bottleList.stream().map(Bottle::getBottleId).collect(Collectors.toList()), FeatureActivity.bottleIdList);
		// the last task closed meanwhile: the box shows none when it comes back
		ActivityController<ServerListActivity> c = Robolectric.buildActivity(ServerListActivity.class).setup();
		// The static list is emptied under a screen already shown; after onPause and onResume its
		// list shows no rows.
		FeatureActivity.bottleList.clear();
		c.pause().resume();
		assertEquals(0, ((ListView) c.get().findViewById(R.id.serverList)).getCount());
	}

	@Test
	public void grabTasksAndStartServiceOnOne() throws Exception {
		RodActivity rod = as("A0001", RodActivity.class);
		rod.findViewById(R.id.rodBtn).performClick();
		RodListActivity grabbed = next(rod, RodListActivity.class);
		ListView list = (ListView) grabbed.findViewById(R.id.rodList);
		// The grab returns two tasks; tapping the first row opens its start screen.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("北京市 朝阳区", ((TextView) row(grabbed, R.id.rodList, 0).findViewById(R.id.address)).getText().toString());
		list.performItemClick(null, 0, 0);

		StartServerActivity start = next(grabbed, StartServerActivity.class);
		assertEquals("寿险,健康险", text(start, R.id.insuretype));
		start.findViewById(R.id.startserver_btn).performClick();
		ServerListDetailsActivity details = next(start, ServerListDetailsActivity.class);
		assertEquals("女", text(details, R.id.client_sex));
		// Once service has started, the details screen hides the bottom button, and the task is
		// last in the box list with status "3".
		assertEquals(View.INVISIBLE, details.findViewById(R.id.bottom_btn).getVisibility());
		Bottle inBox = FeatureActivity.bottleList.get(FeatureActivity.bottleList.size() - 1);
		assertEquals("T001", inBox.getBottleId());
		assertEquals("3", inBox.getTaskStatus());
	}

	@Test
	public void taskBoxDetailsCloseWithAVisitWayIntoTheHistory() throws Exception {
		FeatureActivity feature = as("A0002", FeatureActivity.class);
		feature.findViewById(R.id.feature_piaoliuping).performClick();
		ServerListActivity box = next(feature, ServerListActivity.class);
		// The first row's state button opens the details, whose visit button shows the way stored
		// so far.
		row(box, R.id.serverList, 0).findViewById(R.id.serverstateBtn).performClick();
		ServerListDetailsActivity details = next(box, ServerListDetailsActivity.class);
		assertEquals("男", text(details, R.id.client_sex));
		assertEquals("phone", text(details, R.id.visitBtn));

		chooseVisitWay(details, true);
		next(details, ServerListActivity.class);
		// After the close the box list holds one task, and the history reloaded from the server
		// shows the way picked.
		assertEquals(1, FeatureActivity.bottleList.size());
		history("A0002");
		assertEquals("facetoface", visited("T004").getVisitTheWay());
	}

	@Test
	public void historyShowsVisitedTasksAndChangesTodaysVisitWay() throws Exception {
		HadVisitedActivity history = history("A0003");
		assertEquals("钱进", ((TextView) row(history, R.id.hadvisitedList, 0).findViewById(R.id.client_name)).getText().toString());
		((ListView) history.findViewById(R.id.hadvisitedList)).performItemClick(null, 0, 0);
		HadVisitedDetailsActivity details = next(history, HadVisitedDetailsActivity.class);
		assertEquals("电话", text(details, R.id.visitBtn));
		// The change finishes the details screen and is already in the static history entry;
		// reloading the history shows the server kept it too.
		chooseVisitWay(details, true);
		assertTrue(StandIn.await(details::isFinishing));
		assertEquals("facetoface", visited("T007").getVisitTheWay());
		history("A0003");
		assertEquals("facetoface", visited("T007").getVisitTheWay());
	}

	@Test
	public void afterALogoutTheNextOperatorSeesNoneOfThePreviousOperatorsTasks() throws Exception {
		FeatureActivity feature = as("A0002", FeatureActivity.class);
		feature.findViewById(R.id.feature_piaoliuping).performClick();
		next(feature, ServerListActivity.class);
		history("A0002");
		SettingActivity setting = as("A0002", SettingActivity.class);
		setting.findViewById(R.id.btn_logout).performClick();
		((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
		AppConstants.isFirstLogin = false;
		LoginActivity login = next(setting, LoginActivity.class);
		((EditText) login.findViewById(R.id.user_edit)).setText("A0001");
		((EditText) login.findViewById(R.id.pass_edit)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		next(login, ConversationActivity.class);

		FeatureActivity entry = Robolectric.buildActivity(FeatureActivity.class).setup().get();
		entry.findViewById(R.id.feature_piaoliuping).performClick();
		// Waits until the entry screen has started something, which means the task reply has come
		// back.
		assertTrue(StandIn.await(() -> shadowOf(entry).peekNextStartedActivity() != null)); // grab screen or A0001's box
		assertFalse(FeatureActivity.bottleList.stream().anyMatch(b -> b.getBottleId().equals("T005"))); // A0002's
		// The new operator's history shows the no-result toast and an empty list.
		HadVisitedActivity history = Robolectric.buildActivity(HadVisitedActivity.class).setup().get();
		toast("未搜索到相关结果"); // A0001 has visited nobody yet
		assertEquals(0, ((ListView) history.findViewById(R.id.hadvisitedList)).getCount());
	}

	@Test
	public void refusalsAndRules() throws Exception {
		// A grab is refused for an operator with an open task and for one whose channel is closed;
		// the volume key does not finish the grab screen.
		as("A0002", RodActivity.class).findViewById(R.id.rodBtn).performClick();
		toast("您存在未处理的任务");
		RodActivity rod = as("A0003", RodActivity.class);
		rod.findViewById(R.id.rodBtn).performClick();
		toast("您所在业务渠道暂未开放抢单");
		rod.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(rod.isFinishing());

		// someone else's task
		Bottle taken = new Bottle();
		// A bottle carrying only an id, held by another operator, is handed to the start screen in
		// the "bottle" extra; starting it is refused.
		taken.setBottleId("T005");
		RuntimeEnvironment.getApplication().getSharedPreferences("jst_setting", 0).edit().putString("oprId", "A0001").commit();
		StartServerActivity start = Robolectric.buildActivity(StartServerActivity.class,
				new Intent().putExtra("bottle", taken)).setup().get();
		start.findViewById(R.id.startserver_btn).performClick();
		toast("该任务已被他人抢走");

		// closed a week ago: no longer changeable
		HadVisitedActivity history = history("A0003");
		((ListView) history.findViewById(R.id.hadvisitedList)).performItemClick(null, 1, 1);
		// Row 1 is the task closed a week ago; its visit button only shows a toast, read at once
		// since it appears during the click.
		next(history, HadVisitedDetailsActivity.class).findViewById(R.id.visitBtn).performClick();
		assertEquals("你没有修改权限", ShadowToast.getTextOfLatestToast());
	}
}
