/*
 * Runs a text search over stored articles and lists the matches, with the same database-built
 * options menu as the search screen. onCreate takes the query from the "searchtxt" extra and first
 * collects the menu rows for "0" into four comma-joined strings that CreateMenu and MenuChoice
 * later split by position. It then calls getArticleSearch and either reveals a no-results message
 * or packs each row into one colon-separated string for MenuArrayAdapter. Last, it colours the
 * header, shows either the last-update date or an update button from shared preferences, and lets
 * the exit image vibrate and finish the activity.
 */
package com.welteria.nhs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteria.nhs.database.ArticleDBAdapter;
import com.welteria.nhs.database.MenuDBAdapter;
import com.welteria.nhs.functions.MenuArrayAdapter;

import java.sql.SQLException;

public class SearchResultsActivity extends Activity implements View.OnClickListener{
	/**
	 * Filled only when the search returns rows, as entries joined by the "splitme" marker rather
	 * than commas.
	 */
	String menuListHeading ="";
	String menuListID ="";
	String menuListColour ="";
	String menuListArticleID ="";
	
	/**
	 * Query text from the starting intent; stays empty when the intent carries no extras.
	 */
	String searchtxt="";
	String bottomMenuListID="";
	String bottomMenuListHeading="";
	String bottomMenuListArticleID="";
	String bottomMenuListColours="";
	String parentid ="0";
	/**
	 * Fixed header colour and title for this screen, applied near the end of onCreate.
	 */
	String sectionColour = "#7C4E9F";
	String sectionHeading = "Search Results";
	private Vibrator myVib;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		Log.w("hmmm", "in there");
		// getString returns null if extras exist but hold no "searchtxt" key, so searchtxt is then
		// null rather than empty.
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			searchtxt= extras.getString("searchtxt");
		}
		Log.w("hmmm", "vars");
		
		//READ MENU FROM DATABASE//
		
		MenuDBAdapter mdb = new MenuDBAdapter(this);
		try {
		    mdb.open(this);
		} catch (SQLException e) {
		    e.printStackTrace();
		}
		
		// Same menu read and trailing-comma trimming as in SearchActivity; the options menu comes
		// from these strings, not from the search results.
		Cursor mc = mdb.getMenus("0"); 	
		
		if (mc.moveToFirst()) {
		    do { 
		    	bottomMenuListID = bottomMenuListID+(mc.getString(0))+",";
				bottomMenuListHeading = bottomMenuListHeading+(mc.getString(3))+",";
				bottomMenuListArticleID = bottomMenuListArticleID+(mc.getString(2))+",";
				bottomMenuListColours = bottomMenuListColours+(mc.getString(4))+",";
		    }while (mc.moveToNext());
		    bottomMenuListID=bottomMenuListID+",";
		    bottomMenuListHeading = bottomMenuListHeading+",";
		    bottomMenuListArticleID = bottomMenuListArticleID+",";
		    bottomMenuListColours = bottomMenuListColours+",";
		    
		    bottomMenuListID=bottomMenuListID.replaceAll(",,$", "");
		    bottomMenuListHeading=bottomMenuListHeading.replaceAll(",,$", "");
		    bottomMenuListArticleID=bottomMenuListArticleID.replaceAll(",,$", "");
		    bottomMenuListColours=bottomMenuListColours.replaceAll(",,$", "");
		}
		mc.close();
		mdb.close();
		Log.w("hmmm", "menu time");
		
		
		ArticleDBAdapter db = new ArticleDBAdapter(this);
		try {
		    db.open(this);
		} catch (SQLException e) {
		    e.printStackTrace();
		}
		// The rows are copied into strings before the cursor is closed, so the list does not
		// depend on the cursor.
		Cursor c = db.getArticleSearch(searchtxt); 	

		// An empty result only reveals the textView3 message; the list is left without an adapter.
		if (c.getCount()==0){
			TextView noResultsText = (TextView)findViewById(R.id.textView3);
			noResultsText.setVisibility(android.view.View.VISIBLE);
		}else{

			if (c.moveToFirst()) {
			    do { 
							// Each entry holds column 0, column 3, column 1, a literal 0 and
							// column 2 joined by colons; a row (12, a, b, c) becomes "12:c:a:0:b"
							// followed by the marker.
							menuListID = menuListID+(c.getString(0))+"splitme";
							menuListHeading = menuListHeading+(c.getString(0))+":"+(c.getString(3))+":"+ (c.getString(1))+":0:"+(c.getString(2))+"splitme";
						}while (c.moveToNext());
			    // The extra marker doubles the final one so replace can drop it:
			    // "12splitme15splitme" becomes "12splitme15splitmesplitme", then "12splitme15";
			    // replace removes every doubled marker, not only the last.
			    menuListID=menuListID+"splitme";
			    menuListHeading=menuListHeading+"splitme";
			    menuListID=menuListID.replace("splitmesplitme", "");
			    menuListHeading=menuListHeading.replace("splitmesplitme", "");
			    
			    Log.w("results", menuListHeading);

				// Splitting on the marker gives one string per matching row, in cursor order; a
				// value containing "splitme" would break its row into two entries.
				final String[] MENUITEMS = menuListHeading.split("splitme");
				ListView menuEntryListView = (ListView) findViewById(R.id.menuListing);

				MenuArrayAdapter menuArrayAdapter = new MenuArrayAdapter(this, MENUITEMS);
				menuEntryListView.setAdapter(menuArrayAdapter);
			}
		}
		c.close();
		db.close();
		//bold update bits for updater
		Log.w("hmmm", "prefs");
		String prefName = "MyPref";
		SharedPreferences prefs = this.getSharedPreferences(prefName,MODE_PRIVATE);			// this little bit is support for the update available notification

		String lastupdate =prefs.getString("lastupdated", "");			
		String updatesavailable = prefs.getString("updateavailable", "");
		Log.w("hmmm", "display");
		
		
		// Color.parseColor throws IllegalArgumentException unless sectionColour is a form it
		// accepts, such as this "#RRGGBB" value.
		int color = Color.parseColor(sectionColour);
		LinearLayout headerback = (LinearLayout)findViewById(R.id.headingBack);
		headerback.setBackgroundColor(color);

		Log.w("hmmm", "111");
		TextView leadTitle = (TextView)findViewById(R.id.headingText);
		leadTitle.setText(sectionHeading);
		Log.w("hmmm", "222");
		TextView updatetext = (TextView)findViewById(R.id.updateText);
		Log.w("hmmm", "333");
		LinearLayout updateimage = (LinearLayout)findViewById(R.id.updateButton);
		Log.w("hmmm", "4444");

		// Tapping the update bar opens UpdateActivity with request code 0.
		updateimage.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), UpdateActivity.class);
                 startActivityForResult(i, 0);
              }
        });
		Log.w("hmmm", "done");

		// Only the exact value "yes" swaps the date text for the update button; any other value
		// shows "Last Update : " followed by whatever date is stored.
		if (updatesavailable.equals("yes")){
			updatetext.setVisibility(android.view.View.INVISIBLE);
			updateimage.setVisibility(android.view.View.VISIBLE);
		}else{
			updatetext.setText("Last Update : "+lastupdate);
		}
		Log.w("hmmm", "updates");
		
	
		ImageView backBtn = (ImageView)findViewById(R.id.btnExit);
		// The exit image click is handled by onClick below.
		backBtn.setOnClickListener(this);
	}

@Override
 public boolean onCreateOptionsMenu(Menu menu) {
	 super.onCreateOptionsMenu(menu);
	 CreateMenu(menu);
	 return true;
	 }
@Override
 public boolean onOptionsItemSelected(MenuItem item){
	  //deal with click
	 return MenuChoice(item);
} 
	/* Creates the menu items */
	 private void CreateMenu(Menu menu) {
			String[] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
			String[] MENUARTICLEIDS = bottomMenuListArticleID.split(",");
			String[] MENUIDS = bottomMenuListID.split(",", -1);
		  // As in SearchActivity, item ids equal heading positions and must stay below 98, the
		  // first fixed id.
		  for (int i=0; i<(MENUHEADINGS.length); i=i+1){
			  MenuItem mnu1 = menu.add(Menu.NONE, i, i, MENUHEADINGS[i]);
			  // Icons follow the stored menu id: "85" gets the pill icon, and any id other than
			  // 85, 86 or 87 gets the about icon.
			  if (MENUIDS[i].equals("85")){
				  mnu1.setIcon(R.drawable.pill);
			  }else if (MENUIDS[i].equals("86")){
				  mnu1.setIcon(R.drawable.principles);
			  }else if (MENUIDS[i].equals("87")){
				  mnu1.setIcon(R.drawable.purpose);
			  }else{
				  mnu1.setIcon(R.drawable.about);
			  }
			}
	        MenuItem mnu2 = menu.add(Menu.NONE, 98, 98, "Search");
	        mnu2.setIcon(R.drawable.search);

	        MenuItem mnu3 = menu.add(Menu.NONE, 99, 99, "Update");
	        mnu3.setIcon(R.drawable.update);

	        MenuItem mnu4 = menu.add(Menu.NONE, 100, 100, "Pharmacy");
	        mnu4.setIcon(R.drawable.pharmacy);

	        MenuItem mnu5 = menu.add(Menu.NONE, 101, 101, "Feedback");
	        mnu5.setIcon(R.drawable.feedback);
	    }
	 
	 private boolean MenuChoice(MenuItem item) {
		 boolean handled=true;
			// Limit -1 keeps trailing empty fields so the four arrays stay the same length and
			// aligned by position.
			String[] MENUIDS = bottomMenuListID.split(",", -1);
			String[] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
			String[] MENUARTICLEIDS = bottomMenuListArticleID.split(",", -1);
			String[] MENUCOLOURS = bottomMenuListColours.split(",", -1);

	         switch (item.getItemId()) {
	         case 98:
	        	 Log.w("hmmm", "searchmenu");
	        	 startActivity(new Intent(SearchResultsActivity.this,SearchActivity.class));
	             break;
	         case 99:
	        	 Log.w("hmmm", "updatehmenu");
	        	 startActivity(new Intent(SearchResultsActivity.this,UpdateActivity.class));
	             break;
	         case 100://pharmacy
	        	 Log.w("hmmm", "pharmacy");
	             final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

	     		// GPS must be enabled to open Pharmacy; otherwise the settings prompt is shown.
	     		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	     			//gps not enabled
	     			buildAlertMessageNoGps();
	     		} else{
	     			//gps is enabled
	     			startActivity(new Intent(SearchResultsActivity.this,Pharmacy.class));
	             }
	         	 
	                    break; 
	         case 101://Feedback
	        	 Log.w("hmmm", "feedback");
	        	startActivity(new Intent(SearchResultsActivity.this,Feedback.class));
	                    break; 
	         default://article
	        	 handled = false;
	        	 // Finds the position equal to the chosen item id and reads that position from
	        	 // every array; if none matches, handled stays false and false is returned.
	        	 for (int i=0; i<(MENUHEADINGS.length); i=i+1){
	        		 if (item.getItemId()==i){
			        	 // Article id "0" opens AntibioticGuidelinesActivity with the row id as
			        	 // parentid; any other id opens ArticleActivity for that article, both
			        	 // with the row's colour and heading.
			        	 if (MENUARTICLEIDS[i].equals("0")){	//check not having to use actvty linking ie landing page
				        	 Intent myIntent = new Intent(this, AntibioticGuidelinesActivity.class);
				        	 myIntent.putExtra("parentid", MENUIDS[i]);
				        	 myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
				        	 myIntent.putExtra("sectionHeading", MENUHEADINGS[i]);
				        	 startActivity(myIntent);
			        	 }else{
		        			//IS SETUP AS A BOTTOM LEVEL ARTICLE SO EXTRACT
				        	 Intent myIntent = new Intent(this, ArticleActivity.class);
				        	 myIntent.putExtra("articleid", MENUARTICLEIDS[i]);
				        	 myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
				        	 myIntent.putExtra("sectionHeading", MENUHEADINGS[i]);
				        	 startActivity(myIntent);
			        	 }
			        	 handled = true;
			        	 break;
	        		 }
	        	 }
	     }
		 return handled;
	 }
	@Override
	public void onClick(View v) {
		// Vibrates for 50 milliseconds, then closes the results screen.
		this.myVib.vibrate(50);
		finish();
	}
	
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The dialog cannot be dismissed with back; Yes opens the location settings and No closes
	    // it, and Pharmacy is not started either way.
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
}
