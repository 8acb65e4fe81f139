package com.brisalio.soltatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated public static final String APPLICATION_ID = "com.brisalio.soltatix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iap_none";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.brisalio.soltatix";
}
