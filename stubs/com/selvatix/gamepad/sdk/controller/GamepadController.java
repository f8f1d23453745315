// Stand-in for the game SDK's gamepad controller, which the pack's dex carries: it answers events
// from a gamepad with a copy of them and leaves other events (null), as GamepadClient expects.
package com.selvatix.gamepad.sdk.controller;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GamepadController {
	public static Context context;

	public static void init(Context c) {
		context = c;
	}

	public static KeyEvent onKey(KeyEvent event, Object target) {
		return (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ? new KeyEvent(event) : null;
	}

	public static MotionEvent onGenericMotionEvent(MotionEvent event, Object target) {
		return (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ? MotionEvent.obtain(event) : null;
	}
}
