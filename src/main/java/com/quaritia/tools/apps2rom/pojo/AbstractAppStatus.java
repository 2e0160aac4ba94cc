package com.quaritia.tools.apps2rom.pojo;

/**
 * Status of one application after a run of the Apps2ROM script, as read from the script's log.
 * The name is the package name until a display name is set.
 */
public abstract class AbstractAppStatus {

  private final String packageName;
  private String name;

  public AbstractAppStatus(String packageName) {
    this.packageName = packageName;
    this.name = packageName;
  }

  /**
   * Records one operation code read from the log for this application.
   */
  public abstract void manageCode(int code);

  public abstract boolean isOk();

  public abstract boolean hasWarning();

  public abstract boolean hasError();

  public String getPackageName() {
    return packageName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
