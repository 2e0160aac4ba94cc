package com.quaritia.tools.apps2rom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.quaritia.tools.apps2rom.comparators.Apps2ROMDuplicateComparator;
import com.quaritia.tools.apps2rom.comparators.Apps2ROMNameComparator;
import com.quaritia.tools.apps2rom.comparators.Apps2ROMSelectedApps2ROMComparator;
import com.quaritia.tools.apps2rom.comparators.Apps2ROMSystemComparator;
import com.quaritia.tools.apps2rom.comparators.Apps2ROMTotalSizeComparator;
import com.quaritia.tools.apps2rom.comparators.Apps2ROMUserComparator;
import com.quaritia.tools.apps2rom.filesystem.FilesystemUtils;
import com.quaritia.tools.apps2rom.filesystem.Result;
import com.quaritia.tools.apps2rom.pojo.AppInfo;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;
import com.quaritia.tools.apps2rom.xmlutils.SystemAppInfoParserInterface;
import com.quaritia.tools.apps2rom.xmlutils.XmlPullSystemAppInfoParser;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ApplicationManager handle the system ROM view.
 * A list of AppRowModel initially get fill with {@link #loadApplicationsWithConfiguration(ApplicationLoadFeedback)}
 */
public class ApplicationManager implements Apps2ROMInterface {

    // Reference to our unique Application Manager.
    private static ApplicationManager instance = null;

    /**
     * Values missing from the switch in sortApplications, such as 3, fall back to the name sort,
     * the same as SORT_ORDER_NAME.
     */
    public static final int SORT_ORDER_NAME = 0;
    public static final int SORT_ORDER_DEFAULT = SORT_ORDER_NAME;
    public static final int SORT_ORDER_DUPLICATE = 1;
    public static final int SORT_ORDER_SELECTED_APPS2ROM = 2;
    public static final int SORT_ORDER_SYSTEM = 4;
    public static final int SORT_ORDER_USER = 5;
    public static final int SORT_ORDER_SIZE = 6;

    // Application context for the whole component
    private Context context;

    // user configuration of each application, by package name
    private Map<String, AppInfo> userAppConfiguration;
    // list of shown AppRowModel
    private List<AppRowModel> appList;

    // current free space on ROM
    private float romFreeSpace;
    // expected free space on ROM
    private float romEtimatedFreeSpace;
    // current free space available for user applications
    private float userFreeSpace;
    // expected free space in user partition
    private float userEstimatedFreeSpace;

    /**
     * Both root flags cache only a true answer. While false, every call asks RootTools again.
     */
    private boolean isRootAccessGranted;
    private boolean isRootAvailable;

    /**
     * Singleton design pattern implementation
     * 
     * @param context
     */
    private ApplicationManager(Context context) {
        // Only the context from the first getInstance(Context) call is stored; later callers must
        // use setContext to replace it.
        this.context = context;

        userAppConfiguration = null;
        appList = null;

        // Estimated values start equal to the measured ones until updateEstimatedFreeSpace runs.
        updateFreeSpace();
        romEtimatedFreeSpace = romFreeSpace;
        userEstimatedFreeSpace = userFreeSpace;

        isRootAvailable = false;

    }

    /**
     * Access method for singleton
     */
    public static ApplicationManager getInstance(Context context) {
        // Once created, the instance is returned unchanged and the passed context is ignored.
        if (null == instance) {
            instance = new ApplicationManager(context);
        }
        return instance;
    }

    /**
     * Access method for singleton
     */
    public static ApplicationManager getInstance() {
        // Returns null until getInstance(Context) has been called once.
        return instance;
    }

    /**
     * Load applications from the system into the ROM view, apply the user configuration
     * and save it to the xml configuration file.
     * 
     * @param feedback
     */
    public synchronized void loadApplicationsWithConfiguration(ApplicationLoadFeedback feedback) {
        // Make sure we have write access to the system
        if (!FilesystemUtils.isFileSystemRW()) {
            // The matching remount back to read-only happens at the end, and only when the package
            // list is not null.
            FilesystemUtils.remount(READ_WRITE);
        }

        AppRowModel currApp = null;

        // Get installed packages from packageManager
        final PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);

        // The same list object is kept and cleared, so anyone holding the result of getAppList
        // sees it refilled.
        if (null == appList) {
            appList = new ArrayList<AppRowModel>();
        }

        // Reset application list
        if (appList.size() > 0) {
            appList.clear();
        }

        if (null != apps) {
            // First round, we get as much as we can from packageManager
            List<String> systemAppsFromFS = getSystemAppListFromFS();

            for (PackageInfo app : apps) {
                // Only packages under these four prefixes become rows; getAppInfo(AppRowModel,
                // PackageInfo) recognises the same prefixes.
                if (null != app && null != app.applicationInfo
                        && (app.applicationInfo.sourceDir.startsWith(SYSTEM_ROM_APP_PATH)
                                || app.applicationInfo.sourceDir.startsWith(SYSTEM_ROM_PRIV_APP_PATH)
                                || app.applicationInfo.sourceDir.startsWith(USER_APP_PATH)
                                || app.applicationInfo.sourceDir.startsWith(GOOGLE_APP2SD_PATH))) {

                    // If needed sends progression to calling activity
                    if (null != feedback) {
                        feedback.onAppStartLoadingInfo(app.packageName);
                    }

                    // The enabled flag comes from userAppConfiguration, so
                    // loadUserSavedConfiguration must run first. Otherwise every row starts
                    // disabled and the save below writes an empty configuration.
                    currApp = getAppInfo(app);
                    appList.add(currApp);

                    // If we find a package present in ROM remove it from packages to analyze list.
                    if (currApp.isInROM()) {
                        // Ticks off the APK found on disk so that only ROM files unknown to
                        // PackageManager are left for the second round. The path must match
                        // exactly, for example "/system/app/Foo.apk".
                        for (String ele : systemAppsFromFS) {
                            if (currApp.getPathInROM().equals(ele)) {
                                // The break right after remove is required: continuing the
                                // for-each over a modified ArrayList throws
                                // ConcurrentModificationException.
                                systemAppsFromFS.remove(ele);
                                break;
                            }
                        }
                    }
                }
            }

            if (systemAppsFromFS.size() > 0) {
                // Second round, for packages in the ROM that didn't get loaded by packageManager
                HashMap<String, PackageInfo> missingSystemPackageInfo = getPackageInfoFromFS(systemAppsFromFS, feedback);

                // We try to get the information we missed packages we get from packageManager
                for (AppRowModel application : appList) {
                    // A package already listed, for example one with a copy under /data/app, gets
                    // its ROM side filled in on the same row rather than a second row.
                    if (missingSystemPackageInfo.containsKey(application.getPackageName())) {

                        getAppInfo(application, missingSystemPackageInfo.get(application.getPackageName()));
                        // Removing from the map while iterating appList is allowed because a
                        // different collection is being walked. What remains are ROM packages with
                        // no row yet.
                        missingSystemPackageInfo.remove(application.getPackageName());
                    }
                }

                if (missingSystemPackageInfo.size() > 0) {
                    for (PackageInfo packageInfo : missingSystemPackageInfo.values()) {
                        // Each leftover archive becomes its own row.
                        appList.add(getAppInfo(packageInfo));
                    }
                }
            }

            // The configuration is rebuilt from the enabled rows before writing, so saved entries
            // for packages no longer found are dropped from the file.
            updateUserAppConfiguration();
            writeUserAppConfiguration();

            if (FilesystemUtils.isFileSystemRW()) {
                FilesystemUtils.remount(READ_ONLY);
            }
        }
    }

    /**
     * Quickly remove Application in the list.
     * 
     * @param packageName
     */
    public synchronized void removeApplicationFromList(String packageName) {
        if (null != packageName && null != appList && appList.size() > 0) {

            // Only the first row with this package name is removed. The break prevents
            // ConcurrentModificationException.
            for (AppRowModel ele : appList) {
                if (packageName.equals(ele.getPackageName())) {
                    appList.remove(ele);
                    break;
                }
            }
        }
    }

    /**
     * Chain the use of getPackageArchiveInfo from a list of path to APK file.
     * 
     * @param filePathList
     * @param applicationLoadFeedback
     * @return
     */
    private HashMap<String, PackageInfo> getPackageInfoFromFS(List<String> filePathList, ApplicationLoadFeedback applicationLoadFeedback) {
        PackageManager pm = getContext().getPackageManager();
        HashMap<String, PackageInfo> appInfoFromFS = new HashMap<String, PackageInfo>();

        for (String appPath : filePathList) {
            if (null != applicationLoadFeedback) {
                applicationLoadFeedback.onAppStartLoadingInfo(appPath);
            }

            // Parses the APK file directly. Null means it could not be read; it is logged and left
            // out of the map.
            PackageInfo currentPackageInfo = pm.getPackageArchiveInfo(appPath, PackageManager.GET_META_DATA);
            if (null != currentPackageInfo) {
                // Archive info can leave sourceDir null, and the prefix checks in getAppInfo call
                // startsWith on it, so the file path is put there.
                if (null == currentPackageInfo.applicationInfo.sourceDir) {
                    currentPackageInfo.applicationInfo.sourceDir = appPath;
                }

                // Keyed by package name. If two APK files share a name, the later one wins.
                appInfoFromFS.put(currentPackageInfo.packageName, currentPackageInfo);
            } else {
                Log.e(TAG, "Apps2ROM: Unable to load infos for [" + appPath + "], package might be corruped");
            }
        }

        return appInfoFromFS;
    }

    /**
     * Compute the list of packages present in ROM. This will be used to assert all packages have been used to update
     * AppRowModel.
     * 
     * @return
     */
    private List<String> getSystemAppListFromFS() {
        // Only plain .apk files directly in each directory are listed; subdirectories are skipped
        // by the isFile check. Paths are absolute so they compare with getPathInROM.
        List<String> systemApps = new ArrayList<String>();

        File systemAppDir = new File(SYSTEM_ROM_APP_PATH);
        if (systemAppDir.isDirectory()) {
            File[] systemAppDirFiles = systemAppDir.listFiles();
            if (null != systemAppDirFiles) {
                for (File systemFile : systemAppDirFiles) {
                    if (null != systemFile && systemFile.isFile() && systemFile.getName().endsWith(".apk")) {
                        systemApps.add(systemFile.getAbsolutePath());
                    }
                }
            }
        }

        File systemPrivAppDir = new File(SYSTEM_ROM_PRIV_APP_PATH);
        if (systemPrivAppDir.isDirectory()) {
            File[] systemPrivAppDirFiles = systemPrivAppDir.listFiles();
            if (null != systemPrivAppDirFiles) {
                for (File systemFile : systemPrivAppDirFiles) {
                    if (null != systemFile && systemFile.isFile() && systemFile.getName().endsWith(".apk")) {
                        systemApps.add(systemFile.getAbsolutePath());
                    }
                }
            }
        }

        return systemApps;
    }

    /**
     * Fill a AppRowModel with data from PackageInfo.
     * 
     * @param appRowModel
     * @param packageInfo
     * @return
     */
    private AppRowModel getAppInfo(AppRowModel appRowModel, PackageInfo packageInfo) {
        ApplicationInfo appInfo = packageInfo.applicationInfo;

        // A row can be both in user space and in ROM when this is called once per source. A
        // sourceDir matching no prefix sets no location.
        if (appInfo.sourceDir.startsWith(USER_APP_PATH)) {
            appRowModel.setInUserApp(true);
            appRowModel.setPathInUserApp(appInfo.sourceDir);
            appRowModel.setVersionInUserApp(packageInfo.versionName);
            appRowModel.updateSizeInUserApp();
        } else if (appInfo.sourceDir.startsWith(SYSTEM_ROM_APP_PATH) ||
                appInfo.sourceDir.startsWith(SYSTEM_ROM_PRIV_APP_PATH)) {
            appRowModel.setInROM(true);
            appRowModel.setPathInROM(appInfo.sourceDir);
            appRowModel.setVersionInROM(packageInfo.versionName);
            appRowModel.updateSizeInROM();
        } else if (appInfo.sourceDir.startsWith(GOOGLE_APP2SD_PATH)) {
            appRowModel.setInUserApp(true);
            appRowModel.setPathInUserApp(appInfo.sourceDir);
            appRowModel.setVersionInUserApp(packageInfo.versionName);
            appRowModel.updateSizeInUserApp();

            // ASEC-mounted packages count as App2SD regardless of the flag check below.
            appRowModel.setStandardApp2SD(true);
        }

        // Only ever sets App2SD to true, never clears it.
        if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
            appRowModel.setStandardApp2SD(true);
        }

        return appRowModel;
    }

    /**
     * Display image size information to logcat in debug mode.
     * 
     * @param drawable
     */
    @SuppressWarnings("unused")
    private void tellMeImgSize(Drawable drawable) {
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        Log.d(TAG, "Image size: [" + imageWidth + "x" + imageHeight + "]");
    }

    /**
     * Create a new AppRowModel from a PackageInfo (packageManager)
     * 
     * @param packageInfo
     * @return
     */
    private AppRowModel getAppInfo(PackageInfo packageInfo) {
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        AppRowModel appRowModel = new AppRowModel(appInfo.loadLabel(context.getPackageManager()).toString());
        appRowModel.setPackageName(appInfo.packageName);

        Log.d(TAG, appInfo.packageName);

        // Lib presence is looked up by package name, not by path.
        appRowModel.setLib(FilesystemUtils.checkHasLib(appInfo.packageName));

        // Location, version and size are filled by the shared overload so both rounds classify
        // paths the same way.
        appRowModel = getAppInfo(appRowModel, packageInfo);

        // Packages missing from the saved configuration, or everything when none was loaded, start
        // disabled.
        if (null == userAppConfiguration || !userAppConfiguration.containsKey(appInfo.packageName)) {
            appRowModel.setApp2ROMEnabled(false);
        } else {
            appRowModel.setApp2ROMEnabled(userAppConfiguration.get(appInfo.packageName).isApp2ROMEnabled());
        }

        return appRowModel;
    }

    /**
     * Read saved user configuration.
     */
    public void loadUserSavedConfiguration() {
        // Same file name that writeUserAppConfiguration writes.
        userAppConfiguration = loadSystemAppInfoFromFile(USER_SYSTEM_APP_INFO);
    }

    /**
     * Read user configuration from file.
     * 
     * @param file
     * @return
     */
    private Map<String, AppInfo> loadSystemAppInfoFromFile(String file) {
        Map<String, AppInfo> appInfo;
        SystemAppInfoParserInterface interf = new XmlPullSystemAppInfoParser(context, file);

        appInfo = interf.parse();

        return appInfo;
    }

    /**
     * Write current user configuration to the xml configuration file.
     */
    public void writeUserAppConfiguration() {
        writeUserSystemAppInfo(userAppConfiguration, USER_SYSTEM_APP_INFO);
    }

    /**
     * Generate the Apps2ROM script from the user configuration.
     */
    public void writeApps2RomScriptShell() {
        FilesystemUtils.saveApps2ROMScript(userAppConfiguration, context);
    }

    /**
     * Fix permissions of the given package.
     * 
     * @param packagePath
     * @return
     */
    public int fixPermissions(String packagePath) {
        return FilesystemUtils.fixPermissions(packagePath);
    }

    /**
     * Save the Apps2ROM loader script and install it in the autoload directory.
     * 
     * @param forcedInstallation (if true, install even when no valid autoload directory is found.)
     * @return
     */
    public Result copyApps2ROMLoaderScript(boolean forcedInstallation) {
        // The script is saved before remounting, even when the remount then fails.
        FilesystemUtils.saveApps2ROMLoaderScript(context);
        Result result = null;

        // Error 1: remount to read-write failed, so no remount back is attempted.
        if (!FilesystemUtils.remount(READ_WRITE)) {
            result = new Result();
            result.setError(ERROR_UNABLE_TO_REMOUNT_FILESYSTEM);
        } else if (!(forcedInstallation || FilesystemUtils.hasValidAutoloadDir())) {
            FilesystemUtils.remount(READ_ONLY);
            result = new Result();
            result.setError(WARNING_AUTOLOAD_MIGHT_NOT_WORK);
        } else {
            result = FilesystemUtils.copyApps2ROMLoaderScript(getContext());
            // Codes 0, 8 and 9 from the copy pass through unchanged. Any other code is reported as
            // 3.
            if (SUCCESS != result.getError() && ERROR_OUT_OF_MEMORY != result.getError() &&
                    ERROR_NO_SUCH_FILE_OR_DIRECTORY != result.getError()) {
                result.setError(ERROR_COPYING_SCRIPT);
            }
            FilesystemUtils.remount(READ_ONLY);
        }

        return result;
    }

    /**
     * Remove the Apps2ROM loader script previously installed on the ROM.
     * 
     * @return
     */
    public Result removeApps2RomScriptShell() {
        Result result = null;

        if (!FilesystemUtils.remount(READ_WRITE)) {
            result = new Result();
            result.setError(ERROR_UNABLE_TO_REMOUNT_FILESYSTEM);
        } else {
            result = FilesystemUtils.removeApps2ROMLoaderScript();
            // Any non-zero code from removal is reported as 7.
            if (result.getError() != SUCCESS) {
                result.setError(ERROR_REMOVING_SCRIPT);
            }
            FilesystemUtils.remount(READ_ONLY);
        }

        return result;
    }

    /**
     * Run the given script on the system.
     * 
     * @param scriptName
     * @return
     */
    public Result moveAppsNow(String scriptName) {
        Result result = null;

        if (!FilesystemUtils.remount(READ_WRITE)) {
            result = new Result();
            result.setError(ERROR_UNABLE_TO_REMOUNT_FILESYSTEM);
        } else {
            result = FilesystemUtils.executeScript(getContext(), scriptName);
            // Codes 0, 8 and 10 from the script pass through unchanged. Any other code is reported
            // as 6.
            if (SUCCESS != result.getError() && ERROR_OUT_OF_MEMORY != result.getError() &&
                    ERROR_INVALID_INSTALL_LOCATION != result.getError()) {
                result.setError(ERROR_EXECUTING_SCRIPT);
            }
            FilesystemUtils.remount(READ_ONLY);
        }

        return result;
    }

    /**
     * Reboot the phone.
     */
    public void rebootDevice() {
        FilesystemUtils.rebootDevice(context);
    }

    /**
     * Write xml file for save user configuration.
     * 
     * @param appsInfo
     * @param file
     */
    private void writeUserSystemAppInfo(Map<String, AppInfo> appsInfo, String file) {
        SystemAppInfoParserInterface interf = new XmlPullSystemAppInfoParser(context.getApplicationContext(), file);

        interf.write(appsInfo);
    }

    /**
     * Add AppInfo to UserAppConfiguration from the AppRowModel
     * 
     * @param app
     */
    private void addUserApp2Configuration(AppRowModel app) {
        // Lazily created so a row can be added before any configuration was loaded.
        if (null == userAppConfiguration) {
            userAppConfiguration = new HashMap<String, AppInfo>();
        }

        AppInfo appInfo = new AppInfo();
        appInfo.setPackageName(app.getPackageName());
        appInfo.setPathInROM(app.getPathInROM());
        appInfo.setPathInUser(app.getPathInUserApp());
        appInfo.setApp2ROMEnabled(app.isApp2ROMEnabled());

        // Keyed by package name, so a later row with the same name replaces the earlier entry.
        userAppConfiguration.put(app.getPackageName(), appInfo);
    }

    /**
     * 
     * Rebuild the UserAppConfiguration table from the enabled applications.
     * This will be later wrote to the xml configuration file.
     */
    public synchronized void updateUserAppConfiguration() {
        // appList must already be loaded; the loop below dereferences it.
        if (null == userAppConfiguration) {
            userAppConfiguration = new HashMap<String, AppInfo>();
        } else {
            userAppConfiguration.clear();
        }

        // Only enabled rows are stored, so disabling an app removes it from the saved
        // configuration.
        for (AppRowModel ele : appList) {
            if (ele.isApp2ROMEnabled()) {
                addUserApp2Configuration(ele);
            }
        }
    }

    /**
     * Get the current available space in ROM and user storage.
     */
    public void updateFreeSpace() {
        romFreeSpace = FilesystemUtils.getSystemFreeSpace();
        userFreeSpace = FilesystemUtils.getUserFreeSpace();
    }

    /**
     * Compute the new expected free space available in ROM and user storage.
     */
    public synchronized void updateEstimatedFreeSpace() {
        // Always restarts from the last measured values, so repeated calls do not accumulate.
        romEtimatedFreeSpace = romFreeSpace;
        userEstimatedFreeSpace = userFreeSpace;

        if (null != appList) {
            for (AppRowModel ele : appList) {
                if (ele.isApp2ROMEnabled()) {
                    // For example, ROM free 100, ROM copy 10, user copy 12 gives a ROM estimate of
                    // 100 + 10 - 12 = 98.
                    if (ele.isInROM() && ele.isInUserApp()) {
                        romEtimatedFreeSpace += ele.getSizeInROM();
                        romEtimatedFreeSpace -= ele.getSizeInUserApp();
                    } else if (!ele.isInROM()) {
                        romEtimatedFreeSpace -= ele.getSizeInUserApp();
                    }

                    // Every enabled app frees its user copy's size, including one that is only in
                    // ROM.
                    userEstimatedFreeSpace += ele.getSizeInUserApp();
                }
            }
        }
    }

    /**
     * Remove Application from the system.
     * 
     * @param packageName
     * @param appFullPath
     * @return
     */
    public Result removeAppFromFS(String packageName, String appFullPath) {
        Log.d(TAG, "removeApp -> received request for [" + packageName + "][" + appFullPath + "]");
        Result result = null;

        if (!FilesystemUtils.remount(READ_WRITE)) {
            result = new Result();
            result.setError(ERROR_UNABLE_TO_REMOUNT_FILESYSTEM);
        } else {
            result = FilesystemUtils.removeApp(packageName, appFullPath);
            // Codes 0, 8 and 9 pass through unchanged. Any other code is reported as 11.
            if (SUCCESS != result.getError() && ERROR_OUT_OF_MEMORY != result.getError() &&
                    ERROR_NO_SUCH_FILE_OR_DIRECTORY != result.getError()) {
                result.setError(ERROR_REMOVING_APP);
            }

            // The row is dropped only on full success. With 8 or 9 it stays listed.
            if (result.getError() == SUCCESS) {
                removeAppFromList(packageName);
            }
            FilesystemUtils.remount(READ_ONLY);
        }

        return result;
    }

    /**
     * Quickly remove application from the list.
     * See removeApplicationFromList
     */
    private synchronized void removeAppFromList(String packageName) {
        if (null != appList && null != packageName) {
            for (AppRowModel ele : appList) {
                if (packageName.equals(ele.getPackageName())) {
                    // The break prevents ConcurrentModificationException after removing from the
                    // list being iterated.
                    appList.remove(ele);
                    break;
                }
            }
        }
    }

    /**
     * Sort by predefined order
     * 
     * @param applications
     * @param order
     */
    public synchronized void sortApplications(List<AppRowModel> applications, int order) {
        // Sorts the given list in place; there is nothing to sort before the first load made it.
        if (null == applications) {
            return;
        }
        switch (order) {
        case SORT_ORDER_USER:
            sortByUser(applications);
            break;
        case SORT_ORDER_SYSTEM:
            sortBySystem(applications);
            break;
        case SORT_ORDER_DUPLICATE:
            sortByDuplicated(applications);
            break;
        case SORT_ORDER_SELECTED_APPS2ROM:
            sortBySelectedApps2ROM(applications);
            break;
        case SORT_ORDER_SIZE:
            sortBySize(applications);
            break;
        default:
            sortByApplicationName(applications);
            break;
        }
    }

    /**
     * Sort by name order using NameComparator.
     * 
     * @param applications
     */
    private void sortByApplicationName(List<AppRowModel> applications) {
        Collections.sort(applications, new Apps2ROMNameComparator());
    }

    /**
     * Sort by duplicated status.
     * 
     * @param applications
     */
    private void sortByDuplicated(List<AppRowModel> applications) {
        sortByApplicationName(applications);
        // Collections.sort is stable, so the name sort above stays in effect among rows the second
        // comparator treats as equal.
        Collections.sort(applications, new Apps2ROMDuplicateComparator());
    }

    /**
     * Sort by Apps2ROM selected status.
     * 
     * @param applications
     */
    private void sortBySelectedApps2ROM(List<AppRowModel> applications) {
        sortByApplicationName(applications);
        Collections.sort(applications, new Apps2ROMSelectedApps2ROMComparator());
    }

    /**
     * Sort by System status.
     * 
     * @param applications
     */
    private void sortBySystem(List<AppRowModel> applications) {
        sortByApplicationName(applications);
        Collections.sort(applications, new Apps2ROMSystemComparator());
    }

    /**
     * Sort by User status.
     * 
     * @param applications
     */
    private void sortByUser(List<AppRowModel> applications) {
        sortByApplicationName(applications);
        Collections.sort(applications, new Apps2ROMUserComparator());
    }

    /**
     * Sort by size
     * 
     * @param applications
     */
    private void sortBySize(List<AppRowModel> applications) {
        sortByApplicationName(applications);
        Collections.sort(applications, new Apps2ROMTotalSizeComparator());
        // Reversing puts the largest first but also turns ties into reverse name order.
        Collections.reverse(applications);
    }

    /**
     * Access to Application list.
     * 
     * @return
     */
    public synchronized List<AppRowModel> getAppList() {
        // Returns the internal list itself, not a copy.
        return appList;
    }

    /**
     * Get a filtered application list for the ListView adapter.
     * 
     * @param searchFilter
     * @return
     */
    public synchronized List<AppRowModel> getFilteredAppList(String searchFilter) {
        List<AppRowModel> filteredAppList = null;

        // An empty or blank filter returns the live internal list.
        if (null == searchFilter || "".equals(searchFilter.trim())) {
            filteredAppList = getAppList();
        } else {
            if (null != appList) {
                for (AppRowModel currElement : appList) {
                    // Case-insensitive substring match using the default locale. The filter is not
                    // trimmed here, so surrounding spaces must match too.
                    if (currElement.getAppName().toLowerCase().contains(searchFilter.toLowerCase())) {
                        if (null == filteredAppList) {
                            filteredAppList = new ArrayList<AppRowModel>();
                        }
                        filteredAppList.add(currElement);
                    }
                }
            }
        }

        // Null, not an empty list, when nothing matches or no list was loaded.
        return filteredAppList;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public float getRomFreeSpace() {
        return romFreeSpace;
    }

    public void setRomFreeSpace(float romFreeSpace) {
        this.romFreeSpace = romFreeSpace;
    }

    public float getRomEtimatedFreeSpace() {
        return romEtimatedFreeSpace;
    }

    public void setRomEtimatedFreeSpace(float romEtimatedFreeSpace) {
        this.romEtimatedFreeSpace = romEtimatedFreeSpace;
    }

    public float getUserFreeSpace() {
        return userFreeSpace;
    }

    public void setUserFreeSpace(float userFreeSpace) {
        this.userFreeSpace = userFreeSpace;
    }

    public float getUserEstimatedFreeSpace() {
        return userEstimatedFreeSpace;
    }

    public void setUserEstimatedFreeSpace(float userEstimatedFreeSpace) {
        this.userEstimatedFreeSpace = userEstimatedFreeSpace;
    }

    /**
     * If root availability is not known yet, ask RootTools for it.
     * 
     * @return
     */
    public boolean isRootAvailable() {
        if (!isRootAvailable) {
            isRootAvailable = RootTools.isRootAvailable();
        }

        return isRootAvailable;
    }

    /**
     * If root access is not known to be granted yet, ask RootTools for it.
     * 
     * @return
     */
    public boolean isRootAccessGranted() {
        if (!isRootAccessGranted) {
            isRootAccessGranted = RootTools.isAccessGiven();
        }

        return isRootAccessGranted;
    }

    /**
     * Extract dexopt-wrapper and reboot commands to the app files directory if missing.
     */
    public void checkAndExtractCommands() {
        checkAndExtractCommand(DEXOPT_WRAPPER);
        checkAndExtractCommand(REBOOT_COMMAND);
    }

    /**
     * Extract a specific command to the app files directory.
     * 
     * @param filename
     */
    private void checkAndExtractCommand(String filename) {
        String pathToCheck = context.getFilesDir() + "/" + filename;
        Log.d(TAG, "checking presence of : " + pathToCheck);

        if (!FilesystemUtils.fileExists(pathToCheck)) {
            try {
                FilesystemUtils.extractFromAssetsToAppData(context, filename);
                Log.i(TAG, filename + " extracted");
                FilesystemUtils.setPermissions(pathToCheck, 755);
                Log.i(TAG, filename + " permissions set");
            } catch (IOException ioe) {
                // Failure is only logged; the caller is not told. A partly written command is
                // deleted, so that the next check extracts it again.
                Log.e(TAG, "Unable to extract " + filename + ": " + ioe.getMessage());
                ioe.printStackTrace();
                context.deleteFile(filename);
            }
        } else {
            Log.d(TAG, filename + " already exists");
        }
    }

    /**
     * Interface for progress gauge for the slow running loadApplicationsWithConfiguration.
     */
    interface ApplicationLoadFeedback {
        /**
         * Receives a package name in the first loading round and an APK file path in the second.
         */
        void onAppStartLoadingInfo(String info);
    }
}
