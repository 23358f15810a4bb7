package com.fenlenor.record;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
