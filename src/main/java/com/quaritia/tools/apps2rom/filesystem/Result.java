/*
 * Collects the stdout and stderr lines of a root shell command as ShellLog entries and maps the
 * first recognised stderr message to an Apps2ROMInterface error code. The shell library feeds
 * lines in through process and processError. A stderr line that contains the package-manager
 * prefix is held back, then joined with a newline in front of the next non-blank line. Callers
 * read the logs afterwards through the three getters, and onFailure marks the whole result as an
 * unknown error.
 */
package com.quaritia.tools.apps2rom.filesystem;

import android.util.Log;

import com.quaritia.tools.apps2rom.Apps2ROMInterface;
import com.stericson.RootTools.RootTools;

import java.util.LinkedList;

public class Result extends RootTools.Result {

	private static final String STR_CROSS_DEVICE = "cross-device";

	private static final String STR_NO_SUCH_FILE_OR_DIRECTORY = "no such file or directory";

	private static final String STR_OUT_OF_MEMORY = "out of memory";

	private static final String STR_PKGMGR = "pkg: ";

	private static final String STR_PKGMGR_INVALID_INSTALL_LOCATION = "INSTALL_FAILED_INVALID_INSTALL_LOCATION";

	/**
	 * Stays null until the first non-blank line arrives, so getLogs can return null while the two
	 * filtered getters return an empty list.
	 */
	private LinkedList<ShellLog> outputLogs = null;

	/**
	 * Pending package-manager line, merged into the next logged line whether that line arrives on
	 * stdout or stderr.
	 */
	private String pkgManagerOrigin = null;

	public LinkedList<ShellLog> getLogs() {
		return outputLogs;
	}

	public LinkedList<ShellLog> getInfoLogs() {
		LinkedList<ShellLog> infoLogs = new LinkedList<ShellLog>();
		if ((outputLogs != null) && (outputLogs.size() > 0)) {
			for (ShellLog currLog : outputLogs) {
				if (currLog.isInfo()) {
					infoLogs.add(currLog);
				}
			}
			return infoLogs;
		} else {
			return infoLogs;
		}
	}

	public LinkedList<ShellLog> getErrorLogs() {
		LinkedList<ShellLog> errorLogs = new LinkedList<ShellLog>();
		if ((outputLogs != null) && (outputLogs.size() > 0)) {
			for (ShellLog currLog : outputLogs) {
				if (currLog.isError()) {
					errorLogs.add(currLog);
				}
			}
			return errorLogs;
		} else {
			return errorLogs;
		}
	}

	@Override
	public void process(String line) throws Exception {
		// Blank and whitespace-only lines are dropped before the list is even created.
		if ((line != null) && (!"".equals(line.trim()))) {
			if (outputLogs == null) {
				outputLogs = new LinkedList<ShellLog>();
			}
			if (pkgManagerOrigin != null) {
				line = pkgManagerOrigin + "\n" + line;
				pkgManagerOrigin = null;
			}

			pkgManagerOrigin = null;
			outputLogs.add(new ShellLog(ShellLog.TYPE_INFO, line));
			Log.d("process", "Apps2ROM: shell command returned: " + line);
		}
	}

	@Override
	public void processError(String line) throws Exception {
		if ((line != null) && (!"".equals(line.trim()))) {
			if (outputLogs == null) {
				outputLogs = new LinkedList<ShellLog>();
			}
			if (line.contains(STR_PKGMGR)) {
				// Package manager origin line is prepended to the next error line
				pkgManagerOrigin = line;
			} else {
				if (pkgManagerOrigin != null) {
					line = pkgManagerOrigin + "\n" + line;
					pkgManagerOrigin = null;
				}
				outputLogs.add(new ShellLog(ShellLog.TYPE_ERROR, line));
				Log.d("process", "Apps2ROM: shell command returned error: " + line);
				// Only the first classified error sticks: once the code is no longer SUCCESS,
				// later lines are logged but not reclassified. The out-of-memory test ignores
				// case, while the other two are case-sensitive. For example, "pkg: ..." followed
				// by "Failure [INSTALL_FAILED_INVALID_INSTALL_LOCATION]" becomes one entry and
				// maps to ERROR_INVALID_INSTALL_LOCATION.
				if (getError() == Apps2ROMInterface.SUCCESS) {
					if (line.toLowerCase().contains(STR_OUT_OF_MEMORY)) {
						setError(Apps2ROMInterface.ERROR_OUT_OF_MEMORY);
					} else if (line.contains(STR_NO_SUCH_FILE_OR_DIRECTORY)) {
						setError(Apps2ROMInterface.ERROR_NO_SUCH_FILE_OR_DIRECTORY);
					} else if (line.contains(STR_PKGMGR_INVALID_INSTALL_LOCATION)) {
						setError(Apps2ROMInterface.ERROR_INVALID_INSTALL_LOCATION);
					} else {
						setError(Apps2ROMInterface.ERROR_UNKNOWN);
					}
				}
			}
		}
	}

	@Override
	public void onFailure(Exception ex) {
		ex.printStackTrace();
		setError(Apps2ROMInterface.ERROR_UNKNOWN);
	}

	@Override
	public void onComplete(int diag) {
		Log.i(Apps2ROMInterface.TAG, "Executing shell command done.");
	}

}
