package com.bridador.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bridador.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "website";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "1.0.35";
    public static final boolean MATOMO_ENABLED = true;
}
