package com.pelrabex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.pelrabex";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "experts";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "5.3";
}
