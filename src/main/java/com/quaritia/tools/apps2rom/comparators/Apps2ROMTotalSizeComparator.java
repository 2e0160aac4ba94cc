/*
 * Orders apps by ascending total size, which is ROM size plus user-app size; for example, 2 + 3 =
 * 5 sorts after 4.
 */
package com.quaritia.tools.apps2rom.comparators;

import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import java.util.Comparator;

public class Apps2ROMTotalSizeComparator implements Comparator<AppRowModel>
{
	@Override
	public int compare(AppRowModel app0, AppRowModel app1)
	{
		final Float app0Size = app0.getSizeInROM()+app0.getSizeInUserApp();
		final Float app1Size = app1.getSizeInROM()+app1.getSizeInUserApp();
				
		return app0Size.compareTo(app1Size);
	}

}
