/*
 * Backs a list of applications whose checkboxes mark apps for Apps2ROM, with each row's
 * AppRowModel kept as the checkbox tag and kept in step with the box. Ticking a box first runs the
 * ROM free-space check, which can untick it again. If the check passes, warning dialogs open for
 * apps flagged as standard Apps2SD or as having libraries, and their buttons can also untick the
 * box.
 */
package com.quaritia.tools.apps2rom.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.quaritia.tools.apps2rom.ApplicationManager;
import com.quaritia.tools.apps2rom.Apps2ROMActivity;
import com.quaritia.tools.apps2rom.R;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;
import com.quaritia.tools.apps2rom.viewholder.AppRowViewHolder;

import java.util.List;

public class InteractiveApps2ROMListAdapter extends InteractiveAppListAdapter
{
	public InteractiveApps2ROMListAdapter(final Activity context, final List<AppRowModel> appList)
	{
		super(context, appList);
	}

	/**
	 * Copies the model's flag onto the box; the tag must hold this row's AppRowModel or the cast
	 * fails.
	 */
	@Override
	protected void setChecked(final AppRowViewHolder appRowViewHolder)
	{
		appRowViewHolder.appCheckBox.setChecked(((AppRowModel) appRowViewHolder.appCheckBox.getTag()).isApp2ROMEnabled());
	}

	/**
	 * Because && short-circuits, the space check, which may alert and untick, runs only when the
	 * box is now ticked. If an app has both flags, both dialogs open.
	 */
	@Override
	protected void checkBoxClick(final AppRowViewHolder appRowViewHolder)
	{
		if (appRowViewHolder.appCheckBox.isChecked() && hasEnoughFreeSpace(appRowViewHolder))
		{
			if (((AppRowModel) appRowViewHolder.appCheckBox.getTag()).isStandardApp2SD())
			{
				dialogFroyoApps2SDNotCompatible(appRowViewHolder);
			}
			if (((AppRowModel) appRowViewHolder.appCheckBox.getTag()).hasLib())
			{
				dialogAppHasLibraries(appRowViewHolder);
			}
		}
	}

	/**
	 * Stores the box state in the model, the reverse of setChecked.
	 */
	@Override
	protected void checkBoxChanged(final AppRowViewHolder appRowViewHolder, final boolean isChecked)
	{
		((AppRowModel) appRowViewHolder.appCheckBox.getTag()).setApp2ROMEnabled(isChecked);
	}

	/**
	 * Displays a Froyo compatibility dialog warning.
	 * 
	 * @param appRowViewHolder
	 *        The currently selected application
	 */
	private void dialogFroyoApps2SDNotCompatible(final AppRowViewHolder appRowViewHolder)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The dialog cannot be cancelled and has only OK, which unticks the box, so a standard
		// Apps2SD app cannot stay selected.
		builder.setMessage(R.string.MSGGoogleApps2SDNotCompatible).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				appRowViewHolder.appCheckBox.setChecked(false);
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Displays a library warning dialog.
	 * 
	 * @param appRowViewHolder
	 *        The currently selected application
	 */
	private void dialogAppHasLibraries(final AppRowViewHolder appRowViewHolder)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// OK keeps the selection and Cancel unticks it. setCancelable(false) stops the back key
		// from closing the dialog without a choice.
		builder.setMessage(R.string.MSGAppHasLibraries).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				appRowViewHolder.appCheckBox.setChecked(false);
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Checks if there is enough estimated free space in ROM for Apps2ROM to operate.
	 * 
	 * @param appRowViewHolder
	 *        The currently selected application
	 * @return <b>true</b> if there is enough estimated free space in ROM for Apps2ROM to operate
	 */
	@Override
	protected boolean hasEnoughFreeSpace(final AppRowViewHolder appRowViewHolder)
	{
		boolean hasEnough = true;

		// The float estimate is compared with a minimum that is stored as a string preference and
		// parsed to an int, using a string resource as the default when the preference is unset. A
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		final float romFreeSpace = ApplicationManager.getInstance(this.getContext()).getRomEtimatedFreeSpace();

		final String minSpaceStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(this.getContext().getString(R.string.PrefMinFreeSpace),
			this.getContext().getString(R.string.DefaultROMMinFreeSpace));
		final int minSpace = Integer.valueOf(minSpaceStr);

		// For example, 4.5 free against a minimum of 5 fails, so the user is alerted, the box is
		// unticked and false is returned. The cast needs the context to be an Apps2ROMActivity.
		if (romFreeSpace < minSpace)
		{
			((Apps2ROMActivity) getContext()).buildOkAlert(R.string.MSGNotEnoughFreeSpaceInROM);
			appRowViewHolder.appCheckBox.setChecked(false);
			hasEnough = false;
		}

		return hasEnough;
	}
}
