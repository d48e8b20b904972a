/*
 * Checks what SplashScreen stores under "updateavailable" in the MyPref preferences and which
 * screen it opens in three cases: online with the server answering, offline, and with the update
 * check held open by a silent socket. MainScreenExample also uses launch to get the intent for the
 * main screen.
 */
package com.welteria.nhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Phone {
	/** Touches the splash until it hands over; returns the screen it opened. */
	static Intent launch() throws InterruptedException {
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		long end = System.currentTimeMillis() + 5000;
		Intent next = null;
		// The splash hands over on a touch, so it is touched every 20 ms until a started activity
		// is recorded or 5 s pass. On timeout the method returns null, and the caller's
		// getComponent then throws.
		while (next == null && System.currentTimeMillis() < end) {
			splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			Thread.sleep(20);
			next = shadowOf(splash).getNextStartedActivity();
		}
		return next;
	}

	static String updateAvailable(Context ctx) {
		return ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("updateavailable", null);
	}

	@Test
	public void onlineLaunchRecordsServerUpdateAndOpensMain() throws Exception {
		Phone.online();
		Intent next = launch();
		assertEquals(AntibioticGuidelinesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("yes", updateAvailable(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void offlineLaunchRecordsNoUpdateAndOpensMain() throws Exception {
		Phone.offline();
		Intent next = launch();
		assertEquals(AntibioticGuidelinesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("no", updateAvailable(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void touchDuringTheUpdateCheckIsNotHeldUpAndEndsTheWait() throws Exception {
		Phone.online();
		ServerSocket silent = Phone.silent();
		try {
			SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
			// The pause gives the splash time to begin its update check against the silent socket
			// before the touch arrives.
			Thread.sleep(300);
			Thread touch = new Thread(() -> splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
			touch.start();
			touch.join(1000);
			assertFalse("the touch waited for the update check", touch.isAlive());
			silent.close();
			Intent next = null;
			for (long end = System.currentTimeMillis() + 1500; next == null && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
				next = shadowOf(splash).getNextStartedActivity();
			}
			assertNotNull("the touch did not end the wait", next);
			// The touch ended the wait before any answer came, and the check then failed, so "no"
			// is stored.
			assertEquals("no", updateAvailable(splash));
		} finally {
			Phone.answer(silent);
		}
	}
}
