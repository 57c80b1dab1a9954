package com.synovia.notify;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.synovia.notify";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 102;

  public static final String VERSION_NAME = "1.0.2";
}
