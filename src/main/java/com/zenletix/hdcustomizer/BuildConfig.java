package com.zenletix.hdcustomizer;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
