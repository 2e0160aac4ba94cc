/*
 * Reads and writes the app list as XML using an XmlPull parser and serializer. parse reads either
 * an app-private file named by filePath or a compiled XML resource, and returns AppInfo objects
 * keyed by package name. write turns such a map into an apps document and saves it to that same
 * private file. Both methods use the same app, package and app2rom tags, and parse also accepts
 * the older enabled tag, which write never emits.
 */
package com.quaritia.tools.apps2rom.xmlutils;

import android.content.Context;
import android.util.Xml;

import com.quaritia.tools.apps2rom.pojo.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * An {@code XmlPullParser} based System App Parser class to help parse XML into {@link AppInfo}
 * objects
 */
public class XmlPullSystemAppInfoParser extends BaseSystemAppInfoParser {


    public XmlPullSystemAppInfoParser(final Context context, final String filePath){
        super(context, filePath);
    }

    public XmlPullSystemAppInfoParser(final Context context, final int resourceID){
        super(context, resourceID);
    }

    @Override
    public Map<String,AppInfo> parse() {
   	     XmlPullParser xmlParser;
        FileInputStream input = null;
        if(filePath != null){
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place openFileInput and openFileOutput use; a missing file gives null, not an
            // empty map.
            File f = context.getFileStreamPath(filePath);
            //If file has not been created yet: return here
            if(!f.exists())
                return  null;
            // A factory error or a file that vanished after the exists check prints a trace and
            // returns null.
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xmlParser = factory.newPullParser();
                input = context.openFileInput(filePath);
                xmlParser.setInput(input, "UTF-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return  null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return  null;
            }

        }else{
            // A resource already supplies its own parser, so no stream is opened and the finally
            // block has nothing to close.
            xmlParser = context.getResources().getXml(resourceID);
        }
        try {
            Map<String,AppInfo> infoAppList = new HashMap<String, AppInfo>();
            AppInfo infoApp = null;
            // The first next() steps off START_DOCUMENT, so the loop starts from the first real
            // event.
            xmlParser.next();
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = "";
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = xmlParser.getName();
                        // A new AppInfo starts at each app tag; child tags met before any app tag
                        // are ignored because infoApp is still null.
                        if (name.equalsIgnoreCase(APP)) {
                            infoApp = new AppInfo();
                        } else if (infoApp != null) {
                            if (name.equalsIgnoreCase(PACKAGE)) {
                                // nextText leaves the parser on the child's end tag, which the
                                // following next() steps past.
                                infoApp.setPackageName(xmlParser.nextText());
                            } else if (name.equalsIgnoreCase(ENABLED) || name.equalsIgnoreCase(APP2ROM)) {
                                // Boolean.valueOf is true only for "true" in any case; text such
                                // as "yes" or "1" gives false.
                                infoApp.setApp2ROMEnabled(Boolean.valueOf(xmlParser.nextText()));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlParser.getName();
                        // An entry is stored only when its app tag closes; a later app with the
                        // same package replaces the earlier one.
                        if (name.equalsIgnoreCase(APP) && infoApp != null) {
                            infoAppList.put(infoApp.getPackageName(), infoApp);
                        }
                }
                eventType = xmlParser.next();
            }
            return infoAppList;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The file opened above is closed whether the parse ends or fails.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void write(Map<String,AppInfo> systemAppInfoList) {
        // The whole document is built in memory, so the file is written only once serialization
        // has finished.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", APPS);

            for(AppInfo app : systemAppInfoList.values()){
                serializer.startTag("", APP);
                serializer.startTag("", PACKAGE);
                serializer.text(app.getPackageName());
                serializer.endTag("", PACKAGE);
                // Only enabled apps get an app2rom tag; for a disabled app the tag is left out,
                // and parse then never sets that field.
                if(app.isApp2ROMEnabled()){
                    serializer.startTag("", APP2ROM);
                    serializer.text(String.valueOf(app.isApp2ROMEnabled()));
                    serializer.endTag("", APP2ROM);
                }
                serializer.endTag("", APP);
            }
            serializer.endTag("", APPS);
            serializer.endDocument();
            // A parser built from a resource ID has a null filePath, so the document is built and
            // then dropped. MODE_PRIVATE replaces any existing content.
            if(context != null && filePath != null){
                FileOutputStream fos = context.openFileOutput(filePath, Context.MODE_PRIVATE);
                try {
                    fos.write(writer.toString().getBytes());
                } finally {
                    // The stream is closed even if the write fails.
                    fos.close();
                }
            }
        } catch (IOException e) {
            //Should probably never happen
        } catch (Exception e) {
            // Failures other than IOException, such as a null map, are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }


}
