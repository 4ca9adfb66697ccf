/*
 * Robolectric tests for the brokerage screens (operator check, levels, monthly amounts per year)
 * and for customer retention warnings with their red dots, read state, closing and history.
 * StandIn is restarted once for the whole class, and each test logs in as A0001 by writing oprId
 * to the "jst_setting" preferences. hold and release share the static held executor: hold keeps
 * AsyncTask work queued so a request counts as unanswered, and release must follow to run it. read
 * fetches a raw response over HTTP to add warnings, fetch pending offline messages or list the
 * online users. The last test starts ConnectionService and waits for its connection before a
 * pushed warning can light the dots.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.ui.activity.BrokerageActivity;
import com.fenrimex.jst.ui.activity.BrokerageFindActivity;
import com.fenrimex.jst.ui.activity.FeatureActivity;
import com.fenrimex.jst.ui.activity.HistoryRecordActivity;
import com.fenrimex.jst.ui.activity.KHWLResultActivity;
import com.fenrimex.jst.ui.activity.KeHuWanLiuActivity;
import com.fenrimex.jst.ui.activity.SettingActivity;
import com.fenrimex.jst.ui.dialog.BrokerageDialog;
import com.fenrimex.jst.xmpp.ConnectionService;
import com.fenrimex.jst.xmpp.XmppManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: brokerage (operator check, levels, monthly amounts) and customer retention warnings with their red dots. */
@RunWith(RobolectricTestRunner.class)
public class RetentionTest {

	/**
	 * Order matters: the level tests expect the first two entries visible for operator A0002 and
	 * the last two invisible.
	 */
	private static final int[] LEVELS = { R.id.brokerage_personal, R.id.brokerage_yws, R.id.ywb, R.id.yj_yingyequs };

	/** A fresh stand-in, so the warnings are as retention.json has them. */
	@BeforeClass
	public static void freshStandIn() throws Exception {
		// Runs once before the first test of the class, not before each one.
		StandIn.restart();
	}

	@Before
	public void setUp() throws Exception {
		login("A0001");
	}

	private static void login(String oprId) {
		// commit stores the id synchronously, so the next screen or dialog built reads the new
		// operator.
		RuntimeEnvironment.getApplication().getSharedPreferences("jst_setting", 0).edit().putString("oprId", oprId).commit();
	}

	/** Builds the activity that the given one started first (waiting for it up to ten seconds). */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) throws Exception {
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns that same intent.
		StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Types an employee number into the brokerage dialog and confirms it. */
	private static BrokerageDialog brokerage(FeatureActivity feature, String empNo) {
		feature.findViewById(R.id.feature_yjcx).performClick();
		BrokerageDialog dialog = (BrokerageDialog) ShadowDialog.getLatestDialog();
		// edit_dialog_content is a static field of BrokerageDialog, so the number is typed into
		// whichever dialog was shown last; btn1 confirms it.
		BrokerageDialog.edit_dialog_content.setText(empNo);
		dialog.btn1.performClick();
		return dialog;
	}

	/** Taps a month (0 = January) and returns the amount shown. */
	private static String amount(BrokerageFindActivity months, int month) {
		GridView grid = months.findViewById(R.id.grid);
		// The month index serves as both position and id of the item click, and the amount is then
		// read from the shared moneyId field.
		grid.performItemClick(grid.getAdapter().getView(month, null, grid), month, month);
		return ((TextView) months.findViewById(R.id.moneyId)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Object field(ListView list, int position, String key) {
		// Each adapter item is a map of field names to values.
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
	}

	/** The row of a warning as the list's adapter draws it, or null. */
	private static View row(ListView list, String taskId) {
		// Scans every item and builds a fresh row view for the first whose taskId matches, so
		// off-screen rows can be checked too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (taskId.equals(field(list, i, "taskId")))
				return list.getAdapter().getView(i, null, list);
		return null;
	}

	/**
	 * Static so that release can run the tasks that the last hold captured.
	 */
	private static PausedExecutorService held;

	/** Holds the app's requests back, as while the server has not answered yet. */
	private static void hold() {
		// With this executor in place, AsyncTask work is queued in held and not run until runAll.
		ShadowPausedAsyncTask.overrideExecutor(held = new PausedExecutorService());
	}

	/** Lets the held requests go. */
	private static void release() {
		// The default executor is restored before the held tasks run, so tasks started afterwards
		// run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
	}

	private static byte[] read(String path) throws Exception {
		// try-with-resources closes the stream, and readAllBytes reads the whole response body.
		try (InputStream in = new URL("https://app.example:9085/" + path).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void brokerageTakesOnlyTheOperatorsNumberAndBrowsesTheMonthsOfEachLevel() throws Exception {
		FeatureActivity feature = Robolectric.buildActivity(FeatureActivity.class).setup().get();
		// A0002 is not the logged-in A0001, so a toast appears and the input is cleared.
		BrokerageDialog dialog = brokerage(feature, "A0002");
		assertEquals("员工号错误,请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals("", BrokerageDialog.edit_dialog_content.getText().toString());
		// showProgress and closeProgress toggle the dialog's progress bar.
		dialog.showProgress();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressbar).getVisibility());
		dialog.closeProgress();
		// The lower-case number still matches A0001, so the comparison ignores case and the dialog
		// closes.
		BrokerageDialog.edit_dialog_content.setText("a0001");
		dialog.btn1.performClick();
		assertFalse(dialog.isShowing());
		BrokerageActivity levels = next(feature, BrokerageActivity.class).get();
		for (int level : LEVELS)
			assertEquals(View.VISIBLE, levels.findViewById(level).getVisibility());

		levels.findViewById(R.id.brokerage_personal).performClick();
		BrokerageFindActivity months = next(levels, BrokerageFindActivity.class).get();
		// January has an amount, February a stored zero shown as "0", and May no data at all,
		// shown as an empty string.
		assertEquals("1250.50", amount(months, 0));
		assertEquals("0", amount(months, 1));
		assertEquals("", amount(months, 4));
		// A volume key passed to onKeyDown does not finish the month screen.
		months.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(months.isFinishing());
		// leftImg steps back one year; December of that year has its own amount.
		months.findViewById(R.id.leftImg).performClick();
		assertEquals("2014", text(months, R.id.date));
		assertEquals("980.00", amount(months, 11));

		// With requests held, tapping a level must not open the month screen before that level's
		// amounts have arrived.
		hold();
		levels.findViewById(R.id.yj_yingyequs).performClick();
		// Idling the main looper runs every posted task, so a start from a stale reply would
		// already show up here.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("opened with the amounts of another level", shadowOf(levels).peekNextStartedActivity());
		release();
		months = next(levels, BrokerageFindActivity.class).get();
		assertEquals("120800.00", amount(months, 0));
		// rightImg steps forward one year, and the same month shows that year's amount.
		months.findViewById(R.id.rightImg).performClick();
		assertEquals("131000.00", amount(months, 0));
	}

	@Test
	public void levelsFollowTheJobRecordAndOnlyBackLeavesTheLevelScreen() throws Exception {
		FeatureActivity feature = Robolectric.buildActivity(FeatureActivity.class).setup().get();
		login("A0003");
		// A0003 has no job record, so a toast appears instead of the level screen.
		brokerage(feature, "A0003");
		assertTrue(StandIn.await(() -> "没有查到你的职级信息,请与人管系统联系!".equals(ShadowToast.getTextOfLatestToast())));

		login("A0002");
		brokerage(feature, "A0002");
		BrokerageActivity levels = next(feature, BrokerageActivity.class).get();
		// For A0002 only the first two levels are visible; the others are INVISIBLE rather than
		// GONE, so the layout keeps their space.
		for (int i = 0; i < LEVELS.length; i++)
			assertEquals(i < 2 ? View.VISIBLE : View.INVISIBLE, levels.findViewById(LEVELS[i]).getVisibility());
		// A volume key does not finish the level screen, but BACK does.
		levels.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(levels.isFinishing());
		levels.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(levels.isFinishing());
	}

	@Test
	public void retentionListShowsItsGroupsAWarningClosesAndTheHistoryHoldsTheEnded() throws Exception {
		// replaceAll matches the whole response and keeps only the captured group, so a body
		// containing "taskId":"T9" becomes T9; \w+ limits the id to word characters.
		String task = new String(read("standin/addWarn?oprId=A0001&className=Term,Rider&policyNo=P2015009001&oName=Lin&callerName=Wang"))
				.replaceAll(".*\"taskId\":\"(\\w+)\".*", "$1");
		read("jst/JST/offLineMsg.do?user_code=A0001"); // its chat message, kept while the operator is not connected, reaches no other test
		FeatureActivity feature = Robolectric.buildActivity(FeatureActivity.class).setup().get();
		feature.findViewById(R.id.feature_khwl).performClick();
		ActivityController<KeHuWanLiuActivity> warnings = next(feature, KeHuWanLiuActivity.class);
		ListView list = warnings.get().findViewById(R.id.lvCustomerKHWL);
		// More than one laid-out row and the added warning present in the adapter mean the list
		// has fully loaded.
		assertTrue(StandIn.await(() -> list.getChildCount() > 1 && row(list, task) != null));
		// new rows (T1001, T1002, the added one) have a dot, the open T1003 none, the ended T1004 a tick
		assertEquals("终身寿险", ((TextView) list.getChildAt(0).findViewById(R.id.policyName)).getText());
		assertEquals("P201*0101", ((TextView) list.getChildAt(0).findViewById(R.id.policyNo)).getText());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.reddot).getVisibility());
		assertEquals(View.VISIBLE, row(list, task).findViewById(R.id.reddot).getVisibility());
		assertEquals(View.INVISIBLE, row(list, "T1003").findViewById(R.id.reddot).getVisibility());
		assertEquals(View.VISIBLE, row(list, "T1004").findViewById(R.id.reddot).getVisibility());

		// Clicking a new row clears its own dot only; the row above keeps its dot.
		list.getChildAt(1).performClick();
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.reddot).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.reddot).getVisibility());
		KHWLResultActivity detail = next(warnings.get(), KHWLResultActivity.class).get();
		// The detail fields fill in only after the reply, hence the wait on the caller name.
		assertTrue(StandIn.await(() -> "陈静".equals(text(detail, R.id.callerName))));
		assertEquals("两全保险", text(detail, R.id.className));
		assertEquals("P2014000202", text(detail, R.id.policyNo));

		// closed before its detail arrived: the warning opened is the one closed
		hold();
		// With requests held, the added warning is opened and closed before its detail arrives;
		// after release the close button hides, and the fields show the added warning's own data.
		row(list, task).performClick();
		KHWLResultActivity added = next(warnings.get(), KHWLResultActivity.class).get();
		added.findViewById(R.id.closeWarn).performClick();
		release();
		assertTrue(StandIn.await(() -> added.findViewById(R.id.closeWarn).getVisibility() == View.GONE));
		assertEquals("Wang", text(added, R.id.callerName));
		assertEquals("Rider", text(added, R.id.className2));
		// Pause and resume refetch the list; the closed warning moves to the end with flag "2".
		warnings.pause().resume();
		assertTrue(StandIn.await(() -> task.equals(field(list, list.getAdapter().getCount() - 1, "taskId"))));
		assertEquals("2", field(list, list.getAdapter().getCount() - 1, "flag"));
		assertEquals(View.INVISIBLE, row(list, "T1002").findViewById(R.id.reddot).getVisibility()); // read, so open

		// btn_right opens the history of ended warnings.
		warnings.get().findViewById(R.id.btn_right).performClick();
		ActivityController<HistoryRecordActivity> history = next(warnings.get(), HistoryRecordActivity.class);
		ListView ended = history.get().findViewById(R.id.lvCustomerKHWL);
		assertTrue(StandIn.await(() -> ended.getAdapter() != null && row(ended, task) != null));
		assertEquals(View.INVISIBLE, row(ended, "T1004").findViewById(R.id.reddot).getVisibility());
		// T1001 has not ended, so it is absent from the history.
		assertNull(row(ended, "T1001"));

		// refetched with no warnings at all: both lists empty
		login("A0003");
		// After switching to A0003, which has no warnings, resuming both screens refetches and
		// must empty both lists.
		warnings.pause().resume();
		history.pause().resume();
		assertTrue(StandIn.await(() -> list.getCount() == 0 && ended.getCount() == 0));
	}

	@Test
	public void pushedWarningLightsTheFeatureDotsUntilTheListOpens() throws Exception {
		// The flag is cleared before the service starts, so only a push received in this test can
		// set it.
		AppConstants.cus_TBWARN = false;
		// startCommand is called with flags 0 and start id 1, as the system would pass for a first
		// start.
		ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class, new Intent()).create().startCommand(0, 1);
		try {
			// Polls until the XMPP flag is set and the operator appears in the online list; a
			// failed read counts as not yet connected.
			assertTrue(StandIn.await(() -> {
				try {
					return XmppManager.isXmppConnected && new String(read("standin/online")).contains("A0001");
				} catch (Exception e) {
					return false;
				}
			}));
			FeatureActivity feature = Robolectric.buildActivity(FeatureActivity.class).setup().get();
			// Before any push, the bottom dot is hidden.
			assertEquals(View.INVISIBLE, feature.findViewById(R.id.reddotBottom).getVisibility());
			read("standin/addWarn?oprId=A0001&className=Term&policyNo=P2015009002&oName=Lin&callerName=Wang");
			assertTrue(StandIn.await(() -> feature.findViewById(R.id.reddot).getVisibility() == View.VISIBLE));
			assertEquals(View.VISIBLE, feature.findViewById(R.id.reddotBottom).getVisibility());
			feature.findViewById(R.id.feature_khwl).performClick();
			next(feature, KeHuWanLiuActivity.class);
			// Opening the warning list clears the flag and both dots on the feature screen.
			assertFalse(AppConstants.cus_TBWARN);
			assertEquals(View.INVISIBLE, feature.findViewById(R.id.reddot).getVisibility());
			assertEquals(View.INVISIBLE, feature.findViewById(R.id.reddotBottom).getVisibility());

			SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get(); // another tab, in front
			assertEquals(View.INVISIBLE, setting.findViewById(R.id.reddotBottom).getVisibility());
			// A push received while the settings screen is in front must light that screen's
			// bottom dot as well.
			read("standin/addWarn?oprId=A0001&className=Term&policyNo=P2015009003&oName=Lin&callerName=Wang");
			assertTrue(StandIn.await(() -> setting.findViewById(R.id.reddotBottom).getVisibility() == View.VISIBLE));
		} finally {
			// Destroyed in finally, so the connection service is shut down even when an assertion
			// fails.
			service.destroy();
		}
	}
}
