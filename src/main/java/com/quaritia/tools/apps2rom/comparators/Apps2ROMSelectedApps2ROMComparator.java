/*
 * Puts apps marked for Apps2ROM before unmarked ones. Two apps with the same flag compare equal,
 * so the result is only -1, 0 or 1.
 */
package com.quaritia.tools.apps2rom.comparators;

import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import java.util.Comparator;

public class Apps2ROMSelectedApps2ROMComparator implements Comparator<AppRowModel>
{
	@Override
	public int compare(AppRowModel app0, AppRowModel app1)
	{
		return (app0.isApp2ROMEnabled() && app1.isApp2ROMEnabled() || !app0.isApp2ROMEnabled() && !app1.isApp2ROMEnabled()) ? 0
				: (app0.isApp2ROMEnabled() ? -1 : 1);
	}

}
