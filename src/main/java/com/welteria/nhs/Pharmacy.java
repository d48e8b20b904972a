/*
 * Shows nearby pharmacies on a map when a network is connected, and builds an options menu from
 * database rows. onCreate checks connectivity, starts GPS updates, pins the last GPS fix in blue
 * and centres on it. It then fetches pharmacy entries on a background thread and pins them in red
 * back on the UI thread. MyLocationListener recentres the map on each new fix through
 * CenterLocation, and onDestroy stops those updates. Four comma-joined strings filled from a menu
 * cursor at the end of onCreate are split again by CreateMenu and MenuChoice, so index i in each
 * describes the same menu item.
 */
package com.welteria.nhs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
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
import com.welteria.nhs.functions.URLParser;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class Pharmacy extends MapActivity {
	private MapController myMapController;
	private LocationManager myLocationManager;
	private Vibrator myVib;
	private LocationListener myLocationListener;
	/**
	 * Parallel lists, one entry per menu row, filled in onCreate; position i in each belongs to
	 * the same row, and CreateMenu and MenuChoice depend on that alignment. With no rows they stay
	 * empty, and splitting "" yields one empty element, so CreateMenu then adds a single item with
	 * an empty heading.
	 */
	String bottomMenuListID="", bottomMenuListHeading="", bottomMenuListArticleID="", bottomMenuListColours="";
	URLParser urlParser = new URLParser();
	/**
	 * Set in onCreate; true if Wi-Fi, mobile or the active network reports connected.
	 */
	boolean isThereInternet;
	ImageView mImage;
	EditText mText;
	Button mButton;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.pharmacy);

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each of the three checks below can only set the flag, never clear it, so one connected
        // network is enough.
        isThereInternet=false;
        
        NetworkInfo netInfo1 = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(netInfo1 != null && netInfo1.isConnected())
        	isThereInternet = true;
        
        NetworkInfo netInfo2 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(netInfo2 != null && netInfo2.isConnected())
        	isThereInternet = true;
        
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        if(activeInfo != null && activeInfo.isConnected())
        	isThereInternet = true;

        
        // Offline, the map setup is skipped and only a notice is shown; the menu strings and
        // buttons below are set up in both branches.
        if ( isThereInternet ) {
        
        final MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        myMapController = mapView.getController();
        myMapController.setZoom(14);
        myLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        myLocationListener = new MyLocationListener();

        // Minimum time and distance of 0 ask for every update the GPS provider gives; each one
        // reaches MyLocationListener.onLocationChanged.
        myLocationManager.requestLocationUpdates(myLocationManager.GPS_PROVIDER,
                                0,
                                        0,
                                        myLocationListener);
        Log.w("pharmacy","7");
        if (myLocationManager==null){
        myLocationManager.requestLocationUpdates(myLocationManager.NETWORK_PROVIDER,
                0,
                        0,
                        myLocationListener);
        Log.w("pharmacy","8");
        }
        
        // getLastKnownLocation returns null when there is no fix, and the getLatitude call that
        // follows then throws; the catch at the end of this block reports that through noLocation.
        try
        {

        if (myLocationManager==null){
        	 GeoPoint startGeoPoint = new GeoPoint((int) (myLocationManager.getLastKnownLocation("network").getLatitude()*1E6),
        		 (int) (myLocationManager.getLastKnownLocation("network").getLongitude()*1E6));
        	}
        else{
        	 GeoPoint startGeoPoint = new GeoPoint((int) (myLocationManager.getLastKnownLocation("gps").getLatitude()*1E6),
           		 (int) (myLocationManager.getLastKnownLocation("gps").getLongitude()*1E6));
           	}
        
        
/////////////////setting users location///////////////////////////        
        List<Overlay> mapOverlays2 = mapView.getOverlays();
        Drawable drawable2 = this.getResources().getDrawable(R.drawable.bluepin);
        // This overlay holds only the user's own pin, drawn with the blue image.
        ItemizedOverlay itemizedoverlay2 = new ItemizedOverlay(drawable2, this);
        
        // GeoPoint takes integer microdegrees, so degrees are multiplied by 1E6 and truncated; for
        // example 51.5074 becomes 51507400.
        GeoPoint point2 = new GeoPoint((int) (myLocationManager.getLastKnownLocation("gps").getLatitude()*1E6),
       		 (int) (myLocationManager.getLastKnownLocation("gps").getLongitude()*1E6));
        OverlayItem overlayitem2 = new OverlayItem(point2, "Your Current Location", "You are here!");
        
        itemizedoverlay2.addOverlay(overlayitem2);
        
        mapOverlays2.add(itemizedoverlay2);
        
        myMapController.animateTo(point2);
        
        final List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.redpin);
        final ItemizedOverlay itemizedoverlay = new ItemizedOverlay(drawable, this);
        // Read once here so the thread queries around the same fix the blue pin shows; final so
        // the anonymous thread can capture it.
        final Location fix = myLocationManager.getLastKnownLocation("gps");
        
        // The UI thread may not wait on the network, so the pharmacies are fetched on another
        // thread and pinned back on the UI thread, unless the screen has closed by then.
        new Thread() {
        	public void run() {
        		// Stays empty if getPharmacy throws IOException; the stack trace is printed and
        		// the empty string still goes on to the UI thread.
        		String fetched = "";
        		try {
        // Entries are separated by "::", their fields by "splime"
        			fetched = urlParser.getPharmacy(fix.getLatitude(), fix.getLongitude());
        		} catch (IOException e) {e.printStackTrace();}
        		// Copied into a final local because the inner Runnable can only capture final
        		// variables.
        		final String listdetails = fetched;
        		runOnUiThread(new Runnable() {
        			public void run() {
        				if (isFinishing())
        					return;
        				try {
        // Each entry must split into at least five fields (index 0 is skipped, then name,
        // description, latitude, longitude). A failed fetch, a shorter entry or a non-numeric
        // coordinate throws, which lands in the catch below and closes the screen.
        String[] separatedlistdetails = listdetails.split("::");
        for (int i = 0; i < separatedlistdetails.length ; i++)
        {
        	Log.w("hmmm","loop");
        	// split takes a regular expression, but "splime" has no special characters, so it
        	// matches literally. For example "xsplimeNamesplimeDescsplime51.5splime-0.12" gives
        	// name "Name", desc "Desc", latitude 51.5 and longitude -0.12.
        	String[] separatedlistitems = separatedlistdetails[i].split("splime");
        	
        	String name =separatedlistitems[1];
        	String desc =separatedlistitems[2];
        	String lat =separatedlistitems[3];
        	String lng =separatedlistitems[4];
        	float fllat=Float.parseFloat(lat);
        	float fllng=Float.parseFloat(lng);
        	
            GeoPoint point = new GeoPoint((int)(fllat*1E6F), (int)(fllng*1E6F));
            OverlayItem overlayitem = new OverlayItem(point, name, desc);

            itemizedoverlay.addOverlay(overlayitem);
        }
        // Added once, after the loop; if any entry throws partway, no red pins from this fetch
        // reach the map.
        mapOverlays.add(itemizedoverlay);

        
    	// Shown only after every entry has parsed and the pins are placed.
    	AlertDialog alertDialog = new AlertDialog.Builder(Pharmacy.this).create();
    	alertDialog.setTitle("Important");
    	alertDialog.setMessage("Please contact the pharmacy before travelling to ensure prescription availability.\n\nNOTE:If your current location is not displayed you may not have a GPS signal.");
    	// Pressing the button dismisses the dialog; the listener itself only logs.
    	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

    	      public void onClick(DialogInterface dialog, int which) {
    	    	  Log.d("AlertDialog", "Positive");
    	        return;
    	    } });

    	alertDialog.show();

        				} catch (Exception ex) {
        					noLocation();
        				}
        			}
        		});
        	}
        }.start();

        }
        catch (Exception ex) {
        	noLocation();
        }

        
        
        }
        else {
            // Offline notice; OK dismisses it and the screen stays open without pins.
            AlertDialog alertDialog = new AlertDialog.Builder(Pharmacy.this).create();
            alertDialog.setTitle("Important");
            alertDialog.setMessage("Internet Connection Lost");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which) {
                      Log.d("AlertDialog", "Positive");
                    return;
                } });

            alertDialog.show();

        }
        
        
        // Menu rows are read in both the online and offline cases.
        MenuDBAdapter mdb = new MenuDBAdapter(this);
    	try {
    		// If open throws SQLException, the trace is printed and the code still carries on to
    		// getMenus.
    		mdb.open(this);
    	} catch (SQLException e1) {
    			e1.printStackTrace();
    	}
    	Log.w("hmmm", "guessing this may not be seen");
    	
    	Cursor mc=mdb.getMenus("0");
    	if (mc.moveToFirst()) 
    	{
	    	do{
	    		// Columns are read as 0 = ID, 3 = heading, 2 = article ID, 4 = colour, each
	    		// followed by a comma, so the nth entry of every string comes from the same row.
	    		bottomMenuListID = bottomMenuListID + mc.getString(0) + ",";
				bottomMenuListHeading = bottomMenuListHeading + mc.getString(3) + ",";
				bottomMenuListArticleID = bottomMenuListArticleID + mc.getString(2) + ",";
				bottomMenuListColours = bottomMenuListColours + mc.getString(4) + ",";
	    	} while (mc.moveToNext());
	    	
	    	// The extra comma turns the trailing "," into ",,", which replace then strips. For
	    	// example, "85,86," becomes "85,86,," and then "85,86". Only the pair at the end goes,
	    	// so an empty field keeps its place.
	    	bottomMenuListID = bottomMenuListID + ",";
	    	bottomMenuListHeading = bottomMenuListHeading + ",";
	    	bottomMenuListArticleID = bottomMenuListArticleID + ",";
	    	bottomMenuListColours = bottomMenuListColours + ",";
	    	bottomMenuListID = bottomMenuListID.replaceAll(",,$", "");
	    	bottomMenuListHeading = bottomMenuListHeading.replaceAll(",,$", "");
	    	bottomMenuListArticleID = bottomMenuListArticleID.replaceAll(",,$", "");
	    	bottomMenuListColours = bottomMenuListColours.replaceAll(",,$", "");
	    	
	    }
    	// The strings hold copies of the values, so the cursor and adapter can be closed before
    	// the menu is built.
    	mc.close();
    	mdb.close();
        
        String PREFS_NAME = "MyPref";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastupdated=settings.getString("lastupdated", "");
        String updateavailable=settings.getString("updateavailable", "");
        
        Log.w("hmmm","prefs");
        TextView updateTxt = (TextView) findViewById(R.id.updateText);
        LinearLayout updateimage = (LinearLayout) findViewById(R.id.updateButton);
		
		updateimage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opens UpdateActivity with request code 0.
            	Intent i = new Intent(v.getContext(), UpdateActivity.class);
                startActivityForResult(i, 0);
            }
        });
        
    	ImageView backBtn = (ImageView) findViewById(R.id.btnExit);
		backBtn.setOnClickListener(new View.OnClickListener(){

		public void onClick(View arg0) {
			// Finishing triggers onDestroy, which removes the GPS listener.
			Pharmacy.this.finish();
			}
        });
    }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	      super.onCreateOptionsMenu(menu);
	      CreateMenu(menu);
	      // Returning true lets the menu be shown.
	      return true;
	 }
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	      return MenuChoice(item);
	 }
	
	 private void CreateMenu(Menu menu)
     {
         // The limit of -1 keeps trailing empty fields, so the heading and ID arrays keep one
         // element per row. Each item gets i as both its ID and its order, which MenuChoice maps
         // back to index i. For example, IDs "85,86,90" give the pill, principles and about icons.
         String[] MENUHEADINGS = this.bottomMenuListHeading.split(",", -1);
         String[] MENUARTICLEIDS = this.bottomMenuListArticleID.split(",");
         String[] MENUIDS = this.bottomMenuListID.split(",", -1);
         for(int i = 0; i < MENUHEADINGS.length; i++)
         {
             MenuItem mnu1 = menu.add(0, i, i, MENUHEADINGS[i]);
             if (MENUIDS[i].equals("85")){
            	  mnu1.setIcon(R.drawable.pill);
            	}
            	else if (MENUIDS[i].equals("86")){
            	  mnu1.setIcon(R.drawable.principles);
            	}
            	else if (MENUIDS[i].equals("87")){
            	  mnu1.setIcon(R.drawable.purpose);
            	}
            	else {
            	  mnu1.setIcon(R.drawable.about);
            	}
         }
         
         // Fixed items use IDs 98 to 101. MenuChoice tests these before its index loop, so they
         // take precedence over a row index with the same value.
         MenuItem mnu99 = menu.add(0, 98, 98, "Search");
         mnu99.setIcon(R.drawable.search);
         MenuItem mnu2 = menu.add(0, 99, 99, "Update");
         mnu2.setIcon(R.drawable.update);
         MenuItem mnu3 = menu.add(0, 100, 100, "Pharmacy");
         mnu3.setIcon(R.drawable.pharmacy);
         MenuItem mnu4 = menu.add(0, 101, 101, "Feedback");
         mnu4.setIcon(R.drawable.feedback);
     }
	 private boolean MenuChoice(MenuItem item)
     {
         String[] MENUIDS = this.bottomMenuListID.split(",", -1);
         String[] MENUHEADINGS = this.bottomMenuListHeading.split(",", -1);
         String[] MENUARTICLEIDS = this.bottomMenuListArticleID.split(",", -1);
         String[] MENUCOLOURS = this.bottomMenuListColours.split(",", -1);
         if(item.getItemId() == 98)
         {
        	 Log.w("hmmm","searchmenu");
        	 Intent myIntent = new Intent(this, SearchActivity.class);
             startActivity(myIntent);
         }
         else if(item.getItemId() == 99)
         {
        	 Log.w("hmmm","updatehmenu");
        	 Intent myIntent = new Intent(this, UpdateActivity.class);
        	 startActivity(myIntent);
         }
         else if(item.getItemId() == 100)
         {
        	 Log.w("hmmm","pharmacy");
        	 LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

             // With GPS off, the user is only asked to enable it and this screen stays. Otherwise
             // the screen is replaced by a fresh Pharmacy, which redoes the fix, pins and fetch
             // from the start.
             if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                 buildAlertMessageNoGps();
             }
             else{
            	 finish();
            	 Intent myIntent = new Intent(this, Pharmacy.class);
            	 startActivity(myIntent);	 
             }

         }
         else if(item.getItemId() == 101)
         {
        	 Log.w("hmmm","feedback");
        	 Intent myIntent = new Intent(this, Feedback.class);
        	 startActivity(myIntent);
         }
         else
         {
        	 // Finds the row whose index equals the item ID. An article ID of "0" opens a section
        	 // list under that row's ID; any other value opens that article. Both pass the row's
        	 // colour and heading.
        	 for(int i = 0; i < MENUHEADINGS.length; i++)
             {
                 if(item.getItemId() == i)
                 {
                	 if (MENUARTICLEIDS[i].equals("0")){
                		 Intent myIntent = new Intent(this, AntibioticGuidelinesActivity.class);
                         myIntent.putExtra("parentid", MENUIDS[i]);
                         myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
                         myIntent.putExtra("sectionHeading",MENUHEADINGS[i]);
                         startActivity(myIntent);
                         return true;
                	 }
                	 else {
                		 Intent myIntent = new Intent(this, ArticleActivity.class);
                         myIntent.putExtra("articleid", MENUARTICLEIDS[i]);
                         myIntent.putExtra("sectionColour", MENUCOLOURS[i]);
                         myIntent.putExtra("sectionHeading",MENUHEADINGS[i]);
                         startActivity(myIntent);
                         return true;
                	 }
                 }
             }
             // No row matched, so false leaves the selection unhandled.
             return false;
         }
         // Reached only for the four fixed items.
         return true;
     }
	 
	
	/**
	 * Stops the location updates that onCreate asked for, so GPS stops with the screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// myLocationListener is set only in the online branch of onCreate, so offline this check
		// skips removeUpdates, whose manager field is also unset then.
		if (myLocationListener != null)
			myLocationManager.removeUpdates(myLocationListener);
	}

	@Override
	protected boolean isRouteDisplayed() {
     // MapActivity requires this; no route is drawn on this map.
     return false;
	}
	/**
	 * Only onLocationChanged acts; provider and status changes are ignored.
	 */
	private class MyLocationListener implements LocationListener{

		public void onLocationChanged(Location argLocation) {

                      // Same microdegree conversion as in onCreate: degrees times 1E6, truncated
                      // to int.
                      GeoPoint myGeoPoint = new GeoPoint(
                                      (int)(argLocation.getLatitude()*  1E6),
                                      (int)(argLocation.getLongitude()* 1E6));

                      CenterLocation(myGeoPoint);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider,
					int status,
					Bundle extras) {
		}
				
	}
	
	/**
	 * myMapController is assigned in the same online branch that registers the listener, so it is
	 * set whenever a fix arrives here.
	 */
	private void CenterLocation(GeoPoint centerGeoPoint){
      myMapController.animateTo(centerGeoPoint);

}

	/**
	 * Says no location was found; OK closes the screen. Shown for a missing fix and for a failed
	 * pharmacy fetch.
	 */
	private void noLocation() {
        	// Called from the catch in onCreate and from the Runnable posted with runOnUiThread,
        	// so it runs on the UI thread both times.
        	AlertDialog alertDialog = new AlertDialog.Builder(Pharmacy.this).create();
        	alertDialog.setTitle("Sorry");
        	alertDialog.setMessage("GPS Location could not be found.");
        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

        	      public void onClick(DialogInterface dialog, int which) {
        	    	  Log.d("AlertDialog", "Positive");
        	    	  Pharmacy.this.finish();
        	        return;
        	    } });

        	alertDialog.show();
	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap, so the user must choose. Yes opens
	 * the system location settings and leaves this screen as it is; the user must pick Pharmacy
	 * again afterwards.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Your GPS seems to be disabled and is needed for this area, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
