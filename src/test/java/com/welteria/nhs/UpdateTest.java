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

import com.welteria.nhs.functions.URLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Phone {
	static String one(SQLiteDatabase db, String sql, String arg) {
		Cursor c = db.rawQuery(sql, new String[] { arg });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	@Test
	public void updateAppliesServerChangesAndReturnsToMain() throws Exception {
		Phone.online();
		UpdateActivity update = Robolectric.setupActivity(UpdateActivity.class);
		assertEquals("Last Update : 2012-04-29 00:00:00", ((TextView) update.findViewById(R.id.updateText)).getText().toString());
		long end = System.currentTimeMillis() + 10000;
		while (!update.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Update Successfull", ((TextView) update.findViewById(R.id.thread_modified_text)).getText().toString());
		assertEquals(AntibioticGuidelinesActivity.class.getName(),
				shadowOf(update).getNextStartedActivity().getComponent().getClassName());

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
		assertTrue(stamp, stamp.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date())));
		assertEquals("no", prefs.getString("updateavailable", ""));
		// What the splash asks next: nothing on the server is newer than the new stamp.
		assertEquals("0", new URLParser().UpdateCheck(stamp.replace(":", "dot").replace(" ", "sp")));
	}
}
