/*
 * Drives the app's start-up screens under Robolectric against the StandIn servers: first launch
 * through the guide, a checked login, a silent login from saved credentials that also starts
 * ConnectionService, the bottom tabs and logout. Each test builds one activity, acts on its views,
 * then uses StandIn.next to take the activity that it started. Steps that wait on the network poll
 * with StandIn.await. setUp starts the servers and opens the jst_setting preferences that the app
 * writes its login into, so the assertions can read them back.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fenrimex.jst.StandIn.next;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.ui.activity.ContactActivity;
import com.fenrimex.jst.ui.activity.ConversationActivity;
import com.fenrimex.jst.ui.activity.FeatureActivity;
import com.fenrimex.jst.ui.activity.GuideActivity;
import com.fenrimex.jst.ui.activity.LaunchActivity;
import com.fenrimex.jst.ui.activity.LoginActivity;
import com.fenrimex.jst.ui.activity.SettingActivity;
import com.fenrimex.jst.ui.activity.WelcomeActivity;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.xmpp.ConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 2: the app starts from its launcher, logs in against the stand-in backend, switches tabs, logs out. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Called before every test, so no test depends on another having started the servers.
		StandIn.start();
		// Mode 0 is MODE_PRIVATE. This is the preferences file the app's login, guide and logout
		// write, as the assertions below read oprId, oprPass, oldOprId and isFirstLogin from it.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jst_setting", 0);
	}

	/**
	 * Saves the credentials a previous login would have left and clears the first-launch flag, so
	 * a launch goes to the welcome screen instead of the guide.
	 */
	private void storeLogin() {
		prefs.edit().putString("oprId", "A0001").putString("oprPass", "123456").commit();
		AppConstants.isFirstLogin = false;
	}

	@Test
	public void firstLaunchShowsTheGuideThenTheLogin() throws Exception {
		// With no saved login, the launcher hands over to LoginActivity, which in turn opens the
		// guide.
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		LoginActivity login = next(launch, LoginActivity.class);
		GuideActivity guide = next(login, GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		// Moves to the third page (index 2). The loop then picks the page by the text of its first
		// child, because child order inside a ViewPager need not match page order.
		pager.setCurrentItem(2);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			if ("点击进入".equals(((TextView) page.getChildAt(0)).getText().toString())) {
				page.performClick();
			}
		}
		// Tapping the entry page returns to login, finishes the guide and stores isFirstLogin
		// false, so a later launch skips the guide.
		next(guide, LoginActivity.class);
		assertTrue(guide.isFinishing());
		assertEquals(false, prefs.getBoolean("isFirstLogin", true));
	}

	@Test
	public void loginChecksFieldsAndPasswordThenOpensTheConversations() throws Exception {
		// Cleared so the login screen does not turn to the guide during this test.
		AppConstants.isFirstLogin = false;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_btn).performClick();
		// With both fields empty, the click only shows the user-name prompt.
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.user_edit)).setText("A0001");
		((EditText) login.findViewById(R.id.pass_edit)).setText("wrong");
		login.findViewById(R.id.login_btn).performClick();
		// The wrong-password verdict arrives asynchronously from the server, so the toast is
		// polled for. Afterwards oprId is still empty, so a failed login saves nothing.
		assertTrue(StandIn.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("", prefs.getString("oprId", ""));

		((EditText) login.findViewById(R.id.pass_edit)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// A correct password opens the conversation list and stores the id, the password and the
		// operator name returned by the server. The four bottom tab buttons must exist on that
		// screen.
		ConversationActivity conversations = next(login, ConversationActivity.class);
		assertEquals("A0001", prefs.getString("oprId", ""));
		assertEquals("123456", prefs.getString("oprPass", ""));
		assertEquals("张伟", AppConstants.oprName);
		for (int tab : new int[] { R.id.bottom_message, R.id.bottom_contact, R.id.bottom_feature, R.id.bottom_setting }) {
			assertNotNull(conversations.findViewById(tab));
		}
	}

	@Test
	public void storedLoginLogsInSilentlyAndStartsTheChatService() throws Exception {
		storeLogin();
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		WelcomeActivity welcome = next(launch, WelcomeActivity.class);
		// The silent login must start ConnectionService. getNextStartedService also removes that
		// intent from Robolectric's queue.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ConnectionService.class.getName(), service.getComponent().getClassName());
		next(welcome, ConversationActivity.class);
		// Operator details arrive after the screen change, so the local config row for A0001 is
		// polled until it holds the phone number. After that the cached operator info carries the
		// name.
		assertTrue(StandIn.await(() -> {
			java.util.Map<String, Object> info = DBUtils.getInstance(welcome).queryConfigInfo("A0001");
			return info != null && "13800000001".equals(info.get("oprTel"));
		}));
		assertEquals("张伟", AppConstants.oprInfo.get("oprName"));
	}

	@Test
	public void bottomTabsOpenTheirScreens() throws Exception {
		storeLogin();
		ConversationActivity conversations = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// Each tab click starts its screen from the same conversation activity, and next takes and
		// checks each started activity in turn.
		conversations.findViewById(R.id.bottom_contact).performClick();
		next(conversations, ContactActivity.class);
		conversations.findViewById(R.id.bottom_feature).performClick();
		next(conversations, FeatureActivity.class);
		conversations.findViewById(R.id.bottom_setting).performClick();
		next(conversations, SettingActivity.class);
	}

	@Test
	public void logoutClearsTheStoredLoginAndReturnsToLogin() throws Exception {
		storeLogin();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// btn2 of the confirmation dialog confirms. Logout must empty oprId and oprPass, which are
		// read with a non-empty default so that empty can be told from absent. It must also keep
		// the last id as oldOprId, finish settings and start LoginActivity.
		setting.findViewById(R.id.btn_logout).performClick();
		((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
		assertEquals("", prefs.getString("oprId", "x"));
		assertEquals("", prefs.getString("oprPass", "x"));
		assertEquals("A0001", prefs.getString("oldOprId", ""));
		assertTrue(setting.isFinishing());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
	}
}
