package br.com.tallevel.somaseg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.tallevel.gosecurity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gosecurity";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "4.4";
  public static final String APP_NAME = "GoSecurity";
}
