/*
 * Orders apps by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
 * "alpha".
 */
package com.quaritia.tools.apps2rom.comparators;

import com.quaritia.tools.apps2rom.pojo.AppRowModel;

import java.util.Comparator;

public class Apps2ROMNameComparator implements Comparator<AppRowModel>
{
	@Override
	public int compare(AppRowModel app0, AppRowModel app1)
	{
		return app0.getAppName().compareTo(app1.getAppName());
	}

}
