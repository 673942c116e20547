package ru.welleza.browser;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.welleza.browser";
  public static final String BUILD_TYPE = "release";
  public static final String RELEASE = "1.3";
  public static final String VERSION_NAME = "0.2.51";
  public static final int VERSION_CODE = 57;
}
