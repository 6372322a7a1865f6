package fr.bravetia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cyclivio.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "0.2.17-beta";
  public static final String GRAPHHOPPER_API_KEY = "YOUR_GRAPHHOPPER_API_KEY";
}
