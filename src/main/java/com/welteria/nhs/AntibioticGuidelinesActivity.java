/*
 * Shows one level of a menu tree stored in the menu database. Child rows of a parent id fill a
 * list, and the top-level rows fill the options menu. onCreate reads both row sets through
 * MenuDBAdapter and joins each column into a delimited string kept in a field, then colours and
 * labels the header from the intent extras and the stored preferences. CreateMenu and MenuChoice
 * later split the four bottom strings again, so their positions must line up and each menu item id
 * equals its row index. Picking a row either reopens this screen one level down (article id "0")
 * or opens ArticleActivity.
 */
package com.welteria.nhs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteria.nhs.database.MenuDBAdapter;
import com.welteria.nhs.functions.MenuArrayAdapter;

import java.sql.SQLException;

public class AntibioticGuidelinesActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Set in onCreate and used by the back button for a short buzz, so onClick relies on onCreate
	 * having run.
	 */
	private Vibrator myVib;
	/**
	 * The four side-menu strings join rows with "splitme" and are built only inside onCreate.
	 */
	String menuListHeading = "";
	String menuListID = "";
	String menuListColour = "";
	String menuListArticleID = "";
	/**
	 * Bottom-menu strings hold columns 0 (id), 3 (heading), 2 (article id) and 4 (colour) of the
	 * top-level rows, comma-joined in the same row order so index i refers to one row in all four.
	 */
	String bottomMenuListID = "";
	String bottomMenuListHeading = "";
	String bottomMenuListArticleID = "";
	String bottomMenuListColours = "";
	/**
	 * Defaults used when the activity starts without extras; with extras, all three are replaced
	 * by whatever the intent carries.
	 */
	String parentid = "85";
	String sectionColour = "#7C4E9F";
	String sectionHeading = "Guidelines";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);       
        myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
    
        Log.w("hmmm","in there");
        
        //<extract bundle>
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null)
        {
     	   parentid = extras.getString("parentid");
     	   sectionColour = extras.getString("sectionColour");
     	   sectionHeading = extras.getString("sectionHeading");

        }
        
        Log.w("hmmm","vars");

        /////////////////////////////
        // Bottom Menu Processing  //
        /////////////////////////////
        //<place bottom menu contents into arrays>
        MenuDBAdapter db = new MenuDBAdapter(this);
 		
	   	try 
	   	{
	   		db.open(this);
	   	} 
	   	catch (SQLException e) 
	   	{
	   		e.printStackTrace();
	   	}

		//<get main menu>
		Log.w("hmmm","mennnnnu");

	   	// Parent id "0" selects the top-level rows that become the options menu on every screen.
	   	Cursor c = db.getMenus("0");
	   	          	
	   	// loop through and add items to arrays
	   	if (c.moveToFirst())
	   	{
	        do 
	        {          
	        	// Values must contain no comma: a comma adds a field to one string only. An
	        	// empty value keeps its place, since the cleanup below strips only the end.
	        	bottomMenuListID = bottomMenuListID + c.getString(0) + ",";
	        	bottomMenuListHeading = bottomMenuListHeading + c.getString(3) + ",";
	        	bottomMenuListArticleID = bottomMenuListArticleID + c.getString(2) + ",";
	        	bottomMenuListColours = bottomMenuListColours + c.getString(4) + ",";
	        } 
	        while (c.moveToNext());
	        
	   	 	// drop the trailing separator
    		bottomMenuListID = bottomMenuListID + ",";
    		bottomMenuListHeading = bottomMenuListHeading + ",";
    		bottomMenuListArticleID = bottomMenuListArticleID + ",";
    		bottomMenuListColours = bottomMenuListColours + ",";
    		// Appending one more comma and removing the doubled pair at the end strips the
    		// trailing one: "1,2," becomes "1,2,," and then "1,2".
    		bottomMenuListID = bottomMenuListID.replaceAll(",,$","");
    		bottomMenuListHeading = bottomMenuListHeading.replaceAll(",,$","");
    		bottomMenuListArticleID = bottomMenuListArticleID.replaceAll(",,$","");
    		bottomMenuListColours = bottomMenuListColours.replaceAll(",,$","");
	   	}
	   	//</get main menu>
	   	//</place bottom menu contents into arrays>
		   	
	   	/////////////////////////////
	    // Side Menu Processing  //
	    /////////////////////////////
		 //<place side menu contents into arrays>
	   	
	   	//<get main menu>
		Log.w("hmmm","menu time");

	   	c.close();
	   	// The same cursor variable is reused, so the first cursor is closed just before this
	   	// query.
	   	c = db.getMenus(parentid);
	   	          	
	   	// loop through and add items to arrays
	   	if (c.moveToFirst())
	   	{
	        do 
	        {          
	        	menuListID = menuListID + c.getString(0) + "splitme";
	        	// Each list entry packs columns 2, 4, 3 and 0 plus a trailing "na", separated by
	        	// colons, for MenuArrayAdapter to read. Two rows give
	        	// "a:b:c:1:nasplitmed:e:f:2:nasplitme".
	        	menuListHeading = menuListHeading + c.getString(2) + ":" + c.getString(4) + ":" + c.getString(3) + ":" + c.getString(0) + ":" + "nasplitme";
	        	menuListColour = menuListColour + c.getString(4) + "splitme";
	        	menuListArticleID = menuListArticleID + c.getString(2) + "splitme";
	        } 
	        while (c.moveToNext());
	        
	   	 	// drop the trailing separator
	        menuListID = menuListID + "splitme";
	    	menuListHeading = menuListHeading + "splitme";
	    	menuListColour = menuListColour + "splitme";
	    	menuListArticleID = menuListArticleID + "splitme";
	    	// With the extra "splitme" appended, the doubled separator at the end is removed. The
	    	// example above ends as "a:b:c:1:nasplitmed:e:f:2:na", and the split gives two
	    	// entries.
	    	menuListID = menuListID.replace("splitmesplitme","");
	    	menuListHeading = menuListHeading.replace("splitmesplitme","");
	    	menuListColour = menuListColour.replace("splitmesplitme","");
	    	menuListArticleID = menuListArticleID.replace("splitmesplitme","");
	    	String[] MENUITEMS = menuListHeading.split("splitme");
	   	   		   	 	
	    	ListView menuEntryListView = (ListView) findViewById(R.id.menuListing);
	    	// The adapter is only attached when the parent has at least one child row; otherwise
	    	// the list keeps no adapter.
	    	MenuArrayAdapter menuArrayAdapter = new MenuArrayAdapter(this, MENUITEMS);
	    	menuEntryListView.setAdapter(menuArrayAdapter);
	   	}
	   	//</get main menu>
	   	//</place side menu contents into arrays>
	 	
	   	c.close();
	   	db.close(); 	   	
        
	   	/////////////////////////////
	    // Page Display  //
	    /////////////////////////////
		//<prefs>
		Log.w("hmmm","prefs");
		String prefName = "MyPref";
		SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		// Missing keys fall back to the given timestamp and to "", so the update check below
		// treats an unset flag like "no".
		String lastupdate = prefs.getString("lastupdated", "2012-04-29 00:00:00");
		String updatesavailable = prefs.getString("updateavailable", "");
		Log.w("hmmm","display");

		//</prefs>
				
		//<top section>
		int color = Color.parseColor(sectionColour);
	    LinearLayout headingBack = (LinearLayout)findViewById(R.id.headingBack);
	    headingBack.setBackgroundColor(color);
   		Log.w("hmmm","111");

	    TextView leadTitle = (TextView)findViewById(R.id.headingText);
	    leadTitle.setText(sectionHeading);
   		Log.w("hmmm","222");
	    
	    TextView updatetext = (TextView)findViewById(R.id.updateText);
	    updatetext.setText("Last Update : " + lastupdate);
	    
   		Log.w("hmmm","333");

	    	    
	    LinearLayout updateTitle = (LinearLayout)findViewById(R.id.updateButton);
				    
   		Log.w("hmmm","4444");

	    // The update strip opens UpdateActivity with request code 0.
	    updateTitle.setOnClickListener(new View.OnClickListener() 
	    {
	         	public void onClick(View v) 
	         	{
				    Intent i = new Intent(v.getContext(), UpdateActivity.class);
	      		    startActivityForResult(i,0);
	         	}
	    });
	    
   		Log.w("hmmm","done");

	    // Only the exact value "yes" swaps the logo for the update button; any other value keeps
	    // the last-update line.
	    if(updatesavailable.equals("yes"))
	    {
	    	LinearLayout iconLogo = (LinearLayout)findViewById(R.id.updateTitleLogo);
	    	iconLogo.setVisibility(View.GONE);
	    	updateTitle.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	updatetext.setText("Last Update : " + lastupdate);
	    }
	    
   		Log.w("hmmm","updates");

	    // The exit image uses this activity's onClick, which buzzes and closes the screen.
	    ImageView backBtn= (ImageView) findViewById(R.id.btnExit); 
	    backBtn.setOnClickListener(this);
	    //</top section>
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		return MenuChoice(item);
	}
	
	// displays bottom menu
	private void CreateMenu(Menu menu)
	{
		// Split with limit -1 so an empty heading or id in the middle or at the end still yields
		// an array slot and keeps indices aligned with the database rows.
		String[] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
		String[] MENUARTICLEIDS = bottomMenuListArticleID.split(",");
		String[] MENUIDS = bottomMenuListID.split(",", -1);
		for (int i=0; i<MENUHEADINGS.length; i++)
		{
			// Item id and order are both the row index i, which MenuChoice later matches against
			// the same index.
			MenuItem mnu1 = menu.add(0, i, i, MENUHEADINGS[i]);
			// Top-level ids "85", "86" and "87" get their own icons; any other id gets the default
			// icon.
			if(MENUIDS[i].equals("85"))
			{
				mnu1.setIcon(R.drawable.pill);
			}
			else if(MENUIDS[i].equals("86"))
			{
				mnu1.setIcon(R.drawable.principles);
			}
			else if(MENUIDS[i].equals("87"))
			{
				mnu1.setIcon(R.drawable.purpose);
			}
			else
			{
				mnu1.setIcon(R.drawable.about);
			}
		}
		
		// Fixed entries use ids 98 to 101, which MenuChoice tests before it falls back to row
		// indices.
		MenuItem mnu2 = menu.add(0, 98, 98, "Search"); 
		mnu2.setIcon(R.drawable.search);
		MenuItem mnu3 = menu.add(0, 99, 99, "Update"); 
		mnu3.setIcon(R.drawable.update);
		MenuItem mnu4 = menu.add(0, 100, 100, "Pharmacy"); 
		mnu4.setIcon(R.drawable.pharmacy);
		MenuItem mnu5 = menu.add(0, 101, 101, "Feedback"); 
		mnu5.setIcon(R.drawable.feedback);
		
	}

	//processing each menu option
	private boolean MenuChoice(MenuItem item)
	{
		// The strings are split again on every selection, rebuilding the same index-aligned arrays
		// that CreateMenu used.
		String[] MENUIDS = bottomMenuListID.split(",", -1);
		String[] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
		String[] MENUARTICLEIDS = bottomMenuListArticleID.split(",", -1);
		String[] MENUCOLOURS = bottomMenuListColours.split(",", -1);
		if (item.getItemId() == 98)
		{
			Log.w("hmmm","searchmenu");

    		Intent i = new Intent(this, SearchActivity.class);
    		startActivity(i);
		}
		else if (item.getItemId() == 99)
		{
			Log.w("hmmm","updatehmenu");

    		Intent i = new Intent(this, UpdateActivity.class);
    		startActivity(i);
		}
		else if (item.getItemId() == 100)
		{
			Log.w("hmmm","pharmacy");

			// check if gps is turned on and if not, it offers to take you to settings
			LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
	        // Pharmacy opens only when the GPS provider is on; otherwise the user is offered the
	        // location settings instead.
	        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        if (!enabled) 
	        {
	            buildAlertMessageNoGps();
            }
	        else
	        {
	        	Intent i = new Intent(this, Pharmacy.class);
	    		startActivity(i);  
	        }					  		
		}
		else if (item.getItemId() == 101)
		{
			Log.w("hmmm","feedback");

    		Intent i = new Intent(this, Feedback.class);
    		startActivity(i);
		} 	
		else
		{
			// A row item is found by comparing its id to each index, so the id set in CreateMenu
			// must still equal its position.
			for (int i=0; i<MENUHEADINGS.length; i++)
			{
				if(item.getItemId() == i)
				{
					// An article id of "0" marks a row with children, so this activity opens again
					// with that row's id as the new parent id. For example, id "86" with article
					// "0" shows the children of 86.
					if(MENUARTICLEIDS[i].equals("0"))
					{	
					    Intent myIntent = new Intent(this, AntibioticGuidelinesActivity.class);
					    myIntent.putExtra("parentid", MENUIDS[i]);
					    myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
					    myIntent.putExtra("sectionHeading", MENUHEADINGS[i]);								  
					    startActivity(myIntent);  
					}
					else
					{
					    Intent myIntent = new Intent(this, ArticleActivity.class);
					    myIntent.putExtra("articleid", MENUARTICLEIDS[i]);
					    myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
					    myIntent.putExtra("sectionHeading", MENUHEADINGS[i]);				
					    startActivity(myIntent);
					}
					
					return true;
				}
			}
			// false tells the framework the item was not handled here, so its normal processing
			// continues.
			return false;
		}
		
        // Reached after any of the four fixed entries, which are treated as handled.
        return true;
	}
	
	//<back button>
	public void onClick(View v)
	{
		// Buzzes for 50 ms before closing the screen.
		myVib.vibrate(50);
		finish();
	}
	//</back button>
	
   private void buildAlertMessageNoGps() {
	   
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so the dialog closes only through Yes or No.
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                   // Yes opens the system location settings; Pharmacy is not started from
	                   // here, so the user must choose it again.
	                   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
   
}
