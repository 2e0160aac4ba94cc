/*
 * Holds the state of one application as listed by the Apps2ROM service: its name, package, two
 * feature flags, a library flag, and, for each of its two locations (ROM and user app area), a
 * version, a presence flag, a path and a size. Callers fill it through the setters. The two update
 * methods refresh a size by asking FilesystemUtils.getSize for the path stored at that moment, so
 * the matching path setter has to run before them. The class is Serializable with a fixed
 * serialVersionUID.
 */
package com.quaritia.tools.apps2rom.pojo;

import com.quaritia.tools.apps2rom.filesystem.FilesystemUtils;

import java.io.Serializable;

/**
 * Model of an application in Apps2ROM service.
 */
public class AppRowModel implements Serializable {
  /**
   * Fixed at 1, so serialized rows stay readable as long as this value is kept even when fields
   * change compatibly.
   */
  private static final long serialVersionUID = 1;
  
  private String appName;
  private String packageName;

  private boolean isApp2ROMEnabled;
  private boolean isStandardApp2SD;
  
  private String versionInROM;
  private boolean isInROM;
  private String pathInROM;
  private float sizeInROM;
  
  private String versionInUserApp;
  private boolean isInUserApp;
  private String pathInUserApp;
  private float sizeInUserApp;
  
  /**
   * Reported by hasLib rather than an isLib getter.
   */
  private boolean lib;
  
  /**
   * Application name constructor.
   */
  public AppRowModel(String name) {
    // Only the name comes from the caller. Strings start null, flags false and sizes 0, so a new
    // row counts as present in neither ROM nor user app area until the setters say otherwise.
    appName = name;
    packageName = null;
    
    isApp2ROMEnabled = false;
    isStandardApp2SD = false;
    
    isInROM = false;
    isInUserApp = false;
    
    pathInROM = null;
    pathInUserApp = null;
    
    versionInUserApp = null;
    versionInROM = null;
    
    sizeInROM = 0;
    sizeInUserApp = 0;
    
    lib = false;
  }

  /**
   * Update size information of application currently in rom.
   */
  public void updateSizeInROM() {
    // Overwrites any value given through setSizeInROM. The result depends on whatever pathInROM
    // holds now, which is still null on a freshly built row.
    sizeInROM = FilesystemUtils.getSize(getPathInROM());     
  }
  
  /**
   * Update size information of application currently in memory.
   */
  public void updateSizeInUserApp() {
    // Same as updateSizeInROM, but for the user app copy: it reads pathInUserApp and replaces
    // sizeInUserApp.
    sizeInUserApp = FilesystemUtils.getSize(getPathInUserApp());     
  }
  

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public boolean isInROM() {
    return isInROM;
  }

  public void setInROM(boolean isInROM) {
    this.isInROM = isInROM;
  }

  public boolean isInUserApp() {
    return isInUserApp;
  }

  public void setInUserApp(boolean isInUserApp) {
    this.isInUserApp = isInUserApp;
  }

  public boolean isApp2ROMEnabled() {
    return isApp2ROMEnabled;
  }

  public void setApp2ROMEnabled(boolean isApp2ROMEnabled) {
    this.isApp2ROMEnabled = isApp2ROMEnabled;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String appPackage) {
    this.packageName = appPackage;
  }

  public float getSizeInROM() {
    return sizeInROM;
  }

  public void setSizeInROM(float sizeInROM) {
    this.sizeInROM = sizeInROM;
  }

  public float getSizeInUserApp() {
    return sizeInUserApp;
  }

  public void setSizeInUserApp(float sizeInUserApp) {
    this.sizeInUserApp = sizeInUserApp;
  }

  public boolean isStandardApp2SD() {
    return isStandardApp2SD;
  }

  public void setStandardApp2SD(boolean isStandardApp2SD) {
    this.isStandardApp2SD = isStandardApp2SD;
  }
  
  public String getPathInROM() {
    return pathInROM;
  }

  public void setPathInROM(String pathInRom) {
    this.pathInROM = pathInRom;
  }

  public String getPathInUserApp() {
    return pathInUserApp;
  }

  public void setPathInUserApp(String pathInUserApp) {
    this.pathInUserApp = pathInUserApp;
  }

  public String getVersionInUserApp() {
    return versionInUserApp;
  }

  public void setVersionInUserApp(String appVersion) {
    this.versionInUserApp = appVersion;
  }
  
  public String getVersionInROM() {
    return versionInROM;
  }
  
  public void setVersionInROM(String versionInROM) {
    this.versionInROM = versionInROM;
  }

  public boolean hasLib() {
    return lib;
  }

  public void setLib(boolean lib) {
    this.lib = lib;
  }
}
