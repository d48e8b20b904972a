/*
 * Shows a feedback form, checks three of its fields and posts the whole form as one URL-encoded
 * message to a web endpoint on a background thread, closing the screen only after a response with
 * status under 300. onCreate also reads top-level menu rows from MenuDBAdapter into four
 * comma-joined strings held in fields. CreateMenu and MenuChoice later split those strings back
 * into parallel arrays, so all four must keep the same row order. Two toggle buttons set callme,
 * which the submit handler reads at click time to choose the preferred-contact text.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteria.nhs.database.MenuDBAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Feedback extends Activity implements View.OnClickListener {
	Button mButton ;
	ImageView mImage;
	EditText mText;
	EditText fbcontact;
	private Vibrator myVib;
	/**
	 * 1 means email contact and 2 means telephone; the two toggle buttons set it and the submit
	 * handler reads it.
	 */
	int callme = 1;
	Button callbutton, emailbutton;
	
	/**
	 * These four hold one value per menu row, in the same order and joined by commas, so after
	 * splitting, index i in each refers to the same row.
	 */
	String bottomMenuListID= "";
	String bottomMenuListHeading = "";
	String bottomMenuListArticleID ="";
	String bottomMenuListColours = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE); 
        Log.w("hmmm","in there");
        ImageView mButton= (ImageView) findViewById(R.id.btnSubmit);
        final EditText fbname= (EditText)findViewById(R.id.fbname);
        final EditText fborganisation= (EditText)findViewById(R.id.fborganisation);
        final EditText fbemail= (EditText)findViewById(R.id.fbemail);
        final EditText fbphone= (EditText)findViewById(R.id.fbphone);
        final EditText fbnotes= (EditText)findViewById(R.id.fbnotes);
        fbcontact= (EditText)findViewById(R.id.fbcontact);
        mButton.setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
            
            	HttpClient httpclient = new DefaultHttpClient();
                String callmetext = "\n\nPreferred Contact : Email";
            
               // callme is read when the button is pressed, so whichever toggle was tapped last
               // decides; the when-to-call text is only included for telephone.
               if(callme==2){
            	   callmetext = "\n\nPreferred Contact : Telephone\n\nWhen To Call : " + fbcontact.getText().toString();
               }
         		   String tempmessage ="Name : "+fbname.getText().toString()+"\n\nOrganisation : "+fborganisation.getText().toString()+"\n\nEmail : "+fbemail.getText().toString()+"\n\nTelephone : "+fbphone.getText().toString()+callmetext+"\n\nNotes : "+fbnotes.getText().toString();
				
				try 
				{
					// Only the message is encoded because it is the one free-text value in the
					// form body; spaces become + and line breaks %0A, so the newlines survive the
					// post. UTF-8 is a charset every Java platform must support, so the catch is
					// not expected to run.
					tempmessage = URLEncoder.encode(tempmessage, "UTF-8");
				} 
				catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
	
				String postdata = "to=enquiries@feedback.example&subject=NHS+Antibiotic+Guidelines+-+Feedback&message="+tempmessage+"&passphrase=YOUR_PASSPHRASE";
				
            	 // Only name, email and notes are checked; organisation, phone and when-to-call
            	 // may be blank.
            	 if(!fbname.getText().toString().equals("") && !fbemail.getText().toString().equals("") && !fbnotes.getText().toString().equals(""))
 				{
					// Sent off the UI thread; the form closes only once the server has taken it.
					new Thread() {
						public void run() {
							boolean sent = false;
							try 
							{
			            		 HttpPost postRequest = new HttpPost("http://www.feedback.example/primary-care/xml/emails.php");
			            		 StringEntity form = new StringEntity(postdata);
			            		 form.setContentType("application/x-www-form-urlencoded");
			            		 postRequest.setEntity(form);
			 				    // Any status below 300 counts as delivered, e.g. 200 gives true
			 				    // while 404 or 500 gives false; an exception skips this assignment
			 				    // and leaves sent false.
			 				    sent = httpclient.execute(postRequest).getStatusLine().getStatusCode() < 300;
							} 
							catch (UnsupportedEncodingException e) {e.printStackTrace();} 
							catch (ClientProtocolException e) {e.printStackTrace();} 
							catch (IOException e) {e.printStackTrace();}
							
							final boolean done = sent;
							// finish and Toast must run on the UI thread, so the result is handed
							// back here; on failure the activity stays open with its fields filled
							// in so the user can retry.
							runOnUiThread(new Runnable() {
								public void run() {
									if(done)
									{
										finish();
							        	Toast.makeText(getApplicationContext(),"Your feedback has been submitted for review. Thank you.", Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(getApplicationContext(),"Your feedback could not be sent. Please try again.", Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}.start();
 				}
            	 else
            	 {
            		 Toast.makeText(getApplicationContext(),"Please ensure all fields are complete before submitting.", Toast.LENGTH_LONG).show();
            	 }
	        }});
        Log.w("hmmm","finish button");
        
        MenuDBAdapter mdb = new MenuDBAdapter(this);
		try 
		{
			mdb.open(this);
		} 
		catch (SQLException e2) {e2.printStackTrace();}

		Log.w("hmmm","guessing this may not be seen");
		// Rows of menu "0" feed the options menu; columns 0, 3, 2 and 4 are taken as ID, heading,
		// article ID and colour.
		Cursor mc = mdb.getMenus("0");
		if(mc.moveToFirst())
		{
			do 
			{
				bottomMenuListID += mc.getString(0) + ",";
				bottomMenuListHeading += mc.getString(3) + ",";
				bottomMenuListArticleID += mc.getString(2) + ",";
				bottomMenuListColours += mc.getString(4) + ",";
			}
			while(mc.moveToNext());
			
			// Strip the trailing separator
			bottomMenuListID = bottomMenuListID + ",";
			bottomMenuListHeading = bottomMenuListHeading + ",";
			bottomMenuListArticleID = bottomMenuListArticleID + ",";
			bottomMenuListColours = bottomMenuListColours + ",";
			// Worked example: IDs 5 and 7 give "5,7," after the loop and "5,7,," after the extra
			// comma, and the regex removes the final pair to leave "5,7".
			bottomMenuListID = bottomMenuListID.replaceAll(",,$","");
			bottomMenuListHeading = bottomMenuListHeading.replaceAll(",,$","");
			bottomMenuListArticleID = bottomMenuListArticleID.replaceAll(",,$","");
			bottomMenuListColours = bottomMenuListColours.replaceAll(",,$","");
		}	
		// If no rows came back, all four strings stay empty.
		mc.close();
		mdb.close();
        
     // RETRIEVE SHARED PREFERENCES
  		String prefName = "MyPref";
  		SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
  		prefs.getString("lastupdated", "");
  		prefs.getString("updateavailable","");
  		Log.w("hmmm","prefs");

  		TextView updatetext = (TextView)findViewById(R.id.updateText);
  		LinearLayout updateimage = (LinearLayout)findViewById(R.id.updateButton);
        // Tapping the update banner opens UpdateActivity.
        updateimage.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) 
            {
				Intent i = new Intent(v.getContext(), UpdateActivity.class);
				startActivityForResult(i, 0);
            }
        });
        
        callbutton=(Button)findViewById(R.id.callbut);
        emailbutton=(Button)findViewById(R.id.emailbut);
        
        callbutton.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) 
            {
            	// The contact field is looked up again before being shown; it is visible only in
            	// telephone mode, and black versus grey text marks the active choice.
            	fbcontact = (EditText)findViewById(R.id.fbcontact);
            	fbcontact.setVisibility(View.VISIBLE);
            	callbutton.setTextColor(Color.BLACK);
            	emailbutton.setTextColor(Color.GRAY);
            	callme=2;
            }
        });
        
        emailbutton.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) 
            {
            	fbcontact = (EditText)findViewById(R.id.fbcontact);
            	fbcontact.setVisibility(View.INVISIBLE);
            	emailbutton.setTextColor(Color.BLACK);
            	callbutton.setTextColor(Color.GRAY);
            	callme=1;
            }
        });

        
  		ImageView backBtn = (ImageView) findViewById(R.id.btnExit);
		// The activity itself handles the exit image's clicks through its own onClick.
		backBtn.setOnClickListener(this);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return MenuChoice(item);
	}	
	
	
	private void CreateMenu(Menu menu)
	{
		// The -1 limit keeps trailing empty entries, so array lengths match the row count; with no
		// rows the empty string splits into one empty entry, and one untitled item is added.
		String [] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
		bottomMenuListArticleID.split(",");
		String [] MENUIDS = bottomMenuListID.split(",", -1);
		
		for(int i = 0;i < MENUHEADINGS.length; i++)
		{
			// Item ID and order equal the row index i, which MenuChoice uses to find the same row
			// again.
			MenuItem mnu1 = menu.add(0, i, i, MENUHEADINGS[i]);
			
			// Three specific menu IDs get their own icons; every other row gets the about icon.
			if(MENUIDS[i].equals("85")) // PILL
				mnu1.setIcon(R.drawable.pill); 
			else if(MENUIDS[i].equals("86")) // PRINCIPLES
				mnu1.setIcon(R.drawable.principles);
			else if(MENUIDS[i].equals("87")) // PURPOSE
				mnu1.setIcon(R.drawable.purpose);
			else
				mnu1.setIcon(R.drawable.about);
		}
		// Fixed items use IDs 98 to 101, kept apart from the row indexes so MenuChoice can test
		// them first.
		menu.add(0,98,98,"Search").setIcon(R.drawable.search);
		menu.add(0,99,99,"Update").setIcon(R.drawable.update);
		menu.add(0,100,100,"Pharmacy").setIcon(R.drawable.pharmacy);
		menu.add(0,101,101,"Feedback").setIcon(R.drawable.feedback);
	}
		
	private boolean MenuChoice(MenuItem item)
	{
		// Splits the same strings as CreateMenu, so index i matches item ID i.
		String [] MENUIDS = bottomMenuListID.split(",", -1);
		String [] MENUHEADINGS = bottomMenuListHeading.split(",", -1);
		String [] MENUARTICLEIDS = bottomMenuListArticleID.split(",", -1);
		String [] MENUCOLOURS =bottomMenuListColours.split(",", -1);
		
		if(item.getItemId() == 98) {
			Log.w("hmmm","searchmenu");
			startActivity(new Intent(this,SearchActivity.class));
		}
		else if(item.getItemId() == 99) {
			Log.w("hmmm","updatehmenu");
			startActivity(new Intent(this,UpdateActivity.class));
		}
		else if(item.getItemId() == 100) {
			
			Log.w("hmmm","pharmacy");
			final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		    // Pharmacy opens only when the GPS provider is on; otherwise a dialog offers the
		    // location settings, and true is still returned.
		    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
		        buildAlertMessageNoGps();
		    }
		    else
		    	startActivity(new Intent(this,Pharmacy.class));
		}
		else if(item.getItemId() == 101) {
			Log.w("hmmm","feedback");
			// Starts a new Feedback instance on top of this one.
			startActivity(new Intent(this,Feedback.class));
		}
		else
		{
			for(int i = 0;i < MENUHEADINGS.length; i++)
			{
				if(item.getItemId() == i) 
				{
					// An article ID of "0" opens a section list keyed by the row's ID as parentid;
					// any other value opens that article directly. Both paths pass the row's
					// colour and heading along.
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
			// No row index matched, so the selection is reported as not handled.
			return false;
		}
		return true;
	}
	
	
	public void onClick(View arg0)
	{
		// Vibrates for 50 ms as tap feedback, then closes the form without sending.
		myVib.vibrate(50);
		finish();
	}
	
	
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so back cannot dismiss it; the user must pick Yes, which opens the
	    // system location settings, or No, which cancels the dialog.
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
