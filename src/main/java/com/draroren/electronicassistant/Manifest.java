package com.draroren.electronicassistant;

/**
 * Holds the app's custom JPush message permission name as a string constant.
 */
public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.draroren.electronicassistant.permission.JPUSH_MESSAGE";
  }
}
