package com.zalnelor.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final int version = 10111;

  public static final String BUILD_TYPE = "releaseWithoutLibcxx";

  public static final String LIBRARY_PACKAGE_NAME = "com.zalnelor.sdk";
}
