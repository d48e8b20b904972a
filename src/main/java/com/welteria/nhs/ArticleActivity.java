/*
 * Shows one stored article in a WebView with the same header strip and options menu as the section
 * screen. onCreate first reads the top-level menu rows into comma-joined strings. It then loads
 * the article for the "articleid" extra through ArticleDBAdapter and fills the heading and page.
 * CreateMenu and MenuChoice split those strings again to build and answer the options menu,
 * opening a section screen for rows with article id "0" and another ArticleActivity otherwise.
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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteria.nhs.database.ArticleDBAdapter;
import com.welteria.nhs.database.MenuDBAdapter;

import java.net.URLEncoder;
import java.sql.SQLException;

public class ArticleActivity extends Activity implements View.OnClickListener
{
	
	WebView mWebView;
	
	/**
	 * Default id when no extras arrive; the placeholder content below stays on screen when no
	 * article row matches.
	 */
	String articleid = "0";
	String sectionColour = "#0079C2";
	String articleHeading = "";
	/**
	 * Replaced only when the article query returns a row, so the page otherwise shows this fixed
	 * HTML.
	 */
	String articleContent = "<html><body>No Information Available</body></html>";
	String bottomMenuListID = "";
	String bottomMenuListHeading = "";
	String bottomMenuListArticleID = "";
	String bottomMenuListColours = "";
	private Vibrator myVib;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.article);

	    myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        Log.w("hmmm","in there");
        mWebView = (WebView) findViewById(R.id.articleContent);
		// JavaScript is switched on before any content is loaded, so scripts inside stored article
		// HTML run.
		mWebView.getSettings().setJavaScriptEnabled(true);
		
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null)
        {
     	   // Only the id and colour are read here; the heading shown comes from the article row,
     	   // not from the "sectionHeading" extra.
     	   articleid = extras.getString("articleid");
     	   sectionColour = extras.getString("sectionColour");
        }

		Log.w("hmmm","got variables");

        /////////////////////////////
        // Bottom Menu Processing  //
        /////////////////////////////
        //<place bottom menu contents into arrays>
        MenuDBAdapter mdb = new MenuDBAdapter(this);
 		
	   	try 
	   	{
	   		mdb.open(this);
	   	} 
	   	catch (SQLException e) 
	   	{
	   		e.printStackTrace();
	   	}

		//<get main menu>
		Log.w("hmmm","guessing this may not be seen");

	   	// These are the same comma-joined columns as on the section screen. Values must be
	   	// comma-free, or fields shift between the four strings.
	   	Cursor mc = mdb.getMenus("0");
	   	          	
	   	// loop through and add items to arrays
	   	if (mc.moveToFirst())
	   	{
	        do 
	        {          
	        	bottomMenuListID = bottomMenuListID + mc.getString(0) + ",";
	        	bottomMenuListHeading = bottomMenuListHeading + mc.getString(3) + ",";
	        	bottomMenuListArticleID = bottomMenuListArticleID + mc.getString(2) + ",";
	        	bottomMenuListColours = bottomMenuListColours + mc.getString(4) + ",";
	        } 
	        while (mc.moveToNext());
	        
	   	 	// drop the trailing separator
    		bottomMenuListID = bottomMenuListID + ",";
    		bottomMenuListHeading = bottomMenuListHeading + ",";
    		bottomMenuListArticleID = bottomMenuListArticleID + ",";
    		bottomMenuListColours = bottomMenuListColours + ",";
    		// Appending a second comma and removing the doubled pair strips the one trailing
    		// separator: "1,2," becomes "1,2,," and then "1,2".
    		bottomMenuListID = bottomMenuListID.replaceAll(",,$","");
    		bottomMenuListHeading = bottomMenuListHeading.replaceAll(",,$","");
    		bottomMenuListArticleID = bottomMenuListArticleID.replaceAll(",,$","");
    		bottomMenuListColours = bottomMenuListColours.replaceAll(",,$","");
	   	}
	   	//</get main menu>
	   	//</place bottom menu contents into arrays>
	   	
	   	mc.close();
	   	// The menu database is closed before the article database is opened.
	   	mdb.close();
		Log.w("hmmm","this definately wont");

	    // get article
		ArticleDBAdapter db = new ArticleDBAdapter(this);
	 	try 
	  	{
	  		db.open(this);
	  	} 
	  	catch (SQLException e) 
	  	{
	  		e.printStackTrace();
	  	}
	  			 	
	  	try 
	  	{
	  		// Column 2 holds the HTML body and column 4 the heading; only the first row is used
	  		// when several match.
	  		Cursor c = db.getArticle(articleid);
	  		if(c.moveToFirst())
	  		{
	  			articleHeading = c.getString(4);
	  			articleContent = c.getString(2);	
	  			Log.w("hmmm",articleContent);
	  		}
	  		c.close();
	   	} 
	   	catch (SQLException e) 
	   	{
	   		e.printStackTrace();
	   	}
	  	
	  	db.close();
		Log.w("hmmm","suprise");

	    // Top Area
	    TextView t = (TextView) this.findViewById(R.id.headingText);
	    t.setText(articleHeading);
	        
	    // Center Area
	    mWebView.getSettings().setSupportZoom(true);
	    mWebView.getSettings().setBuiltInZoomControls(true);
	    // URLEncoder turns spaces into '+', and literal plus signs into "%2B". Changing '+' back
	    // to a space keeps spaces in the loaded page, so "a b+c" becomes "a+b%2Bc", then "a
	    // b%2Bc", and shows as "a b+c".
	    mWebView.loadData(URLEncoder.encode(articleContent).replaceAll("\\+", " "), "text/html" , null);

		Log.w("hmmm","load done");
	    
	    //<prefs>
	  	String prefName = "MyPref";
		SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
	    // The fallback here has no time part, unlike the section screen's default.
	    String lastupdate = prefs.getString("lastupdated", "2012-04-29");
		String updatesavailable = prefs.getString("updateavailable", "");
		Log.w("hmmm","prefs");
		//</prefs>

		//<top section>
		int color = Color.parseColor(sectionColour);
	    LinearLayout headingBack = (LinearLayout)findViewById(R.id.headingBack);
	    headingBack.setBackgroundColor(color);
	    
	    TextView updatetext = (TextView)findViewById(R.id.updateText);
	    	    
	    LinearLayout updateTitle = (LinearLayout)findViewById(R.id.updateButton);
	    // The update strip starts UpdateActivity with request code 0, the same as on the section
	    // screen.
	    updateTitle.setOnClickListener(new View.OnClickListener() 
	    {
	         	public void onClick(View v) 
	         	{
				    Intent i = new Intent(v.getContext(), UpdateActivity.class);
	      		   startActivityForResult(i,0);
	         	}
	    });
	    Log.w("hmmm","pageupdares");

	    // Only "yes" shows the update button; otherwise the last-update text is filled in.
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
	    Log.w("hmmm","button left");

	    // The exit image routes to onClick, which buzzes for 50 ms and finishes this activity,
	    // returning to the previous screen.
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
		// Limit -1 keeps empty fields so each index still matches one database row.
		String[] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
		String[] MENUARTICLEIDS = bottomMenuListArticleID.split(",");
		String[] MENUIDS = bottomMenuListID.split(",", -1);
		// Each top-level row becomes an item whose id and order are its index; ids "85", "86" and
		// "87" choose specific icons.
		for (int i=0; i<MENUHEADINGS.length; i++)
		{
			Log.w("menus",MENUIDS[i]);
			MenuItem mnu1 = menu.add(0, i, i, MENUHEADINGS[i]);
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
		
		// Fixed ids 98 to 101 are handled by MenuChoice before the row-index lookup.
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
		// The strings are rebuilt into index-aligned arrays on each selection, matching what
		// CreateMenu used.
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
	        // Without the GPS provider, the dialog is shown and Pharmacy is not started.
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
			// The selected id is compared with each row index; a match sends the user to that
			// row's target.
			for (int i=0; i<MENUHEADINGS.length; i++)
			{
				if(item.getItemId() == i)
				{
					// Article id "0" means the row has children, so the section screen opens with
					// this row's id, colour and heading.
					if(MENUARTICLEIDS[i].equals("0"))
					{	
								Log.w("hmmm","clickmenu");
						    Log.w("hmmm","parentid" + MENUIDS[i]);
						    Log.w("hmmm","sectionColour" + MENUCOLOURS[i]);
						    Log.w("hmmm","sectionHeading" + MENUHEADINGS[i]);

					    Intent myIntent = new Intent(this, AntibioticGuidelinesActivity.class);
					    myIntent.putExtra("parentid", MENUIDS[i]);
					    myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
					    myIntent.putExtra("sectionHeading", MENUHEADINGS[i]);								  
					    startActivity(myIntent);  
					}
					else
					{
					   		Log.w("hmmm","clickarticle");

					    // A nonzero article id opens a new article screen on top of this one,
					    // carrying the row's colour.
					    Intent myIntent = new Intent(this, ArticleActivity.class);
					    myIntent.putExtra("articleid", MENUARTICLEIDS[i]);
					    myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
					    myIntent.putExtra("sectionHeading", MENUHEADINGS[i]);				
					    startActivity(myIntent);
					}
					
					return true;
				}
			}
			// No matching index returns false, leaving the item to the framework's normal
			// handling.
			return false;
		}
		
        return true;
	}
	
	//<back button>
	public void onClick(View v)
	{
		myVib.vibrate(50);
		finish();
	}
	//</back button>
	
    private void buildAlertMessageNoGps() {
	   
	    // Not cancelable: Yes opens the location settings and No only closes the dialog.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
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
