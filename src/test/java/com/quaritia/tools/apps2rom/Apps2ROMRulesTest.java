/*
 * Tests the rules and error paths the move jobs rely on, driving the app's classes directly and
 * through its screens. Shell output lines are fed into Result, and the statuses that
 * Apps2ROMLogAnalyser builds from them are checked. ApplicationManager is checked for its
 * free-space estimates, sort orders, filtering during a reload and the script it writes and runs.
 * The UI tests build APK and system files under the inherited PREFIX, start the main activity, tap
 * its controls and read the alerts, toasts and dialogs that follow. Each test starts from the
 * fresh manager and file state that DeviceTestCase sets up.
 */
package com.quaritia.tools.apps2rom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.quaritia.tools.apps2rom.filesystem.Apps2ROMLogAnalyser;
import com.quaritia.tools.apps2rom.filesystem.FilesystemUtils;
import com.quaritia.tools.apps2rom.filesystem.Result;
import com.quaritia.tools.apps2rom.host.DeviceHost;
import com.quaritia.tools.apps2rom.pojo.AbstractAppStatus;
import com.quaritia.tools.apps2rom.pojo.AppInfo;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;
import com.quaritia.tools.apps2rom.pojo.Apps2ROMAppStatus;
import com.quaritia.tools.apps2rom.xmlutils.XmlPullSystemAppInfoParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class Apps2ROMRulesTest extends DeviceTestCase {

    /**
     * Builds an analyser input line in the form "[package][code]". The package is repeated in the
     * free text so that only the bracketed pair carries the data.
     */
    private static String log(String packageName, int code) {
        return "Apps2ROM: step of " + packageName + " [" + packageName + "][" + code + "]";
    }

    /**
     * Five packages go in, but only four entries are expected. The line without a bracketed code
     * pair adds no entry, and neither does the error line below. com.odex gets extra codes on top
     * of those com.moved gets, which is expected to turn it from ok into a warning without an
     * error. com.absent's single code marks it as not found, but not as failed.
     */
    @Test
    public void logAnalyserTurnsEachAppsEchoLinesIntoOkWarningOrError() throws Exception {
        Result result = new Result();
        for (String line : new String[] { log("com.moved", 0), log("com.moved", 2), log("com.moved", 4), log("com.moved", 19),
                log("com.failed", 0), log("com.failed", 3),
                log("com.odex", 0), log("com.odex", 2), log("com.odex", 4), log("com.odex", 19), log("com.odex", 6),
                log("com.odex", 7), log("com.odex", 18),
                log("com.absent", 1), "Apps2ROM: a line without codes [com.none]" }) {
            result.process(line);
        }
        // This error line has the bracket form too, yet the size check of four shows it adds no
        // package to the map.
        result.processError("cp: [com.error][2]");

        Apps2ROMLogAnalyser analyser = new Apps2ROMLogAnalyser(result);
        Map<String, AbstractAppStatus> apps = analyser.getApplications();

        assertEquals(4, apps.size());
        assertTrue(apps.get("com.moved").isOk());
        assertFalse(apps.get("com.moved").hasWarning());
        assertTrue(apps.get("com.failed").hasError());
        assertFalse(apps.get("com.failed").isOk());
        assertFalse(apps.get("com.odex").isOk());
        assertTrue(apps.get("com.odex").hasWarning());
        assertFalse(apps.get("com.odex").hasError());
        assertFalse(((Apps2ROMAppStatus) apps.get("com.absent")).isFoundApp());
        assertFalse(apps.get("com.absent").hasError());
        assertFalse(analyser.isOk());
        assertTrue(analyser.hasWarnings());
        assertTrue(analyser.hasErrors());
    }

    /**
     * Feeds every line as shell error output and returns the code the Result settled on.
     */
    private static int errorOf(String... lines) throws Exception {
        Result result = new Result();
        for (String line : lines) {
            result.processError(line);
        }
        return result.getError();
    }

    @Test
    public void shellErrorLinesSetTheFirstErrorCode() throws Exception {
        assertEquals(8, errorOf("cp: write error: Out of memory"));
        assertEquals(9, errorOf("rm: x: no such file or directory"));
        assertEquals(10, errorOf("Failure [INSTALL_FAILED_INVALID_INSTALL_LOCATION]"));
        assertEquals(99, errorOf("chmod: Operation not permitted"));
        // When an error line matching the out-of-memory case is followed by one matching the 99
        // case, the result stays 8, so a later error line does not overwrite the first code.
        assertEquals(8, errorOf("cp: Out of memory", "chmod: Operation not permitted"));

        Result held = new Result();
        // A "pkg:" line alone logs nothing (peek is null). It is held and joined to the next error
        // line with a newline, giving one log entry with both lines.
        held.processError("pkg: /data/app/x.apk");
        assertNull(held.getErrorLogs().peek());
        held.processError("Failure [INSTALL_FAILED_INVALID_INSTALL_LOCATION]");
        assertEquals(10, held.getError());
        assertEquals("pkg: /data/app/x.apk\nFailure [INSTALL_FAILED_INVALID_INSTALL_LOCATION]",
                held.getErrorLogs().getFirst().getMessage());

        Result failed = new Result();
        // A failure of the run itself, rather than an error line, also yields 99.
        failed.onFailure(new Exception("shell gone"));
        assertEquals(99, failed.getError());
    }

    @Test
    public void managerReportsAFailedScriptRunAsAnExecutionError() throws Exception {
        // There is no script of this name, so running it fails and is expected to be reported
        // through the Result's error code and logs rather than thrown.
        ApplicationManager manager = ApplicationManager.getInstance(app);

        Result result = manager.moveAppsNow("NoSuchScript");

        assertEquals(Apps2ROMInterface.ERROR_EXECUTING_SCRIPT, result.getError());
        assertFalse(result.getErrorLogs().isEmpty());
    }

    /**
     * The in-ROM and in-user flags come from the sizes, so a size of 0 means the app is absent
     * from that partition.
     */
    private static AppRowModel row(String name, boolean enabled, float sizeInROM, float sizeInUser) {
        AppRowModel model = new AppRowModel(name);
        model.setPackageName(name);
        model.setApp2ROMEnabled(enabled);
        model.setInROM(sizeInROM > 0);
        model.setSizeInROM(sizeInROM);
        model.setInUserApp(sizeInUser > 0);
        model.setSizeInUserApp(sizeInUser);
        return model;
    }

    @Test
    public void estimatedFreeSpaceCountsEachTickedAppByWhereItIs() {
        ApplicationManager manager = ApplicationManager.getInstance(app);
        // The load runs first so that the manager holds a list. That list is then emptied and
        // refilled so that only these four rows count.
        manager.loadApplicationsWithConfiguration(null);
        List<AppRowModel> apps = manager.getAppList();
        apps.clear();
        apps.addAll(Arrays.asList(row("both", true, 10, 12), row("user", true, 0, 5), row("rom", true, 7, 0),
                row("unticked", false, 0, 20)));
        manager.setRomFreeSpace(100);
        manager.setUserFreeSpace(50);

        manager.updateEstimatedFreeSpace();

        // ROM 100 + 10 − 12 − 5 = 93: "both" gives back its 10 and takes its 12, "user" takes its
        // 5, and "rom" and the unticked row change nothing. User 50 + 12 + 5 = 67, because both
        // ticked apps with a user copy free it.
        assertEquals(100 + 10 - 12 - 5, manager.getRomEtimatedFreeSpace(), 0.001);
        assertEquals(50 + 12 + 5, manager.getUserEstimatedFreeSpace(), 0.001);
    }

    @Test
    public void systemUsedSpaceCountsThePartitionOnce() {
        DeviceHost.boot(app);
        StatFs system = new StatFs("/system/");
        // Used bytes are the block size times the blocks not available; the division by 1048576
        // turns them into megabytes for the comparison.
        long used = system.getBlockSizeLong() * (system.getBlockCountLong() - system.getAvailableBlocksLong());
        assertEquals(used / 1048576f, FilesystemUtils.getSystemUsedSpace(), 0.01);
    }

    @Test
    public void filterWaitsForTheListBeingReloaded() throws Exception {
        apk("/data/app", "one", 10);
        apk("/data/app", "two", 10);
        DeviceHost.boot(app);
        final ApplicationManager manager = ApplicationManager.getInstance(app);
        manager.loadApplicationsWithConfiguration(null);
        final CountDownLatch reloading = new CountDownLatch(1);
        // The callback counts down on its first call only, then sleeps 500 ms. That holds the
        // reload part-way while the main thread asks for the filtered list.
        Thread reload = new Thread(() -> manager.loadApplicationsWithConfiguration(info -> {
            if (reloading.getCount() > 0) {
                reloading.countDown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // A lambda body cannot throw the checked exception, so an interrupt surfaces
                    // as a test failure instead.
                    throw new AssertionError(e);
                }
            }
        }));
        reload.start();
        reloading.await();

        // Both apps are expected, so the filter has to see the fully reloaded list and not the
        // part loaded so far.
        assertEquals(2, manager.getFilteredAppList(PREFIX).size());
        // Joining makes sure the reload has finished before teardown deletes its APK files.
        reload.join();
    }

    /**
     * Sorts the caller's list in place, so each call below starts from the previous call's order.
     */
    private static List<String> sorted(ApplicationManager manager, List<AppRowModel> apps, int order) {
        manager.sortApplications(apps, order);
        List<String> names = new ArrayList<String>();
        for (AppRowModel app : apps) {
            names.add(app.getAppName());
        }
        return names;
    }

    @Test
    public void eachSortOrderPutsItsAppsFirst() {
        ApplicationManager manager = ApplicationManager.getInstance(app);
        // Rows as (ticked, ROM size, user size): d(no,1,2), c(yes,0,4), b(yes,1,0), a(no,0,2).
        // Only d is in both places, b and c are ticked, b and d are in ROM, and a, c and d are in
        // user.
        List<AppRowModel> apps = new ArrayList<AppRowModel>(Arrays.asList(row("d", false, 1, 2), row("c", true, 0, 4),
                row("b", true, 1, 0), row("a", false, 0, 2)));

        assertEquals(Arrays.asList("a", "b", "c", "d"), sorted(manager, apps, ApplicationManager.SORT_ORDER_NAME));
        // Each group-first order puts its members first, with name order inside each group. For
        // example, duplicates give d, then a, b, c.
        assertEquals(Arrays.asList("d", "a", "b", "c"), sorted(manager, apps, ApplicationManager.SORT_ORDER_DUPLICATE));
        assertEquals(Arrays.asList("b", "c", "a", "d"), sorted(manager, apps, ApplicationManager.SORT_ORDER_SELECTED_APPS2ROM));
        assertEquals(Arrays.asList("b", "d", "a", "c"), sorted(manager, apps, ApplicationManager.SORT_ORDER_SYSTEM));
        assertEquals(Arrays.asList("a", "c", "d", "b"), sorted(manager, apps, ApplicationManager.SORT_ORDER_USER));
        // The expected c, d, a, b matches the total sizes 4, 3, 2, 1 in descending order.
        assertEquals(Arrays.asList("c", "d", "a", "b"), sorted(manager, apps, ApplicationManager.SORT_ORDER_SIZE));
        // The list arrives in the size order left by the previous call, so getting a, b, c, d
        // shows that order 3 re-sorts by name.
        assertEquals(Arrays.asList("a", "b", "c", "d"), sorted(manager, apps, 3));
    }

    @Test
    public void configurationIsWrittenAndReadBack() throws Exception {
        XmlPullSystemAppInfoParser parser = new XmlPullSystemAppInfoParser(app, "configuration.xml");
        // Before anything has been written, parse gives null rather than an empty map.
        assertNull(parser.parse());
        Map<String, AppInfo> apps = new HashMap<String, AppInfo>();
        for (String name : new String[] { "com.on", "com.off" }) {
            AppInfo info = new AppInfo();
            info.setPackageName(name);
            info.setApp2ROMEnabled(name.equals("com.on"));
            apps.put(name, info);
        }

        parser.write(apps);
        Map<String, AppInfo> read = parser.parse();

        assertTrue(read.get("com.on").isApp2ROMEnabled());
        assertFalse(read.get("com.off").isApp2ROMEnabled());
        // Overwrites the file with one whose app element is named APP. parse is still expected to
        // read its enabled flag.
        try (FileWriter older = new FileWriter(new File(app.getFilesDir(), "configuration.xml"))) {
            older.write("<apps><APP><package>com.old</package><enabled>true</enabled></APP></apps>");
        }
        assertTrue(parser.parse().get("com.old").isApp2ROMEnabled());
    }

    @Test
    public void moveScriptTargetsTheRomPathOrPrivAppAndRebuildsAFoundOdex() throws Exception {
        String kept = PREFIX + "kept";
        String fresh = PREFIX + "fresh";
        apk("/data/app", "kept", 10);
        apk("/data/app", "fresh", 10);
        apk("/system/app", "kept", 5);
        // The ROM odex starts as "old", so its final content proves it was rebuilt.
        Files.write(Paths.get("/system/app/" + kept + ".odex"), "old".getBytes());
        // The cache name is the APK's /data/app path with each '/' as '@'. It is registered with
        // made() because it lies outside the APK folders that teardown cleans.
        File userCache = made(new File("/data/dalvik-cache/data@app@" + kept + ".apk@classes.dex"));
        userCache.createNewFile();
        Map<String, AppInfo> apps = new HashMap<String, AppInfo>();
        for (String name : new String[] { kept, fresh, PREFIX + "unticked" }) {
            AppInfo info = new AppInfo();
            info.setPackageName(name);
            // Only "kept" has a ROM path. "fresh" has none and is expected to go to
            // /system/priv-app instead.
            info.setPathInROM(name.equals(kept) ? "/system/app/" + kept + ".apk" : null);
            info.setApp2ROMEnabled(!name.endsWith("unticked"));
            apps.put(name, info);
        }
        ApplicationManager manager = ApplicationManager.getInstance(app);
        // The manager extracts its commands before the script is written and run.
        manager.checkAndExtractCommands();

        FilesystemUtils.saveApps2ROMScript(apps, app);
        String script = read(new File(app.getFilesDir(), "Apps2ROM"));
        assertTrue(script.contains("cp /data/app/" + kept + ".apk /system/app/" + kept + ".apk"));
        assertTrue(script.contains("cp /data/app/" + fresh + ".apk /system/priv-app/" + fresh + ".apk"));
        assertFalse(script.contains("unticked"));

        // Runs the script just written, by its file name, and analyses the output lines it
        // produced.
        Map<String, AbstractAppStatus> status = new Apps2ROMLogAnalyser(manager.moveAppsNow("Apps2ROM")).getApplications();
        Apps2ROMAppStatus keptStatus = (Apps2ROMAppStatus) status.get(kept);
        // "kept" already had an odex in ROM, so its run is expected to rebuild the odex, set that
        // file's permissions and remove the user dalvik-cache entry. The status must still be ok
        // with no warning.
        assertTrue(keptStatus.isRebuildOdex() && keptStatus.isPermissionsSet4Odex() && keptStatus.isRemovedUserDalvikCache());
        assertTrue(keptStatus.isOk());
        assertFalse(keptStatus.hasWarning());
        assertTrue(status.get(fresh).isOk());
        assertEquals("odex of /system/app/" + kept + ".apk\n", read(new File("/system/app/" + kept + ".odex")));
        assertFalse(userCache.exists());
        assertTrue(new File("/system/priv-app/" + fresh + ".apk").exists());
    }

    @Test
    public void preferenceRefusesEmptyNonNumericAndNegativeSizesAndTakesZero() {
        PreferenceActivity preferences = Robolectric.buildActivity(Apps2ROMPreferenceActivity.class).setup().get();
        Preference minimum = preferences.findPreference(string(R.string.PrefMinFreeSpace));

        // Empty, non-numeric and negative values are each refused with the same toast.
        for (String refused : new String[] { "", "ten", "-1" }) {
            assertFalse(minimum.getOnPreferenceChangeListener().onPreferenceChange(minimum, refused));
            assertEquals(string(R.string.MSGNotAValidSize), toast());
        }
        // The summary still shows 5 after the three refusals, so none of them was stored.
        assertEquals(string(R.string.MSGMinimumFreeSpace, "5"), minimum.getSummary());
        // Zero is accepted, so the negative check is strict.
        assertTrue(minimum.getOnPreferenceChangeListener().onPreferenceChange(minimum, "0"));
    }

    @Test
    public void tickIsRefusedWhenTheRomWouldBeLeftUnderTheMinimum() throws Exception {
        apk("/data/app", "one", 3072);
        Apps2ROMActivity main = startMain();
        // The minimum is set one below the current ROM free space. An APK of 3072 KB is then
        // expected to push the estimate under it.
        setPreference(R.string.PrefMinFreeSpace, String.valueOf((int) main.applicationManager.getRomFreeSpace() - 1));
        CheckBox box = (CheckBox) row(main, "one").findViewById(R.id.appCkeckBox);

        box.performClick();

        assertEquals(string(R.string.MSGNotEnoughFreeSpaceInROM), message(latestAlert()));
        assertFalse(box.isChecked());
        assertFalse(model(main, "one").isApp2ROMEnabled());
        // A refused tick leaves both the box and the model unticked, and the move button stays
        // enabled.
        assertTrue(main.findViewById(R.id.moveNowButton).isEnabled());
    }

    @Test
    public void tickWarnsOfApp2SDAndOfNativeLibraries() throws Exception {
        apk("/data/app", "lib", 10);
        // A lib folder with a .so file in the app's data folder is what marks this app as having
        // native libraries.
        new File("/data/data/" + PREFIX + "lib/lib").mkdirs();
        new File("/data/data/" + PREFIX + "lib/lib/libnative.so").createNewFile();
        // This package exists only as an APK under /mnt/asec/<package>-1, where app-to-SD installs
        // live.
        File sd = new File("/mnt/asec/" + PREFIX + "sd-1");
        sd.mkdir();
        new File(sd, "pkg.apk").createNewFile();
        Apps2ROMActivity main = startMain();

        CheckBox sdBox = (CheckBox) row(main, "sd").findViewById(R.id.appCkeckBox);
        sdBox.performClick();
        assertEquals(string(R.string.MSGGoogleApps2SDNotCompatible), message(latestAlert()));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Even the positive answer leaves the app-to-SD app unticked.
        assertFalse(sdBox.isChecked());

        CheckBox libBox = (CheckBox) row(main, "lib").findViewById(R.id.appCkeckBox);
        libBox.performClick();
        assertEquals(string(R.string.MSGAppHasLibraries), message(latestAlert()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(libBox.isChecked());
        // Once the library warning was declined, a second tap raises the same alert again.
        // Answering yes this time ticks the app.
        libBox.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(model(main, "lib").isApp2ROMEnabled());
    }

    @Test
    public void bootToggleIsRevertedOnNoAndWhenTheLoaderCannotBeCopied() throws Exception {
        // An empty init.d, as the app leaves it, makes way for the file below.
        assertTrue(!INIT_D.exists() || INIT_D.delete());
        // With init.d gone, turning the toggle on raises the autoload warning. That alert comes up
        // asynchronously, so the test waits for it with runUntil.
        Apps2ROMActivity main = startMain();
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.app2ROMEnable);

        toggle.performClick();
        DeviceHost.runUntil(() -> string(R.string.MSGMightNotBeAbleToAutoload).equals(message(latestAlert())));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(toggle.isChecked());

        // A file where init.d should be: the loader cannot be copied into it.
        made(INIT_D).createNewFile();
        toggle.performClick();
        DeviceHost.runUntil(() -> string(R.string.MSGMightNotBeAbleToAutoload).equals(message(latestAlert())));
        answer(AlertDialog.BUTTON_POSITIVE);
        // After the yes, copying the loader into the file-in-place-of-folder fails. The copy error
        // alert appears and the toggle is turned back off.
        DeviceHost.runUntil(() -> string(R.string.MSGErrorCopyingScript).equals(message(latestAlert())));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void moveStatusShowsAFailedCopyWithTheShellsErrors() throws Exception {
        File user = apk("/data/app", "one", 10);
        // A dangling symlink at the priv-app target makes the shell's cp refuse to write, so the
        // copy fails with a real shell error.
        Files.createSymbolicLink(Paths.get("/system/priv-app/" + PREFIX + "one.apk"), Paths.get("/nonexistent/" + PREFIX + "one.apk"));
        Apps2ROMActivity main = startMain();
        row(main, "one").findViewById(R.id.appCkeckBox).performClick();

        main.findViewById(R.id.moveNowButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waits until the latest dialog is the status dialog, recognised by its list view.
        DeviceHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.appStatusList) != null);

        // The failed copy leaves the user APK where it was.
        assertTrue(user.exists());
        Dialog status = ShadowDialog.getLatestDialog();
        ListView list = (ListView) status.findViewById(R.id.appStatusList);
        assertTrue(((AbstractAppStatus) list.getAdapter().getItem(0)).hasError());
        // A failed app's row shows the ic_ko image, compared by the resource it was created from.
        assertEquals(R.drawable.ic_ko, drawable(list.getAdapter().getView(0, null, list), R.id.appStatusImage));
        assertEquals(app.getString(android.R.string.ok), ((Button) status.findViewById(R.id.buttonOk)).getText().toString());
        Button errors = (Button) status.findViewById(R.id.buttonErrors);
        assertEquals(View.VISIBLE, errors.getVisibility());
        errors.performClick();
        // The Errors button shows the shell's own error text in an alert.
        assertTrue(message(latestAlert()).startsWith("cp: not writing through dangling symlink '/system/priv-app/" + PREFIX + "one.apk'"));
    }
}
