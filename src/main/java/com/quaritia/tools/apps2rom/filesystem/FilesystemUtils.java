/*
 * Moves user-installed apps into the system partition and supports that work with root shell
 * commands, free-space queries and asset extraction. The main path runs through two generated
 * shell scripts. saveApps2ROMScript joins one getMoveCode block for each enabled app into a script
 * kept in the app's files directory. saveApps2ROMLoaderScript writes a loader that remounts
 * /system read-write, runs that script and remounts it read-only, and copyApps2ROMLoaderScript
 * installs the loader into the init.d directory. The only shared state is the static fileSystemRW
 * flag, which remount sets and checkHasLib reads, so checkHasLib only inspects files after a
 * successful read-write remount.
 */
package com.quaritia.tools.apps2rom.filesystem;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.quaritia.tools.apps2rom.Apps2ROMInterface;
import com.quaritia.tools.apps2rom.pojo.AppInfo;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Mount;
import com.stericson.RootTools.exceptions.RootToolsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Constants such as SUCCESS, ERROR_UNKNOWN, TAG, the path constants and the script names are used
 * unqualified, so they come from Apps2ROMInterface, and every method here is static.
 */
public class FilesystemUtils implements Apps2ROMInterface{
	
	/**
	 * Tracks only remounts made through remount(); a remount done any other way leaves it
	 * unchanged. It starts false, so checkHasLib reports no library until remount(READ_WRITE) has
	 * succeeded.
	 */
	private static boolean fileSystemRW = false;
		/**
	 * Check if file system is rw
	 * @return rw status
	 */
	public static boolean isFileSystemRW() {
		return fileSystemRW;
	}
	

	/**
	 * The system and user variants differ only in the mount point passed in, and both report
	 * megabytes from StatFs.
	 */
	public static float getSystemFreeSpace() {
		return getFreeSpace(SYSTEM_ROM_ROOT_PATH);
	}

	public static float getSystemUsedSpace() {
		return getUsedSpace(SYSTEM_ROM_ROOT_PATH);
	}

	public static float getUserFreeSpace() {
		return getFreeSpace(USER_ROOT_PATH);
	}

	public static float getUserUsedSpace() {
		return getUsedSpace(USER_ROOT_PATH);
	}

	/**
	 * Get free space of a partition
	 * @param filename
	 * @return space in MB, float
	 */
	private static  float getFreeSpace(final String filename) {
		StatFs stat = new StatFs(filename);
        // The cast to long happens before the multiplication so the product cannot overflow int:
        // 4096-byte blocks times 600000 available blocks is 2,457,600,000 bytes, which is above
        // 2,147,483,647. Dividing by 1048576 (2^20) then gives 2343.75 MB.
        long availSize = (long) stat.getBlockSize() *
            stat.getAvailableBlocks();
		return availSize/1048576f;
	}
	/**
	 * Get used space of a partition
	 * @param filename
	 * @return space in MB, float
	 */
	private static  float getUsedSpace(final String filename) {
		StatFs stat = new StatFs(filename);
        // Used space is the total block count minus the available blocks. StatFs counts blocks
        // reserved for root as unavailable, so this figure includes them.
        long usedSize = (long) stat.getBlockSize() *
            (stat.getBlockCount() - stat.getAvailableBlocks());
		return usedSize/1048576f;
	}

	/**
	 * Check if a file or a dir exists
	 * @param filename
	 * @return true/false
	 */
	public static boolean fileExists(final String filename) {
		final File file = new File(filename);
		return file.exists();
	}

	/**
	 * Get size of the file
	 * @param path
	 * @return size in MB
	 */
	public static float getSize(final String path) {
		final File node = new File(path);
		// The recursive overload returns a byte count, and this overload divides it once to get
		// megabytes.
		return getSize(node)/1048576f;
	}

	/**
	 * Get size of the file, recursing into directories
	 * @param node
	 * @return size in bytes
	 */
	private static float getSize(final File node){
		// A path that does not exist adds 0, so a missing file or directory yields a size of 0
		// rather than an error.
		long size = 0; 
		if(node.exists()) {
			if(node.isFile()) {
				size = node.length();
			}
			else {
				for (final File subNode : node.listFiles()) { 
					// Directory sizes are summed depth-first. Each step adds the float from the
					// recursive call and truncates the total back to a long.
					size = (long) (size + getSize(subNode)); 
				} 
			} 
		} 
		return size;
	} 

	/**
	 * Change permission of a file
	 * @param fullPath
	 * @param permissions
	 */
	public static void setPermissions(final String fullPath, final int permissions){
		try {
			// The int is written in decimal, so callers must pass 644 to get mode 644. The Java
			// octal literal 0644 is 420 in decimal and would produce "chmod 420". Failures are
			// only printed, and the caller receives no status.
			RootTools.sendShell("chmod " + permissions + " " + fullPath, 0);
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final RootToolsException e) {
			e.printStackTrace();
		} catch (final TimeoutException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Extracts file present in assets to the given destination path
	 * @param context
	 * @param fileName
	 * @param destFullPath
	 * @throws IOException
	 */
	public static void extractFromAssets(final Context context, final String fileName, final String destFullPath) throws IOException {
		// The nested try/finally blocks close the output before the input. If the FileOutputStream
		// constructor throws, the asset stream is still closed.
		final InputStream in = context.getResources().getAssets().open(fileName);

		try {
			final OutputStream out = new FileOutputStream(destFullPath);
			try {
				final byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until
				// then. A read of 0 bytes would also end the loop.
				while((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	/**
	 * Extracts file present in assets to application files directory, saved with same name
	 * @param context
	 * @param fileName
	 * @throws IOException
	 */
	public static void extractFromAssetsToAppData(final Context context, final String fileName) throws IOException {
		// Writes the asset under the same name into the private files directory and replaces any
		// earlier copy. The generated scripts call dexopt-wrapper and reboot from that directory,
		// so those files must already be there.
		final InputStream in = context.getResources().getAssets().open(fileName);

		try {
			final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				final byte[] buf = new byte[1024];
				int len;
				while((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Get list of all files present in system app
	 * @return list of apk names present in /system/app or /system/priv-app
	 */
	public static List<String> getSystemAPK() {
		// Only bare file names ending in .apk are collected, not full paths. A directory that does
		// not exist is skipped, and a name present in both directories appears twice in the list.
		final List<String> systemAPKs = new ArrayList<String>();
		//Search system app;
		File systemAppDir = new File(SYSTEM_ROM_APP_PATH);
		if (systemAppDir.isDirectory()) { 
			for (File systemFile : systemAppDir.listFiles() ) {
				if (systemFile.isFile() && systemFile.getName().endsWith(".apk")) {
					systemAPKs.add(systemFile.getName());
				}
			}
		}
		//Search system priv app;
		systemAppDir = new File(SYSTEM_ROM_PRIV_APP_PATH);
		if (systemAppDir.isDirectory()) { 
			for (File systemFile : systemAppDir.listFiles() ) {
				if (systemFile.isFile() && systemFile.getName().endsWith(".apk")) {
					systemAPKs.add(systemFile.getName());
				}
			}
		}
		// Sorting merges both directories into one alphabetical list, so the caller cannot tell
		// which directory an entry came from.
		Collections.sort(systemAPKs);
		return systemAPKs;
	}

	/**
	 * Return remount command for given type
	 * @param type
	 */
	private static String getRemountCommand(final String type) {
		// Looks up the device behind /system in the current mount table and builds a full remount
		// command. For type "rw" and device /dev/block/mmcblk0p9 the result is "mount -o
		// remount,rw /dev/block/mmcblk0p9 /system". It returns null when no /system entry is found
		// or when reading the mounts throws.
		String remountCommand = null;
		try {
			List<Mount> mounts = RootTools.getMounts();
			for (final Mount mountPoint : mounts) {
				if ("/system".equalsIgnoreCase(mountPoint.getMountPoint().getAbsolutePath())) {
					remountCommand = "mount -o remount,"+type+" "+mountPoint.getDevice().getAbsolutePath()+" "+mountPoint.getMountPoint().getAbsolutePath();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remountCommand;
	}

	/**
	 * Tries to fix systems rights
	 * @return 0 on success, 99 on error
	 */
	public static int fixPermissions(final String packageName) {
		int result = SUCCESS;
		// The which test runs the fix_permissions tool only if the device has it. A device without
		// it still returns SUCCESS, because only a RootTools exception turns the result into
		// ERROR_UNKNOWN.
		final String shellCommand = "if ( which fix_permissions ); then fix_permissions -f "+packageName+";fi;";
		try {
			RootTools.sendShell(shellCommand, -1);
		} catch (final IOException e) {
			result = ERROR_UNKNOWN;
			e.printStackTrace();
		} catch (final TimeoutException e) {
			result = ERROR_UNKNOWN;
			e.printStackTrace();
		} catch (final RootToolsException e) {
			result = ERROR_UNKNOWN;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Return the AppInfo path in ROM if set, otherwise a default path for the current sdk level
	 * @param app
	 * @return path of the apk in ROM
	 */
	private static String getValidPathInROM4Apps2ROM(final AppInfo app) {
		String pathInRom;
		// An explicit ROM path on the AppInfo takes precedence. Otherwise KitKat and later use the
		// priv-app directory and older releases use the app directory. The path constants are
		// joined directly to the package name, so they must end in "/". On SDK 19, com.example.foo
		// becomes SYSTEM_ROM_PRIV_APP_PATH + "com.example.foo.apk".
		if (app.getPathInROM() != null) return app.getPathInROM();
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				pathInRom = SYSTEM_ROM_PRIV_APP_PATH+app.getPackageName()+".apk";
			}
			else {
				pathInRom = SYSTEM_ROM_APP_PATH+app.getPackageName()+".apk";
			}
		}
		return pathInRom;
	}
	
	/**
	 * Return dalvik cache file name for an apk path
	 * @param apkFullPath
	 */
	private static String getDalvikCacheNameFromAPKPath(final String apkFullPath) {
		String dalvikName = new String(apkFullPath);
		if (dalvikName.startsWith("/")) {
			dalvikName = dalvikName.substring(1);
		}
		dalvikName = dalvikName.replace("/", "@");
		return dalvikName+"@classes.dex";
	}
	
	/**
	 * Return shell glob pattern for searching a package in dalvik cache
	 * @param packageName
	 * @return
	 */
	private static String getDalvikCacheNameFromPackageExtended(final String packageName) {
		return "data@app@"+packageName+"-*.apk@classes.dex";

	}

	/**
	 * Save Apps2ROMLoader script
	 * @param contextToUse
	 */
	public static void saveApps2ROMLoaderScript(final Context contextToUse) {
		//Create script
		final StringBuffer mainContent = new StringBuffer();
		// Builds the loader script, which only acts when the Apps2ROM script exists in the files
		// directory. It wraps that script between a read-write and a read-only remount of /system.
		mainContent.append("#!/system/bin/sh"+"\n");
		mainContent.append("#Apps2ROMLoader script to move apps from /data/app/ to /system/app/"+"\n");
		mainContent.append("\n");
		mainContent.append("if [ -e "+contextToUse.getFilesDir()+"/Apps2ROM ]; then"+"\n");
		// Both remount commands are resolved now from the current mount table, so the /system
		// device path is fixed into the script text at save time.
		mainContent.append(getRemountCommand(READ_WRITE)+";"+"\n");
		mainContent.append("chmod 755 "+contextToUse.getFilesDir()+"/Apps2ROM;"+"\n");
		mainContent.append(contextToUse.getFilesDir()+"/Apps2ROM;"+"\n");
		mainContent.append(getRemountCommand(READ_ONLY)+";"+"\n");
		mainContent.append("fi;"+"\n");
		mainContent.append("\n");
		mainContent.append("\n");
		mainContent.append("\n");
		//Write script
		try {
			// MODE_PRIVATE replaces any earlier script. FileNotFoundException must be caught
			// before IOException because it is a subclass, and it only arises from opening, before
			// any byte is written.
			final FileOutputStream fos = contextToUse.openFileOutput(SCRIPT_NAME_APPS2ROM_LOADER, Context.MODE_PRIVATE);
			fos.write(mainContent.toString().getBytes());
			fos.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
			// A partly written script is deleted, so that no truncated script is run as root.
			contextToUse.deleteFile(SCRIPT_NAME_APPS2ROM_LOADER);
		}
	}

	/**
	 * Produces one echo line for the script log. A call with package com.example.foo, text "Found
	 * odex file" and LOG_ODEX_FOUND echoes "Apps2ROM: Found odex file [com.example.foo][<value of
	 * LOG_ODEX_FOUND>]".
	 */
	private static String getScriptLog(final String packageName, final String log, final int code) {
		return "echo \"Apps2ROM: "+log+" ["+packageName+"]["+code+"]\";"+"\n";
	}
	
	/**
	 * Return code for moving package
	 * @param app
	 * @return shell script fragment
	 */
	private static String getMoveCode(final Context context, final AppInfo app) {
		// Emits one if/elif/else block for the app. The first branch handles
		// /data/app/<package>.apk, the elif handles suffixed names such as <package>-1.apk, and
		// the else only logs LOG_APP_NOT_FOUND. The two found branches differ only in how the user
		// apk and its cache entry are named.
		String fileContent = "";
		String appValidPathInROM = getValidPathInROM4Apps2ROM(app);
		// Drops the last four characters, which assumes the path ends in ".apk", and appends
		// ".odex". "/system/priv-app/com.example.foo.apk" becomes
		// "/system/priv-app/com.example.foo.odex".
		String odexValidPathInROM = appValidPathInROM.substring(0, appValidPathInROM.length() -4)+".odex";
		fileContent += "if [ -e /data/app/"+app.getPackageName()+".apk ]; then"+"\n";
			fileContent += 		getScriptLog(app.getPackageName(), "Found "+app.getPackageName()+" in user app ", LOG_APP_FOUND);
			// Every later step is nested inside the success branch of the copy. A failed copy
			// therefore leaves the user apk in place and only logs LOG_COPY_APP_NOK.
			fileContent += " if ( cp /data/app/"+app.getPackageName()+".apk "+appValidPathInROM+" ); then"+"\n";
				fileContent +=	getScriptLog(app.getPackageName(), app.getPackageName()+" successfully copied from user app to system app", LOG_COPY_APP_OK);
				// The user apk is removed only after the copy has succeeded. The steps after it
				// run whether or not the removal worked.
				fileContent += "  if ( rm /data/app/"+app.getPackageName()+".apk ); then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" successfully removed from user app", LOG_REMOVE_APP_OK);
				fileContent += "  else"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" was not removed from user app", LOG_REMOVE_APP_NOK);
				fileContent += "  fi;"+"\n";
				fileContent += "  if ( chmod 644 "+appValidPathInROM+" ); then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" successfully set system app permissions", LOG_SET_APP_PERMISSIONS_OK);
				fileContent += "  else"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" system app permissions not seted", LOG_SET_APP_PERMISSIONS_KO);
				fileContent += "  fi;"+"\n";
				// An existing odex is deleted and then rebuilt by dexopt-wrapper from the newly
				// copied apk. Its mode is set to 644 only if the rebuild succeeds.
				fileContent += "  if [ -e "+odexValidPathInROM+" ]; then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), "Found odex file", LOG_ODEX_FOUND);
					fileContent += "   if ( rm "+odexValidPathInROM+" ); then"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "Odex successfully removed", LOG_REMOVE_ODEX_OK);
						fileContent += "    if ( "+context.getFilesDir()+"/dexopt-wrapper "+appValidPathInROM+" "+odexValidPathInROM+" ); then"+"\n";
							fileContent += getScriptLog(app.getPackageName(), "Odex successfully rebuilt", LOG_REBUILD_ODEX_OK);
							fileContent += "     if ( chmod 644 "+odexValidPathInROM+" ); then"+"\n";
								fileContent += getScriptLog(app.getPackageName(), odexValidPathInROM+" successfully set system odex permissions", LOG_SET_ODEX_PERMISSIONS_OK);
							fileContent += "     else"+"\n";
								fileContent += getScriptLog(app.getPackageName(), odexValidPathInROM+" system odex permissions not seted", LOG_SET_ODEX_PERMISSIONS_KO);
							fileContent += "     fi;"+"\n";
						fileContent += "    else"+"\n";
							fileContent += getScriptLog(app.getPackageName(), "Odex rebuilding failed", LOG_REBUILD_ODEX_NOK);
						fileContent += "    fi;"+"\n";
					fileContent += "   else"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "Odex was not removed", LOG_REMOVE_ODEX_NOK);
					fileContent += "   fi;"+"\n";
				fileContent += "  fi;"+"\n";
				// Clears the cache entry for the old user location. For package com.example.foo it
				// is USER_APP_PATH + "com.example.foo.apk" passed through
				// getDalvikCacheNameFromAPKPath.
				fileContent += "  if [ -e /data/dalvik-cache/"+getDalvikCacheNameFromAPKPath(USER_APP_PATH+app.getPackageName()+".apk")+" ]; then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), "User dalvik-cache for "+app.getPackageName()+" found", LOG_FOUND_USER_DALVIK_CACHE_OK);
					fileContent += "   if ( rm /data/dalvik-cache/"+getDalvikCacheNameFromAPKPath(USER_APP_PATH+app.getPackageName()+".apk")+" ); then"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "User dalvik-cache removed for "+app.getPackageName(), LOG_REMOVE_USER_DALVIK_CACHE_OK);
					fileContent += "   else"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "User dalvik-cache not removed for "+app.getPackageName(), LOG_REMOVE_USER_DALVIK_CACHE_NOK);
					// This fi; has no newline, so the following else lands on the same script
					// line. The shell still parses it because the semicolon closes the inner if.
					fileContent += "   fi;";
				fileContent += "  else"+"\n";
					fileContent += 		getScriptLog(app.getPackageName(), "User dalvik-cache for "+app.getPackageName()+" not found", LOG_FOUND_USER_DALVIK_CACHE_NOK);
				fileContent += "  fi;"+"\n";
				// Also clears any cache entry for the new system path, so no stale entry remains
				// for the copied apk.
				fileContent += "  if [ -e /data/dalvik-cache/"+getDalvikCacheNameFromAPKPath(appValidPathInROM)+" ]; then"+"\n";
					fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache for "+app.getPackageName()+" found", LOG_FOUND_SYSTEM_DALVIK_CACHE_OK);
					fileContent += "   if ( rm /data/dalvik-cache/"+getDalvikCacheNameFromAPKPath(appValidPathInROM)+" ); then"+"\n";
						fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache removed for "+app.getPackageName(), LOG_REMOVE_SYSTEM_DALVIK_CACHE_OK);
					fileContent += "   else"+"\n";
						fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache not removed for "+app.getPackageName(), LOG_REMOVE_SYSTEM_DALVIK_CACHE_NOK);
					fileContent += "   fi;";
				fileContent += "  else"+"\n";
					fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache for "+app.getPackageName()+" not found", LOG_FOUND_SYSTEM_DALVIK_CACHE_NOK);
				fileContent += "  fi;"+"\n";
			fileContent += " else"+"\n";
				fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" was not copied from user app to system app", LOG_COPY_APP_NOK);
			fileContent += " fi;"+"\n";
		// The shell expands <package>-*.apk here and in the cp and rm lines that follow. This
		// catches installs whose file name carries a numeric suffix.
		fileContent += "elif [ -e /data/app/"+app.getPackageName()+"-*.apk ]; then"+"\n";
			fileContent += 		getScriptLog(app.getPackageName(), "Found "+app.getPackageName()+" in user app ", LOG_APP_FOUND);
			fileContent += " if ( cp /data/app/"+app.getPackageName()+"-*.apk "+appValidPathInROM+" ); then"+"\n";
				fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" successfully copied from user app to system app", LOG_COPY_APP_OK);
				fileContent += "  if ( rm /data/app/"+app.getPackageName()+"-*.apk ); then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" successfully removed from user app", LOG_REMOVE_APP_OK);
				fileContent += "  else"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" was not removed from user app", LOG_REMOVE_APP_NOK);
				fileContent += "  fi;"+"\n";
				fileContent += "  if ( chmod 644 "+appValidPathInROM+" ); then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" successfully set system app permissions", LOG_SET_APP_PERMISSIONS_OK);
				fileContent += "  else"+"\n";
					fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" system app permissions not seted", LOG_SET_APP_PERMISSIONS_KO);
				fileContent += "  fi;"+"\n";
				fileContent += "  if [ -e "+odexValidPathInROM+" ]; then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), "Found odex file", LOG_ODEX_FOUND);
					fileContent += "   if ( rm "+odexValidPathInROM+" ); then"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "Odex successfully removed", LOG_REMOVE_ODEX_OK);
						fileContent += "    if ( "+context.getFilesDir()+"/dexopt-wrapper "+appValidPathInROM+" "+odexValidPathInROM+" ); then"+"\n";
							fileContent += getScriptLog(app.getPackageName(), "Odex successfully rebuilt", LOG_REBUILD_ODEX_OK);
							fileContent += "     if ( chmod 644 "+odexValidPathInROM+" ); then"+"\n";
								fileContent += getScriptLog(app.getPackageName(), odexValidPathInROM+" successfully set system odex permissions", LOG_SET_ODEX_PERMISSIONS_OK);
							fileContent += "     else"+"\n";
								fileContent += getScriptLog(app.getPackageName(), odexValidPathInROM+" system odex permissions not seted", LOG_SET_ODEX_PERMISSIONS_KO);
							fileContent += "     fi;"+"\n";
						fileContent += "    else"+"\n";
							fileContent += getScriptLog(app.getPackageName(), "Odex rebuilding failed", LOG_REBUILD_ODEX_NOK);
						fileContent += "    fi;"+"\n";
					fileContent += "   else"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "Odex was not removed", LOG_REMOVE_ODEX_NOK);
					fileContent += "   fi;"+"\n";
				fileContent += "  fi;"+"\n";
				// The user cache entry for a suffixed install cannot be derived from a fixed path,
				// so the glob from getDalvikCacheNameFromPackageExtended is used instead.
				fileContent += "  if [ -e /data/dalvik-cache/"+getDalvikCacheNameFromPackageExtended(app.getPackageName())+" ]; then"+"\n";
					fileContent += getScriptLog(app.getPackageName(), "User dalvik-cache for "+app.getPackageName()+" found", LOG_FOUND_USER_DALVIK_CACHE_OK);
					fileContent += "   if ( rm /data/dalvik-cache/"+getDalvikCacheNameFromPackageExtended(app.getPackageName())+" );then"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "User dalvik-cache removed for "+app.getPackageName(), LOG_REMOVE_USER_DALVIK_CACHE_OK);
					fileContent += "   else"+"\n";
						fileContent += getScriptLog(app.getPackageName(), "User dalvik-cache not removed for "+app.getPackageName(), LOG_REMOVE_USER_DALVIK_CACHE_NOK);
					fileContent += "   fi;"+"\n";
				fileContent += "  else"+"\n";
					fileContent += 		getScriptLog(app.getPackageName(), "User dalvik-cache for "+app.getPackageName()+" not found", LOG_FOUND_USER_DALVIK_CACHE_NOK);
				fileContent += "  fi;"+"\n";
				fileContent += "  if [ -e /data/dalvik-cache/"+getDalvikCacheNameFromAPKPath(appValidPathInROM)+" ]; then"+"\n";
					fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache for "+app.getPackageName()+" found", LOG_FOUND_SYSTEM_DALVIK_CACHE_OK);
					fileContent += "   if ( rm /data/dalvik-cache/"+getDalvikCacheNameFromAPKPath(appValidPathInROM)+" ); then"+"\n";
						fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache removed for "+app.getPackageName(), LOG_REMOVE_SYSTEM_DALVIK_CACHE_OK);
					fileContent += "   else"+"\n";
						fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache not removed for "+app.getPackageName(), LOG_REMOVE_SYSTEM_DALVIK_CACHE_NOK);
					fileContent += "   fi;"+"\n";
				fileContent += "  else"+"\n";
					fileContent += 		getScriptLog(app.getPackageName(), "System dalvik-cache for "+app.getPackageName()+" not found", LOG_FOUND_SYSTEM_DALVIK_CACHE_NOK);
				fileContent += "  fi;"+"\n";
			fileContent += " else"+"\n";
				fileContent += getScriptLog(app.getPackageName(), app.getPackageName()+" was not copied from user app to system app", LOG_COPY_APP_NOK);
			fileContent += " fi;"+"\n";
		fileContent += "else"+"\n";
			fileContent += getScriptLog(app.getPackageName(), "not found in user app ", LOG_APP_NOT_FOUND);
		fileContent += "fi;"+"\n";
		fileContent += "\n";
		return fileContent;
	}
	
	/**
	 * Save Apps2ROM script using provided AppInfo list
	 * @param apps2Save
	 * @param contextToUse
	 */
	public static void saveApps2ROMScript(final Map<String, AppInfo> apps2Save, final Context contextToUse) {
		//Create script
		final StringBuffer mainContent = new StringBuffer();
		// Only apps with isApp2ROMEnabled contribute a block. Each block is preceded by a
		// "#<package>" marker line and appears in the map's iteration order. If no app is enabled,
		// the script holds only its header and blank lines.
		mainContent.append("#!/system/bin/sh"+"\n");
		mainContent.append("#Apps2ROM script to move Updated apps from /data/app/ to /system/app/"+"\n");
		mainContent.append("\n");
		for (final AppInfo app : apps2Save.values()) {
			if (app.isApp2ROMEnabled()) {
				mainContent.append("#"+app.getPackageName()+"\n");
				final String moveResult = getMoveCode(contextToUse, app);
				mainContent.append(moveResult);
			}
		}
		mainContent.append("\n");
		mainContent.append("\n");
		mainContent.append("\n");
		mainContent.append("\n");
		//Write script
		try {
			// The file name must match the one that saveApps2ROMLoaderScript's loader tests for
			// and runs in the files directory.
			final FileOutputStream fos = contextToUse.openFileOutput(SCRIPT_NAME_APPS2ROM, Context.MODE_PRIVATE);
			fos.write(mainContent.toString().getBytes());
			fos.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
			// A partly written script is deleted, so that no truncated script is run as root.
			contextToUse.deleteFile(SCRIPT_NAME_APPS2ROM);
		}
	}

	/**
	 * Reboot the device
	 * @param context
	 */
	public static void rebootDevice(final Context context) {
		try {
			// The -1 timeout is passed unchanged to RootTools. A null or empty response skips the
			// fallback, so any output at all from REBOOT_COMMAND triggers the second attempt.
			final List<String> response = RootTools.sendShell(REBOOT_COMMAND, -1);
			//If the reboot command returned output, try the reboot binary from the app files directory
			if ((response != null) && (response.size() > 0))  {
					RootTools.sendShell(context.getFilesDir()+"/reboot now", -1);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final TimeoutException e) {
			e.printStackTrace();
		} catch (final RootToolsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remount file system with parameter
	 * @param type the remount flag "ro" or "rw"
	 * @return success/failure
	 */ 
	public static boolean remount(final String type) {
		boolean status = false;
		// Any type other than READ_ONLY or READ_WRITE returns false and leaves the mount and the
		// flag unchanged. The type is upper-cased before it reaches RootTools.remount.
		if (READ_ONLY.equals(type) || READ_WRITE.equals(type)) {
			status = RootTools.remount("/system", type.toUpperCase());
			// The flag moves only after a successful remount, so a failed attempt keeps the
			// previous state.
			if (READ_WRITE.equals(type) && status)  fileSystemRW = true ;
			if (READ_ONLY.equals(type) && status)  fileSystemRW = false ;
		}
		return status;
	}
	
	/**
	 * Check that at least one script other than the Apps2ROM ones is present in system/etc/init.d/
	 * @return
	 */
	public static boolean hasValidAutoloadDir() {
		boolean hasValid = false;
		final File autoloadDir = new File(SYSTEM_AUTOLOAD_PATH);
		// A missing directory, or one that cannot be listed, returns false, and so does an empty
		// directory.
		if (autoloadDir.isDirectory()) {
			final File[] scripts = autoloadDir.listFiles();
			if ((scripts != null) && (scripts.length > 0)) {
				// Exactly one entry named after either of the app's scripts (case-insensitive)
				// gives false, because it shows no other init.d script. A single Apps2ROMLoader
				// gives false, while Apps2ROMLoader plus any second entry gives true. Any two or
				// more entries give true, whatever their names.
				if (scripts.length == 1 && (SCRIPT_NAME_APPS2ROM.equalsIgnoreCase(scripts[0].getName()) ||
						SCRIPT_NAME_APPS2ROM_LOADER.equalsIgnoreCase(scripts[0].getName()))) {
				}
				else hasValid = true;
			}
		}
		return hasValid;
	}

	/**
	 * Executes file save in app context
	 * @param context
	 * @param scriptName
	 */
	public static Result executeScript(final Context context, final String scriptName) {
		final Result result = new Result(); 
		// Runs three commands in order: make the saved script executable, run it, then sync so its
		// file changes are flushed. The script must already exist in the files directory.
		final String[] commands = { "chmod 755 "+context.getFilesDir()+"/"+scriptName, context.getFilesDir()+"/"+scriptName, "sync"};
		try {
			RootTools.sendShell(commands, 500, result, -1);
			// Shell errors surface through the Result passed to sendShell and are only logged
			// here. Exceptions replace the error with ERROR_UNKNOWN.
			if (result.getError() != SUCCESS) {
				Log.e("executeScript", "Apps2ROM: Error executing "+scriptName+" script from shell");
			}
		} catch (final IOException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final TimeoutException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final RootToolsException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Copy Loader script to system
	 * @param context
	 * @return
	 */
	public static Result copyApps2ROMLoaderScript(final Context context) {
		final Result result = new Result(); 
		// Creates init.d with mode 755 when it is absent, copies the loader from the files
		// directory and makes it executable. These writes to /system need it mounted read-write
		// first, for example through remount(READ_WRITE).
		String[] commands = { "if [ ! -e /system/etc/init.d/ ]; then mkdir /system/etc/init.d/; chmod 755 /system/etc/init.d/; fi;", 
				"cp "+context.getFilesDir()+"/Apps2ROMLoader /system/etc/init.d/Apps2ROMLoader", 
				"chmod 755 /system/etc/init.d/Apps2ROMLoader"};
		try {
			RootTools.sendShell(commands, 100, result, -1);
			if (result.getError() != SUCCESS) {
				Log.e("copyUpdateScript", "Apps2ROM: A script shell error occured while copying Apps2ROMLoader script");
			}
		} catch (final IOException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final TimeoutException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final RootToolsException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Remove Apps2ROM scripts from system
	 * @return
	 */
	public static Result removeApps2ROMLoaderScript() {
		final Result result = new Result(); 
		try {
			// Each rm is guarded by an existence test, so running this when the scripts are
			// already gone is harmless.
			String[] commands = { "if [ -e /system/etc/init.d/Apps2ROM ]; then rm /system/etc/init.d/Apps2ROM;fi;",
					"if [ -e /system/etc/init.d/Apps2ROMLoader ]; then rm /system/etc/init.d/Apps2ROMLoader;fi;"};
			RootTools.sendShell(commands, 50, result, -1);
			// A missing file is not a failure for removal, so ERROR_NO_SUCH_FILE_OR_DIRECTORY is
			// reported as SUCCESS.
			if (result.getError() == ERROR_NO_SUCH_FILE_OR_DIRECTORY) {
				result.setError(SUCCESS);
			}
			else if (result.getError() != SUCCESS) {
				Log.e("removeUpdateScript", "Apps2ROM: Error removing Apps2ROM script");
			}
		} catch (final IOException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final TimeoutException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final RootToolsException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Remove application
	 * @param packageName
	 * @param appFullPath
	 * @return result
	 */
	public static Result removeApp(final String packageName, final String appFullPath) {
		// Works in this order: disable the package, delete the apk, its odex and its dalvik-cache
		// entry, sync, then uninstall. Each pm call has its own catch-all, so a failing pm command
		// does not stop the file removal or the result handling.
		final Result result = new Result(); 
		try {
			Log.i(TAG, "Apps2ROM: Ready to remove "+packageName+" from "+appFullPath);

			//Remove package - Disable
			try {
				RootTools.sendShell("pm disable "+packageName, 10000);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			final String[] commands = { "if [ -e "+appFullPath+" ]; then rm "+appFullPath+
					";fi;","if [ -e "+appFullPath.substring(0, appFullPath.length() -4)+".odex"+" ]; then rm "+appFullPath.substring(0, appFullPath.length() -4)+".odex" +
					";fi;","if [ -e /data/dalvik-cache/"+getDalvikCacheNameFromAPKPath(appFullPath)+" ]; then rm /data/dalvik-cache/"+
					getDalvikCacheNameFromAPKPath(appFullPath)+";fi;", "sync"};
			RootTools.sendShell(commands, 100, result, 10000);
			// As in removeApp2ROMLoaderScript, a file that is already absent counts as success.
			if (result.getError() == ERROR_NO_SUCH_FILE_OR_DIRECTORY) {
				result.setError(SUCCESS);
			}
			else if (result.getError() != SUCCESS) {
				Log.e(TAG, "Apps2ROM: Error removing "+appFullPath);
			}

			//Remove package - Uninstall
			try {
				RootTools.sendShell("pm uninstall "+packageName, 10000);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "Apps2ROM: "+packageName+" removed from "+appFullPath);
		} catch (final IOException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final TimeoutException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		} catch (final RootToolsException e) {
			result.setError(ERROR_UNKNOWN);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Check if application has embedded lib in /data/data/<package>/lib
	 * @param packageName
	 * @return
	 */
	public static boolean checkHasLib(final String packageName) {
		boolean hasLib = false;
		// Returns false without touching the disk unless remount(READ_WRITE) succeeded earlier in
		// this process.
		if (isFileSystemRW()) {
			// Checks USER_DATA_PATH + package + "/" + USER_LIB_RELATIVE_PATH. Only a directory
			// with at least one entry counts as a library, so an empty lib directory gives false.
			final File file = new File(USER_DATA_PATH+packageName+"/"+USER_LIB_RELATIVE_PATH);
			if (file != null && file.exists() && file.isDirectory()) {
				final File[] libraries = file.listFiles();
				if (libraries != null && libraries.length > 0)  {
					hasLib = true;
				}
			}
		}
		return hasLib;
	}
}
