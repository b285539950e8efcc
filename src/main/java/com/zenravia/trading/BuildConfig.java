package com.zenravia.trading;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zenravia.trading";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "0.13.16";
  public static final String API_BASE_URL = "https://trading-api.example/";
}
