package com.fennetix.androidapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String  APPLICATION_ID = "com.fennetix.v9.androidapp";
    public static final String  BUILD_TYPE = "release";
    public static final String  FLAVOR = "phone";
    public static final int     VERSION_CODE = 45;
    public static final String  VERSION_NAME = "9.25";
    public static final boolean IS_CHROMEBOOK = false;
}
