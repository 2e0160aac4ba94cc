package com.quaritia.tools.apps2rom;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
