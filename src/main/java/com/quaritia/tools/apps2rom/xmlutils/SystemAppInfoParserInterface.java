package com.quaritia.tools.apps2rom.xmlutils;

import com.quaritia.tools.apps2rom.pojo.AppInfo;

import java.util.Map;

/**
 * Reads and writes the app list, keyed by package name.
 */
public interface SystemAppInfoParserInterface {

    /**
     * @return a Map&lt;String,AppInfo&gt; containing app's packageName as key and its corresponding
     * appInfo object as value.
     */
    public Map<String,AppInfo> parse();

    /**
     * write the given map to an xml file
     */
    public void write(Map<String,AppInfo> systemAppInfoList);
}
