package com.drarevo.app;

/** Build flags of the development build (Maven has no Android build types). */
public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean DEBUG = true;
    public static final boolean DIAGNOSTICS_ENABLED = true;
}
