package com.vellaza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.vellaza.lake";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lake";
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "11.04.2020-lake";
}
