package com.quaritia.tools.apps2rom;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.quaritia.tools.apps2rom.filesystem.Result;
import com.quaritia.tools.apps2rom.filesystem.ShellLog;

/**
 * Base of the Apps2ROM screens: application icons and the alerts they share.
 */
public abstract class AbstractApps2ROMActivity extends ActionBarActivity {

    /**
     * Shows the icon the PackageManager holds for the package, or the default icon when the
     * package is unknown to it (an APK found in the ROM only).
     */
    public void loadApplicationIcon(String packageName, ImageView view) {
        try {
            view.setImageDrawable(getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            view.setImageResource(R.drawable.ic_default_app_icon);
        }
    }

    /**
     * Shows a message with an OK button; the dialog closes itself on a tap.
     */
    public void buildOkAlert(int messageId) {
        new AlertDialog.Builder(this).setMessage(messageId).setCancelable(true)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * Lists the error lines that the root shell wrote, one a line. Shown when forced, or after a
     * failed step in a debug build.
     */
    public void buildDebugAlert(Result result, boolean force) {
        if (force || BuildConfig.DEBUG) {
            StringBuilder message = new StringBuilder();
            for (ShellLog log : result.getErrorLogs()) {
                message.append(log.getMessage()).append('\n');
            }
            new AlertDialog.Builder(this).setTitle(R.string.LabelErrors).setMessage(message.toString().trim())
                    .setCancelable(true).setPositiveButton(android.R.string.ok, null).create().show();
        }
    }
}
