/*
 * Puts apps that are in ROM before those that are not, and apps with the same flag compare equal.
 */
package com.quaritia.tools.apps2rom.comparators;

import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import java.util.Comparator;

public class Apps2ROMSystemComparator implements Comparator<AppRowModel>
{
	@Override
	public int compare(AppRowModel app0, AppRowModel app1)
	{
		return (app0.isInROM() && app1.isInROM() || !app0.isInROM() && !app1.isInROM()) ? 0
				: (app0.isInROM() ? -1 : 1);
	}

}
