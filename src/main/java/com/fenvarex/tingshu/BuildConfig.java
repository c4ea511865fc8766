package com.fenvarex.tingshu;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
