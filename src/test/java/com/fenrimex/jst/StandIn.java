package com.fenrimex.jst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: starts the stand-in servers (stubs/start-servers.sh) and waits on the paused main looper. */
public final class StandIn {

	public static void start() throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("stand-in servers did not start");
		}
	}

	/** Starts the stand-in servers anew, so that they hold their data files' state. */
	public static void restart() throws Exception {
		new ProcessBuilder("bash", "stubs/stop-servers.sh").inheritIO().start().waitFor();
		start();
	}

	/** Runs the activity that the given one started (waiting for it up to ten seconds). */
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
