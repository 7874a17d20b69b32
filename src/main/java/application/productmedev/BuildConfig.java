package application.productmedev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "application.productmetest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uat";
  public static final int VERSION_CODE = 164;
  public static final String VERSION_NAME = "2.1.0.64";
}
