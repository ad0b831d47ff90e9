/*
 * Compile-time constants for the app's release build: debugging off, version code 3 with version
 * name 3.3.
 */
package app.config;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.smartscreenoffon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "3.3";
}
