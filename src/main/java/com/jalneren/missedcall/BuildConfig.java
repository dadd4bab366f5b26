package com.jalneren.missedcall;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
