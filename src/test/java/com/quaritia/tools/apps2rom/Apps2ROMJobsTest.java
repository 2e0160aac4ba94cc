/*
 * Runs each job of Apps2ROM from its activities under Robolectric, as a user would: the launcher,
 * loading the list and free space, sorting, ticking, saving on back, the boot toggle, moving now,
 * rebooting, the detail screen, the preferences and the help. Each test lays out APK files and
 * preferences with helpers inherited from DeviceTestCase, starts a screen, acts on its views or
 * menu, and waits with DeviceHost.runUntil for work that the app hands to other threads. Results
 * are checked in the views, the dialogs, the toasts, the shared preferences and the files the app
 * writes.
 */
package com.quaritia.tools.apps2rom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaritia.tools.apps2rom.filesystem.Result;
import com.quaritia.tools.apps2rom.host.DeviceHost;
import com.quaritia.tools.apps2rom.pojo.AbstractAppStatus;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the app, run from its activity as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Apps2ROMJobsTest extends DeviceTestCase {

    @Test
    public void launcherStartsTheActivityOfTheAndroidVersionAndFinishesOnPause() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Apps2ROMLauncherActivity.class.getName(), launch.getComponent().getClassName());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten by reflection for each case below; the finally block restores the
        // real value so that later tests see it.
        try {
            // Each pair gives an SDK level and the activity the launcher must pick for it: 4 gives
            // the legacy screen, 10 the main one, and the running level the ICS one.
            for (Object[] range : new Object[][] { { 4, Apps2ROMLegacyActivity.class }, { 10, Apps2ROMMainActivity.class },
                    { sdk, Apps2ROMICSActivity.class } }) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", range[0]);
                // create alone is enough for the launcher to start its target, so the started
                // intent can be read before the launcher goes further.
                ActivityController<Apps2ROMLauncherActivity> launcher = Robolectric.buildActivity(Apps2ROMLauncherActivity.class, launch).create();
                Intent started = shadowOf(launcher.get()).getNextStartedActivity();
                // Compared by the class the intent resolves to through the manifest, not by the
                // intent's fields.
                assertEquals(((Class<?>) range[1]).getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
                // The launcher must finish as soon as it is paused, so it does not stay behind the
                // screen it started.
                launcher.start().resume().pause();
                assertTrue(launcher.get().isFinishing());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mainScreenLoadsSavedSelectionAppsFreeSpaceAndCommands() throws Exception {
        apk("/data/app", "one", 2048);
        apk("/data/app", "two", 1024);
        apk("/system/priv-app", "rom", 512);
        // Saved selection with only "one" ticked for the ROM, read by the main screen when it
        // loads.
        try (FileWriter saved = new FileWriter(new File(app.getFilesDir(), "userSystemAppInfo.xml"))) {
            saved.write("<apps><app><package>" + PREFIX + "one</package><app2rom>true</app2rom></app></apps>");
        }

        // Boots after the APKs are laid out so the package manager reports them. The disk APK is
        // copied afterwards, so only the file in /system/app knows it.
        DeviceHost.boot(app);
        // An APK in the ROM that the package manager does not know, read from the file itself.
        File disk = new File("/system/app/" + PREFIX + "disk.apk");
        // A real packaged APK is copied so the app can read the package from the file itself.
        Files.copy(new File("target/apps2rom.ap_").toPath(), disk.toPath());

        Apps2ROMActivity main = launch(Apps2ROMICSActivity.class);

        assertEquals(Arrays.asList("one", "rom", "two"), ownRows(main));
        boolean diskListed = false;
        // Set to true as soon as any model is in the ROM at the copied file's path.
        for (AppRowModel model : main.applicationManager.getAppList()) {
            diskListed |= model.isInROM() && disk.getPath().equals(model.getPathInROM());
        }
        assertTrue(diskListed);
        View one = row(main, "one");
        assertEquals(PREFIX + "one", text(one, R.id.label));
        assertTrue(((CheckBox) one.findViewById(R.id.appCkeckBox)).isChecked());
        // "one" is ticked but only in user storage: its ROM light is red and its user light
        // yellow.
        assertEquals(R.drawable.ic_red_light, drawable(one, R.id.inSystemIcon));
        assertEquals(R.drawable.ic_yellow_light, drawable(one, R.id.inMemoryIcon));
        View rom = row(main, "rom");
        assertFalse(((CheckBox) rom.findViewById(R.id.appCkeckBox)).isChecked());
        // "rom" lives only in the ROM: its ROM light is green and its user light red, while the
        // unticked user app "two" shows a green user light.
        assertEquals(R.drawable.ic_green_light, drawable(rom, R.id.inSystemIcon));
        assertEquals(R.drawable.ic_red_light, drawable(rom, R.id.inMemoryIcon));
        assertEquals(R.drawable.ic_green_light, drawable(row(main, "two"), R.id.inMemoryIcon));

        ApplicationManager manager = main.applicationManager;
        // Bytes are divided by 1048576 to get megabytes; the 200 MB tolerance absorbs changes on
        // the real filesystem between the two readings.
        assertEquals(new File("/system").getUsableSpace() / 1048576f, manager.getRomFreeSpace(), 200);
        // Ticking "one", written with 2048, moves 2 MB from the user estimate to the ROM estimate,
        // so the ROM figure drops by 2 and the user figure rises by 2.
        assertEquals(manager.getRomFreeSpace() - 2, manager.getRomEtimatedFreeSpace(), 0.01);
        assertEquals(manager.getUserFreeSpace() + 2, manager.getUserEstimatedFreeSpace(), 0.01);
        // The view shows the estimate with a leading space, in the megabyte format of
        // Apps2ROMInterface.
        assertEquals(" " + string(R.string.ValueMegaBytes, Apps2ROMInterface.megaByteFormat.format(manager.getRomEtimatedFreeSpace())),
                text(main, R.id.romEstimatedFreeSpace));
        assertEquals(View.GONE, main.findViewById(R.id.warningMessage).getVisibility());
        assertTrue(main.findViewById(R.id.moveNowButton).isEnabled());
        // The helper binaries must be in the files dir and be executable for the shell steps to
        // run them.
        assertTrue(new File(app.getFilesDir(), "dexopt-wrapper").canExecute());
        assertTrue(new File(app.getFilesDir(), "reboot").canExecute());
    }

    @Test
    public void romEstimateUnderTheMinimumShowsTheWarningAndDisablesTheButtons() throws Exception {
        // With the minimum set to Integer.MAX_VALUE, any ROM estimate falls under it.
        setPreference(R.string.PrefMinFreeSpace, String.valueOf(Integer.MAX_VALUE));
        Apps2ROMActivity main = startMain();

        assertEquals(View.VISIBLE, main.findViewById(R.id.warningMessage).getVisibility());
        assertFalse(main.findViewById(R.id.moveNowButton).isEnabled());
        assertFalse(main.findViewById(R.id.app2ROMEnable).isEnabled());
    }

    @Test
    public void sortMenuOrdersTheListAndTheOrderIsRemembered() throws Exception {
        apk("/data/app", "small", 100);
        apk("/data/app", "big", 3000);
        apk("/system/priv-app", "middle", 1000);
        setPreference(R.string.PrefRememberSort, true);
        Apps2ROMActivity main = startMain();
        // Starts in size order: 3000, then 1000, then 100.
        assertEquals(Arrays.asList("big", "middle", "small"), ownRows(main));

        shadowOf(main).clickMenuItem(R.id.sortBySystem);
        // Sorting by system puts the ROM app "middle" first; the other two keep their size order.
        assertEquals(Arrays.asList("middle", "big", "small"), ownRows(main));
        shadowOf(main).clickMenuItem(R.id.sortBySize);
        assertEquals(Arrays.asList("big", "middle", "small"), ownRows(main));
        main.onBackPressed();
        // Android removes the finished screen's window, so that its list no longer shows the reloaded one.
        main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());

        // The last sort order is stored as an int under PrefLastSortOrder; the test expects the
        // value 6 after sorting by size.
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app).getInt(string(R.string.PrefLastSortOrder), 0));
        // A new main screen starts in the remembered order.
        assertEquals(Arrays.asList("big", "middle", "small"), ownRows(startMain()));
    }

    @Test
    public void sortPickedBeforeTheListIsShownIsAppliedOnceItIs() throws Exception {
        apk("/data/app", "first", 100);
        apk("/data/app", "second", 3000);
        startMain().finish();
        List<Runnable> loading = new ArrayList<Runnable>();
        // AsyncTasks are queued into the list instead of running, so the app list is still missing
        // when the sort is picked.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        final Apps2ROMActivity main = Robolectric.buildActivity(Apps2ROMICSActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.sortBySize);
        // Runs the first queued task. Its results post back to the main thread, which runUntil
        // then drains until the adapter is set.
        loading.get(0).run();
        DeviceHost.runUntil(() -> ((ListView) main.findViewById(android.R.id.list)).getAdapter() != null);
        // The sort picked earlier is applied once the list shows: "second" (3000) comes before
        // "first" (100).
        assertEquals(Arrays.asList("second", "first"), ownRows(main));
    }

    @Test
    public void tickingAnAppUpdatesItsModelLightAndTheEstimate() throws Exception {
        apk("/data/app", "one", 3072);
        Apps2ROMActivity main = startMain();
        View row = row(main, "one");

        row.findViewById(R.id.appCkeckBox).performClick();

        assertTrue(model(main, "one").isApp2ROMEnabled());
        // Ticking a user-only app turns its user light from green to yellow.
        assertEquals(R.drawable.ic_yellow_light, drawable(row, R.id.inMemoryIcon));
        ApplicationManager manager = main.applicationManager;
        // 3072 counts as 3 MB taken from the ROM estimate, and the label shows the new figure.
        assertEquals(manager.getRomFreeSpace() - 3, manager.getRomEtimatedFreeSpace(), 0.01);
        assertEquals(" " + string(R.string.ValueMegaBytes, Apps2ROMInterface.megaByteFormat.format(manager.getRomEtimatedFreeSpace())),
                text(main, R.id.romEstimatedFreeSpace));
    }

    @Test
    public void backSavesTheSelectionAndTheMoveScript() throws Exception {
        apk("/data/app", "one", 10);
        Apps2ROMActivity main = startMain();
        row(main, "one").findViewById(R.id.appCkeckBox).performClick();

        // Back saves the selection file and the move script before finishing.
        main.onBackPressed();

        assertTrue(read(new File(app.getFilesDir(), "userSystemAppInfo.xml"))
                .contains("<package>" + PREFIX + "one</package><app2rom>true</app2rom>"));
        // The script copies the ticked APK from /data/app to /system/priv-app under the same file
        // name.
        assertTrue(read(new File(app.getFilesDir(), "Apps2ROM"))
                .contains("cp /data/app/" + PREFIX + "one.apk /system/priv-app/" + PREFIX + "one.apk"));
        assertEquals(string(R.string.MSGConfigurationSaved), toast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void legacyBackKeySavesTheSelectionAndFinishes() throws Exception {
        apk("/data/app", "one", 10);
        Apps2ROMActivity main = startMain(Apps2ROMLegacyActivity.class);
        row(main, "one").findViewById(R.id.appCkeckBox).performClick();

        // The legacy screen handles back through onKeyDown rather than onBackPressed.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(read(new File(app.getFilesDir(), "userSystemAppInfo.xml")).contains(PREFIX + "one"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void bootToggleInstallsTheLoaderOnceTheQuestionIsAnsweredYes() throws Exception {
        // The loader goes into INIT_D, so the directory must exist first.
        if (!INIT_D.exists()) {
            made(INIT_D);
        }
        File loader = made(new File(INIT_D, "Apps2ROMLoader"));
        Apps2ROMActivity main = startMain();

        main.findViewById(R.id.app2ROMEnable).performClick();
        // Turning boot loading on first asks a question in an alert; the loop waits until that
        // alert is the latest one.
        DeviceHost.runUntil(() -> string(R.string.MSGMightNotBeAbleToAutoload).equals(message(latestAlert())));
        answer(AlertDialog.BUTTON_POSITIVE);
        DeviceHost.runUntil(() -> string(R.string.MSGApps2ROMEnabled).equals(toast()));

        // The installed loader calls the Apps2ROM script in the app's files dir, followed by ";".
        assertTrue(read(loader).contains(app.getFilesDir() + "/Apps2ROM;"));
        assertTrue(((ToggleButton) main.findViewById(R.id.app2ROMEnable)).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(string(R.string.PrefApps2ROMEnabled), false));
    }

    @Test
    public void bootToggleOffRemovesTheLoader() throws Exception {
        if (INIT_D.mkdirs()) {
            made(INIT_D);
        }
        File loader = made(new File(INIT_D, "Apps2ROMLoader"));
        loader.createNewFile();
        // With the preference already on, the toggle starts checked, as the next assertion checks.
        setPreference(R.string.PrefApps2ROMEnabled, true);
        Apps2ROMActivity main = startMain();
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.app2ROMEnable);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // Turning it off runs without a question and ends with the "disabled" toast.
        DeviceHost.runUntil(() -> string(R.string.MSGApps2ROMDisabled).equals(toast()));

        assertFalse(loader.exists());
        assertFalse(toggle.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(string(R.string.PrefApps2ROMEnabled), true));
    }

    @Test
    public void moveNowMovesTheTickedAppAndShowsItsStatus() throws Exception {
        File user = apk("/data/app", "one", 10);
        Apps2ROMActivity main = startMain();
        row(main, "one").findViewById(R.id.appCkeckBox).performClick();

        main.findViewById(R.id.moveNowButton).performClick();
        // Move now first asks for a confirmation that mentions a reboot.
        assertEquals(string(R.string.MSGRebootAfterMovingApps), message(latestAlert()));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waits for the status dialog, which is recognised by its appStatusList view.
        DeviceHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.appStatusList) != null);

        // The APK is moved, not copied: it is gone from /data/app and present in /system/priv-app.
        assertFalse(user.exists());
        assertTrue(new File("/system/priv-app/" + PREFIX + "one.apk").exists());
        Dialog status = ShadowDialog.getLatestDialog();
        ListView list = (ListView) status.findViewById(R.id.appStatusList);
        assertEquals(1, list.getAdapter().getCount());
        AbstractAppStatus moved = (AbstractAppStatus) list.getAdapter().getItem(0);
        assertEquals(PREFIX + "one", moved.getName());
        assertTrue(moved.isOk());
        View statusRow = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.ic_ok, drawable(statusRow, R.id.appStatusImage));
        // Tapping a status row expands its detail, which shows each step's status as the
        // TextView's right compound drawable (index 2).
        statusRow.performClick();
        assertEquals(View.VISIBLE, statusRow.findViewById(R.id.detail).getVisibility());
        assertEquals(R.drawable.ic_ok, shadowOf(((TextView) statusRow.findViewById(R.id.copyStatus)).getCompoundDrawables()[2]).getCreatedFromResId());
        // After a successful move the OK button offers a reboot, and the errors button stays
        // hidden.
        assertEquals(string(R.string.LabelReboot), ((Button) status.findViewById(R.id.buttonOk)).getText().toString());
        assertEquals(View.GONE, status.findViewById(R.id.buttonErrors).getVisibility());
    }

    @Test
    public void rebootFromTheStatusDialogGoesThroughTheRootShell() throws Exception {
        // The root shell records each reboot command as a line in this file; its previous content
        // is kept so that the finally block can put it back.
        File requests = new File("/data/reboot-requests");
        String before = requests.exists() ? read(requests) : "";
        Apps2ROMActivity main = startMain();
        Result result = new Result();
        // Two script log lines for one package, fed to Result as the app reads the script's
        // output.
        result.process("Apps2ROM: Found one [" + PREFIX + "one][0]");
        result.process("Apps2ROM: one successfully copied [" + PREFIX + "one][2]");
        main.displayAppMoveStatus(result);

        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
            // Tapping the reboot button must add exactly one "reboot " line to the file.
            assertEquals(before + "reboot \n", read(requests));
        } finally {
            try (FileWriter restore = new FileWriter(requests)) {
                restore.write(before);
            }
            // A file that was missing or empty before the test is removed again.
            if (before.isEmpty()) {
                requests.delete();
            }
        }
    }

    @Test
    public void tappingARowNameOpensTheDetailOfThatApp() throws Exception {
        apk("/data/app", "one", 1024);
        Apps2ROMActivity main = startMain();

        // Tapping a row's name opens the detail screen for a result, with the row's model in the
        // intent.
        row(main, "one").findViewById(R.id.label).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, started.intent).setup().get();

        assertEquals(PREFIX + "one", text(detail, R.id.applicationPackage));
        assertEquals("/data/app/" + PREFIX + "one.apk", text(detail, R.id.userPath));
        // 1024 shows as 1 MB; the app has no ROM path, so the path reads as undefined and the
        // remove button is hidden.
        assertEquals(string(R.string.ValueMegaBytes, "1"), text(detail, R.id.userSize));
        assertEquals(string(R.string.ValueUndefined), text(detail, R.id.systemPath));
        assertEquals(View.GONE, detail.findViewById(R.id.buttonRemoveFromSystem).getVisibility());
    }

    @Test
    public void removingARomOnlyAppDeletesItAndDropsItsRow() throws Exception {
        File rom = apk("/system/priv-app", "rom", 10);
        Apps2ROMActivity main = startMain();
        // Tapping the icon opens the same detail screen as tapping the name.
        row(main, "rom").findViewById(R.id.appIcon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        final ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, started.intent).setup().get();

        detail.findViewById(R.id.buttonRemoveFromSystem).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The removal runs off the main thread; the detail screen finishes once the package is
        // removed.
        DeviceHost.runUntil(() -> detail.isFinishing());

        assertFalse(rom.exists());
        assertEquals(string(R.string.MSGApplicationRemoved), toast());
        // 10 is ApplicationDetailActivity.RESULT_REMOVED, returned with the removed package's
        // name.
        assertEquals(10, shadowOf(detail).getResultCode());
        assertEquals(PREFIX + "rom", shadowOf(detail).getResultIntent()
                .getStringExtra("com.quaritia.tools.apps2rom.ApplicationDetailActivity.AppPackage"));
        // Delivering the result back to the main screen drops the removed app's row.
        shadowOf(main).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertFalse(ownRows(main).contains("rom"));
    }

    @Test
    public void preferencesSetTheMinimumFreeSpace() throws Exception {
        Apps2ROMActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.preferenceMenu);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Apps2ROMPreferenceActivity.class.getName(), started.getComponent().getClassName());
        PreferenceActivity preferences = Robolectric.buildActivity(Apps2ROMPreferenceActivity.class, started).setup().get();
        Preference minimum = preferences.findPreference(string(R.string.PrefMinFreeSpace));
        // The minimum free space starts at 5 MB, as its summary shows.
        assertEquals(string(R.string.MSGMinimumFreeSpace, "5"), minimum.getSummary());
        assertNotNull(preferences.findPreference(string(R.string.PrefRememberSort)));

        // The change listener accepts "12"; the summary and a toast then show the new value.
        assertTrue(minimum.getOnPreferenceChangeListener().onPreferenceChange(minimum, "12"));

        assertEquals(string(R.string.MSGMinimumFreeSpace, "12"), minimum.getSummary());
        assertEquals(string(R.string.MSGValidSize, 12), toast());
    }

    @Test
    public void helpMenuShowsTheTutorial() throws Exception {
        Apps2ROMActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.helpMenu);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Apps2ROMHelpActivity.class.getName(), started.getComponent().getClassName());

        Apps2ROMHelpActivity help = Robolectric.buildActivity(Apps2ROMHelpActivity.class, started).setup().get();

        // The help screen's content holds a scrolling view whose first child shows the tutorial
        // text.
        android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.HelpText), ((android.widget.TextView) scroll.getChildAt(0)).getText().toString());
    }
}
