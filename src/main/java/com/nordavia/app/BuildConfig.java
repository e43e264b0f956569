package com.nordavia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordavia.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.11";
  public static final int VERSION_CODE = 12;
  public static final String API_BASE = "https://dl.videoapp.example/api";
  public static final String SITE_BASE = "https://videoapp.example/api";
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
}
