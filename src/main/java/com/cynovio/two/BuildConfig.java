package com.cynovio.two;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
