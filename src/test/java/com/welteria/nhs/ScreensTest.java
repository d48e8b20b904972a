/*
 * Drives the app's screens against the menu and article data the app holds, with no network:
 * browsing sections and articles, showing an article, searching, the options menu on each screen,
 * the update notice and the back button. Helpers build a screen through Robolectric's full setup,
 * read list rows the way MenuArrayAdapter draws them, and capture the intent that a row tap or a
 * menu choice starts. The expected headings, ids and colours come from the data the app starts
 * with.
 */
package com.welteria.nhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.welteria.nhs.database.MenuDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs create, start and resume, so the screen's views are filled by the time it
		// returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Each list row as shown: its heading, then its second line when it has one. */
	static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.menuListing);
		List<String> rows = new ArrayList<String>();
		// A screen whose list has no adapter yields an empty list instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView sub = (TextView) row.findViewById(R.id.sublabel);
			// The " / " part appears only when the second line is visible, so rows whose sub field
			// is "na" show their heading alone.
			rows.add(((TextView) row.findViewById(R.id.label)).getText()
					+ (sub.getVisibility() == View.VISIBLE ? " / " + sub.getText() : ""));
		}
		return rows;
	}

	static Intent tapRow(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.menuListing);
		list.getAdapter().getView(position, null, list).performClick();
		// getNextStartedActivity removes and returns a recorded start, or returns null when none
		// is left, so each call sees only the starts made since the previous one.
		return shadowOf(screen).getNextStartedActivity();
	}

	static Intent choose(Activity screen, int itemId) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(itemId));
		return shadowOf(screen).getNextStartedActivity();
	}

	static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void browseOpensSectionsAndArticles() {
		AntibioticGuidelinesActivity main = open(AntibioticGuidelinesActivity.class, new Intent());
		assertEquals("Guidelines", text(main, R.id.headingText));
		// The heading background uses "#7C4E9F", the same colour the rows then pass on as
		// sectionColour.
		assertEquals(Color.parseColor("#7C4E9F"), ((ColorDrawable) main.findViewById(R.id.headingBack).getBackground()).getColor());
		assertEquals(List.of("Respiratory Tract Infections", "Urinary Tract Infection", "Cellulitis"), rows(main));

		// Row 0 is a section, so tapping it starts another list and passes its menu id "88" as
		// parentid.
		Intent section = tapRow(main, 0);
		assertEquals(AntibioticGuidelinesActivity.class.getName(), target(section));
		assertEquals("88", section.getStringExtra("parentid"));
		assertEquals("#7C4E9F", section.getStringExtra("sectionColour"));
		assertEquals("Respiratory Tract Infections", section.getStringExtra("sectionHeading"));

		AntibioticGuidelinesActivity sub = open(AntibioticGuidelinesActivity.class, section);
		assertEquals("Respiratory Tract Infections", text(sub, R.id.headingText));
		assertEquals(List.of("Acute Sore Throat", "Community Acquired Pneumonia"), rows(sub));
		// Row 1 of the nested list is an article, so the tap starts ArticleActivity with id "6".
		// The colour from the first tap carries through.
		Intent article = tapRow(sub, 1);
		assertEquals(ArticleActivity.class.getName(), target(article));
		assertEquals("6", article.getStringExtra("articleid"));
		assertEquals("#7C4E9F", article.getStringExtra("sectionColour"));
	}

	@Test
	public void articleShowsItsMenuHeadingAndHtml() {
		Intent intent = new Intent().putExtra("articleid", "5").putExtra("sectionColour", "#7C4E9F");
		ArticleActivity article = open(ArticleActivity.class, intent);
		assertEquals("Acute Sore Throat", text(article, R.id.headingText));
		WebView web = (WebView) article.findViewById(R.id.articleContent);
		// The article's HTML is loaded into the WebView as data, so the last loaded data is
		// checked for text from article 5.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("phenoxymethylpenicillin for 10 days"));

		// An unknown article id leaves the heading empty and loads a "No Information Available"
		// page instead of failing.
		ArticleActivity unknown = open(ArticleActivity.class, intent.putExtra("articleid", "999"));
		assertEquals("", text(unknown, R.id.headingText));
		assertTrue(shadowOf((WebView) unknown.findViewById(R.id.articleContent)).getLastLoadData().data
				.contains("No Information Available"));
	}

	@Test
	public void searchFindsArticlesByTheirContent() {
		SearchActivity search = open(SearchActivity.class, new Intent());
		((EditText) search.findViewById(R.id.searchtxt)).setText("clarithromycin");
		search.findViewById(R.id.find).performClick();
		Intent query = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchResultsActivity.class.getName(), target(query));

		SearchResultsActivity results = open(SearchResultsActivity.class, query);
		// Each result shows its section as the second line. "clarithromycin" matches two articles,
		// and textView3, which appears when nothing matches, stays hidden.
		assertEquals(List.of("Cellulitis / Guidelines", "Acute Sore Throat / Respiratory Tract Infections"), rows(results));
		assertEquals(View.GONE, results.findViewById(R.id.textView3).getVisibility());
		Intent article = tapRow(results, 1);
		assertEquals(ArticleActivity.class.getName(), target(article));
		assertEquals("5", article.getStringExtra("articleid"));

		// The query is passed directly as the searchtxt extra. A term with no match shows
		// textView3 and no rows.
		SearchResultsActivity none = open(SearchResultsActivity.class, new Intent().putExtra("searchtxt", "vancomycin"));
		assertEquals(View.VISIBLE, none.findViewById(R.id.textView3).getVisibility());
		assertEquals(List.of(), rows(none));
	}

	@Test
	public void optionsMenuListsTopRowsThenFixedItems() {
		AntibioticGuidelinesActivity main = open(AntibioticGuidelinesActivity.class, new Intent());
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The first three items carry ids 0 to 2 in order, followed by the fixed items with ids 98
		// to 101.
		String[] titles = { "Guidelines", "Principles of Treatment", "Purpose of the Guidance", "Search", "Update", "Pharmacy", "Feedback" };
		int[] ids = { 0, 1, 2, 98, 99, 100, 101 };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
			assertEquals(ids[i], menu.getItem(i).getItemId());
		}

		// Item 0 is a section and opens the list under "85". Item 1 is an article and passes its
		// own id and colour.
		Intent section = choose(main, 0);
		assertEquals(AntibioticGuidelinesActivity.class.getName(), target(section));
		assertEquals("85", section.getStringExtra("parentid"));
		Intent article = choose(main, 1);
		assertEquals(ArticleActivity.class.getName(), target(article));
		assertEquals("1", article.getStringExtra("articleid"));
		assertEquals("#0079C2", article.getStringExtra("sectionColour"));
		assertEquals(UpdateActivity.class.getName(), target(choose(main, 99)));
		assertEquals(Pharmacy.class.getName(), target(choose(main, 100)));
		assertEquals(Feedback.class.getName(), target(choose(main, 101)));

		LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider off, choosing Pharmacy starts nothing and shows a dialog instead.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertNull(choose(main, 100));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void searchItemOpensSearchOnEveryScreen() {
		Class<?>[] screens = { AntibioticGuidelinesActivity.class, ArticleActivity.class, SearchActivity.class,
				SearchResultsActivity.class, Feedback.class, Pharmacy.class };
		for (Class<?> screen : screens) {
			Activity shown = open(screen.asSubclass(Activity.class), new Intent());
			// The screen's simple name is the assertion message, so a failure names the screen
			// where it happened.
			assertEquals(screen.getSimpleName(), SearchActivity.class.getName(), target(choose(shown, 98)));
		}
	}

	@Test
	public void optionsMenuKeepsRowsWithAnEmptyValueInStep() throws Exception {
		// The app's own database is opened directly, so rows can be changed before the screens
		// read them.
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		MenuDBAdapter menus = new MenuDBAdapter(app).open(app);
		// Blanking the colour of rows 86 and 87 checks that an empty value does not shift the
		// other fields. On every screen, items 1 and 2 must still give article ids "1" and "2",
		// and item 1 must give the colour "".
		menus.db.execSQL("update menu set colour=? where _id in (86, 87)", new Object[] { "" });
		menus.close();
		Class<?>[] screens = { AntibioticGuidelinesActivity.class, ArticleActivity.class, SearchActivity.class,
				SearchResultsActivity.class, Feedback.class, Pharmacy.class };
		for (Class<?> screen : screens) {
			Activity shown = open(screen.asSubclass(Activity.class), new Intent());
			Intent article = choose(shown, 1);
			assertEquals(screen.getSimpleName(), "1", article.getStringExtra("articleid"));
			assertEquals(screen.getSimpleName(), "", article.getStringExtra("sectionColour"));
			assertEquals(screen.getSimpleName(), "2", choose(shown, 2).getStringExtra("articleid"));
		}
	}

	@Test
	public void updateNoticeFollowsUpdateAvailable() {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
				.putString("lastupdated", "2013-02-01 10:00:00").putString("updateavailable", "no").commit();
		for (Class<? extends Activity> screen : List.of(AntibioticGuidelinesActivity.class, ArticleActivity.class)) {
			Activity shown = open(screen, new Intent());
			assertEquals("Last Update : 2013-02-01 10:00:00", text(shown, R.id.updateText));
			assertEquals(View.GONE, shown.findViewById(R.id.updateButton).getVisibility());
		}

		// "yes" shows the update button and hides updateTitleLogo, and a tap on the button starts
		// UpdateActivity.
		app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("updateavailable", "yes").commit();
		for (Class<? extends Activity> screen : List.of(AntibioticGuidelinesActivity.class, ArticleActivity.class)) {
			Activity shown = open(screen, new Intent());
			assertEquals(View.GONE, shown.findViewById(R.id.updateTitleLogo).getVisibility());
			assertEquals(View.VISIBLE, shown.findViewById(R.id.updateButton).getVisibility());
			shown.findViewById(R.id.updateButton).performClick();
			assertEquals(UpdateActivity.class.getName(), target(shadowOf(shown).getNextStartedActivity()));
		}
	}

	@Test
	public void backVibratesAndCloses() {
		Class<?>[] screens = { AntibioticGuidelinesActivity.class, ArticleActivity.class, SearchActivity.class,
				SearchResultsActivity.class, Feedback.class };
		for (Class<?> screen : screens) {
			Activity shown = open(screen.asSubclass(Activity.class), new Intent());
			// btnExit has to vibrate for exactly 50 ms and finish the screen.
			shown.findViewById(R.id.btnExit).performClick();
			Vibrator vibrator = (Vibrator) shown.getSystemService(Context.VIBRATOR_SERVICE);
			assertEquals(screen.getSimpleName(), 50, shadowOf(vibrator).getMilliseconds());
			assertTrue(screen.getSimpleName(), shown.isFinishing());
		}
	}
}
