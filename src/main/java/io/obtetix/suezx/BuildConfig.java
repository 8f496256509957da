package io.obtetix.suezx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.obtetix.suezx";
  public static final String BUILD_TYPE = "release";
  public static final String appversion = "2.1.1";
}
