/*
 * Launches the app the way its launcher would, first storing a login when the system properties
 * login and password are given. It then follows up to five screens that each one starts by itself,
 * prints the view tree of the last with ids, texts and hidden views, and draws its window into a
 * 480 by 800 PNG with Robolectric's native graphics. It asserts nothing, so it fails only on an
 * exception.
 */
package com.fenrimex.jst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher against the stand-in servers, follows the screens it opens, prints the
 * view tree of the last one and saves a screenshot (target/screen.png). Run: mvn -q test -Dtest=ShowLauncher
 * (-Dlogin=ID -Dpassword=PW stores a login first, as a logged-in phone would have it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLauncher {

	@Test
	public void show() throws Exception {
		StandIn.start();
		android.content.Context app = RuntimeEnvironment.getApplication();
		if (System.getProperty("login") != null) {
			// Also clears isFirstLogin in both the preferences and AppConstants; the password
			// defaults to an empty string.
			app.getSharedPreferences("jst_setting", 0).edit().putBoolean("isFirstLogin", false)
					.putString("oprId", System.getProperty("login"))
					.putString("oprPass", System.getProperty("password", "")).commit();
			AppConstants.isFirstLogin = false;
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher component's class is loaded by name; asSubclass throws ClassCastException
		// if it is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		// follow the screens the app opens by itself (launcher -> welcome/login -> ...)
		for (int i = 0; i < 5; i++) {
			// A copy for the lambda, since activity is reassigned below.
			Activity current = activity;
			// The wait's result is ignored: a screen that starts nothing within ten seconds ends
			// the loop at the null check.
			StandIn.await(() -> shadowOf(current).peekNextStartedActivity() != null);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("Screen: " + activity.getClass().getName());
		print(activity.findViewById(android.R.id.content), "");
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Measured and laid out at a fixed size so the draw has bounds even if the window was
		// never sized.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, relative to the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static void print(View v, String indent) {
		String id = "";
		try {
			// Ids of zero or below are not looked up; an id with no resource name throws, and the
			// view is printed without one.
			id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (Exception e) {
			// view without a named id
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text
				+ (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
