package com.selvatix.pspgame;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
