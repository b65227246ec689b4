package com.torsatec.android;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.torsatec.android";
  public final static String BUILD_TYPE = "release";
  public final static String VERSION_NAME = "0.3.7";
  public final static int VERSION_CODE = 17;
}
