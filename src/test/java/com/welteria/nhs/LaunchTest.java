package com.welteria.nhs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Phone {
	/** Touches the splash until it hands over; returns the screen it opened. */
	static Intent launch() throws InterruptedException {
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		long end = System.currentTimeMillis() + 5000;
		Intent next = null;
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
}
