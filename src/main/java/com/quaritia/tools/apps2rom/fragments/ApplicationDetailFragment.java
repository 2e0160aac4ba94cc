/*
 * Shows the ROM and user-installed copies of one application and lets the user remove the ROM copy
 * after a confirmation dialog. The owning activity must be an AbstractApps2ROMActivity, which
 * supplies icon loading and alert building. onCreateView builds the view holder that
 * setApplicationDetail then fills, so the two must be called in that order. Removal and permission
 * fixing run as AsyncTasks that share the single progressDialog field and disable the holder's
 * buttons while they work. A successful removal is reported to the registered
 * OnApplicationRemovedListener.
 */
package com.quaritia.tools.apps2rom.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaritia.tools.apps2rom.AbstractApps2ROMActivity;
import com.quaritia.tools.apps2rom.ApplicationManager;
import com.quaritia.tools.apps2rom.Apps2ROMInterface;
import com.quaritia.tools.apps2rom.R;
import com.quaritia.tools.apps2rom.filesystem.Result;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;
import com.quaritia.tools.apps2rom.viewholder.ApplicationDetailViewHolder;

public class ApplicationDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Implemented by the host to react once a removal succeeds; it receives the fragment's current
	 * applicationDetail.
	 */
	public static interface OnApplicationRemovedListener {
		public void onApplicationRemoved(AppRowModel appRemoved);
	}

	private ProgressDialog progressDialog = null;

	private ApplicationDetailViewHolder applicationDetailViewHolder = null;

	private AppRowModel applicationDetail = null;

	/**
	 * Latest removal task, kept so that a newer request or onStop can cancel one that is still
	 * running.
	 */
	private RemoveAppTask removeAppTask = null;

	private OnApplicationRemovedListener applicationRemovedListener = null;

	public void setApplicationRemovedListener(OnApplicationRemovedListener applicationRemovedListener) {
		this.applicationRemovedListener = applicationRemovedListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.applicationdetail, container, false);

		this.applicationDetailViewHolder = new ApplicationDetailViewHolder(v);

		this.applicationDetailViewHolder.fixPermissionsButton.setOnClickListener(this);
		// The permissions button starts hidden, and no code in this class makes it visible again.
		this.applicationDetailViewHolder.fixPermissionsButton.setVisibility(View.GONE);

		this.applicationDetailViewHolder.removeFromSystemButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onStop() {
		// Cancels a removal that is still pending or running, dismisses whichever progress dialog
		// is showing, and then drops the reference.
		if (removeAppTask != null && removeAppTask.getStatus() != AsyncTask.Status.FINISHED) {
			removeAppTask.cancel(true);
		}
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;
		super.onStop();
	}

	public void setApplicationDetail(AppRowModel applicationDetail) {
		// Clears the previous application's values first, because each block below fills only the
		// fields that apply; for example, an app with no user copy leaves the user version, path
		// and size empty.
		this.applicationDetailViewHolder.reset();
		this.applicationDetail = applicationDetail;

		((AbstractApps2ROMActivity) getActivity()).loadApplicationIcon(applicationDetail.getPackageName(), this.applicationDetailViewHolder.appIcon);
		this.applicationDetailViewHolder.appName.setText(applicationDetail.getAppName());
		this.applicationDetailViewHolder.appPackage.setText(applicationDetail.getPackageName());

		// ROM details need both the flag and a known path. The size is shown in megabytes through
		// the shared formatter and the ValueMegaBytes pattern.
		if ((applicationDetail.isInROM()) && (applicationDetail.getPathInROM() != null)) {
			this.applicationDetailViewHolder.appVersionInROM.setText(applicationDetail.getVersionInROM());
			this.applicationDetailViewHolder.appPathROM.setText(applicationDetail.getPathInROM());
			this.applicationDetailViewHolder.appSizeROM.setText(String.format(getResources().getString(R.string.ValueMegaBytes),
					Apps2ROMInterface.megaByteFormat.format(applicationDetail.getSizeInROM())));
		}

		if (applicationDetail.isInUserApp()) {
			this.applicationDetailViewHolder.appVersionInUser.setText(applicationDetail.getVersionInUserApp());
			this.applicationDetailViewHolder.appPathUser.setText(applicationDetail.getPathInUserApp());
			this.applicationDetailViewHolder.appSizeUser.setText(String.format(getResources().getString(R.string.ValueMegaBytes),
					Apps2ROMInterface.megaByteFormat.format(applicationDetail.getSizeInUserApp())));
		}

		// Removal is offered only for apps present solely in ROM; if there is also a user copy, or
		// no ROM copy at all, the button is hidden.
		if (applicationDetail.isInROM() && !applicationDetail.isInUserApp()) {
			this.applicationDetailViewHolder.removeFromSystemButton.setVisibility(View.VISIBLE);
		} else {
			this.applicationDetailViewHolder.removeFromSystemButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonRemoveFromSystem:
			removeAppFromSystem(applicationDetail);
			break;
		case R.id.buttonFixPermissions:
			// The user-installed path takes precedence; if the app is in neither place, the click
			// does nothing.
			if (applicationDetail.isInUserApp()) {
				fixPermissions(applicationDetail.getPathInUserApp());
			} else {
				if (applicationDetail.isInROM()) {
					fixPermissions(applicationDetail.getPathInROM());
				}
			}
			break;

		default:
			Log.i(Apps2ROMInterface.TAG, "UnKnown click for id[" + v.getId() + "]");
			break;
		}
	}

	private void fixPermissions(String path) {
		FixPermissionsTask fixPermissionTask = new FixPermissionsTask();
		fixPermissionTask.execute(path);
	}

	private class FixPermissionsTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminateVisibility(true);
			applicationDetailViewHolder.enableButtons(false);
			// Stored in the shared field so that onStop can dismiss it.
			progressDialog = ProgressDialog.show(getActivity(), "", "Fixing permissions", true);
		}

		@Override
		protected Void doInBackground(String... paths) {
			String path = paths[0];
			ApplicationManager applicationManager = ApplicationManager.getInstance();
			// Runs off the UI thread. Its outcome is not checked, so onPostExecute shows the
			// success toast unconditionally.
			applicationManager.fixPermissions(path);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			applicationDetailViewHolder.enableButtons(true);
			progressDialog.dismiss();
			Toast.makeText(getActivity(), "Permissions fixed", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks for confirmation first; only the OK button starts the removal, while cancel just closes
	 * the dialog.
	 */
	private void removeAppFromSystem(AppRowModel app) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(app.getAppName());
		builder.setMessage(R.string.DialogRemoveApp).setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				removeApp(app);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void removeApp(AppRowModel app) {
		// Cancels any earlier unfinished removal so that only one task is tracked at a time.
		if (removeAppTask != null && removeAppTask.getStatus() != AsyncTask.Status.FINISHED) {
			removeAppTask.cancel(true);
		}
		removeAppTask = new RemoveAppTask();
		removeAppTask.execute(app);
	}

	class RemoveAppTask extends AsyncTask<AppRowModel, Void, Result> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminateVisibility(true);
			applicationDetailViewHolder.enableButtons(false);
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.DialogRemovingApplication), true);
		}

		@Override
		protected Result doInBackground(AppRowModel... params) {
			AppRowModel app = params[0];
			// Removes the app using the package name and ROM path of the app passed in.
			Result result = ApplicationManager.getInstance(getActivity()).removeAppFromFS(app.getPackageName(), app.getPathInROM());
			// A cancelled task yields null, so onPostExecute does no UI work for it.
			if (isCancelled()) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			// A null result leaves the UI as onPreExecute set it.
			if (result != null) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				applicationDetailViewHolder.enableButtons(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Branches on the error code set by Result. On success it notifies the listener
				// with the fragment's current applicationDetail. A remount failure shows only a
				// message. Out-of-memory, or any other error, first shows the debug alert built
				// from the result and then its message.
				switch (result.getError()) {
				case Apps2ROMInterface.SUCCESS:
					Toast.makeText(getActivity(), R.string.MSGApplicationRemoved, Toast.LENGTH_LONG).show();
					if (applicationRemovedListener != null) {
						applicationRemovedListener.onApplicationRemoved(applicationDetail);
					}
					break;
				case Apps2ROMInterface.ERROR_UNABLE_TO_REMOUNT_FILESYSTEM:
					((AbstractApps2ROMActivity) getActivity()).buildOkAlert(R.string.MSGUnableToRemountFilesystem);
					break;
				case Apps2ROMInterface.ERROR_OUT_OF_MEMORY:
					((AbstractApps2ROMActivity) getActivity()).buildDebugAlert(result, false);
					((AbstractApps2ROMActivity) getActivity()).buildOkAlert(R.string.MSGErrorSON);
					break;
				default:
					((AbstractApps2ROMActivity) getActivity()).buildDebugAlert(result, false);
					((AbstractApps2ROMActivity) getActivity()).buildOkAlert(R.string.MSGApplicationNotRemoved);
					break;
				}
			}
			super.onPostExecute(result);
		}
	}

}
