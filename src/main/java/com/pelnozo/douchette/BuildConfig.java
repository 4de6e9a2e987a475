package com.pelnozo.douchette;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnozo.douchette";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 704050;
  public static final String VERSION_NAME = "70405";
}
