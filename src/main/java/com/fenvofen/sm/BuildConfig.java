package com.fenvofen.sm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
