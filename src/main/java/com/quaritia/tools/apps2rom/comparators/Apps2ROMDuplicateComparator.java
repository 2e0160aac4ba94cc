/*
 * Puts apps that are both in ROM and among user apps ahead of all others. Two such apps, or two
 * other apps, compare equal.
 */
package com.quaritia.tools.apps2rom.comparators;

import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import java.util.Comparator;

public class Apps2ROMDuplicateComparator implements Comparator<AppRowModel>
{
	@Override
	public int compare(final AppRowModel app0, final AppRowModel app1)
	{
		int i = 0;
		
		if(!(app0.isInROM() && app0.isInUserApp() && app1.isInROM() && app1.isInUserApp()))
		{
			if(app0.isInROM() && app0.isInUserApp())
			{
				i = -1;
			}
			else if(app1.isInROM() && app1.isInUserApp())
			{
				i = 1;
			}
		}
		
		return i;
	}
}
