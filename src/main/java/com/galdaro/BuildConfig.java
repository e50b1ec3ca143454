package com.galdaro;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ec.android.ElTelegrafo.stdviewer";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "ElTelegrafo";
  public static final boolean SEND_CRASH_REPORTS = true;
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "2.9.201802222332";
}
