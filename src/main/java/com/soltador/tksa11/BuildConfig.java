package com.soltador.tksa11;

/**
 * Build constants (written by hand, as the Maven build has no Android build-config step).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;

    private BuildConfig() {
    }
}
