package com.lanlenix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.lanlenix.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 38;

  public static final String VERSION_NAME = "1.0.30";

  /** Base server (tanpa trailing slash); the lanlenix.api setting points it elsewhere. */
  public static final String API_BASE = System.getProperty("lanlenix.api", "https://streaming.example");

  public static final String WEB_BASE = System.getProperty("lanlenix.web", API_BASE);
}
