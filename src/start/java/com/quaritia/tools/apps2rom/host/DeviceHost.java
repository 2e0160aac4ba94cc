package com.quaritia.tools.apps2rom.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The host's part that Android plays on the phone, played here for Robolectric: the package
 * manager reports each APK file that the device stand-in holds as an installed package, and StatFs
 * answers with the real figures of the filesystem that holds /system and /data.
 */
public final class DeviceHost {

    /** Scanned in this order, so that a package also in /data/app is reported there, as an update. */
    private static final String[] APK_DIRS = { "/system/app/", "/system/priv-app/", "/data/app/", "/mnt/asec/" };

    private DeviceHost() {
    }

    public static void boot(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        for (String dir : APK_DIRS) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File entry : files) {
                // An app moved to the SD card is kept as /mnt/asec/<package>-<n>/pkg.apk.
                File apk = entry.isDirectory() ? new File(entry, "pkg.apk") : entry;
                if (apk.isFile() && apk.getName().endsWith(".apk")) {
                    PackageInfo info = new PackageInfo();
                    // Android names an installed APK, or its folder, after its package, with a "-N" suffix.
                    info.packageName = entry.getName().replaceFirst("(-\\d+)?(\\.apk)?$", "");
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = info.packageName;
                    info.applicationInfo.sourceDir = apk.getPath();
                    info.applicationInfo.publicSourceDir = apk.getPath();
                    packageManager.installPackage(info);
                }
            }
        }
        registerStats("/system/");
        registerStats("/data/");
    }

    private static void registerStats(String path) {
        File partition = new File(path);
        ShadowStatFs.registerStats(path, (int) (partition.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (partition.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (partition.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /**
     * Runs the main thread's queue, as Android's main loop does, until the condition holds: work
     * that the app hands to its own threads posts back to that queue.
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app did not finish its work in time");
            }
            Thread.sleep(10);
        }
    }
}
