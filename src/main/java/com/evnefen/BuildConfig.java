package com.evnefen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nexudus.nexevents";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NexEvents";
  public static final int VERSION_CODE = 20220525;
  public static final String VERSION_NAME = "1.2.13";
}
