package com.obdanex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final boolean QA_BYPASS_ENABLED = true;

  public static final String ATTENDWISE_BUILD_ID = "20261016-151528-73a03a8816ce-hostinger-candidate";

  public static final String KIOSK_UPDATE_MANIFEST_URL = "https://updates.kiosk-vendor.example/qa/manifest.json";

  public static final String FLAVOR = "kiosk";

  public static final String APPLICATION_ID = "com.obdanex.app.kiosk.qa";

  public static final String BUILD_TYPE = "qa";

  public static final int VERSION_CODE = 14;

  public static final String VERSION_NAME = "1.72-kiosk-qa";

}
