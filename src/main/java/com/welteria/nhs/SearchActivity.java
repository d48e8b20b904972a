/*
 * Shows a search box whose image button passes the typed text to SearchResultsActivity, and builds
 * the options menu from menu rows stored in the database. onCreate reads every row returned for
 * "0" into four comma-joined strings of ids, headings, article ids and colours, kept in step by
 * position. CreateMenu and MenuChoice later split these same strings, so an item's index in them
 * is also its menu item id. Fixed menu items open the search, update, pharmacy and feedback
 * screens, and the exit image vibrates briefly and closes the activity.
 */
package com.welteria.nhs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteria.nhs.database.MenuDBAdapter;

import java.sql.SQLException;

public class SearchActivity extends Activity implements View.OnClickListener{
	ImageView mImage;
	EditText mText;
	Button mButton;
	/**
	 * Comma-joined menu ids filled in onCreate; entry i here belongs with entry i of the three
	 * strings below, and both menu methods rely on that shared order.
	 */
	String bottomMenuListID="";
	String bottomMenuListHeading="";
	String bottomMenuListArticleID="";
	String bottomMenuListColours="";
	private Vibrator myVib;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		 myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		 Log.w("hmmm", "in there");
		 mImage = (ImageView)findViewById(R.id.find);
			mText = (EditText)findViewById(R.id.searchtxt);
			Log.w("hmmm", "defianed");
			// The text is read at click time, so the latest query is sent under the "searchtxt"
			// extra that SearchResultsActivity reads.
			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String searchtxt =mText.getText().toString();
					Intent myIntent = new Intent(v.getContext(), SearchResultsActivity.class);
					myIntent.putExtra("searchtxt",searchtxt);
	            	startActivityForResult(myIntent, 0);

					
				}
			});
			Log.w("hmmm", "finish button");
			
			
			//READ MENU FROM DATABASE//
			
			MenuDBAdapter mdb = new MenuDBAdapter(this);
			// If open throws, the error is only printed and the getMenus call below still runs.
			try {
			    mdb.open(this);
			} catch (SQLException e) {
			    e.printStackTrace();
			}
			
			Log.w("hmmm", "guessing this may not be seen");
			// Columns 0, 2, 3 and 4 of each returned row are read as id, article id, heading and
			// colour.
			Cursor mc = mdb.getMenus("0"); 	
			
			// With no rows moveToFirst is false, the loop and trimming are skipped, and the four
			// strings stay empty.
			if (mc.moveToFirst()) {
			    do { //look at each entry in the cursor
     					bottomMenuListID = bottomMenuListID+(mc.getString(0))+",";
     					bottomMenuListHeading = bottomMenuListHeading+(mc.getString(3))+",";
     					bottomMenuListArticleID = bottomMenuListArticleID+(mc.getString(2))+",";
     					bottomMenuListColours = bottomMenuListColours+(mc.getString(4))+",";
			    }while (mc.moveToNext());
			    // Each value already ends in ",", so this extra comma leaves ",," at the end,
			    // which the replace removes. For example, "85,86," becomes "85,86,," and then
			    // "85,86". Values must contain no commas, or a field splits and the four lists
			    // fall out of step.
			    bottomMenuListID=bottomMenuListID+",";
			    bottomMenuListHeading = bottomMenuListHeading+",";
			    bottomMenuListArticleID = bottomMenuListArticleID+",";
			    bottomMenuListColours = bottomMenuListColours+",";
			    
			    bottomMenuListID=bottomMenuListID.replaceAll(",,$", "");
			    bottomMenuListHeading=bottomMenuListHeading.replaceAll(",,$", "");
			    bottomMenuListArticleID=bottomMenuListArticleID.replaceAll(",,$", "");
			    bottomMenuListColours=bottomMenuListColours.replaceAll(",,$", "");
			}
			// Both are closed once the strings are built; the menu methods later use only the
			// strings, not the database.
			mc.close();
			mdb.close();
			
			String prefName = "MyPref";
			SharedPreferences prefs = this.getSharedPreferences(prefName,MODE_PRIVATE);

			prefs.getString("lastupdated", "");			
			prefs.getString("updateavailable", "");			
			Log.w("hmmm", "prefs");
			
					TextView updatetext1 = (TextView)findViewById(R.id.updateText);
					LinearLayout updateimage = (LinearLayout)findViewById(R.id.updateButton);
					// Tapping the update bar opens UpdateActivity with request code 0.
					updateimage.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	Intent i = new Intent(v.getContext(), UpdateActivity.class);
				                 
				                 startActivityForResult(i, 0);
				              }
				        });
					ImageView backBtn = (ImageView)findViewById(R.id.btnExit);
					// The exit image click is handled by this activity's own onClick below.
					backBtn.setOnClickListener(this);
			
		
	}

@Override
 public boolean onCreateOptionsMenu(Menu menu) {
	 super.onCreateOptionsMenu(menu);
	 // Returning true shows the menu that CreateMenu builds from the strings filled in onCreate.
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
		  // Each heading becomes an item whose id and order equal its index, so MenuChoice can map
		  // the chosen id back to the same position; these ids must stay below 98 to avoid the
		  // fixed items.
		  for (int i=0; i<(MENUHEADINGS.length); i=i+1){
			  MenuItem mnu1 = menu.add(Menu.NONE, i, i, MENUHEADINGS[i]);
			  // The icon is chosen by the stored menu id: an entry with id "86" gets the
			  // principles icon, and any id other than 85, 86 or 87 gets the about icon.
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
	        // Fixed items use ids 98 to 101, which MenuChoice matches in its switch before falling
	        // back to the index lookup.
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
			// Limit -1 keeps trailing empty fields so all four arrays have one entry per row.
			String[] MENUIDS = bottomMenuListID.split(",", -1);
			String[] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
			String[] MENUARTICLEIDS = bottomMenuListArticleID.split(",", -1);
			String[] MENUCOLOURS = bottomMenuListColours.split(",", -1);

	         switch (item.getItemId()) {
	         case 98:
	        	 Log.w("hmmm", "searchmenu");
	        	 startActivity(new Intent(SearchActivity.this,SearchActivity.class));
	             break;
	         case 99:
	        	 Log.w("hmmm", "updatehmenu");
	        	 startActivity(new Intent(SearchActivity.this,UpdateActivity.class));
	             break;
	         case 100://pharmacy
	        	 Log.w("hmmm", "pharmacy");
	             final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

	     		// Pharmacy opens only when the GPS provider is on; otherwise the user is offered
	     		// the location settings.
	     		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	     			//gps not enabled
	     			buildAlertMessageNoGps();
	     		} else{
	     			//gps is enabled
	     			startActivity(new Intent(SearchActivity.this,Pharmacy.class));
	             }
	         	 
	                    break; 
	         case 101://Feedback
	        	 Log.w("hmmm", "feedback");
	        	startActivity(new Intent(SearchActivity.this,Feedback.class));
	                    break; 
	         default://article
	        	 handled = false;
	        	 // Finds the position equal to the item id; choosing the third heading gives id 2,
	        	 // so index 2 of each array supplies id, colour and heading. handled stays false
	        	 // if no position matches.
	        	 for (int i=0; i<(MENUHEADINGS.length); i=i+1){
	        		 if (item.getItemId()==i){
			        	 // An article id of "0" sends the row's own id as parentid to
			        	 // AntibioticGuidelinesActivity; any other value opens that article
			        	 // directly in ArticleActivity.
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
		// Vibrates for 50 milliseconds, then closes this screen.
		this.myVib.vibrate(50);
		finish();
		
	}
	
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so the user must answer; Yes opens the system location settings and No
	    // dismisses, and neither starts the pharmacy screen.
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
