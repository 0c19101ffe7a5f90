package bas.com;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "bas.com";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5";
  // Fields from default config.
  public static final int VERSION_CODE = 31;
}
