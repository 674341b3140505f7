package com.renlalio.mybase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.twx.location";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_yingyongbao";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "2.8";
}
