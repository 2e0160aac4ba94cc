/*
 * Stand-in for the RootTools library's exception (the library is not served by any registry).
 * Written from the app's calls only.
 */
package com.stericson.RootTools.exceptions;

/**
 * A root shell request that could not be made.
 */
public class RootToolsException extends Exception {

    private static final long serialVersionUID = 1L;

    public RootToolsException(String message) {
        super(message);
    }
}
