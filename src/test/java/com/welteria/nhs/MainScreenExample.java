/*
 * Runs a full launch and prints the main screen: its heading, the last-update line (with a marker
 * when the update button shows), each list row's label and the options-menu titles. Because it
 * does not extend Phone, it starts and stops its own ContentServer.
 */
package com.welteria.nhs;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import standin.ContentServer;

/**
 * The start (README): the server stand-in answers, the phone is online, SplashScreen hands over,
 * and the main screen it opened is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {
	@Test
	public void launch() throws Exception {
		ContentServer server = Phone.startServer();
		try {
			Phone.online();
			Intent next = LaunchTest.launch();
			AntibioticGuidelinesActivity main = Robolectric.buildActivity(AntibioticGuidelinesActivity.class, next).setup().get();
			System.out.println("== " + ((TextView) main.findViewById(R.id.headingText)).getText() + " ==");
			System.out.println(((TextView) main.findViewById(R.id.updateText)).getText()
					+ (main.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE ? "  [Update Available]" : ""));
			ListView list = (ListView) main.findViewById(R.id.menuListing);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Rows are built directly from the adapter without a layout pass, the same way
				// ScreensTest.rows reads them.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  - " + ((TextView) row.findViewById(R.id.label)).getText());
			}
			RoboMenu menu = new RoboMenu(main);
			// onCreateOptionsMenu fills the RoboMenu, so the titles can be read without a menu on
			// screen.
			main.onCreateOptionsMenu(menu);
			System.out.print("Menu:");
			for (int i = 0; i < menu.size(); i++) {
				System.out.print(" | " + menu.getItem(i).getTitle());
			}
			System.out.println();
		} finally {
			server.stop();
		}
	}
}
