/*
 * Collects the outcome of moving one application on the device and turns it into a verdict. Each
 * operation code passed to manageCode raises one boolean flag. isOk, hasWarning and hasError then
 * judge the flag combination, so they should only be read after every code for the application has
 * been delivered. Flags start false and manageCode only ever sets them to true. The three odex
 * flags can also be set directly through their setters.
 */
package com.quaritia.tools.apps2rom.pojo;

import com.quaritia.tools.apps2rom.Apps2ROMInterface;

/**
 * POJO object to store operations status contant for an application after moving on device.
 */
public class Apps2ROMAppStatus extends AbstractAppStatus {
  
  /**
   * Each flag records that a step was seen, not that it was attempted, so a false value means
   * either failure or nothing to do.
   */
  private boolean foundApp = false;
  private boolean copiedApp = false;
  private boolean removedApp = false;
  
  private boolean permissionsSet4App = false;

  private boolean foundOdex = false;
  private boolean removedOdex = false;
  private boolean rebuildOdex = false;
  
  private boolean permissionsSet4Odex = false;

  private boolean foundSystemDalvikCache= false;
  private boolean removedSystemDalvikCache = false;
   
  private boolean foundUserDalvikCache = false;
  private boolean removedUserDalvikCache = false;
  
  public Apps2ROMAppStatus(String packageName) {
    super(packageName);
  }

  /** 
   * Sets the status flag matching the given operation code; unknown codes are ignored.
   */
  @Override
  public void manageCode(int code) {
    // A repeated code has no extra effect, since it just sets the same flag to true again.
    switch(code) {
    case Apps2ROMInterface.LOG_APP_FOUND: foundApp = true; break;
    case Apps2ROMInterface.LOG_COPY_APP_OK: copiedApp = true; break;
    case Apps2ROMInterface.LOG_REMOVE_APP_OK: removedApp = true; break;
    case Apps2ROMInterface.LOG_ODEX_FOUND: foundOdex = true; break;
    case Apps2ROMInterface.LOG_REMOVE_ODEX_OK: removedOdex = true; break;
    case Apps2ROMInterface.LOG_FOUND_USER_DALVIK_CACHE_OK: foundUserDalvikCache = true; break;
    case Apps2ROMInterface.LOG_FOUND_SYSTEM_DALVIK_CACHE_OK: foundSystemDalvikCache = true; break;
    case Apps2ROMInterface.LOG_REMOVE_USER_DALVIK_CACHE_OK: removedUserDalvikCache = true; break;
    case Apps2ROMInterface.LOG_REMOVE_SYSTEM_DALVIK_CACHE_OK: removedSystemDalvikCache = true; break;
    case Apps2ROMInterface.LOG_REBUILD_ODEX_OK: rebuildOdex = true; break;
    case Apps2ROMInterface.LOG_SET_APP_PERMISSIONS_OK: permissionsSet4App = true; break;
    case Apps2ROMInterface.LOG_SET_ODEX_PERMISSIONS_OK: permissionsSet4Odex = true; break;
    }
  }

  /**
   * An app that was never found counts as ok. A found app needs both copy and remove, and each
   * optional artefact that was found must be handled: the odex removed and rebuilt, each dalvik
   * cache removed. Permission flags play no part here. For example, found, copied, removed and
   * odex found and removed but not rebuilt gives false.
   */
  @Override
  public boolean isOk() {
    return !foundApp ||
            foundApp && copiedApp && removedApp &&
            (!foundOdex || foundOdex && removedOdex && rebuildOdex) &&
            (!foundSystemDalvikCache || foundSystemDalvikCache && removedSystemDalvikCache) &&
            (!foundUserDalvikCache || foundUserDalvikCache && removedUserDalvikCache);
  }

  /**
   * Can be true while isOk is also true. For example, a found, copied and removed app whose
   * app-permissions code never arrived is ok but warns. A copied app that was not removed both
   * warns and fails isOk.
   */
  @Override
  public boolean hasWarning() {
    // A missing app-permissions flag warns only for an app that was found, as an app never found
    // had nothing moved. Odex permissions only count once the odex has been rebuilt.
    return     foundApp && (copiedApp && !removedApp ||
               foundOdex && (!removedOdex || !rebuildOdex) ||
               foundSystemDalvikCache && !removedSystemDalvikCache ||
               foundUserDalvikCache && !removedUserDalvikCache ||
                !permissionsSet4App) ||
                foundOdex && rebuildOdex && !permissionsSet4Odex;
  }  

  /**
   * Only a found app that was not copied counts as an error. Failures of later steps show up
   * through isOk and hasWarning instead.
   */
  @Override
  public boolean hasError() {
    return foundApp && !copiedApp;
  }
  
  
  public boolean isFoundApp() {
    return foundApp;
  }

  public boolean isCopiedApp() {
    return copiedApp;
  }

  public boolean isRemovedApp() {
    return removedApp;
  }

  public boolean isFoundSystemDalvikCache() {
    return foundSystemDalvikCache;
  }

  public boolean isRemovedSystemDalvikCache() {
    return removedSystemDalvikCache;
  }

  public boolean isFoundUserDalvikCache() {
    return foundUserDalvikCache;
  }

  public boolean isRemovedUserDalvikCache() {
    return removedUserDalvikCache;
  }

  public boolean isFoundOdex() {
    return foundOdex;
  }

  /**
   * These setters bypass manageCode, so they can also set an odex flag back to false.
   */
  public void setFoundOdex(boolean foundOdex) {
    this.foundOdex = foundOdex;
  }

  public boolean isRemovedOdex() {
    return removedOdex;
  }

  public void setRemovedOdex(boolean removedOdex) {
    this.removedOdex = removedOdex;
  }

  public boolean isRebuildOdex() {
    return rebuildOdex;
  }

  public void setRebuildOdex(boolean rebuildOdex) {
    this.rebuildOdex = rebuildOdex;
  }

  public boolean isPermissionsSet4App() {
    return permissionsSet4App;
  }

  public boolean isPermissionsSet4Odex() {
    return permissionsSet4Odex;
  }
  
}
