/*
 * Holds fixed build constants for this release build: debug off, the package name, the build type,
 * an empty flavor, and the version code and name.
 */
package com.kk.poem.sc300;

public final class AppBuildConfig {

    public static final boolean DEBUG_MODE = false;

    public static final String PACKAGE_NAME = "com.kk.poem.sc300";

    public static final String BUILD_TYPE = "release";

    public static final String BUILD_FLAVOR = "";

    public static final int VERSION_CODE = 62;

    public static final String VERSION_NAME = "1.7.15";
}
