/*
 * Robolectric tests that walk the customer screens the way a user would: the paged and searchable
 * customer list, each customer's policies and their main and rider risks, visit results with
 * repeat-visit requests, and customer notices with search, pull-to-refresh and deletion. Most
 * steps click a view, then follow the intent the current activity started through started and
 * next, which build the target activity from exactly that intent. Loads finish asynchronously, so
 * every check on loaded data polls a condition through StandIn.await. setUp runs before each test
 * and stores operator A0001 in the "jst_setting" preferences that the screens read.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.ui.activity.CustomerActivity;
import com.fenrimex.jst.ui.activity.CustomerPolicyActivity;
import com.fenrimex.jst.ui.activity.FeatureActivity;
import com.fenrimex.jst.ui.activity.MessageActivity;
import com.fenrimex.jst.ui.activity.PolicyActivity;
import com.fenrimex.jst.ui.activity.RevertListActivity;
import com.fenrimex.jst.ui.activity.RevertPolicyActivity;
import com.fenrimex.jst.ui.activity.RevertResultActivity;
import com.fenrimex.jst.ui.activity.SelectCustomersActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: customers and their policies, visit results and repeat visits, customer notices. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from the state StandIn.start sets up rather
		// than from what an earlier test left behind.
		StandIn.start();
		// commit writes synchronously, so the operator id is stored before any activity built
		// later in the test reads it; mode 0 is MODE_PRIVATE.
		RuntimeEnvironment.getApplication().getSharedPreferences("jst_setting", 0).edit().putString("oprId", "A0001").commit();
	}

	/** The intent of the activity that the given one started. */
	private static Intent started(Activity from, Class<?> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so calling started
		// twice on the same activity checks two successive launches.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The non-null check gives a readable failure instead of a NullPointerException on
		// getComponent below.
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the activity that the given one started. */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		// setup drives create, start and resume, so the new activity's onCreate already sees the
		// extras of the started intent.
		return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
	}

	/**
	 * Enters through a tile of a freshly built FeatureActivity, so the target is reached by the
	 * same click and intent as in the app.
	 */
	private static <T extends Activity> T open(int entry, Class<T> expected) throws Exception {
		FeatureActivity feature = Robolectric.buildActivity(FeatureActivity.class).setup().get();
		feature.findViewById(entry).performClick();
		return next(feature, expected);
	}

	/**
	 * Returns false instead of throwing while the adapter is still null, so it can be polled
	 * inside await before loading ends.
	 */
	private static boolean count(android.widget.AdapterView<?> list, int n) {
		return list.getAdapter() != null && list.getAdapter().getCount() == n;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger moving from y0 to y1 (two steps) on the view. */
	private static void drag(View v, int y0, int y1) {
		// All four events share the down time t and are 50 ms apart; for drag(pull, 400, 50) the y
		// values are 400, 225, 50, 50, an upward swipe.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { y0, (y0 + y1) / 2, y1, y1 };
		for (int i = 0; i < 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
		}
	}

	/** Taps the row that shows item i of the list's own adapter (header rows before it skipped). */
	private static void tap(ListView list, int i) {
		// The adapter of a ListView with header views wraps the app's adapter, so item i sits at
		// position headers + i; with one header, item 6 is position 7.
		int p = list.getHeaderViewsCount() + i;
		// The row view is built fresh from the adapter and passed together with position and id p,
		// which is what the item click listener receives.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	@Test
	public void customerListLoadsTheNextPageAfterReturningAndSearchesByName() throws Exception {
		// The controller is kept so the activity can be paused and resumed later, as when coming
		// back from another screen.
		ActivityController<CustomerActivity> c = Robolectric.buildActivity(CustomerActivity.class).setup();
		CustomerActivity customers = c.get();
		PullToRefreshListView pull = (PullToRefreshListView) customers.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// sourceDateList is a static list on CustomerActivity; five entries mean the first page
		// has arrived.
		assertTrue(StandIn.await(() -> CustomerActivity.sourceDateList.size() == 5));
		assertEquals(View.GONE, customers.findViewById(R.id.textView).getVisibility());
		// back from a customer's policies: the next page still joins the list shown
		c.pause().resume();
		drag(pull, 400, 50);
		// The wrapped adapter counts header and footer views too, so 7 here means the five
		// first-page rows plus two from the next page.
		assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 7 + list.getHeaderViewsCount() + list.getFooterViewsCount()));
		// Item 6 is the last of the seven, so the second page's rows must be clickable and map to
		// the right customer.
		tap(list, 6);
		assertEquals("赵刚", started(customers, CustomerPolicyActivity.class).getStringExtra("customerName"));

		EditText search = (EditText) customers.findViewById(R.id.etSearch);
		// A whitespace-only term must leave no dialog showing after the search button is pressed.
		search.setText("  ");
		customers.findViewById(R.id.searchBtn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		search.setText("赵");
		customers.findViewById(R.id.searchBtn).performClick();
		// Searching narrows the static list to two entries; the second carries customer id C0007.
		assertTrue(StandIn.await(() -> CustomerActivity.sourceDateList.size() == 2));
		tap(list, 1);
		assertEquals("C0007", started(customers, CustomerPolicyActivity.class).getStringExtra("customerId"));
	}

	@Test
	public void customerPoliciesAreMaskedAndColouredAndOpenTheirMainAndRiderRisks() throws Exception {
		CustomerActivity customers = open(R.id.feature_bdbl, CustomerActivity.class);
		assertTrue(StandIn.await(() -> CustomerActivity.sourceDateList.size() == 5));
		// Item 0 of the first page opens that customer's policies.
		tap(((PullToRefreshListView) customers.findViewById(R.id.pull_refresh_list)).getRefreshableView(), 0);
		CustomerPolicyActivity policies = next(customers, CustomerPolicyActivity.class);
		assertEquals("赵敏保单", ((TextView) policies.findViewById(R.id.top_title)).getText().toString());
		ListView list = (ListView) policies.findViewById(R.id.lvCustomerPolicy);
		assertTrue(StandIn.await(() -> count(list, 2)));
		// This list has no header views, so adapter position 1 is the second policy; its number is
		// expected masked as the first four and last four characters joined by one asterisk.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("P201*3456", text(row, R.id.policyNo));
		assertEquals("失效", text(row, R.id.policyStatus));
		// The status text colour must match the colour resource for that status, compared as
		// resolved colour values.
		assertEquals(policies.getResources().getColor(R.color.policy_shixiao), ((TextView) row.findViewById(R.id.policyStatus)).getCurrentTextColor());
		row = list.getAdapter().getView(0, null, list);
		assertEquals(policies.getResources().getColor(R.color.policy_youxiao), ((TextView) row.findViewById(R.id.policyStatus)).getCurrentTextColor());
		// Clicking the row view itself is what starts PolicyActivity here.
		row.performClick();

		PolicyActivity policy = next(policies, PolicyActivity.class);
		// The extra carries the full policy number, while the screen shows the masked form checked
		// below.
		assertEquals("P2013010100012345", policy.getIntent().getStringExtra("policyno"));
		// The total premium appearing is the sign that the policy detail has loaded.
		assertTrue(StandIn.await(() -> "3200元".equals(text(policy.getWindow().getDecorView(), R.id.preaMountCount))));
		View screen = policy.getWindow().getDecorView();
		assertEquals("赵敏", text(screen, R.id.insure_man));
		assertEquals("P201*2345", text(screen, R.id.policyno));
		ExpandableListView main = (ExpandableListView) policy.findViewById(R.id.zhuxianList);
		ExpandableListView rider = (ExpandableListView) policy.findViewById(R.id.fujiaxianList);
		// Group and child views are built straight from the expandable adapter with a null
		// convertView, independent of what is expanded on screen.
		ExpandableListAdapter a = main.getExpandableListAdapter();
		assertEquals(1, a.getGroupCount());
		assertEquals("鸿福终身寿险", text(a.getGroupView(0, false, null, main), R.id.insure_man));
		assertEquals("2份", text(a.getChildView(0, 0, true, null, main), R.id.fraction));
		a = rider.getExpandableListAdapter();
		View group = a.getGroupView(0, false, null, rider);
		// The rider group's name and label are joined with a space to check both fields in one
		// assertion.
		assertEquals("附加意外伤害保险 附加险", text(group, R.id.insure_man) + " " + text(group, R.id.name));
		assertEquals("200元", text(a.getChildView(0, 0, true, null, rider), R.id.premium));

		// two main and two rider risks: each group's child is its own
		PolicyActivity several = Robolectric.buildActivity(PolicyActivity.class, new Intent().putExtra("policyno", "P2012030100034567")).setup().get();
		// Built directly with only the policyno extra, skipping the earlier screens.
		ExpandableListView main2 = several.findViewById(R.id.zhuxianList);
		ExpandableListView rider2 = several.findViewById(R.id.fujiaxianList);
		assertTrue(StandIn.await(() -> main2.getExpandableListAdapter() != null));
		// Children are maps keyed by field name; reading group 1's child checks that the second
		// group does not reuse the first group's data.
		assertEquals("4000", ((Map<?, ?>) main2.getExpandableListAdapter().getChild(1, 0)).get("premium"));
		assertEquals("100", ((Map<?, ?>) rider2.getExpandableListAdapter().getChild(1, 0)).get("premium"));
	}

	@Test
	public void visitResultsPerClassAndARepeatVisitRequest() throws Exception {
		// The visit-result entry of the feature screen opens the policies that have visit results.
		RevertPolicyActivity policies = open(R.id.feature_hfjg, RevertPolicyActivity.class);
		ListView list = (ListView) policies.findViewById(R.id.lvCustomerPolicy);
		assertTrue(StandIn.await(() -> count(list, 2)));
		View row = list.getAdapter().getView(0, null, list);
		// Three fields of the first row are joined with spaces and compared in one assertion.
		assertEquals("投保人姓名 赵敏 P201*2345", text(row, R.id.customerLabel) + " " + text(row, R.id.policyDate) + " " + text(row, R.id.policyNo));
		row.performClick();

		RevertListActivity classes = next(policies, RevertListActivity.class);
		ListView results = (ListView) classes.findViewById(R.id.listView);
		assertTrue(StandIn.await(() -> count(results, 2)));
		// The two visit classes come back in this order: a problem case first, then a successful
		// one.
		assertEquals("问题件", text(results.getAdapter().getView(0, null, results), R.id.ResStatus));
		assertEquals("成功件", text(results.getAdapter().getView(1, null, results), R.id.ResStatus));
		tap(results, 0);

		RevertResultActivity result = next(classes, RevertResultActivity.class);
		TextView first = (TextView) result.findViewById(R.id.policyFirstResult);
		assertEquals("问题件", first.getText().toString());
		// A first result of this status is drawn in plain red.
		assertEquals(Color.RED, first.getCurrentTextColor());
		// No follow-up visit exists, so its block is hidden while the repeat-visit button stays
		// visible.
		assertEquals(View.GONE, result.findViewById(R.id.llRevertAgin).getVisibility());
		View again = result.findViewById(R.id.btn_revert_again);
		assertEquals(View.VISIBLE, again.getVisibility());
		// Clicking the first result shows a dialog whose content is the reason for that result.
		first.performClick();
		assertEquals("投保单非本人签名", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.custom_dialog_content));
		again.performClick();
		// The request runs asynchronously; the button stops being clickable once it has been sent,
		// so it cannot be sent twice.
		assertTrue(StandIn.await(() -> !again.isClickable()));
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.custom_dialog_content).startsWith("尊敬的业务伙伴"));
	}

	@Test
	public void aFollowUpVisitShowsBesideTheFirstAndAllowsNoRepeat() throws Exception {
		// Builds the visit-class screen directly with the extras it reads: policy number, owner
		// name and person id.
		Intent intent = new Intent().putExtra("policyno", "P2014060100023456").putExtra("ownerName", "赵敏").putExtra("personId", "110101198001011228");
		RevertListActivity classes = Robolectric.buildActivity(RevertListActivity.class, intent).setup().get();
		ListView results = (ListView) classes.findViewById(R.id.listView);
		assertTrue(StandIn.await(() -> count(results, 1)));
		assertEquals("成功件", text(results.getAdapter().getView(0, null, results), R.id.ResStatus));
		tap(results, 0);
		RevertResultActivity result = next(classes, RevertResultActivity.class);
		// This policy already has a follow-up visit, so both results are shown and the second
		// carries its own date.
		assertEquals("不成功件", text(result.getWindow().getDecorView(), R.id.policyFirstResult));
		assertEquals("成功件", text(result.getWindow().getDecorView(), R.id.policyAgainResult));
		assertEquals("2014-06-12", text(result.getWindow().getDecorView(), R.id.policyAgainProduceDate));
		// With a follow-up present, the repeat-visit button is hidden.
		assertEquals(View.GONE, result.findViewById(R.id.btn_revert_again).getVisibility());
	}

	@Test
	public void customerNoticesAreFoundByNameAndRefreshedByAPull() throws Exception {
		SelectCustomersActivity select = open(R.id.feature_khtz, SelectCustomersActivity.class);
		EditText search = (EditText) select.findViewById(R.id.search_edit);
		ListView found = (ListView) select.findViewById(R.id.search_list);
		// An empty search only shows a toast; no request is needed for that.
		select.findViewById(R.id.search_btn).performClick();
		assertEquals("查询条件不能为空！", ShadowToast.getTextOfLatestToast());
		search.setText("无此人");
		select.findViewById(R.id.search_btn).performClick();
		// An unknown name shows its toast only after the reply, hence the wait.
		assertTrue(StandIn.await(() -> "没有查到该用户的信息！".equals(ShadowToast.getTextOfLatestToast())));
		search.setText("赵");
		select.findViewById(R.id.search_btn).performClick();
		assertTrue(StandIn.await(() -> count(found, 2)));
		// The name and id columns of the first match are joined with a space.
		assertEquals("赵敏 C0001", text(found.getAdapter().getView(0, null, found), R.id.sc_tv_l) + " " + text(found.getAdapter().getView(0, null, found), R.id.sc_tv_r));
		tap(found, 0);

		MessageActivity notices = next(select, MessageActivity.class);
		ExpandableListView list = (ExpandableListView) notices.findViewById(R.id.message_list);
		assertTrue(StandIn.await(() -> list.getExpandableListAdapter() != null));
		assertEquals("赵敏", text(notices.getWindow().getDecorView(), R.id.top_title));
		ExpandableListAdapter a = list.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		// A group's title is the notice date followed by its subject.
		assertEquals("2015-01-02续期保费扣款成功", text(a.getGroupView(0, true, null, list), R.id.message_group_tv));
		assertEquals("3200元", text(a.getChildView(0, 0, true, null, list), R.id.mi_tv_l_righr1));
		// A downward drag from 50 to 700 on the pull view starts a refresh, and the updated-at
		// label shows once it has finished.
		drag(notices.findViewById(R.id.main_pull_refresh_view), 50, 700);
		assertTrue(StandIn.await(() -> text(notices.getWindow().getDecorView(), R.id.pull_to_refresh_updated_at).startsWith("更新于")));
		// The refresh keeps the same two notices and does not duplicate them.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0); // the second notice, below the first one's open detail row
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog deletes the second notice, leaving only the first.
		assertTrue(StandIn.await(() -> list.getExpandableListAdapter().getGroupCount() == 1));
		assertEquals("2015-01-02续期保费扣款成功", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.message_group_tv));

		// opened again: the stored notices show without a request
		Robolectric.buildActivity(MessageActivity.class, notices.getIntent()).setup();
		// This toast comes from the second activity, which found the notices already stored.
		assertEquals("下拉可刷新数据！", ShadowToast.getTextOfLatestToast());
	}
}
