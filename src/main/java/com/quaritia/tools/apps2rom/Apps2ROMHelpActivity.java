package com.quaritia.tools.apps2rom;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Simple activity to display an help message explaining how to use Apps2ROM.
 */
public class Apps2ROMHelpActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen is the static tutorial layout; nothing else is set up.
        setContentView(R.layout.tutorial);
    }
}
