package com.quaritia.tools.apps2rom;

import android.view.KeyEvent;

/**
 * @ Activity started on Android's older than Eclair.
 * 
 *
 */
public class Apps2ROMLegacyActivity extends Apps2ROMActivity {
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * 
	 * As onBackPressed is not called in this OS, when
	 * Back button is pressed, save configuration, wait for
	 * any running process to end and finish the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
	        // Only the first key-down event is handled, so holding Back saves the configuration
	        // once.
	        if (event.getRepeatCount() == 0) {
		        saveConfiguration();
		        if(runningProcess != null){
		        	// Spins until the running process ends, so the activity does not finish while
		        	// that work is still under way.
		        	while(runningProcess.isAlive()){}
		        }
		        this.finish();
		    }
			break;
		}
		// The event is still passed on, so the default Back handling also runs.
		return super.onKeyDown(keyCode, event);
	}
}
