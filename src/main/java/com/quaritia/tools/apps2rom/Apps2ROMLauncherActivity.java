package com.quaritia.tools.apps2rom;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * @ This activity is the entrypoint of this app.
 * 
 * @ A different activity is started depending on the Android version
 @ (legacy, 2.x and ICS or newer)
 * 
 * @ When switch to the selected activity is done, this activity is killed.
 * 
 *
 */
public class Apps2ROMLauncherActivity extends Activity {

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * 
	 * In onCreate, get the selected activity using Intent and
	 * switch to that activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (BuildConfig.DEBUG) Log.d("Apps2ROMLauncher", "Ready to switch activity");
		
		Intent goToActivity;
		
	    // Three API ranges: below 5 (Eclair) uses the legacy activity, 11 and up uses the ICS
	    // activity, and 5 through 10 uses the main activity.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
	    	if (BuildConfig.DEBUG) Log.d("Apps2ROMLauncher", "Using legacy version (older than Eclair)");
			// The target is chosen by action string only. Each activity therefore needs an intent
			// filter with exactly this action, or startActivity throws ActivityNotFoundException.
			goToActivity = new Intent("com.quaritia.tools.apps2rom.APPS2ROMLEGACYACTIVITY");
	    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	if (BuildConfig.DEBUG) Log.d("Apps2ROMLauncher", "Using newest version (ICS or newer)");
			goToActivity = new Intent("com.quaritia.tools.apps2rom.APPS2ROMICSACTIVITY");
	    } else {
	    	if (BuildConfig.DEBUG) Log.d("Apps2ROMLauncher", "Using main version 2.x");
			goToActivity = new Intent("com.quaritia.tools.apps2rom.APPS2ROMMAINACTIVITY");
	    }
	    if (BuildConfig.DEBUG) Log.d("Apps2ROMLauncher", "Starting main activity...");
		startActivity(goToActivity);

	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 * 
	 * onPause is called when switching to new activity.
	 * So, kill current one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (BuildConfig.DEBUG) Log.d("Apps2ROMLauncher", "Killing launcher activity!");
		// Finishing on pause keeps the launcher off the back stack, so Back from the target
		// activity does not return here. Any other pause, such as the screen turning off, also
		// ends it.
		finish();
	}

}
