/*
 * Activity that lets a rooted-device user pick applications, save that choice, move the chosen
 * apps and switch a boot-time loader script on or off. onCreate builds the view holder, gets the
 * shared ApplicationManager and starts an AsyncTask. That task loads the saved configuration, the
 * installed apps and the commands, sorts the list, then builds the adapter and the free-space
 * labels. The toggle and move buttons save the configuration and check root, then run the work on
 * a new Thread; its Result is posted through the Handler so dialogs and toasts are shown on the
 * main thread. runningProcess and progressDialog are shared by the move, enable and disable paths.
 */
package com.quaritia.tools.apps2rom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quaritia.tools.apps2rom.adapters.AppStatusAdapter;
import com.quaritia.tools.apps2rom.adapters.InteractiveApps2ROMListAdapter;
import com.quaritia.tools.apps2rom.filesystem.AbstractLogAnalyser;
import com.quaritia.tools.apps2rom.filesystem.Apps2ROMLogAnalyser;
import com.quaritia.tools.apps2rom.filesystem.Result;
import com.quaritia.tools.apps2rom.fragments.ApplicationDetailFragment;
import com.quaritia.tools.apps2rom.fragments.ApplicationListFragment;
import com.quaritia.tools.apps2rom.pojo.AbstractAppStatus;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;
import com.quaritia.tools.apps2rom.pojo.Apps2ROMAppStatus;
import com.quaritia.tools.apps2rom.viewholder.Apps2RomViewHolder;
import com.quaritia.tools.apps2rom.viewholder.StatusViewHolder;
import com.stericson.RootTools.RootTools;

import java.util.List;

public abstract class Apps2ROMActivity extends AbstractApps2ROMActivity implements Apps2ROMInterface,
	View.OnClickListener, ApplicationDetailFragment.OnApplicationRemovedListener {

    /**
     * Markers passed through publishProgress; onProgressUpdate maps each to a string resource and
     * shows any other value, such as a package name, as is.
     */
    public static final String PROGRESS_LOAD_USER_CONFIG = "PROGRESS_LOAD_USER_CONFIG";
    public static final String PROGRESS_LOAD_APPLICATIONS = "PROGRESS_LOAD_APPLICATIONS";
    public static final String PROGRESS_CHECK_COMMANDS = "PROGRESS_CHECK_COMMANDS";
    public static final String PROGRESS_BUILDING_UI = "PROGRESS_BUILDING_UI";

    /**
     * Kept so onDestroy can cancel the load.
     */
    private LoadApplicationsAndConfigurationTask applicationLoadingTask;

    /**
     * Built lazily by updateFullDisplay over the manager's app list, so it stays null until the
     * first load finishes; menu sorts check for null, onApplicationRemoved does not.
     */
    protected ArrayAdapter<AppRowModel> applicationListAdapter;
    /**
     * Row the list scrolls to after a re-sort; always reset to the top.
     */
    private int positionUser2ROM;

    /**
     * Shared by the load task and the three background operations; onPause dismisses and nulls it,
     * so callbacks posted later skip it.
     */
    public ProgressDialog progressDialog;

    /**
     * One of the ApplicationManager.SORT_ORDER_* values: read from preferences in onCreate,
     * changed by the sort menu and stored again by saveConfiguration.
     */
    private int sortOrder;

    /**
     * Last thread started for a move, enable or disable; each new launch waits until it has ended
     * before starting its own.
     */
    public Thread runningProcess;

    private Apps2RomViewHolder apps2RomViewHolder;
    private ApplicationListFragment applicationListFragment;
    private StatusViewHolder statusViewHolder;
    /**
     * Created on the first status display and reused, together with statusViewHolder, for later
     * ones.
     */
    private Dialog appStatusDialog;

    public ApplicationManager applicationManager;

    public Handler handler;

    /**
     * Called when the activity is first created.
     * 
     * @param icicle
     */
    @Override
    public void onCreate(Bundle icicle) {

	super.onCreate(icicle);

	applicationLoadingTask = null;

	applicationListAdapter = null;
	positionUser2ROM = 0;

	runningProcess = null;

	apps2RomViewHolder = null;
	applicationListFragment = null;

	statusViewHolder = null;
	appStatusDialog = null;

	// Created on the main thread, so runnables posted to it from worker threads run on the UI
	// thread.
	handler = new Handler();

	// Must come before the fragment lookup and initViewHolder, which both search this layout's
	// views.
	setContentView(R.layout.apps2rom);

	// Get back reference to list fragment
	applicationListFragment = (ApplicationListFragment) getSupportFragmentManager()
		.findFragmentById(R.id.applicationListFragment);

	initViewHolder();

	// Turns off the RootTools library's debug mode before any root work is started.
	RootTools.debugMode = false;
	applicationManager = ApplicationManager.getInstance(getApplicationContext());

	// Read before the task starts, because doInBackground sorts by this field.
	this.sortOrder = getLastSortOrderProperty();

	// Launch loading task
	applicationLoadingTask = new LoadApplicationsAndConfigurationTask();
	// Results arrive in onPostExecute on the main thread, which builds the list; until then the
	// adapter is null.
	applicationLoadingTask.execute();

    }

    @Override
    protected void onStart() {
	super.onStart();

	// Refreshed on every start, so the labels and the low-space check reflect changes made while
	// the activity was hidden.
	updateFreeSpace();
    }

    @Override
    protected void onPause() {
	super.onPause();

	if (progressDialog != null) {
	    progressDialog.dismiss();
	}
	progressDialog = null;
    }

    @Override
    protected void onDestroy() {
	// A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so updateFullDisplay is
	// not run after the activity is gone.
	applicationLoadingTask.cancel(true);
	super.onDestroy();
    }

    private void initViewHolder() {
	// Views are looked up from the content root, which only holds them after setContentView.
	apps2RomViewHolder = new Apps2RomViewHolder(findViewById(android.R.id.content));

	// The warning starts hidden; updateFreeSpace shows it when the estimated ROM free space falls
	// below the preferred minimum.
	apps2RomViewHolder.tvWarningMessage.setVisibility(View.GONE);
	// Both buttons route to onClick, which dispatches on the view id.
	apps2RomViewHolder.moveNowButton.setOnClickListener(this);
	apps2RomViewHolder.enableApps2RomButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.mainscreenmenu, menu);
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	// Each sort branch reorders this list through sortApplications and records the choice in
	// sortOrder, so a later save stores it.
	List<AppRowModel> currentAppList = applicationManager.getAppList();

	switch (item.getItemId()) {
	// Parent submenu item; only its children carry sort choices.
	case R.id.sortMenu: // Do nothing
	    return true;
	case R.id.sortByName:
	    applicationManager.sortApplications(currentAppList, ApplicationManager.SORT_ORDER_NAME);
	    sortOrder = ApplicationManager.SORT_ORDER_NAME;
	    break;
	case R.id.sortByDuplicate:
	    applicationManager.sortApplications(currentAppList, ApplicationManager.SORT_ORDER_DUPLICATE);
	    sortOrder = ApplicationManager.SORT_ORDER_DUPLICATE;
	    break;
	case R.id.sortBySelected:
	    applicationManager.sortApplications(currentAppList, ApplicationManager.SORT_ORDER_SELECTED_APPS2ROM);
	    sortOrder = ApplicationManager.SORT_ORDER_SELECTED_APPS2ROM;
	    break;
	case R.id.sortBySystem:
	    applicationManager.sortApplications(currentAppList, ApplicationManager.SORT_ORDER_SYSTEM);
	    sortOrder = ApplicationManager.SORT_ORDER_SYSTEM;
	    break;
	case R.id.sortByUser:
	    applicationManager.sortApplications(currentAppList, ApplicationManager.SORT_ORDER_USER);
	    sortOrder = ApplicationManager.SORT_ORDER_USER;
	    break;
	case R.id.sortBySize:
	    applicationManager.sortApplications(currentAppList, ApplicationManager.SORT_ORDER_SIZE);
	    sortOrder = ApplicationManager.SORT_ORDER_SIZE;
	    break;
	// Non-sort items return early, so the refresh switch below runs only after a sort.
	case R.id.preferenceMenu:
	    startActivity(new Intent(this, Apps2ROMPreferenceActivity.class));
	    return true;
	case R.id.helpMenu:
	    startActivity(new Intent(this, Apps2ROMHelpActivity.class));
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}

	// Mise à jour de la liste
	switch (item.getItemId()) {
	case R.id.sortByName:
	case R.id.sortByDuplicate:
	case R.id.sortBySelected:
	case R.id.sortBySystem:
	case R.id.sortByUser:
	case R.id.sortBySize:
	    // Until the loading task has built the list, it sorts by sortOrder itself.
	    if (applicationListAdapter != null) {
		applicationListAdapter.notifyDataSetChanged();
		// Back to the top row, because the old position now points at a different app.
		positionUser2ROM = 0;
		applicationListFragment.setSelection(positionUser2ROM);
	    }
	    break;
	default:
	    break;
	}
	return true;
    }

    /**
     * Construction de l'affichage complet, à partir de l'appList préalablement
     * remplie
     * 
     */
    private void updateFullDisplay() {

	// On the first build the fragment has no adapter, so one is created (or reused) and attached;
	// later calls, such as after a removal, only notify it.
	if (applicationListFragment.getListAdapter() == null) {

	    // Initialisation d'un nouvel adapteur
	    if (applicationListAdapter == null) {
		applicationListAdapter = new InteractiveApps2ROMListAdapter(this, applicationManager.getAppList());
	    }
	    applicationListFragment.setListAdapter(applicationListAdapter);

	} else {
	    // Notification au changement de données
	    applicationListAdapter.notifyDataSetChanged();
	}

	updateFreeSpace();
	// The toggle mirrors the saved preference, not a live check of the installed script.
	this.apps2RomViewHolder.enableApps2RomButton.setChecked(getEnableApps2ROMProperty());

    }

    /**
     * The user configuration is updated before it is written, and the shell script is written
     * after it.
     */
    protected void saveConfiguration() {
	applicationManager.updateUserAppConfiguration();
	applicationManager.writeUserAppConfiguration();
	applicationManager.writeApps2RomScriptShell();

	// It's also the good time to save sort order!
	setLastSortOrderProperty(sortOrder);

	Toast.makeText(getApplicationContext(), R.string.MSGConfigurationSaved, Toast.LENGTH_SHORT).show();
    }

    private boolean getEnableApps2ROMProperty() {
	// Returns false when the key has never been set.
	return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
		getString(R.string.PrefApps2ROMEnabled), false);
    }

    private void setEnableApps2ROMProperty(boolean enable) {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean(getString(R.string.PrefApps2ROMEnabled), enable);
	// commit writes synchronously, so the value is stored before the caller goes on.
	editor.commit();
    }

    private int getLastSortOrderProperty() {
	// Starts from the default and reads the stored order only when remember-sort is on; with it
	// off, SORT_ORDER_DEFAULT is returned even if an order was stored.
	int sortOrder = ApplicationManager.SORT_ORDER_DEFAULT;

	Boolean rememberSortOder = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
		getString(R.string.PrefRememberSort), Boolean.FALSE);
	if (rememberSortOder) {
	    sortOrder = PreferenceManager.getDefaultSharedPreferences(this).getInt(
		    getString(R.string.PrefLastSortOrder), ApplicationManager.SORT_ORDER_DEFAULT);
	}

	return sortOrder;
    }

    private void setLastSortOrderProperty(int sortOrder) {
	Boolean rememberSortOder = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
		getString(R.string.PrefRememberSort), Boolean.FALSE);
	// With remember-sort off nothing is written, so getLastSortOrderProperty later falls back to
	// the default.
	if (rememberSortOder) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(getString(R.string.PrefLastSortOrder), sortOrder);
	    editor.commit();
	}
    }

    // ---------------------
    // Copie des applications
    // ---------------------
    private void copyAppsAndReboot() {
	// Confirmation only; the move thread starts from the positive button.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(R.string.MSGRebootAfterMovingApps).setCancelable(true);
	builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		// The reboot is not done here; displayAppMoveStatus offers it once at least one app was
		// copied.
		copyAppsNow(SCRIPT_NAME_APPS2ROM, true);
	    }
	});
	// Cancel just closes the dialog and no move runs, though onClick has already saved the
	// configuration.
	builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	    }
	});
	AlertDialog alert = builder.create();
	alert.show();
    }

    private void copyAppsNow(final String fileName, final boolean savePhoneCfg) {
	// Lancer le thread servant à copier les applications
	progressDialog = ProgressDialog.show(Apps2ROMActivity.this, "", getString(R.string.DialogMovingApplications),
		true);
	Runnable runnable = new Runnable() {
	    public void run() {

		// Runs on the worker thread; result is final so the posted runnable can read it.
		final Result result = applicationManager
			.moveAppsNow(fileName);

		// Dialogs and toasts must be touched on the main thread, hence the post through handler.
		Apps2ROMActivity.this.handler.post(new Runnable() {
		    public void run() {
			if (Apps2ROMActivity.this.progressDialog != null) {
			    Apps2ROMActivity.this.progressDialog.dismiss();
			}

			// SUCCESS and any unlisted error both open the status dialog; only remount and
			// out-of-memory errors get a plain alert instead.
			switch (result.getError()) {
			case SUCCESS:
			    Apps2ROMActivity.this.displayAppMoveStatus(result);
			    break;
			case ERROR_UNABLE_TO_REMOUNT_FILESYSTEM:
			    buildOkAlert(R.string.MSGUnableToRemountFilesystem);
			    break;
			case ERROR_OUT_OF_MEMORY:
			    // TODO Voir gestion précise de l'erreur poour
			    // infos
			    // supplémentaires, ou au contraire pour ne
			    // montrer que
			    // le "MSGErrorSON"
			    buildDebugAlert(result, false);
			    buildOkAlert(R.string.MSGErrorSON);
			    break;
			default:
			    Apps2ROMActivity.this.displayAppMoveStatus(result);
			}
		    }
		});
	    }
	};

	// Waiting one more time for thread end
	if (runningProcess != null) {
	    // runningProcess holds the last move, disable or enable thread, and a new one is started
	    // only after that thread has ended.
	    while (runningProcess.isAlive()) {
		// Waiting other process end
	    }
	}
	// A new Thread for each operation; the reference is kept so the next operation can wait for
	// it.
	runningProcess = new Thread(runnable);
	runningProcess.start();
    }

    // ---------------------
    // Gestion du script Apps2ROM
    // ---------------------

    private void removeApps2RomScript() {

	// Same pattern as copyAppsNow: dialog, worker thread, result posted back through handler.
	progressDialog = ProgressDialog.show(Apps2ROMActivity.this, "", getString(R.string.DialogDisabling), true);
	Runnable runnable = new Runnable() {
	    public void run() {

		final Result result = applicationManager
			.removeApps2RomScriptShell();

		Apps2ROMActivity.this.handler.post(new Runnable() {
		    public void run() {

			// The dialog is released when the activity is paused
			if (Apps2ROMActivity.this.progressDialog != null) {
			    Apps2ROMActivity.this.progressDialog.dismiss();
			}

			// On failure the preference and toggle go back to enabled, because both callers had
			// already saved false before the callback runs.
			if (result.getError() == SUCCESS) {
			    Toast.makeText(Apps2ROMActivity.this.getApplicationContext(),
				    R.string.MSGApps2ROMDisabled, Toast.LENGTH_SHORT).show();
			} else {
			    Apps2ROMActivity.this.setEnableApps2ROMProperty(true);
			    Apps2ROMActivity.this.apps2RomViewHolder.enableApps2RomButton.setChecked(true);

			    buildDebugAlert(result, false);

			    // A remount failure gets its own message; every other error shows the generic
			    // not-disabled text after the debug alert.
			    switch (result.getError()) {
			    case ERROR_UNABLE_TO_REMOUNT_FILESYSTEM:
				buildOkAlert(R.string.MSGUnableToRemountFilesystem);
				break;
			    default:
				buildOkAlert(R.string.MSGApps2ROMNotDisabled);
			    }
			}
		    }
		});
	    }
	};

	// Waiting one more time for thread end
	if (runningProcess != null) {
	    while (runningProcess.isAlive()) {
		// Waiting other process end
	    }
	}
	runningProcess = new Thread(runnable);
	runningProcess.start();
    }

    /**
     * Janky results :/ - Il faudrait faire un meilleur launcher
     * 
     * @param force
     */
    private void copyApps2RomScript(final boolean force) {

	progressDialog = ProgressDialog.show(Apps2ROMActivity.this, "", getString(R.string.DialogEnabling), true);
	Runnable runnable = new Runnable() {
	    public void run() {

		// force is false on the first attempt from onClick and true only when the user accepts the
		// autoload warning below.
		final Result result = applicationManager
			.copyApps2ROMLoaderScript(force);

		Apps2ROMActivity.this.handler.post(new Runnable() {
		    public void run() {

			// The dialog is released when the activity is paused
			if (Apps2ROMActivity.this.progressDialog != null) {
			    Apps2ROMActivity.this.progressDialog.dismiss();
			}

			switch (result.getError()) {

			case SUCCESS:
			    Toast.makeText(Apps2ROMActivity.this.getApplicationContext(), R.string.MSGApps2ROMEnabled,
				    Toast.LENGTH_SHORT).show();
			    break;

			// Every failure branch sets the preference and toggle back to off, undoing the true
			// that onClick saved before the copy.
			case ERROR_UNABLE_TO_REMOUNT_FILESYSTEM:
			    setEnableApps2ROMProperty(false);
			    Apps2ROMActivity.this.apps2RomViewHolder.enableApps2RomButton.setChecked(false);
			    buildOkAlert(R.string.MSGUnableToRemountFilesystem);
			    break;

			// A warning rather than a failure: the user can retry with force or decline, which
			// turns the feature off.
			case WARNING_AUTOLOAD_MIGHT_NOT_WORK:

			    AlertDialog.Builder builder = new AlertDialog.Builder(Apps2ROMActivity.this);
			    // Not cancelable, so the user must answer and the toggle ends in a known state.
			    builder.setMessage(R.string.MSGMightNotBeAbleToAutoload).setCancelable(false);
			    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    // Restarts the whole copy with force set; its result comes back through this
				    // same switch.
				    copyApps2RomScript(true);
				    dialog.dismiss();
				}
			    });
			    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    setEnableApps2ROMProperty(false);
				    Apps2ROMActivity.this.apps2RomViewHolder.enableApps2RomButton.setChecked(false);
				    dialog.dismiss();
				}
			    });
			    AlertDialog alert = builder.create();
			    alert.show();
			    break;

			case ERROR_OUT_OF_MEMORY:
			    // TODO Voir gestion précise de l'erreur poour
			    // infos
			    // supplémentaires, ou au contraire pour ne
			    // montrer que
			    // le "MSGErrorCopyingScript"
			    setEnableApps2ROMProperty(false);
			    Apps2ROMActivity.this.apps2RomViewHolder.enableApps2RomButton.setChecked(false);
			    buildDebugAlert(result, false);
			    buildOkAlert(R.string.MSGErrorSON);
			    break;

			default:
			    setEnableApps2ROMProperty(false);
			    Apps2ROMActivity.this.apps2RomViewHolder.enableApps2RomButton.setChecked(false);
			    buildDebugAlert(result, false);
			    buildOkAlert(R.string.MSGErrorCopyingScript);
			}
		    }
		});
	    }
	};

	// The copy runs on its own thread, tracked and awaited like the move and disable tasks; its
	// result is posted back to the main thread like theirs.
	if (runningProcess != null) {
	    while (runningProcess.isAlive()) {
		// Waiting other process end
	    }
	}
	runningProcess = new Thread(runnable);
	runningProcess.start();
    }

    public void displayAppMoveStatus(final Result result) {

	// PART 1 : Analyse logs and build status list
	AbstractLogAnalyser logAnalyser = new Apps2ROMLogAnalyser(result);

	// Set when any analysed app is both found and copied; it decides whether the button reboots.
	boolean atLeastOneAppMoved = false;
	for (AbstractAppStatus currAppStatus : logAnalyser.getApplicationList()) {

	    // Fills each status with the display name of the app sharing its package name; a status
	    // with no match keeps the name the analyser gave it.
	    for (AppRowModel appModel : this.applicationManager.getAppList()) {

		if (currAppStatus.getPackageName().equals(appModel.getPackageName())) {
		    currAppStatus.setName(appModel.getAppName());
		    break;
		}

	    }

	    // Casts every status to Apps2ROMAppStatus, so the analyser must return only that subtype.
	    if (((Apps2ROMAppStatus) currAppStatus).isFoundApp() && ((Apps2ROMAppStatus) currAppStatus).isCopiedApp()) {
		atLeastOneAppMoved = true;
	    }

	}

	// The dialog and its view holder are built once; each call then swaps in a new adapter and new
	// button handlers.
	if (this.appStatusDialog == null) {

	    this.appStatusDialog = new Dialog(this);

	    // Not cancelable, so it closes only through the OK or reboot button.
	    this.appStatusDialog.setCancelable(false);
	    this.appStatusDialog.setTitle(R.string.LabelStatus);
	    this.appStatusDialog.setContentView(R.layout.status);

	    if (this.statusViewHolder == null) {
		// Views are found inside the dialog content, which exists only after setContentView above.
		this.statusViewHolder = new StatusViewHolder(this.appStatusDialog.findViewById(android.R.id.content));
	    }

	    this.appStatusDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	// A fresh adapter each time, so the list shows only this run's statuses.
	AppStatusAdapter appStatus = new AppStatusAdapter(this, logAnalyser.getApplicationList());
	this.statusViewHolder.moveStatusList.setAdapter(appStatus);

	if (atLeastOneAppMoved) {
	    this.statusViewHolder.okButton.setText(R.string.LabelReboot);
	    // Listeners are replaced on each call; a run that copied nothing after one that did shows
	    // OK without reboot.
	    this.statusViewHolder.okButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Apps2ROMActivity.this.appStatusDialog.dismiss();
		    applicationManager.rebootDevice();
		}
	    });
	} else {
	    this.statusViewHolder.okButton.setText(android.R.string.ok);
	    this.statusViewHolder.okButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Apps2ROMActivity.this.appStatusDialog.dismiss();
		}
	    });
	}

	// The error button shows only when the Result holds at least one error log entry; null and
	// empty both hide it.
	if (result.getErrorLogs() != null && result.getErrorLogs().size() > 0) {
	    this.statusViewHolder.displayErrorButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    buildDebugAlert(result, true);
		}
	    });
	    this.statusViewHolder.displayErrorButton.setVisibility(View.VISIBLE);
	} else {
	    this.statusViewHolder.displayErrorButton.setVisibility(View.GONE);
	}

	this.appStatusDialog.show();
    }

    /**
     * Mettre-à-jour les informations d'espace mémoire
     * 
     */
    public void updateFreeSpace() {

	// Estimates are recomputed first, so the four labels and the threshold test read current
	// numbers.
	this.applicationManager.updateEstimatedFreeSpace();

	// Each label is a leading space followed by the megabyte-formatted value.
	this.apps2RomViewHolder.tvRomFreeSpace.setText(" "
		+ getString(R.string.ValueMegaBytes, megaByteFormat.format(this.applicationManager.getRomFreeSpace())));
	this.apps2RomViewHolder.tvRomEstimatedFreeSpace.setText(" "
		+ getString(R.string.ValueMegaBytes,
			megaByteFormat.format(this.applicationManager.getRomEtimatedFreeSpace())));

	this.apps2RomViewHolder.tvUserFreeSpace.setText(" " + getString(R.string.ValueMegaBytes,
		megaByteFormat.format(this.applicationManager.getUserFreeSpace())));
	this.apps2RomViewHolder.tvUserEstimatedFreeSpace.setText(" "
		+ getString(R.string.ValueMegaBytes,
			megaByteFormat.format(this.applicationManager.getUserEstimatedFreeSpace())));

	// Only the estimated ROM space is compared with the minimum.
	float romFreeSpace = this.applicationManager.getRomEtimatedFreeSpace();

	String minSpaceStr = PreferenceManager.getDefaultSharedPreferences(this).getString(
		getString(R.string.PrefMinFreeSpace), getString(R.string.DefaultROMMinFreeSpace));
	// The preference is stored as a string and parsed here; a non-numeric value makes
	// Integer.valueOf throw NumberFormatException.
	int minSpace = Integer.valueOf(minSpaceStr);

	// Example: minimum 10 and estimate 8.5 disable both buttons and show the warning; an estimate
	// of 12 enables them again. minSpace is promoted to float for the comparison.
	if (romFreeSpace < minSpace) {
	    this.apps2RomViewHolder.tvWarningMessage.setVisibility(View.VISIBLE);
	    this.apps2RomViewHolder.enableApps2RomButton.setEnabled(false);
	    this.apps2RomViewHolder.moveNowButton.setEnabled(false);
	    // If the feature was on and root is usable, the script is removed in the background and
	    // the preference cleared; without root only the toggle is unchecked and the preference
	    // keeps its value.
	    if (this.apps2RomViewHolder.enableApps2RomButton.isChecked()) {
		if (this.applicationManager.isRootAvailable() && this.applicationManager.isRootAccessGranted()) {
		    removeApps2RomScript();
		    setEnableApps2ROMProperty(false);
		}
	    }
	    this.apps2RomViewHolder.enableApps2RomButton.setChecked(false);
	} else {
	    this.apps2RomViewHolder.tvWarningMessage.setVisibility(View.GONE);
	    this.apps2RomViewHolder.moveNowButton.setEnabled(true);
	    this.apps2RomViewHolder.enableApps2RomButton.setEnabled(true);
	}

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
	// Both buttons save the configuration before the root checks, so the selection is stored even
	// when root is missing.
	switch (v.getId()) {
	case R.id.app2ROMEnable:
	    saveConfiguration();

	    // A ToggleButton flips its state before its click listener runs, so isChecked is the state
	    // the user asked for.
	    boolean enable = ((ToggleButton) v).isChecked();
	    if (this.applicationManager.isRootAvailable()) {
		if (this.applicationManager.isRootAccessGranted()) {

		    // Saved before the background work starts; the posted callbacks set it back if that
		    // work fails.
		    setEnableApps2ROMProperty(enable);
		    if (enable) {
			copyApps2RomScript(false);
		    } else {
			removeApps2RomScript();
		    }
		} else {
		    // Without granted root the toggle and preference are forced off.
		    setEnableApps2ROMProperty(false);
		    ((ToggleButton) v).setChecked(false);
		    buildOkAlert(R.string.MSGRootNotGranted);
		}
	    } else {
		setEnableApps2ROMProperty(false);
		((ToggleButton) v).setChecked(false);
		buildOkAlert(R.string.MSGNotRooted);
	    }
	    break;

	case R.id.moveNowButton:
	    saveConfiguration();
	    if (this.applicationManager.isRootAvailable()) {
		if (this.applicationManager.isRootAccessGranted()) {
		    // Only shows the confirmation; the move thread starts from its positive button.
		    copyAppsAndReboot();
		} else {
		    buildOkAlert(R.string.MSGRootNotGranted);
		}
	    } else {
		buildOkAlert(R.string.MSGNotRooted);
	    }
	    break;

	default:
	    break;
	}
    }

    /**
     * Asynchronous application loading
     */
    private class LoadApplicationsAndConfigurationTask extends AsyncTask<Void, String, Boolean> {

	/**
	 * Runs on the main thread before doInBackground, so the dialog exists before the first
	 * progress message.
	 */
	@Override
	protected void onPreExecute() {
	    progressDialog = ProgressDialog.show(Apps2ROMActivity.this, "",
		    Apps2ROMActivity.this.getString(R.string.DialogLoading));

	    super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

	    // 1/4 Load user's saved configuration
	    publishProgress(Apps2ROMActivity.PROGRESS_LOAD_USER_CONFIG);
	    // The saved configuration is loaded first because the next step applies it to each
	    // application.
	    Apps2ROMActivity.this.applicationManager.loadUserSavedConfiguration();

	    // 2/4 Load applications with user's saved configuration
	    publishProgress(Apps2ROMActivity.PROGRESS_LOAD_APPLICATIONS);
	    // Fires once per package on the worker thread; the name matches no marker, so
	    // onProgressUpdate shows it as is.
	    applicationManager.loadApplicationsWithConfiguration(new ApplicationManager.ApplicationLoadFeedback() {

		@Override
		public void onAppStartLoadingInfo(String packageName) {
		    publishProgress(packageName);
		}
	    });

	    // 3/4 check and extract commands if required
	    publishProgress(Apps2ROMActivity.PROGRESS_CHECK_COMMANDS);
	    applicationManager.checkAndExtractCommands();

	    // 4/4 sorting applications
	    Apps2ROMActivity.this.applicationManager.sortApplications(Apps2ROMActivity.this.applicationManager
		    .getAppList(), Apps2ROMActivity.this.sortOrder);

	    // Cancellation is checked only once, after all four steps have run.
	    if (isCancelled()) {
		return false;
	    } else {
		return true;
	    }
	}

	@Override
	protected void onProgressUpdate(String... values) {
	    // Messages are dropped once onPause has cleared the dialog.
	    if (Apps2ROMActivity.this.progressDialog != null) {
		if (PROGRESS_LOAD_USER_CONFIG.equals(values[0])) {
		    progressDialog.setMessage(getString(R.string.DialogLoadUserConfig));
		} else if (PROGRESS_LOAD_APPLICATIONS.equals(values[0])) {
		    progressDialog.setMessage(getString(R.string.DialogLoadApplications));
		} else if (PROGRESS_CHECK_COMMANDS.equals(values[0])) {
		    progressDialog.setMessage(getString(R.string.DialogCheckCommands));
		} else if (PROGRESS_BUILDING_UI.equals(values[0])) {
		    progressDialog.setMessage(getString(R.string.DialogBuildUI));
		} else {
		    progressDialog.setMessage(values[0]);
		}
	    }
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    // Only a true result builds the UI.
	    if (result) {
		// Full display UI construction
		onProgressUpdate(Apps2ROMActivity.PROGRESS_BUILDING_UI);
		Apps2ROMActivity.this.updateFullDisplay();

		// isShowing also skips a dialog that was already dismissed.
		if (Apps2ROMActivity.this.progressDialog != null && Apps2ROMActivity.this.progressDialog.isShowing()) {
		    Apps2ROMActivity.this.progressDialog.dismiss();
		}

		Apps2ROMActivity.this.setProgressBarIndeterminateVisibility(false);
	    }
	}

    }

    public void showApplicationInfo(AppRowModel selectedApplication) {
	Log.d(TAG, "showApplicationInfo -> Requesting applicatino detail for ["
		+ selectedApplication.getPackageName() + "]");
	Intent viewDetailIntent = new Intent(this, ApplicationDetailActivity.class);
	Bundle extras = new Bundle();
	// Passed as a Serializable extra; request code 0 is the one onActivityResult matches.
	extras.putSerializable(ApplicationDetailActivity.EXTRA_APP, selectedApplication);
	viewDetailIntent.putExtras(extras);
	startActivityForResult(viewDetailIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	case 0:
	    if (resultCode == ApplicationDetailActivity.RESULT_REMOVED) {
		Log.d(TAG,
			"Returned from Viewing application detail RESULT_REMOVED status");
		// Only a result carrying the package extra removes the app from the manager list and
		// redraws; any other result is only logged.
		Bundle b = data.getExtras();
		if (b != null
			&& b.containsKey(ApplicationDetailActivity.EXTRA_APP_PACKAGE)) {
		    String appPackage = b.getString(ApplicationDetailActivity.EXTRA_APP_PACKAGE);
		    Log.d(TAG, "Application [" + appPackage
			    + "] was removed, removing it from list");
		    applicationManager.removeApplicationFromList(appPackage);
		    updateFullDisplay();
		}
	    } else if (resultCode == RESULT_CANCELED) {
		Log.d(TAG,
			"Returned from Viewing application detail CANCELLED status");
	    }

	    break;

	default:
	    break;
	}
    }

    @Override
    public void onApplicationRemoved(AppRowModel applicationDetail) {
	// Uses applicationListAdapter directly, so it relies on updateFullDisplay having built it.
	applicationListAdapter.remove(applicationDetail);
	// The manager's free-space figures are refreshed before updateFreeSpace reads them for the
	// labels.
	applicationManager.updateFreeSpace();
	updateFreeSpace();
    }

}
