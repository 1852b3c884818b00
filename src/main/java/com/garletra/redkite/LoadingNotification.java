/*
 * Sends a tap on a push notification to the right screen. onResume checks the stored email and the
 * intent extras. A noteid opens NotificationsActivity, a homeworkid opens HomeworkActivity, and
 * anything else goes through startLeeds, which picks the login or splash screen by whether a
 * session is stored. onResume does this on every resume, not only on first creation.
 */
package com.garletra.redkite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.garletra.redkite.data.UserSettings;

public class LoadingNotification extends FragmentActivity{
	private static final String logTag = "TAG";
	
	@Override
	public void onResume()
	{
		 super.onResume();
		 
		 Bundle extras = getIntent().getExtras();
		 
		 UserSettings userSettings = new UserSettings(getApplicationContext());
		 
		 String email = userSettings.email();
        if (! email.equals(""))
        {   
			Log.d(logTag,"Logged In");
            if(extras != null)
            {
				Log.i(logTag, "User clicked notification. Message: " + extras.getString("alert") );
				
	            // noteid is checked first, so an intent carrying both keys opens the notifications
	            // screen. The clear-task flags start the target as the root of a new task.
	            if (extras.containsKey("noteid"))
	            {
					String noteID = extras.getString("noteid");
					Log.d(logTag,"noteid" + noteID);
					
					Intent in = new Intent(this, NotificationsActivity.class);  
					in.putExtra("edit_id", noteID);
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(in);					
	            }
	            else if (extras.containsKey("homeworkid"))
	            {
					String homeworkID = extras.getString("homeworkid");
					Log.d(logTag,"homeworkid" + homeworkID);
					
					Intent in = new Intent(this, HomeworkActivity.class);  
					// HomeworkActivity reads this extra when it builds its URL and sends it as
					// homework_id.
					in.putExtra("homeworkid", homeworkID);
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(in);					
	            }
	            else
	            {
	                Log.d(logTag,"No Note ID or HomeworkID");            	
	                startLeeds();
	            }
            }
            else
            {
                Log.d(logTag,"No Bundle");             	
                startLeeds();
            }
        }
        else
        {
            startLeeds();           	
        }
	}
	
	public void startLeeds()
	{
		 UserSettings userSettings = new UserSettings(getApplicationContext());

        // startLeeds is also reached when the email is empty or no extras came with the intent. It
        // opens LoginActivity when no session is stored, otherwise SplashActivity.
        if (userSettings.session().equals(""))
        {
		   	Intent mainIntent = new Intent(Intent.ACTION_MAIN);
	        mainIntent.setClass(LoadingNotification.this, LoginActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(mainIntent);
        }
        else
        {
		   	Intent mainIntent = new Intent(Intent.ACTION_MAIN);
	        mainIntent.setClass(LoadingNotification.this, SplashActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(mainIntent);
        }	
        
		Log.d(logTag,"startLeeds");   
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);    
		setContentView(R.layout.loading_notifications);
	}
}
