package com.quaritia.tools.apps2rom;

/**
 * Android ICS version of MainActivity
 */
public class Apps2ROMICSActivity extends Apps2ROMMainActivity {

}
