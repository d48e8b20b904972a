/*
 * Tests the Pharmacy map screen against the ContentServer. With a GPS fix, the screen pins the
 * user and the pharmacies the server lists near that point. Without a fix or a network, it says
 * so. A stalled fetch neither blocks opening nor leaves the screen up after it fails, and leaving
 * the screen drops its location listener. open goes through the options menu, fix plants a
 * last-known GPS location, and notice polls for the dialog that follows the off-thread fetch.
 */
package com.welteria.nhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PharmacyTest extends Phone {
	/** Opens Pharmacy as the options menu does. */
	static Pharmacy open() {
		AntibioticGuidelinesActivity main = ScreensTest.open(AntibioticGuidelinesActivity.class, new android.content.Intent());
		return ScreensTest.open(Pharmacy.class, ScreensTest.choose(main, 100));
	}

	static String pins(ItemizedOverlay overlay) {
		List<String> pins = new ArrayList<String>();
		for (int i = 0; i < overlay.size(); i++) {
			// createItem is protected, but the test can call it because it shares
			// ItemizedOverlay's package.
			pins.add(overlay.createItem(i).getTitle() + " (" + overlay.createItem(i).getSnippet() + ")");
		}
		return String.join(", ", pins);
	}

	/** Waits for the pharmacies, fetched off the UI thread, and returns the notice that follows. */
	static AlertDialog notice() throws InterruptedException {
		// Polls every 20 ms for up to 5 s while idling the main looper, so the fetch's posted
		// result can show its dialog. Returns null on timeout.
		for (long end = System.currentTimeMillis() + 5000; ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void fix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// This point is what the screen sends as lat and lng, so the server's reply for it decides
		// the three pharmacies expected below.
		fix.setLatitude(53.8008);
		fix.setLongitude(-1.5491);
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void fixPinsYouAndNearbyPharmaciesFromServer() throws Exception {
		Phone.online();
		fix();
		Pharmacy pharmacy = open();
		assertEquals("Important", shadowOf(notice()).getTitle().toString());
		List<Overlay> overlays = ((MapView) pharmacy.findViewById(R.id.mapview)).getOverlays();
		// Overlay 0 holds the user's own pin, and overlay 1 holds the fetched pharmacies in the
		// order the server gave them.
		assertEquals(2, overlays.size());
		assertEquals("Your Current Location (You are here!)", pins((ItemizedOverlay) overlays.get(0)));
		ItemizedOverlay found = (ItemizedOverlay) overlays.get(1);
		assertEquals("Headrow Pharmacy (12 The Headrow, open 8am to 8pm), "
				+ "Hyde Park Pharmacy (5 Woodsley Road, late opening Thursday), "
				+ "Kirkstall Road Chemist (201 Kirkstall Road, open until 6pm)", pins(found));

		// onTap is called directly on index 1, the second pin, to check that the dialog carries
		// that pin's title and snippet.
		found.onTap(1);
		AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hyde Park Pharmacy", shadowOf(tapped).getTitle().toString());
		assertEquals("5 Woodsley Road, late opening Thursday", message(tapped));
	}

	@Test
	public void noFixSaysSoAndOkCloses() {
		Phone.online();
		Pharmacy pharmacy = open();
		// Without a fix the notice is already showing once setup returns, so no polling is needed.
		// Its OK button finishes the screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS Location could not be found.", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pharmacy.isFinishing());
	}

	@Test
	public void fetchWaitsOffTheScreenAndAFailedFetchSaysSo() throws Exception {
		Phone.online();
		fix();
		ServerSocket silent = Phone.silent();
		try {
			// A helper thread closes the socket after 1.5 s, so opening has to return well before
			// then for the one-second check to pass. The failed fetch then shows the no-location
			// message.
			new Thread(() -> { try { Thread.sleep(1500); silent.close(); } catch (Exception e) {} }).start();
			long start = System.currentTimeMillis();
			Pharmacy pharmacy = open();
			assertTrue("the fetch held up the screen", System.currentTimeMillis() - start < 1000);
			AlertDialog dialog = notice();
			assertEquals("GPS Location could not be found.", message(dialog));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(pharmacy.isFinishing());
		} finally {
			Phone.answer(silent);
		}
	}

	@Test
	public void offlineSaysConnectionLost() {
		Phone.offline();
		open();
		assertEquals("Internet Connection Lost", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void leavingStopsLocationUpdates() {
		Phone.online();
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<Pharmacy> screen = Robolectric.buildActivity(Pharmacy.class).setup();
		// setup registers exactly one location listener, and destroy has to remove it.
		assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
		screen.pause().stop().destroy();
		assertEquals(0, shadowOf(gps).getLocationUpdateListeners().size());
	}
}
