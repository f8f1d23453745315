package com.selvatix.gamepad.sdk.shell.screenshot;

import android.content.Context;

/**
 * 截图
 */
public class ScreenshotUtils {
	public static Context CONTEXT;
}
