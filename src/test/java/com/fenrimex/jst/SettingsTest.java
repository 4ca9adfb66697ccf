/*
 * Drives the settings, profile photo, card, registration and version-check screens through
 * Robolectric against the servers StandIn starts. It logs in through LoginActivity, then checks
 * what the screens show, what they start and what lands in the static AppConstants fields. The
 * servers are restarted once for the class and only kept running before each test, so whatever a
 * test saves on them stays for the tests after it. Replies arrive on the paused main looper, so
 * each one is waited for with StandIn.await, which gives up after ten seconds.
 */
package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenrimex.jst.StandIn.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrimex.jst.ui.activity.ConversationActivity;
import com.fenrimex.jst.ui.activity.LoginActivity;
import com.fenrimex.jst.ui.activity.MyCardActivity;
import com.fenrimex.jst.ui.activity.RegisterActivity;
import com.fenrimex.jst.ui.activity.SetPhotoActivity;
import com.fenrimex.jst.ui.activity.SettingActivity;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.ui.dialog.PopDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: settings, profile photo, my card, registration and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** A fresh stand-in for this class: its operators start without pictures and A0004 unregistered. */
	@BeforeClass
	public static void restartStandIn() throws Exception {
		// Stops and starts the servers once, before the class's first setUp, so they reload their
		// data files.
		StandIn.restart();
	}

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// A static flag that a login or logout can change, put back to false before each test.
		AppConstants.isFirstLogin = false;
	}

	/** Scans nothing: a file handed to the media store stays a file. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Registered under the authority "media" in the card test; call() answers with an empty
		 * Bundle instead of null, and the other methods report no rows, no type and no change.
		 */
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Returns the activity right after the click without waiting, so callers pass it to
	 * StandIn.next, which waits for the screen the login starts.
	 */
	private static LoginActivity login(String id, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_edit)).setText(id);
		((EditText) login.findViewById(R.id.pass_edit)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/**
	 * Activity and Dialog share no type that declares findViewById, hence the two casts; anything
	 * that is not an Activity is cast to Dialog, and the view must be a TextView.
	 */
	private static String text(Object a, int id) {
		View v = a instanceof Activity ? ((Activity) a).findViewById(id) : ((Dialog) a).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Answers the crop the activity started with a cropped picture; waits for the upload's URL in oprInfo. */
	private static String crop(Activity a) throws Exception {
		// Takes the crop request off the started-activity queue and answers it with a 100 by 100
		// bitmap in the "data" extra.
		Intent crop = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// String.valueOf turns a missing "pic" into the text "null", so polling goes on instead of
		// throwing until an upload URL appears or the wait runs out.
		assertTrue(StandIn.await(() -> String.valueOf(AppConstants.oprInfo.get("pic")).startsWith("https://upload.example")));
		return (String) AppConstants.oprInfo.get("pic");
	}

	@Test
	public void settingsShowTheProfileAndAGalleryPictureIsUploadedAndShownAgain() throws Exception {
		next(login("A0002", "654321"), ConversationActivity.class);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("A0002", text(setting, R.id.contact_info_user));
		assertEquals("李娜", text(setting, R.id.contact_info_name));
		assertEquals("13800000002", text(setting, R.id.contact_info_phone));
		assertEquals("北京分公司", text(setting, R.id.contact_info_location));
		assertEquals(R.drawable.female, shadowOf(setting.findViewById(R.id.contact_info_sex).getBackground()).getCreatedFromResId());
		ImageView photo = (ImageView) setting.findViewById(R.id.contact_info_photo);
		Drawable before = photo.getDrawable();

		photo.performClick();
		((PopDialog) ShadowDialog.getLatestDialog()).btn2.performClick();
		// a gallery that returns no inline picture uploads nothing
		shadowOf(setting).receiveResult(shadowOf(setting).peekNextStartedActivity(), Activity.RESULT_OK, new Intent());
		String url = crop(setting);
		assertEquals("设置头像成功", ShadowToast.getTextOfLatestToast());
		// Compares Drawable identity: the wait ends once the view holds a different object than
		// before the upload.
		assertTrue(StandIn.await(() -> photo.getDrawable() != before));

		// A second login fetches the operator again, so an equal URL shows the server kept the
		// upload, not just the in-memory oprInfo.
		next(login("A0002", "654321"), ConversationActivity.class);
		assertEquals(url, AppConstants.oprInfo.get("pic"));
		ImageView again = (ImageView) Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.contact_info_photo);
		assertTrue(StandIn.await(() -> again.getDrawable() != null));
	}

	/**
	 * The box starts checked; tapping the whole row turns ring off and shake on.
	 */
	@Test
	public void soundSwitchIsSavedAndStillHeldAfterARestart() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBox box = (CheckBox) setting.findViewById(R.id.soundOrShake);
		assertTrue(box.isChecked());
		setting.findViewById(R.id.llsound).performClick();
		assertFalse(AppConstants.isRing);
		assertTrue(AppConstants.isShake);

		// Ring is set back only in memory; rerunning Application.onCreate restores the saved
		// value, which shows the choice was stored.
		AppConstants.isRing = true;
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(AppConstants.isRing);
		assertTrue(AppConstants.isShake);
		// A new screen reads that stored state, so its box is unchecked; tapping the box itself
		// flips both flags back.
		box = (CheckBox) Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.soundOrShake);
		assertFalse(box.isChecked());
		box.performClick();
		assertTrue(AppConstants.isRing);
		assertFalse(AppConstants.isShake);
	}

	@Test
	public void myCardShowsTheCardAndItsPhotoButtonSetsThePictureByCamera() throws Exception {
		next(login("A0003", "111111"), ConversationActivity.class);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The card screen is built from the intent the settings screen started, and its controller
		// is kept to pause and resume it later.
		setting.findViewById(R.id.setting_mycard).performClick();
		ActivityController<MyCardActivity> cardScreen = Robolectric.buildActivity(MyCardActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup();
		MyCardActivity card = cardScreen.get();
		assertEquals("A0003", text(card, R.id.mycard_user));
		assertEquals("王强", text(card, R.id.mycard_name));
		assertEquals("男", text(card, R.id.mycard_sex));
		assertEquals("上海分公司", text(card, R.id.mycard_location));
		card.findViewById(R.id.mycard_dial).performClick();
		assertEquals("tel:13800000003", shadowOf(card).getNextStartedActivity().getDataString());

		card.findViewById(R.id.btn_setphoto).performClick();
		SetPhotoActivity setPhoto = next(card, SetPhotoActivity.class);
		// Android hands a camera's file:// output to the media store's scanner, which this test provides
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		setPhoto.findViewById(R.id.from_camera).performClick();
		Intent camera = shadowOf(setPhoto).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera is answered with null data, as a camera writing to a file returns no inline
		// picture.
		shadowOf(setPhoto).receiveResult(camera, Activity.RESULT_OK, null);
		// Answers the request that follows the camera with an empty intent before crop() answers
		// the crop.
		shadowOf(setPhoto).receiveResult(shadowOf(setPhoto).peekNextStartedActivity(), Activity.RESULT_OK, new Intent());
		crop(setPhoto);
		ImageView photo = (ImageView) card.findViewById(R.id.mycard_photo);
		setPhoto.findViewById(R.id.cancel).performClick();
		// Runs the card screen through onPause and onResume, after which its photo view must get a
		// drawable.
		cardScreen.pause().resume();
		assertTrue(StandIn.await(() -> photo.getDrawable() != null));
	}

	private static String submit(Activity register) {
		register.findViewById(R.id.registerBtn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void anUnregisteredOperatorIsSentToRegisterWhichChecksTheFormThenReturnsToLogin() throws Exception {
		// An unregistered operator's login starts RegisterActivity, with the id shown and the name
		// already filled in.
		RegisterActivity register = next(login("A0004", "123456"), RegisterActivity.class);
		assertEquals("A0004", text(register, R.id.user_name));
		EditText name = (EditText) register.findViewById(R.id.name), phone = (EditText) register.findViewById(R.id.phone);
		assertEquals("周芳", name.getText().toString());
		name.setText("");
		// Each submit fixes one field and expects the next message, so the checks run name, sex,
		// phone format, then branch; the branch message before any phone is typed means the phone
		// the form starts with passes its check.
		assertEquals("请输入姓名", submit(register));
		name.setText("周芳");
		assertEquals("请选择性别", submit(register));
		register.findViewById(R.id.boy).performClick();
		assertEquals("请选择分公司", submit(register));
		phone.setText("2390000004");
		assertEquals("电话号码不匹配", submit(register));
		phone.setText("13900000004");
		assertEquals("请选择分公司", submit(register));

		int[] spinners = { R.id.filiale_company_spinner, R.id.zhongzhi_spinner, R.id.zhigongsi_spinner };
		// Each spinner holds three entries; the first two get entry 1, the last entry 2.
		for (int i = 0; i < 3; i++) {
			Spinner spinner = (Spinner) register.findViewById(spinners[i]);
			assertEquals(3, spinner.getCount());
			spinner.setSelection(i == 2 ? 2 : 1);
			// The condition is already true, so this idles the main looper for one 50 ms step,
			// letting the selection's callbacks and what they post run before the next spinner is
			// read.
			StandIn.await(() -> true);
		}
		phone.setText("13900000004");
		submit(register);
		// A successful submit starts the login screen and finishes the registration screen.
		LoginActivity login = next(register, LoginActivity.class);
		assertEquals("资料更新成功,请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());

		next(login("A0004", "123456"), ConversationActivity.class);
		// The new login returns what was saved: "1" for the boy button, the new phone, and the
		// branch chosen in the last spinner.
		assertEquals("1", AppConstants.oprInfo.get("oprSex"));
		assertEquals("13900000004", AppConstants.oprInfo.get("oprTel"));
		assertEquals("辛集支公司", AppConstants.oprInfo.get("orgName"));
	}

	/** Opens the conversations as a logged-in app of the given version. */
	private static void open(String version) {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the version the package manager reports for the app, which the check compares with
		// the server's.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
		app.getSharedPreferences("jst_setting", 0).edit().putString("oprId", "A0001").putString("oprPass", "123456").commit();
		Robolectric.buildActivity(ConversationActivity.class).setup();
	}

	private static CustomDialog prompt() {
		// Dialogs from earlier open() calls stay in this list, so only a CustomDialog still
		// showing counts; null when none is.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof CustomDialog && d.isShowing()) {
				return (CustomDialog) d;
			}
		}
		return null;
	}

	@Test
	public void theNewestVersionGetsNoPromptAnOlderAnOptionalOneBelowAForcedVersionAForcedOne() throws Exception {
		open("1.0");
		// the offline messages are asked for after the version, on the same serial executor: then the alarm is set
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertTrue(StandIn.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
		assertNull(prompt());

		open("0.9");
		assertTrue(StandIn.await(() -> prompt() != null));
		CustomDialog optional = prompt();
		assertEquals("检测到新版本，是否升级？", text(optional, R.id.custom_dialog_content));
		// The optional prompt's left button starts a view intent for the download and leaves the
		// current activity running.
		optional.findViewById(R.id.custom_dialog_left).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://upload.example:9085/standin/files/jst-1.0.apk", view.getDataString());
		assertFalse(Controller.getInstance().getCurrentActivity().isFinishing());

		open("0.8");
		assertTrue(StandIn.await(() -> prompt() != null));
		prompt().findViewById(R.id.custom_dialog_right).performClick();
		assertTrue(Controller.getInstance().getCurrentActivity().isFinishing());
	}
}
