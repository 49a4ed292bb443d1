package uni.UNI6650D19;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Field from default config.
  public static final String APPLICATION_ID = "uni.UNI6650D19";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String VERSION_NAME = "2.1.8";
  // Field from default config.
  public static final int VERSION_CODE = 218;
}
