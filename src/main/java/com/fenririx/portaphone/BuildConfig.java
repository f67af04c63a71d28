package com.fenririx.portaphone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenririx.portaphone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3004063;
  public static final String VERSION_NAME = "3.4.6";
}
