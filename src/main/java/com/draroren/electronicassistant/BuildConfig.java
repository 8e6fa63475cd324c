package com.draroren.electronicassistant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
