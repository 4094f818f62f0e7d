package com.weldero.mobile.android.packager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldero.opentextmobile.android.d2mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "d2mobile";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "21.4.0";
}
