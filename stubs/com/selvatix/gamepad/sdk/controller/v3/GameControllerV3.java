// Stand-in for the game SDK's v3 controller, which the pack's dex carries: it answers like the
// stand-in GamepadController and keeps the last events it was handed.
package com.selvatix.gamepad.sdk.controller.v3;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvatix.gamepad.sdk.controller.GamepadController;

public class GameControllerV3 {
	public static KeyEvent lastKey;
	public static MotionEvent lastMotion;

	public static KeyEvent onKey(KeyEvent event, Object target) {
		lastKey = event;
		return GamepadController.onKey(event, target);
	}

	public static void onGenericMotionEvent(MotionEvent event, Object target) {
		lastMotion = event;
	}
}
