package com.fendavex.evcamera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fendavex.easyring";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "easyring";
  public static final int VERSION_CODE = 94;
  public static final String VERSION_NAME = "2.1.94";
}
