package com.quaritia.tools.apps2rom;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * @ Preferences' management activity.
 * 
 *
 */
public class Apps2ROMPreferenceActivity extends PreferenceActivity {
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * 
	 * Load preferences and set summary for PrefMinFreeSpace preference.
	 * And, when this preference is changed, check if the value is OK.
	 * If changed value is alright, update summary, and return true
	 * updated value.
	 * If value is not OK, display a message to user, return false and
	 * no value is updated in shared preferences.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // The summary shows the stored value, or the default resource string when nothing has been
        // stored yet.
        setMinSpaceMessage(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        		.getString(getApplicationContext().getString(R.string.PrefMinFreeSpace)
        				, getApplicationContext().getString(R.string.DefaultROMMinFreeSpace)));
        
        findPreference(getString(R.string.PrefMinFreeSpace))
        	.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        		@Override
        		public boolean onPreferenceChange(Preference preference, final Object newValue) {
        			int newValueInt = 0;
        			try {
        				// newValue is expected to be a String. Empty text, non-digits and values
        				// beyond int range throw NumberFormatException and are rejected.
        				newValueInt = Integer.valueOf((String) newValue);
        			} catch(NumberFormatException e) {
        				Toast.makeText(getBaseContext(), R.string.MSGNotAValidSize, 
    							Toast.LENGTH_SHORT).show();
    	        		return false;
        			}

        			// Zero is accepted and negative sizes are rejected.
        			if(newValueInt >= 0) {
        				// The summary shows the text as typed while the toast shows the parsed
        				// number: "007" displays as "007" and 7.
        				setMinSpaceMessage((String)newValue);
        				
        				Toast.makeText(getBaseContext(), getString(R.string.MSGValidSize,
        						newValueInt), Toast.LENGTH_SHORT).show();

        			} else {
        				Toast.makeText(getBaseContext(), R.string.MSGNotAValidSize,
        						Toast.LENGTH_SHORT).show();
        				// Returning false keeps the previous stored value unchanged.
        				return false;
        			}
        			// Returning true lets the preference framework persist newValue.
        			return true;
        		}
        		
        	});
    }

    /**
     * Simply update preference summary.
     * @param value
     */
	private void setMinSpaceMessage(String value) {
		findPreference(getString(R.string.PrefMinFreeSpace))
			.setSummary(getString(R.string.MSGMinimumFreeSpace, value));
	}

}
