package com.belvetec.projecteagledemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvetec.projecteagledemo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 90401;
  public static final String VERSION_NAME = "9.4.1";
}
