package com.selvatix.gamepad.sdk.shell;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
