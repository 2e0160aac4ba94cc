/*
 * Shared constants for implementing classes: absolute device paths under /data, /system and /mnt,
 * file and script names, mount mode strings, result codes and log entry codes. Interface fields
 * are implicitly public, static and final, so implementers use them unqualified. Every path
 * constant ends with a slash, so a file or directory name can be appended directly.
 */
package com.quaritia.tools.apps2rom;

import java.text.DecimalFormat;

public interface Apps2ROMInterface {

	/*
	 * Main tag name
	 */
	public static final String TAG = "Apps2ROM";
	
	/*
	 * Main paths
	 */
	static final String USER_ROOT_PATH 		= "/data/";
	static final String SYSTEM_ROM_ROOT_PATH 	= "/system/";
	/**
	 * Concatenated from the root, giving "/system/app/"; changing SYSTEM_ROM_ROOT_PATH moves every
	 * path built on it.
	 */
	static final String SYSTEM_ROM_APP_PATH 	= SYSTEM_ROM_ROOT_PATH + "app/";
	static final String SYSTEM_ROM_PRIV_APP_PATH = SYSTEM_ROM_ROOT_PATH + "priv-app/";
	static final String USER_APP_PATH 		= USER_ROOT_PATH + "app/";
	static final String USER_DATA_PATH 		= USER_ROOT_PATH + "data/";
	static final String GOOGLE_APP2SD_PATH 	= "/mnt/asec/";
	/**
	 * Has no leading slash, so it forms a full path only when placed after another directory path.
	 */
	static final String USER_LIB_RELATIVE_PATH= "lib/";
	static final String USER_DALVIK_CACHE 	= USER_ROOT_PATH + "dalvik-cache/";
	static final String SYSTEM_AUTOLOAD_PATH = SYSTEM_ROM_ROOT_PATH + "etc/init.d/";
	
	/*
	 * Definitions
	 */
	static final String USER_SYSTEM_APP_INFO 	= "userSystemAppInfo.xml";
	/**
	 * A decimal int: its digits read as mode 644 only when printed as text, while the octal
	 * literal 0644 would hold a different value.
	 */
	static final int SYSTEM_APP_PERMISSIONS 		= 644;
	static final String READ_ONLY 				= "ro";
	static final String READ_WRITE				= "rw";
	static final String SCRIPT_NAME_APPS2ROM 	= "Apps2ROM";
	static final String SCRIPT_NAME_APPS2ROM_LOADER = "Apps2ROMLoader";
	static final String REBOOT_COMMAND			= "reboot";
	static final String DEXOPT_WRAPPER			= "dexopt-wrapper";
	/**
	 * Prints at most two fraction digits and no trailing zeros, e.g. 3.5 gives "3.5" and 7.0 gives
	 * "7".
	 */
	static final DecimalFormat megaByteFormat = new DecimalFormat("###.##");
	
	
	/*
	 * Error and warning codes
	 */
	static final int SUCCESS						= 0;
	/**
	 * Error and warning codes run 1 to 12 after SUCCESS, with ERROR_UNKNOWN set apart at 99.
	 */
	static final int ERROR_UNABLE_TO_REMOUNT_FILESYSTEM = 1;
	static final int WARNING_AUTOLOAD_MIGHT_NOT_WORK  = 2;
	static final int ERROR_COPYING_SCRIPT 		= 3;
	static final int ERROR_MOVING_APPLICATIONS 	= 4;
	static final int WARNING_SCRIPT_NOT_EXISTS_IN_APP_DATA = 5;
	static final int ERROR_EXECUTING_SCRIPT 		= 6;
	static final int ERROR_REMOVING_SCRIPT 		= 7;
	static final int ERROR_OUT_OF_MEMORY 		= 8;
	static final int ERROR_NO_SUCH_FILE_OR_DIRECTORY= 9;
	static final int ERROR_INVALID_INSTALL_LOCATION	= 10;
	static final int ERROR_REMOVING_APP		= 11;
	static final int ERROR_REMOVING_DATA		= 12;
	static final int ERROR_UNKNOWN				= 99;

	
	/*
	 * Types of log (and order in log)
	 */
	static final int LOG_APP_FOUND					= 0;
	/**
	 * Log codes run 0 to 22 without gaps, and success and failure codes sit in adjacent pairs,
	 * except LOG_ODEX_FOUND at 6, which has no partner.
	 */
	static final int LOG_APP_NOT_FOUND			= 1;

	static final int LOG_COPY_APP_OK				= 2;	
	static final int LOG_COPY_APP_NOK				= 3;
	static final int LOG_REMOVE_APP_OK			= 4;
	static final int LOG_REMOVE_APP_NOK			= 5;

	static final int LOG_ODEX_FOUND				= 6;
	
	static final int LOG_REMOVE_ODEX_OK			= 7;
	static final int LOG_REMOVE_ODEX_NOK			= 8;
	
	static final int LOG_FOUND_USER_DALVIK_CACHE_OK		= 9; 	
	static final int LOG_FOUND_USER_DALVIK_CACHE_NOK	= 10;
	static final int LOG_FOUND_SYSTEM_DALVIK_CACHE_OK	= 11; 	
	static final int LOG_FOUND_SYSTEM_DALVIK_CACHE_NOK	= 12;

	static final int LOG_REMOVE_USER_DALVIK_CACHE_OK	= 13;
	static final int LOG_REMOVE_USER_DALVIK_CACHE_NOK	= 14;
	static final int LOG_REMOVE_SYSTEM_DALVIK_CACHE_OK	= 15;
	static final int LOG_REMOVE_SYSTEM_DALVIK_CACHE_NOK	= 16;

	static final int LOG_REBUILD_ODEX_OK			= 17;
	static final int LOG_REBUILD_ODEX_NOK		= 18;
	
	static final int LOG_SET_APP_PERMISSIONS_OK	= 19;
	static final int LOG_SET_APP_PERMISSIONS_KO	= 20;
	static final int LOG_SET_ODEX_PERMISSIONS_OK	= 21;
	static final int LOG_SET_ODEX_PERMISSIONS_KO	= 22;
	
	
	
}
