// Stand-in for the game SDK's native-input controller, which the pack's dex carries: it keeps the
// queue and the paused state it is handed.
package com.selvatix.gamepad.sdk.controller.v3;

import android.content.Context;
import android.view.InputQueue;

public class NativeController {
	public static InputQueue queue;
	public static boolean paused;

	public static void resume(Context context) {
		paused = false;
	}

	public static void pause(Context context) {
		paused = true;
	}

	public static void setInputQueue(InputQueue inputQueue) {
		queue = inputQueue;
	}
}
