package com.solletia.mmessanger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solletia.nursecall";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AppearLite";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "1.5.4.3";
  public static final String SMAP_name = "MMessengerNurseCall";
  public static final String app_name = "Appear Lite";
  public static final String APP_FAMILY = "Lite";
}
