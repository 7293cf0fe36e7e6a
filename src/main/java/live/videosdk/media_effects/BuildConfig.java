package live.videosdk.media_effects;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "live.videosdk.media_effects";
  public static final String BUILD_TYPE = "release";
}
