/*
 * Hands the native activity's input queue to GamepadController as soon as the framework creates
 * it, after the superclass has done its own handling.
 */
package com.selvatix.gamepad.sdk.shell.test;

import android.app.NativeActivity;
import android.view.InputQueue;

import com.selvatix.gamepad.sdk.shell.gamepad.GamepadController;

public class TestNativeActivity extends NativeActivity {
	public void onInputQueueCreated(InputQueue queue) {
		super.onInputQueueCreated(queue);
		GamepadController.setInputQueue(queue);
	}
}
