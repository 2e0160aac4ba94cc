/*
 * Holds what every XML app-list parser shares: the tag names, a Context, and a source that is
 * either a file path or a resource ID. Each constructor sets one source and marks the other unset,
 * with null or -1. Subclasses pick the source by checking whether filePath is null.
 */
package com.quaritia.tools.apps2rom.xmlutils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;

public abstract class BaseSystemAppInfoParser implements SystemAppInfoParserInterface {

    static final String APPS = "apps";
    static final String APP = "app";
    static final String PACKAGE = "package";

    /**@deprecated replaced by {@code APP2ROM}*/
    @Deprecated
    static final String ENABLED = "enabled";
    static final String APP2ROM = "app2rom";
    static final String PATH = "path";


    final String filePath;
    final int resourceID;
    final Context context;


    protected BaseSystemAppInfoParser(final Context context, final String filePath){
        this.filePath = filePath;
        // -1 marks that no resource ID is in use when reading from a file.
        this.resourceID = -1;
        this.context = context;
    }

    protected BaseSystemAppInfoParser(final Context context, final int resourceID){
        this.resourceID = resourceID;
        this.context = context;
        this.filePath = null;
    }

    protected InputStream getInputStream(){
        try {
            // Opens filePath as a plain file path; if the parser was built from a resource ID,
            // filePath is null and the failure is rethrown unchecked.
            return new FileInputStream(filePath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
