package com.welteria.nhs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.welteria.nhs.functions.NetworkCheck;
import com.welteria.nhs.functions.URLParser;

/**
 * Launch screen: records in "MyPref" whether the server reports newer content, waits up to
 * _splashTime, then hands over to AntibioticGuidelinesActivity.
 */
public class SplashScreen extends Activity {	
	
	/**
	 * In milliseconds. This is an upper bound only, since a touch ends the wait early.
	 */
	protected int _splashTime = 2000; 
	boolean isThereInternet;
	NetworkCheck networkCheck = new NetworkCheck();
	URLParser urlParser = new URLParser();
	private Thread splashThread;
	private boolean touched;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.splash);
      
     final SplashScreen splashScreen = this;
      
    //clears memory
      System.gc();
      
      // The connectivity check and the update request run on this thread, so the UI thread is not
      // held up by them.
      splashThread = new Thread() {
         @Override
         public void run() {
            try {
            	  Log.w("hmmm","1111111");
            	  
        	      ConnectivityManager cm =
        	          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	
        	      // If any one of wifi, mobile or the active network is connected, the device
        	      // counts as online.
        	      isThereInternet = false; 

        	      NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        	      if (wifiNetwork != null && wifiNetwork.isConnected()) {
        	      	isThereInternet = true;
        	      }    

        	      NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	      if (mobileNetwork != null && mobileNetwork.isConnected()) {
        	      	isThereInternet = true;
        	      }
        	
        	      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        	      if (activeNetwork != null && activeNetwork.isConnected()){
        	       isThereInternet = true;
        	      }
                  
				  Log.w("hmmm","2222222");
				  
				  //get the locations of existing stored data into local "prefs"
				  String prefName = "MyPref";
		          SharedPreferences prefs = getSharedPreferences(
		              prefName, Context.MODE_PRIVATE);
		          
		          Log.w("hmmm","333333");
		          
		          //get the date of last update and check for new update
		          String lastupdate = prefs.getString("lastupdated","2012-04-29 00:00:00");
		          
		       // We need an Editor object to make preference changes.
			      SharedPreferences.Editor editor = prefs.edit();
			      Log.w("hmmm","4444444");
		          
			      //if there is an internet connection check for updates
			      if(isThereInternet){
		          
		          //encode date for update check
		          lastupdate = lastupdate.replace(":","dot");
		          // Encodes the timestamp for the request, e.g. "2012-04-29 00:00:00" becomes
		          // "2012-04-29sp00dot00dot00".
		          lastupdate = lastupdate.replace(" ","sp");
		
				  	String updatesAvailable = "0";
				  	
				  	//check if there are updates to menu and article
				  	try{
				  		// If UpdateCheck throws, updatesAvailable stays "0" and "no" is stored.
				  		updatesAvailable = urlParser.UpdateCheck(lastupdate);
				  		updatesAvailable = updatesAvailable.trim();
				  	}catch(Exception e){
				  		
				  	}		
				  	
				  	//save to prefs in the event of updates being found 
					Log.w("hmmm","checking for updates");
					
					// Only the exact reply "1", after trimming, counts as an update.
					if(updatesAvailable.equals("1")){
						editor.putString("updateavailable", "yes");
						Log.w("hmmm","updates found");
						editor.commit();
					}else{
						editor.putString("updateavailable", "no");
						Log.w("hmmm","no updates found");
						editor.commit();
					}
				  }else{
					  //no internet so dont check
					  Log.w("hmmm","no internet so no updates found");
					  editor.putString("updateavailable", "no");
					  editor.commit();
				  }
				  // Locks the thread object only for the wait, which releases it, so a touch never
				  // waits for the update check. Returns on timeout or on the notifyAll from a touch,
				  // or at once if the touch came during the check. Both paths fall through to finally.
				  synchronized(this){
					  if(!touched)
						  wait(_splashTime);
				  }
            } catch(InterruptedException e) {}
            finally {
               // Runs on every exit from the try, including interruption, so the app always moves
               // on to the main screen.
               finish();
               Intent i = new Intent();
              
	           i.setClass(splashScreen, AntibioticGuidelinesActivity.class);
	           startActivity(i);
        }
      }

    };

    splashThread.start();

    
  }

    @Override 
    public boolean onTouchEvent(MotionEvent evt) 
    { 
       // Only a touch-down wakes the thread. Every event is reported as consumed.
       if(evt.getAction() == MotionEvent.ACTION_DOWN) 
       {
         synchronized(splashThread){  
           touched = true;
           splashThread.notifyAll();
         }
       }
       return true;
    }
 
}
