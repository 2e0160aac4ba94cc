/*
 * Fills the applications map from the info lines of a shell result. From each bracketed tail it
 * reads a package name and a numeric code, then passes the code to that package's status object.
 */
package com.quaritia.tools.apps2rom.filesystem;

import com.quaritia.tools.apps2rom.pojo.AbstractAppStatus;
import com.quaritia.tools.apps2rom.pojo.Apps2ROMAppStatus;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Apps2ROMLogAnalyser extends AbstractLogAnalyser
{
	public Apps2ROMLogAnalyser(Result result)
	{
		super(result);
	}

	@Override
	protected void parseResult()
	{
		if (result.getLogs() != null)
		{
			// The greedy global pattern finds bracketed text that ends in a bracketed number. The
			// local pattern then takes each token made of word and dot characters, so
			// "[org.sample.app][2]" gives org.sample.app and then 2 once the brackets are
			// stripped.
			final Pattern globalPattern = Pattern.compile(LOG_ENDING_PATTERN);
			final Pattern localPattern = Pattern.compile(LOG_LOCAL_PATTERN);

			for (ShellLog log : result.getLogs())
			{
				// If it's info, search for a package name
				if (log.isInfo())
				{
					int counter = 0;
					String packageName = null;
					int msgCode = -1;

					final Matcher globalMatcher = globalPattern.matcher(log.getMessage());
					while (globalMatcher.find())
					{
						final String globalMatching = globalMatcher.group();

						final Matcher localMatcher = localPattern.matcher(globalMatching);
						while (localMatcher.find())
						{
							String localMatching = localMatcher.group();
							localMatching = localMatching.substring(1, localMatching.length() - 1);

							// counter starts at zero for each log line and picks the field by
							// position: 0 is the package name, 1 is the code, and later tokens are
							// ignored.
							switch (counter)
							{
								// first is package name
								case 0:
									packageName = localMatching;
									break;
								// second is message code
								case 1:
									msgCode = Integer.valueOf(localMatching);
									break;
								default:
									break;
							}
							counter++;
						}

						// An entry is made only after both fields are found, and the map is
						// created on the first such find. An existing status is reused, so codes
						// for one package build up on one object.
						if (packageName != null && msgCode != -1)
						{
							if (applications == null)
							{
								applications = new HashMap<String, AbstractAppStatus>();
							}

							final AbstractAppStatus appStatus;
							if (applications.containsKey(packageName))
								appStatus = applications.get(packageName);
							else
								appStatus = new Apps2ROMAppStatus(packageName);

							appStatus.manageCode(msgCode);
							applications.put(packageName, appStatus);
						}
					}
				}
			}
		}
	}
}
