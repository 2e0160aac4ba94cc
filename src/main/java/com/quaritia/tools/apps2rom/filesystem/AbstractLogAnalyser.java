/*
 * Turns a shell Result into a map of status objects keyed by package and answers summary questions
 * over that map. The constructor stores the result and then calls the subclass's parseResult to
 * fill applications, and the queries scan the filled map.
 */
package com.quaritia.tools.apps2rom.filesystem;

import com.quaritia.tools.apps2rom.pojo.AbstractAppStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractLogAnalyser
{
	protected static final String LOG_LOCAL_PATTERN = "\\[[\\w\\.]+\\]";
	protected static final String LOG_ENDING_PATTERN = "\\[.+\\]\\[\\d+\\]";

	protected Map<String, AbstractAppStatus> applications;

	protected Result result = null;

	/**
	 * parseResult runs inside this constructor, before any subclass field initializers, so an
	 * override must not depend on its own class's fields.
	 */
	public AbstractLogAnalyser(Result result)
	{
		this.result = result;
		parseResult();
	}

	/**
	 * If nothing was parsed, the map stays null, so isOk gives true and hasWarnings and hasErrors
	 * give false.
	 */
	public boolean isOk()
	{
		if (applications != null)
		{
			for (AbstractAppStatus app : applications.values())
			{
				if (!app.isOk())
				{
					return false;
				}
			}
		}
		return true;
	}

	public boolean hasWarnings()
	{
		if (applications != null)
		{
			for (AbstractAppStatus app : applications.values())
			{
				if (app.hasWarning())
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasErrors()
	{
		if (applications != null)
		{
			for (AbstractAppStatus app : applications.values())
			{
				if (app.hasError())
				{
					return true;
				}
			}
		}
		return false;
	}

	public Map<String, AbstractAppStatus> getApplications()
	{
		return applications;
	}
	
	public List<AbstractAppStatus> getApplicationList()
	{
		return applications!=null && applications.size()>0 ? new ArrayList<AbstractAppStatus>(applications.values()) : new ArrayList<AbstractAppStatus>();
	}

	protected abstract void parseResult();
}
