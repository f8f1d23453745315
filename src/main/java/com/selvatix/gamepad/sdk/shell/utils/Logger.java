package com.selvatix.gamepad.sdk.shell.utils;

import android.util.Log;

public class Logger {

	public enum TAG {
		SHELL_VIEW,
		SHELL_PROCESSOR
	}

	public static void i(TAG tag, String msg) {
		Log.i(tag.name(), msg);
	}

	public static void e(TAG tag, String msg) {
		Log.e(tag.name(), msg);
	}
}
