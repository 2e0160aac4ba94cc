/*
 * Stand-in for the RootTools library's mount entry (the library is not served by any registry).
 * Written from the app's calls only.
 */
package com.stericson.RootTools.containers;

import java.io.File;

/**
 * One mounted filesystem: its device and where it is mounted.
 */
public class Mount {

    private final File device;
    private final File mountPoint;

    public Mount(File device, File mountPoint) {
        this.device = device;
        this.mountPoint = mountPoint;
    }

    public File getDevice() {
        return device;
    }

    public File getMountPoint() {
        return mountPoint;
    }
}
