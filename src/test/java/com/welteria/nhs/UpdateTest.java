/*
 * Drives UpdateActivity under Robolectric against the local content server and checks what it
 * leaves behind: the outcome text, the rows in nhsdb, the MyPref stamps and the next activity
 * started. The helpers one, update and outcome are shared by the tests. update keeps idling the
 * main looper until the activity finishes, so the work it posts back can run. The tests rely on
 * the superclass Phone for the online and offline switches and for the server field, and the
 * failure test restarts that server in finally so later tests still have one.
 */
package com.welteria.nhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.welteria.nhs.database.MenuDBAdapter;
import com.welteria.nhs.functions.URLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Phone {
	/**
	 * Returns the first column of the first matching row, or null when nothing matches, so a null
	 * result is how a test shows that a row with that id no longer exists.
	 */
	static String one(SQLiteDatabase db, String sql, String arg) {
		Cursor c = db.rawQuery(sql, new String[] { arg });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** Opens the update screen and waits until it hands back to the main screen. */
	static UpdateActivity update() throws InterruptedException {
		UpdateActivity update = Robolectric.setupActivity(UpdateActivity.class);
		// The ten-second cap makes a hung update fail its assertions instead of stalling the run;
		// each pass sleeps 50 ms and then runs the main looper's queued tasks.
		long end = System.currentTimeMillis() + 10000;
		while (!update.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return update;
	}

	static String outcome(UpdateActivity update) {
		return ((TextView) update.findViewById(R.id.thread_modified_text)).getText().toString();
	}

	@Test
	public void updateAppliesServerChangesAndReturnsToMain() throws Exception {
		Phone.online();
		UpdateActivity update = update();
		assertEquals("Last Update : 2012-04-29 00:00:00", ((TextView) update.findViewById(R.id.updateText)).getText().toString());
		assertEquals("Update Successfull", outcome(update));
		assertEquals(AntibioticGuidelinesActivity.class.getName(),
				shadowOf(update).getNextStartedActivity().getComponent().getClassName());

		// Flags 0 opens the file read-write straight from its path, so the test sees exactly what
		// the update wrote, without going through the app's adapter.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(update.getDatabasePath("nhsdb").getPath(), null, 0);
		assertEquals("Acute Otitis Media", one(db, "select heading from menu where _id=?", "93"));
		assertTrue(one(db, "select content from article where _id=?", "7").contains("amoxicillin for 5 days"));
		assertTrue(one(db, "select content from article where _id=?", "4").contains("review at 48 hours"));
		assertEquals(null, one(db, "select heading from menu where _id=?", "92"));
		assertEquals(null, one(db, "select heading from article where _id=?", "6"));
		assertEquals("Urinary Tract Infection", one(db, "select heading from menu where _id=?", "89"));
		db.close();

		SharedPreferences prefs = update.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		String stamp = prefs.getString("lastupdated", "");
		// The stamp must begin with today's date in yyyy-MM-dd form; the stamp itself is the
		// failure message.
		assertTrue(stamp, stamp.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date())));
		assertEquals("no", prefs.getString("updateavailable", ""));
		// What the splash asks next: nothing on the server is newer than the new stamp.
		assertEquals("0", new URLParser().UpdateCheck(stamp.replace(":", "dot").replace(" ", "sp")));
	}

	@Test
	public void failedUpdateKeepsTheStampAndTheNotice() throws Exception {
		// updateavailable is preset to "yes" so the test can show that a failed update leaves it
		// untouched.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		prefs.edit().putString("updateavailable", "yes").commit();
		Phone.offline();
		assertEquals("Update Failed", outcome(update()));
		assertEquals(null, prefs.getString("lastupdated", null));
		assertEquals("yes", prefs.getString("updateavailable", ""));

		Phone.online();
		// Second failure path: the phone reports online but nothing answers, and no stamp may be
		// written.
		server.stop();
		try {
			assertEquals("Update Failed", outcome(update()));
			assertEquals(null, prefs.getString("lastupdated", null));
		} finally {
			// Restarted in finally so that tests running after this one still find a server.
			server = startServer();
		}
	}

	@Test
	public void newDatabaseVersionStillOpens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Opening and closing once creates the database file, so its stored version can then be
		// set to 3 before the adapter opens it again.
		new MenuDBAdapter(app).open(app).close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("nhsdb").getPath(), null, 0);
		db.setVersion(3);
		db.close();
		MenuDBAdapter menus = new MenuDBAdapter(app).open(app);
		// Passing means the reopened database answers queries and holds no menu rows under "0".
		assertEquals(0, menus.getMenus("0").getCount());
		menus.close();
	}
}
