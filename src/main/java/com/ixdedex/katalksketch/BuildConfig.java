package com.ixdedex.katalksketch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdedex.katalksketch.googlemarket";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 232;
  public static final String VERSION_NAME = "2.32";
}
