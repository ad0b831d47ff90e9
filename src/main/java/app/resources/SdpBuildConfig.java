/*
 * Compile-time constants for a release build of a module: debugging off, empty flavor, version
 * code 6 named 1.0.6.
 */
package app.resources;

public final class SdpBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.intuit.sdp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.6";
}
