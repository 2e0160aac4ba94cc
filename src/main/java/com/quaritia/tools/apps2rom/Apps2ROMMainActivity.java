package com.quaritia.tools.apps2rom;

/**
 * @ Activity started on versions of Android equal or newer than Eclair and older
 @ than API level 11.
 * 
 *
 */
public class Apps2ROMMainActivity extends Apps2ROMActivity {
		
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 * 
	 * Save configuration and wait for any running
	 * process to end before going back.
	 */
	@Override
	public void onBackPressed() {
		saveConfiguration();
		if(runningProcess != null){
        	// Same wait as on older versions, done before super.onBackPressed finishes the
        	// activity.
        	while(runningProcess.isAlive()){}
        }
		super.onBackPressed();
	}
}
