/*
 * Puts apps found among user apps before the rest; equal flags give 0, and otherwise the result is
 * -1 or 1.
 */
package com.quaritia.tools.apps2rom.comparators;

import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import java.util.Comparator;

public class Apps2ROMUserComparator implements Comparator<AppRowModel>
{
	@Override
	public int compare(AppRowModel app0, AppRowModel app1)
	{
		return (app0.isInUserApp() && app1.isInUserApp() || !app0.isInUserApp() && !app1.isInUserApp()) ? 0
				: (app0.isInUserApp() ? -1 : 1);
	}
}
