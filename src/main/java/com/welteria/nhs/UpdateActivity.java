package com.welteria.nhs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.welteria.nhs.functions.NetworkCheck;
import com.welteria.nhs.functions.URLParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the last update time and, when online, downloads menu and article changes on a worker
 * thread. Once they are written it stamps a new update time; then it returns to the main screen.
 */
public class UpdateActivity extends Activity implements Runnable{
	
	private SharedPreferences prefs;
    private String lastupdate;
    boolean isThereInternet;
    private NetworkCheck networkCheck = new NetworkCheck();
    private URLParser urlParser = new URLParser();
	
	// Needs to be in class scope to be accessed.
   	private TextView threadModifiedText;

    //handler called by the worker thread once the update has finished
    private Handler threadHandler = new Handler() {
		
			// The handler is created with the activity on the UI thread, so this runs there and
			// may touch threadModifiedText. run() sends it only after any new stamp is
			// committed.
			@Override
			public void handleMessage(Message msg) {

				//show complete message; what is 1 when the download failed
				threadModifiedText.setText(msg.what == 0 ? "Update Successfull" : "Update Failed");
      	      
				//close update screen and return to main screen
				finish();
				
		        Intent intent = new Intent();
		              
	            intent.setClass(getBaseContext(), AntibioticGuidelinesActivity.class);
	            startActivity(intent);			
			}
		};
	
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	
	        setContentView(R.layout.update);
	        
	        Log.w("hmmm","in");
	        
			  //get the locations of existing stored data into local "prefs"
			  String prefName = "MyPref";
	          prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
	          
	          //////// display last update date
	          //get the date of last update
	          String lastupdate = prefs.getString("lastupdated","2012-04-29 00:00:00");
	  		  //show the date of the last update
	  		  TextView updatetext = (TextView) findViewById(R.id.updateText);
	  		  updatetext.setText("Last Update : "+lastupdate);
	  		  
	  		  
	  		  Log.w("hmmm","network check");
	  		//check if there is an internet connection
	          
	          Log.w("hmmm","1111111");
        	  
        	      ConnectivityManager cm =
        	          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	      
        	      // Online means wifi or the active network is connected. The value is set here
        	      // before the worker starts, and Thread.start makes it visible to run().
        	      isThereInternet = false; 
        	      
        	      NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        	      if (wifiNetwork != null && wifiNetwork.isConnected()) {
        	      	isThereInternet = true;
        	      }    
	
        	      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        	      if (activeNetwork != null && activeNetwork.isConnected()){
        	       isThereInternet = true;
        	      }
	          
	          // Must be assigned before the thread starts, since the handler writes to it.
	          threadModifiedText = (TextView) findViewById(R.id.thread_modified_text);        
			
			// Start lengthy operation in a background thread
			Thread currentThread = new Thread(this);
			currentThread.start();

	    }

		/**
		 * Worker thread body. It must not touch views directly, so completion goes through
		 * threadHandler.
		 */
		@Override
		public void run() {
			
			try{	 	  
            	     
              String prefName = "MyPref";
	          prefs = getSharedPreferences(
	              prefName, Context.MODE_PRIVATE);
	          
	          //get the date of last update
              String lastupdate = prefs.getString("lastupdated","2012-04-29 00:00:00");
              
              Log.w("hmmm", "menu/article update start");
              Log.w("hmmm", lastupdate); 
              

              //encode date for update check
              lastupdate = lastupdate.replace(":","dot");
              // Same encoding as the splash screen: "2012-04-29 00:00:00" becomes
              // "2012-04-29sp00dot00dot00".
              lastupdate = lastupdate.replace(" ","sp");
              
             Log.w("hmmm", "menu/article update");
              
			 boolean updated = false;
			 if(isThereInternet){
			
				  // Menu first, then articles. Both receive the encoded timestamp and this
				  // activity as context, and report whether their download was written.
				  updated = urlParser.getMenu(lastupdate, this);
				  Log.w("cat", "menu done");
				  updated = urlParser.getArticles(lastupdate, this) && updated;
				  Log.w("cat", "article done");
			 }
						
		        // Uses the same pattern as the default value, so the next run encodes it the same
		        // way. Locale.ENGLISH keeps the digits ASCII.
		        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
				Date day = new Date();
				
				// Only a finished download moves the stamp on and clears the flag set by the splash
				// screen, so a failed one is fetched again next time.
				if(updated){
					// We need an Editor object to make preference changes.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("lastupdated", ""+dateFormat.format(day));
					editor.putString("updateavailable", "no");
					
					editor.commit();
				}
			  				  
				// short pause before notifying the handler
				Thread.sleep(100);

				// Not reached if the sleep is interrupted, in which case the screen stays open.
				threadHandler.sendEmptyMessage(updated ? 0 : 1);

			} catch (InterruptedException e) {
			}

			
		}
		

  
}
