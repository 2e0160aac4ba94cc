/*
 * Holds one application's saved Apps2ROM settings: its package name, where its APK lives in the
 * ROM and in user storage, and whether it is marked to be moved to the ROM, each read and written
 * through plain accessors.
 */
package com.quaritia.tools.apps2rom.pojo;

/**
 * One application's saved Apps2ROM configuration.
 */
public class AppInfo {

  private String packageName;
  private String pathInROM;
  private String pathInUser;
  /**
   * True when the application is ticked for moving to the ROM.
   */
  private boolean app2ROMEnabled;

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getPathInROM() {
    return pathInROM;
  }

  public void setPathInROM(String pathInROM) {
    this.pathInROM = pathInROM;
  }

  public void setPathInUser(String pathInUser) {
    this.pathInUser = pathInUser;
  }

  public boolean isApp2ROMEnabled() {
    return app2ROMEnabled;
  }

  public void setApp2ROMEnabled(boolean app2ROMEnabled) {
    this.app2ROMEnabled = app2ROMEnabled;
  }
}
