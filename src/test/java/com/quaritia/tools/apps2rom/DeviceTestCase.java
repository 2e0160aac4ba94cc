/*
 * Base class for the tests that run the app against device files: before each test it resets the
 * ApplicationManager singleton and FilesystemUtils' fileSystemRW flag, so that no state carries
 * over. After each test it deletes every entry named with PREFIX in the APK, data and asec
 * folders, plus each file registered through made(). The helpers make sized APKs, start the main
 * activity and wait for its list, find a package's model or row view, and read alerts, toasts and
 * drawables. They also write preferences before a screen reads them. Tests name packages by the
 * part after PREFIX.
 */
package com.quaritia.tools.apps2rom;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritia.tools.apps2rom.filesystem.FilesystemUtils;
import com.quaritia.tools.apps2rom.host.DeviceHost;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app on the device stand-in: each test's APK files are its own and removed after it.
 */
public abstract class DeviceTestCase {

    /**
     * Every test package starts with this, which is how teardown picks what to delete and ownRows
     * picks which rows to return.
     */
    protected static final String PREFIX = "com.apps2rom.test.";
    protected static final File INIT_D = new File("/system/etc/init.d");

    protected Application app;
    /**
     * Files a test made outside the cleaned folders, deleted after it.
     */
    private final List<File> made = new ArrayList<File>();

    @Before
    public void freshApp() {
        // Clearing the singleton makes getInstance build a new manager for this test's
        // application.
        ReflectionHelpers.setStaticField(ApplicationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FilesystemUtils.class, "fileSystemRW", false);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void removeFiles() {
        for (String dir : new String[] { "/data/app", "/system/app", "/system/priv-app", "/data/data", "/mnt/asec" }) {
            for (File file : new File(dir).listFiles()) {
                if (file.getName().startsWith(PREFIX)) {
                    delete(file);
                }
            }
        }
        // Registered files are deleted after the PREFIX entries.
        for (File file : made) {
            delete(file);
        }
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. Failed
     * deletes are ignored.
     */
    private static void delete(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Makes an APK file of that many kilobytes for the package PREFIX + name in the folder. */
    protected File apk(String dir, String name, int kilobytes) throws IOException {
        File apk = new File(dir, PREFIX + name + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The file is zero-filled and exactly kilobytes × 1024 bytes long, for example 3072
            // gives 3145728 bytes.
            out.write(new byte[kilobytes * 1024]);
        }
        return apk;
    }

    /** A file of the test's own outside the APK folders, removed after the test. */
    protected File made(File file) {
        made.add(file);
        return file;
    }

    protected Apps2ROMActivity startMain() throws Exception {
        return startMain(Apps2ROMICSActivity.class);
    }

    protected Apps2ROMActivity startMain(Class<? extends Apps2ROMActivity> activityClass) throws Exception {
        // The device is booted before the activity is built, so the screen loads what the boot set
        // up.
        DeviceHost.boot(app);
        return launch(activityClass);
    }

    /** Starts the main screen on what the package manager holds now, and lets it load. */
    protected static Apps2ROMActivity launch(Class<? extends Apps2ROMActivity> activityClass) throws Exception {
        // setup() runs the activity's lifecycle, but the list is loaded later. Waiting for an
        // adapter means that rows exist before the test uses them.
        final Apps2ROMActivity main = Robolectric.buildActivity(activityClass).setup().get();
        DeviceHost.runUntil(() -> ((ListView) main.findViewById(android.R.id.list)).getAdapter() != null);
        return main;
    }

    /** The packages of this test's rows, in list order. */
    protected static List<String> ownRows(Apps2ROMActivity main) {
        List<String> rows = new ArrayList<String>();
        for (AppRowModel model : main.applicationManager.getAppList()) {
            if (model.getPackageName().startsWith(PREFIX)) {
                // Returns names without PREFIX, matching how tests name their packages.
                rows.add(model.getPackageName().substring(PREFIX.length()));
            }
        }
        return rows;
    }

    protected static AppRowModel model(Apps2ROMActivity main, String name) {
        for (AppRowModel model : main.applicationManager.getAppList()) {
            if (model.getPackageName().equals(PREFIX + name)) {
                return model;
            }
        }
        // Null when no row holds the package.
        return null;
    }

    /** The list row of the app, as the list's adapter makes it. */
    protected static View row(Apps2ROMActivity main, String name) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The position comes from the activity's own adapter, while the view comes from the list's
        // adapter. A null convertView makes it build a fresh row.
        int position = main.applicationListAdapter.getPosition(model(main, name));
        return list.getAdapter().getView(position, null, list);
    }

    protected static int drawable(View view, int id) {
        // Gives the resource id the drawable was created from, for comparison with R.drawable
        // constants.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(android.app.Activity activity, int id) {
        // Searches the whole window from its decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest alert; the dialog hands the tap on through the main thread's queue. */
    protected static void answer(int button) {
        latestAlert().getButton(button).performClick();
        // Running the idle main looper lets the posted click handler, and any alert it opens,
        // finish before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog alert) {
        // Returns null when there is no alert yet, so polling in runUntil can call this before the
        // alert appears.
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void setPreference(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Booleans are stored as booleans; any other value is cast to String, which is how the
        // string preferences read back.
        if (value instanceof Boolean) {
            editor.putBoolean(string(key), (Boolean) value);
        } else {
            editor.putString(string(key), (String) value);
        }
        // commit() writes synchronously, so the value is in place before the next step runs.
        editor.commit();
    }
}
