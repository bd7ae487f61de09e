package com.eltavo.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.example.signage";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 185;

  public static final String VERSION_NAME = "3.0.3-menu.1";

  public static final boolean MENU_ONLY = true;
}
