package com.quarizo.mobile.planning;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
